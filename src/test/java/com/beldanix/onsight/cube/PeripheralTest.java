/*
 * Drives Peripheral through connecting, bonding, service checks, MTU exchange, notification
 * subscription, reads, writes, RSSI polling and disconnect. The peer is a Cube helper that serves
 * the given GATT service. Each step reported to the core lands in NativeCore.cubeEvents, and
 * events() renders them as strings after checking each carries CORE, so tests compare whole
 * ordered event lists. Tests idle the main looper after acting so queued callbacks run before the
 * checks, and private methods are reached through ReflectionHelpers. Every test calls cubeServing
 * first, since tearDown deinitializes the peripheral it creates.
 */
package com.beldanix.onsight.cube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.beldanix.onsight.supportclasses.Context;

import devices.Cube;

import java.util.ArrayList;
import java.util.List;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PeripheralTest {
    /**
     * Handle is only compared: each event must carry it back unchanged.
     */
    private static final long CORE = 0xB1E;
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * UUIDs in the string form the peripheral's methods take and its events print.
     */
    private static final String NOTIFY = CubeGattService.NotifyCharacteristicUuid.toString();
    private static final String READ_WRITE = CubeGattService.ReadWriteCharacteristicUuid.toString();

    private Cube mCube;
    private Peripheral mPeripheral;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Context.Initialize(RuntimeEnvironment.getApplication(), "App");
        NativeCore.reset();
    }

    @After
    public void tearDown() {
        // Deinitializes the peripheral each test built through cubeServing, so no connection or
        // polling outlives the test.
        mPeripheral.deinitialize();
    }

    /**
     * The cube gets an empty scan record and serves only the given service. The peripheral asks
     * for MTU 247, which comes back in MtuChanged, and bondable decides whether connect bonds
     * before opening the GATT.
     */
    private void cubeServing(BluetoothGattService service, boolean bondable) {
        mCube = new Cube(ADDRESS, "Cube-1", service, new byte[0]);
        mPeripheral = new Peripheral(CORE, ADDRESS, "Cube-1", 247, bondable);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the shared list while holding its monitor. It asserts each event's handle is CORE
     * before turning the event into its string form.
     */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        synchronized (NativeCore.cubeEvents) {
            for (NativeCore.CubeEvent event : NativeCore.cubeEvents) {
                assertEquals(CORE, event.nativeObject);
                events.add(event.toString());
            }
        }
        return events;
    }

    /**
     * For example, state(0, Peripheral.BlePeripheralDisconnected) gives "ConnectionStateChanged(0,
     * " followed by that state's value and ")".
     */
    private static String state(int reason, int state) {
        return "ConnectionStateChanged(" + reason + ", " + state + ")";
    }

    // What the core hears when a connection is set up and then given up for the reason.
    private static List<String> setUpThenDropped(int reason) {
        // Connecting carries the normal reason, while Disconnecting and Disconnected both carry
        // the given reason; no MtuChanged sits between them.
        return List.of(state(Peripheral.BleDisconnectNormal, Peripheral.BlePeripheralConnecting),
                state(reason, Peripheral.BlePeripheralDisconnecting), state(reason, Peripheral.BlePeripheralDisconnected));
    }

    /**
     * Calls a private one-String method and returns its boolean, whether the request was accepted.
     */
    private boolean call(String method, String uuid) {
        return ReflectionHelpers.callInstanceMethod(mPeripheral, method, from(String.class, uuid));
    }

    private boolean write(String uuid, byte[] value) {
        return ReflectionHelpers.callInstanceMethod(mPeripheral, "writeCharacteristic", from(String.class, uuid),
                from(byte[].class, value));
    }

    /**
     * Idling after connect lets discovery, MTU exchange and subscription all finish before the
     * caller checks events.
     */
    private void connect() {
        assertTrue(mPeripheral.connect());
        idle();
    }

    @Test
    public void connectDiscoversRequestsMtuSubscribesAndReportsConnected() {
        cubeServing(CubeGattService.getService(), false);

        connect();

        // Discovery and subscription report nothing of their own. Only Connecting, the MTU of 247
        // with status 0, and Connected appear, in that order.
        assertEquals(List.of(state(Peripheral.BleDisconnectNormal, Peripheral.BlePeripheralConnecting), "MtuChanged(0, 247)", state(Peripheral.BleDisconnectNormal, Peripheral.BlePeripheralConnected)), events());
        assertEquals(BluetoothProfile.STATE_CONNECTED, mPeripheral.getConnectionState());
    }

    @Test
    public void bondableCubeIsBondedBeforeTheGattOpens() {
        cubeServing(CubeGattService.getService(), true);
        // createBond will succeed, and the bond state starts as none, so connect must bond first.
        shadowOf(mCube.device).setCreatedBond(true);
        shadowOf(mCube.device).setBondState(BluetoothDevice.BOND_NONE);

        assertTrue(mPeripheral.connect());
        idle();
        // While bonding is unfinished, nothing is reported; the GATT has not been opened.
        assertTrue(events().isEmpty());
        // Once the bond completes, the setup runs and ends with Connected.
        mCube.finishBonding(true);
        idle();

        assertEquals(state(Peripheral.BleDisconnectNormal, Peripheral.BlePeripheralConnected), events().get(events().size() - 1));
    }

    @Test
    public void bondingThatEndsAfterADisconnectOpensNoGatt() {
        cubeServing(CubeGattService.getService(), true);
        // Bonding is under way when disconnect is called. Resetting drops the events of that
        // disconnect, so only what follows the bond's end is checked.
        shadowOf(mCube.device).setCreatedBond(true);
        shadowOf(mCube.device).setBondState(BluetoothDevice.BOND_NONE);
        assertTrue(mPeripheral.connect());
        shadowOf(mCube.device).setBondState(BluetoothDevice.BOND_BONDING);
        mPeripheral.disconnect();
        NativeCore.reset();

        // A bond that completes after the disconnect opens no GATT and reports nothing, and the
        // state stays disconnected.
        mCube.finishBonding(true);
        idle();

        assertEquals(List.of(), events());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, mPeripheral.getConnectionState());
    }

    @Test
    public void failedBondingIsReportedAsDisconnected() {
        cubeServing(CubeGattService.getService(), true);
        shadowOf(mCube.device).setCreatedBond(true);
        shadowOf(mCube.device).setBondState(BluetoothDevice.BOND_NONE);

        // A failed bond goes straight to Disconnected with the bond-failed reason, with no
        // Connecting or Disconnecting before it.
        mPeripheral.connect();
        mCube.finishBonding(false);
        idle();

        assertEquals(List.of(state(Peripheral.BleDisconnectBondFailed, Peripheral.BlePeripheralDisconnected)), events());
    }

    @Test
    public void cubeWithoutARequiredCharacteristicEndsDisconnected() {
        // The service has the notify characteristic only; the read-write one is missing.
        BluetoothGattService partial = new BluetoothGattService(CubeGattService.ServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        partial.addCharacteristic(CubeGattService.getService().getCharacteristic(CubeGattService.NotifyCharacteristicUuid));
        cubeServing(partial, false);

        connect();

        // The list has no MtuChanged, so the missing characteristic is caught before the MTU
        // exchange.
        assertEquals(setUpThenDropped(Peripheral.BleDisconnectMissingCharacteristic), events());
    }

    @Test
    public void cubeWithoutARequiredDescriptorEndsDisconnected() {
        BluetoothGattService partial = new BluetoothGattService(CubeGattService.ServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic template = CubeGattService.getService().getCharacteristic(CubeGattService.NotifyCharacteristicUuid);
        // A copy of the notify characteristic with the same UUID, properties and permissions, but
        // without its descriptors.
        partial.addCharacteristic(new BluetoothGattCharacteristic(template.getUuid(), template.getProperties(), template.getPermissions()));
        partial.addCharacteristic(CubeGattService.getService().getCharacteristic(CubeGattService.ReadWriteCharacteristicUuid));
        cubeServing(partial, false);

        connect();

        // Here too no MtuChanged appears, so descriptors are checked before the MTU exchange.
        assertEquals(setUpThenDropped(Peripheral.BleDisconnectMissingDescriptor), events());
    }

    @Test
    public void subscriptionThatCannotStartEndsDisconnected() {
        BluetoothGattService service = CubeGattService.getService();
        cubeServing(service, false);
        assertTrue(mPeripheral.connect());
        // mGatt already exists when connect returns, before any idling, so the subscription can be
        // made to fail ahead of setup.
        BluetoothGatt gatt = ReflectionHelpers.getField(mPeripheral, "mGatt");
        shadowOf(gatt).disallowCharacteristicNotification(service.getCharacteristic(CubeGattService.NotifyCharacteristicUuid));

        idle();

        // MtuChanged is reported, so the subscription is attempted only after the MTU exchange;
        // its failure then drops the link with this reason.
        int reason = Peripheral.BleDisconnectNotificationSubscriptionFailed;
        assertEquals(List.of(state(Peripheral.BleDisconnectNormal, Peripheral.BlePeripheralConnecting), "MtuChanged(0, 247)",
                state(reason, Peripheral.BlePeripheralDisconnecting), state(reason, Peripheral.BlePeripheralDisconnected)), events());
    }

    @Test
    public void deviceWithoutTheCubeServiceEndsDisconnected() {
        // A primary service with a random UUID, so the cube service is absent.
        cubeServing(new BluetoothGattService(java.util.UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY), false);

        connect();

        // Only the final event is checked: Disconnected with the invalid-service reason.
        assertEquals(state(Peripheral.BleDisconnectInvalidService, Peripheral.BlePeripheralDisconnected), events().get(events().size() - 1));
    }

    @Test
    public void readWriteAndNotificationsReachTheCoreOneAtATime() {
        cubeServing(CubeGattService.getService(), false);
        // A read before any connection is refused.
        assertFalse(call("readCharacteristic", READ_WRITE));
        connect();
        // Reset after connecting so only data events remain. The value is set on the
        // characteristic the peripheral itself discovered, so its read returns 7, 7.
        NativeCore.reset();
        BluetoothGattCharacteristic onCube = ((BluetoothGattService) ReflectionHelpers.getField(mPeripheral, "mGattService"))
                .getCharacteristic(CubeGattService.ReadWriteCharacteristicUuid);
        onCube.setValue(new byte[] {7, 7});

        // Both requests are accepted at once. The events show the read answered first, then the
        // write, then the notification.
        assertTrue(call("readCharacteristic", READ_WRITE));
        assertTrue(write(READ_WRITE, new byte[] {1, 2, 3}));
        idle();
        mCube.notifyValue(CubeGattService.NotifyCharacteristicUuid, new byte[] {9});
        idle();

        // Each event carries two zero fields and the characteristic UUID.
        assertEquals(List.of("CharacteristicRead(0, 0, " + READ_WRITE + ")", "CharacteristicWrite(0, 0, " + READ_WRITE + ")",
                "CharacteristicChanged(0, 0, " + NOTIFY + ")"), events());
        // The read yields the characteristic's value, the write yields the bytes written, and the
        // notification yields the notified bytes.
        assertArrayEquals(new byte[] {7, 7}, NativeCore.cubeEvents.get(0).value);
        assertArrayEquals(new byte[] {1, 2, 3}, NativeCore.cubeEvents.get(1).value);
        assertArrayEquals(new byte[] {9}, NativeCore.cubeEvents.get(2).value);
        // A string that is not a UUID is refused with false rather than an exception.
        assertFalse(call("readCharacteristic", "not-a-uuid"));
    }

    @Test
    public void linkLostWhileAReadWaitsThenTheNextConnectionIsSetUp() {
        cubeServing(CubeGattService.getService(), false);
        connect();
        // A read is left waiting for an answer when the link drops.
        assertTrue(call("readCharacteristic", READ_WRITE));
        // The link times out before the read is answered.
        mPeripheral.onConnectionStateChange(ReflectionHelpers.getField(mPeripheral, "mGatt"), 8, BluetoothProfile.STATE_DISCONNECTED);
        // Reset after the drop so only the next connection's events are checked.
        idle();
        NativeCore.reset();

        connect();

        // The full setup sequence shows the unanswered read does not hold up the new connection.
        assertEquals(List.of(state(Peripheral.BleDisconnectNormal, Peripheral.BlePeripheralConnecting), "MtuChanged(0, 247)",
                state(Peripheral.BleDisconnectNormal, Peripheral.BlePeripheralConnected)), events());
    }

    @Test
    public void rssiIsReadEveryIntervalWhileConnectedOnly() throws Exception {
        cubeServing(CubeGattService.getService(), false);
        connect();
        // Set after connecting and resetting, so the only event checked is the RSSI read itself.
        mCube.setRssi(-48);
        NativeCore.reset();

        // Polling runs on real time: the test sleeps half a second past one interval, then idles
        // so the queued read runs. Exactly one RssiRead of -48 with status 0 results.
        Thread.sleep(Peripheral.READ_RSSI_INTERVAL_MS + 500);
        idle();
        assertEquals(List.of("RssiRead(0, -48)"), events());

        mPeripheral.disconnect();
        idle();
        // After the disconnect, another full interval passes without a further RssiRead.
        Thread.sleep(Peripheral.READ_RSSI_INTERVAL_MS + 500);
        idle();
        assertEquals(List.of("RssiRead(0, -48)", state(Peripheral.BleDisconnectNormal, Peripheral.BlePeripheralDisconnecting),
                state(Peripheral.BleDisconnectNormal, Peripheral.BlePeripheralDisconnected)), events());
    }

    @Test
    public void disconnectReportsDisconnectingThenDisconnectedAndDeinitializeSilencesTheCore() {
        cubeServing(CubeGattService.getService(), false);
        connect();
        NativeCore.reset();

        // Disconnecting is reported during the disconnect call itself, before the looper runs;
        // Disconnected follows only after idling.
        mPeripheral.disconnect();
        assertEquals(List.of(state(0, Peripheral.BlePeripheralDisconnecting)), events());
        idle();
        assertEquals(state(0, Peripheral.BlePeripheralDisconnected), events().get(1));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, mPeripheral.getConnectionState());

        connect();
        NativeCore.reset();
        // After deinitialize, a notification from the cube reaches the core no more.
        mPeripheral.deinitialize();
        mCube.notifyValue(CubeGattService.NotifyCharacteristicUuid, new byte[] {1});
        idle();
        assertTrue(events().isEmpty());
    }
}
