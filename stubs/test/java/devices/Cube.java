/*
 * Device stand-in: a Cube for Robolectric's Bluetooth shadows. It advertises to the LE scans
 * that match it, accepts GATT connections with the service it is given, and, unlike the shadows,
 * which call back on the caller's stack, delivers every GATT callback through the main looper as
 * a real device does.
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class Cube implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public final BluetoothDevice device;
    private final BluetoothGattService mService;
    private final byte[] mScanRecord;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private BluetoothGattCallback mCallback;
    private BluetoothGatt mGatt;

    public Cube(String address, String name, BluetoothGattService service, byte[] scanRecord) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        mService = service;
        mScanRecord = scanRecord;
    }

    /** An advertisement: the 128-bit service UUID, the Cube's manufacturer data and its name. */
    public static byte[] scanRecord(UUID serviceUuid, byte[] wifiMac, boolean bondable, String name) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        ByteBuffer uuid = ByteBuffer.allocate(16).putLong(serviceUuid.getMostSignificantBits())
                .putLong(serviceUuid.getLeastSignificantBits());
        record.write(17);
        record.write(0x07);
        for (int i = 15; i >= 0; i--) {
            record.write(uuid.get(i));
        }
        record.write(10);
        record.write(0xFF);
        record.write(0x4C);
        record.write(0x0B);
        record.write(wifiMac, 0, 6);
        record.write(bondable ? 1 : 0);
        byte[] nameBytes = name.getBytes();
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        return record.toByteArray();
    }

    /** One advertisement, seen by each LE scan whose filters let it through. */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(mScanRecord), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            ScanCallback callback = scan.scanCallback();
            if (matches && callback != null) {
                // Scan results are posted to the main looper as well, so none arrives during
                // advertise itself.
                mMain.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    /** Ends pairing as the system announces it. */
    public void finishBonding(boolean bonded) {
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE));
    }

    /** The Cube changes a characteristic's value and notifies the connected central. */
    public void notifyValue(UUID characteristicUuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = mService.getCharacteristic(characteristicUuid);
        characteristic.setValue(value);
        // The value reaches the app only when the main looper runs, because mCallback is the
        // LooperCallback wrapper set on connection; before any connection mCallback is null.
        mCallback.onCharacteristicChanged(mGatt, characteristic);
    }

    public void setRssi(int rssi) {
        shadowOf(mGatt).setRssi(rssi);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        mGatt = gatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // Swaps the shadow's callback for the wrapper, so after this every GATT callback the
        // shadow fires waits for the main looper, unlike the shadow alone, which calls back at
        // once; tests must idle the main looper to see them.
        mCallback = new LooperCallback(shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(mCallback);
        shadowGatt.addDiscoverableService(mService);
        for (BluetoothGattCharacteristic characteristic : mService.getCharacteristics()) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        shadowGatt.notifyConnection(device.getAddress());
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
    }

    /** Hands each callback on through the main looper; a closed GATT gets no more callbacks. */
    private final class LooperCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback mTarget;

        LooperCallback(BluetoothGattCallback target) {
            mTarget = target;
        }

        private void deliver(BluetoothGatt gatt, Runnable callback) {
            mMain.post(() -> {
                // The closed check runs when the posted callback runs, not when it was posted, so
                // closing the GATT before the looper idles drops callbacks already queued.
                if (!shadowOf(gatt).isClosed()) {
                    callback.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            deliver(gatt, () -> mTarget.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            deliver(gatt, () -> mTarget.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            deliver(gatt, () -> mTarget.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            deliver(gatt, () -> mTarget.onReadRemoteRssi(gatt, rssi, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            deliver(gatt, () -> mTarget.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            deliver(gatt, () -> mTarget.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            deliver(gatt, () -> mTarget.onCharacteristicChanged(gatt, characteristic));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            deliver(gatt, () -> mTarget.onDescriptorWrite(gatt, descriptor, status));
        }
    }
}
