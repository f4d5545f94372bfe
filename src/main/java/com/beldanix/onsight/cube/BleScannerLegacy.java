package com.beldanix.onsight.cube;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.beldanix.onsight.supportclasses.CLogger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Class to perform BLE scans on Android API versions pre-Lollipop
 */
public class BleScannerLegacy extends BleScanner {
    /**
     * AD type for a complete list of 128-bit service UUIDs.
     */
    private static int GAP_AD_128_UUID_COMPLETE = 0x07;

    private boolean mScanning = false;
    /**
     * Holds a copy of the caller's list, so later changes the caller makes do not affect the
     * filtering.
     */
    private List<UUID>  mFilterServices = new ArrayList<UUID>();

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice btDevice, int rssi, byte[] scanRecord) {
                    // only report scan results that we were interested in (search filters are app responsibility pre-API 21)
                    if (mFilterServices.isEmpty() || hasSupportedService(mFilterServices, scanRecord)) {
                        mScanCallback.onScan(btDevice, rssi, scanRecord, btDevice.getName());
                    }
                }
            };

    public BleScannerLegacy(BluetoothAdapter adapter, BleScannerCallback callback) {
        super(adapter, callback);
    }

    public static boolean hasSupportedService(List<UUID> serviceUuids, byte[] scanRecord) {
        boolean found = false;

        // Same AD-structure walk as BleScanner21: a length byte covers the type plus data, and a
        // zero length or a truncated element stops the parse.
        for (int i=0; i < scanRecord.length && found == false; ) {
            byte length = scanRecord[i++];
            if (length == 0) {
                break;
            }

            int dataLength = length & 0xFF;

            if (scanRecord.length-i < dataLength) {
                // not enough data left in record
                break;
            }

            byte type = scanRecord[i];
            if (type == GAP_AD_128_UUID_COMPLETE) {
                // BLE GAP complete list of 128-bit service UUIDs
                int uuidCount = (dataLength-1)/16;
                for (int j=0; j < uuidCount; j += 1) {
                    // advertised UUID bytes are in reverse order
                    int uuidOffset = i+1+(j*16);
                    byte[] uuidBytes = new byte[16];
                    for (int k=0; k < 16; k++) {
                        // Reverses the bytes because advertised UUIDs are little-endian and the
                        // ByteBuffer reads big-endian.
                        uuidBytes[k] = scanRecord[uuidOffset + 15 - k];
                    }
                    UUID uuid = uuid128FromByteArray(uuidBytes, 0);
                    for (UUID uuidToMatch : serviceUuids) {
                        if (uuidToMatch.equals(uuid)) {
                            found = true;
                            break;
                        }
                    }
                }
            }

            // advance to next ad element
            i += dataLength;
        }

        return found;
    }

    public static UUID uuid128FromByteArray(byte[] bytes, int offset) {
        // Returns null when fewer than 16 bytes remain; equals() on a null then never matches.
        if (bytes.length-offset < 16) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, offset, 16);
        long mostSigBits = byteBuffer.getLong();
        long leastSigBits = byteBuffer.getLong();
        return new UUID(mostSigBits, leastSigBits);
    }

    /**
     * Start the BLE scan, stopping any scan already running. Scan results are filtered by the
     * provided service UUIDs, if any.
     * @param serviceUuids list of service UUIDs to filter on, null or empty to report all devices
     * @return true if scanning was started
     */
    @Override
    public boolean startScan(final List<UUID> serviceUuids) {

        if (mScanning) {
            CLogger.Debug("BleScannerLegacy.startScan: scan already running, stop first");
            stopScan();
        }

        mFilterServices = (serviceUuids != null) ? new ArrayList<UUID>(serviceUuids) : new ArrayList<UUID>();

        // mScanning only becomes true when the adapter accepts the callback; a failed start leaves
        // it false from the stop above.
        if (mAdapter.startLeScan(mLeScanCallback)) {
            mScanning = true;
        } else {
            CLogger.Error("BleScannerLegacy.startScan: failed to start BLE scanning");
        }

        return mScanning;
    }

    @Override
    public void stopScan() {
        if (mScanning) {
            mAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
        }
    }

    @Override
    public boolean isScanning() {
        return mScanning;
    }

}
