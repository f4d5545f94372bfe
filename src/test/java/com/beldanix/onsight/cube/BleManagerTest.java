/*
 * Tests BleManager scanning with Robolectric's Bluetooth LE scanner and a Cube helper that
 * advertises scan records. Each result forwarded to the core is checked through
 * NativeCore.cubeScans, which holds the native handle given to the constructor. setUp grants scan
 * and connect permissions and resets the device profile and recorded scans. It then advances the
 * main looper ten seconds before building the manager. A last test checks LeCubeSpecificData's
 * parsing of raw scan records, including null and malformed input.
 */
package com.beldanix.onsight.cube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;

import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.Device;

import devices.Cube;

import java.time.Duration;
import java.util.UUID;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    /**
     * Handle is only compared: each forwarded scan must carry it back unchanged.
     */
    private static final long CORE = 0xC0BE;
    /**
     * Wi-Fi MAC embedded in every scan record; it is expected back as upper-case hex pairs joined
     * by colons, "0A:1B:2C:3D:4E:5F".
     */
    private static final byte[] WIFI_MAC = {0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F};
    private static final String[] CUBE_SERVICE = {CubeGattService.ServiceUuid.toString()};

    private BleManager mManager;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        Context.Initialize(RuntimeEnvironment.getApplication(), "App");
        Device.resetProfile();
        NativeCore.reset();
        // The device has been up for a while: scans are throttled against the time since the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        mManager = new BleManager(CORE);
    }

    @After
    public void tearDown() {
        // Stops any scan a test left running so none carries into the next test.
        mManager.stopScan();
    }

    /**
     * Every helper cube serves the cube GATT service and advertises a record with the given
     * service UUID, WIFI_MAC, the bondable flag set and its name.
     */
    private static Cube cube(String address, String name, UUID service) {
        return new Cube(address, name, CubeGattService.getService(), Cube.scanRecord(service, WIFI_MAC, true, name));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachCubeSeenReachesTheCoreUntilTheScanStops() {
        Cube cube = cube("00:11:22:33:44:55", "Cube-1", CubeGattService.ServiceUuid);
        assertTrue(mManager.initialize());
        assertTrue(mManager.startScan(CUBE_SERVICE));
        assertTrue(mManager.isScanning());

        // The advertisement seen while scanning is forwarded; the one after stopScan is not, so
        // exactly one scan with RSSI -61 is recorded.
        cube.advertise(-61);
        idle();
        mManager.stopScan();
        cube.advertise(-62);
        idle();

        assertFalse(mManager.isScanning());
        assertEquals(1, NativeCore.cubeScans.size());
        NativeCore.CubeScan scan = NativeCore.cubeScans.get(0);
        assertEquals(CORE, scan.nativeObject);
        assertEquals("Cube-1", scan.name);
        // btMacAddress is the device address, while macAddress is the Wi-Fi MAC decoded from the
        // record.
        assertEquals("00:11:22:33:44:55", scan.btMacAddress);
        assertEquals("0A:1B:2C:3D:4E:5F", scan.macAddress);
        assertEquals(-61, scan.rssi);
        assertTrue(scan.connectable);
        // The raw record is forwarded byte for byte.
        assertArrayEquals(Cube.scanRecord(CubeGattService.ServiceUuid, WIFI_MAC, true, "Cube-1"), scan.scanRecord);
    }

    @Test
    public void scanFailureMinus99RestartsWithoutFiltersAndChecksTheServiceItself() {
        Cube other = cube("00:11:22:33:44:66", "Other", UUID.randomUUID());
        Cube cube = cube("00:11:22:33:44:55", "Cube-1", CubeGattService.ServiceUuid);
        mManager.initialize();
        mManager.startScan(CUBE_SERVICE);
        // Takes the callback of the one active scan so a failure can be injected directly.
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().get(0).scanCallback();

        // Per the test's name, this failure code makes the manager restart the scan; the checks
        // below show the restarted scan has no filters.
        callback.onScanFailed(-99);
        // Restarted scans are throttled on this SDK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        // The restarted scan is active, and its filter list is empty.
        assertTrue(mManager.isScanning());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().get(0).scanFilters().isEmpty());
        // Without filters, the other device's advertisement also reaches the scan callback, so
        // only the manager's own service check keeps it out; only Cube-1 is forwarded.
        other.advertise(-50);
        cube.advertise(-51);
        idle();

        assertEquals(1, NativeCore.cubeScans.size());
        assertEquals("Cube-1", NativeCore.cubeScans.get(0).name);
    }

    @Test
    public void scanRecordParsing() {
        LeCubeSpecificData data = LeCubeSpecificData.fromScanRecord(
                Cube.scanRecord(CubeGattService.ServiceUuid, WIFI_MAC, false, "C"));
        // The record's bondable flag was false, so isBondable is false; the Wi-Fi MAC is formatted
        // as above.
        assertEquals("0A:1B:2C:3D:4E:5F", data.WifiMacAddress);
        assertFalse(data.isBondable());

        // A null record yields null rather than throwing.
        assertNull(LeCubeSpecificData.fromScanRecord(null));
        // A manufacturer element with fewer than 9 data bytes, then the end of the record.
        assertNull(LeCubeSpecificData.fromScanRecord(new byte[] {4, (byte) 0xFF, 1, 2, 3, 0, 10, (byte) 0xFF}));
        // A truncated element stops the walk.
        assertNull(LeCubeSpecificData.fromScanRecord(new byte[] {10, (byte) 0xFF, 1, 2, 3}));
    }
}
