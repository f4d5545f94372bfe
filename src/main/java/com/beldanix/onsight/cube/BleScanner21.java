package com.beldanix.onsight.cube;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Device;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Class to perform BLE scans on Android API 21+ devices, for older devices see
 * BleScannerLegacy
 */
public class BleScanner21 extends BleScanner {

    private static final String TAG = "BleScanner";

    private static final boolean VERBOSE = false;

    /**
     * On API 24+ a new scan is started no sooner than 6500 ms after the previous one. For example,
     * a restart 2000 ms after the last start is delayed by 4500 ms.
     */
    private static final long MIN_SCAN_START_INTERVAL_MS = 6500; // used to throttle scans on API 24+


    private long mLastScanStartTime = 0;
    /**
     * mStartScanPending is true while a delayed start is queued on the handler. mEnableScanning is
     * cleared by stopScan() so that a queued start does nothing.
     */
    private boolean mStartScanPending = false;
    private boolean mEnableScanning = false;
    /**
     * Cleared permanently after an onScanFailed with error -99; from then on, filtering is done in
     * software by hasSupportedService.
     */
    private boolean mUseSvcUuidScanFilter = true;
    List<UUID>  mScanSvcUuids = new ArrayList<UUID>();  // List of service UUIDs used during last call to startScan()

    private AndroidBleScannerCallback mBleScannerCallback = null;

    private int GAP_AD_128_UUID_COMPLETE = 0x07;
    private Handler mScanStartHandler = new Handler(Looper.getMainLooper());

    public BleScanner21(BluetoothAdapter adapter, BleScannerCallback callback) {
        super(adapter, callback);
    }


    /**
     * Start scanning for BLE peripherals matching the provided list of service UUIDs
     * @param serviceUuids list of service UUIDs to scan for
     * @return result of scan
     */
    @Override
    public synchronized boolean startScan(final List<UUID> serviceUuids) {
        V_DBG(String.format("++BleScanner21.startScan: list of %d service UUIDs, Pending: %b, Enable: %b",
                serviceUuids != null ? serviceUuids.size() : 0, mStartScanPending, mEnableScanning));
        if (isScanning()) {
            V_DBG("BleScanner21.startScan: scan is already running, stop first");
            stopScan();
        }

        // A null LE scanner (for example, while Bluetooth is off) fails the request before any
        // scan state changes.
        BluetoothLeScanner leScanner = mAdapter.getBluetoothLeScanner();
        if (leScanner == null) {
            CLogger.Warn(String.format("BleScanner21.startScan: failed to retrieve BLE scanner"));
            return false;
        }

        mEnableScanning = true;
        // If a delayed start is already queued, this call only re-enables it; the pending Runnable
        // keeps the UUID list it was given first.
        if (!mStartScanPending) {
            mStartScanPending = true;

            long timeSinceLastScan = System.currentTimeMillis() - mLastScanStartTime;

            V_DBG(String.format("BleScanner21.startScan: %dms has elapsed since last scan started", timeSinceLastScan));

            // potential delayed start of new scan here
            if (android.os.Build.VERSION.SDK_INT >= 24 &&
                timeSinceLastScan < MIN_SCAN_START_INTERVAL_MS) {
                long delayNextScanMs = MIN_SCAN_START_INTERVAL_MS - timeSinceLastScan;
                V_DBG(String.format("BleScanner21.startScan: scanning getting started again too soon, min interval is %dms, wait %dms", MIN_SCAN_START_INTERVAL_MS, delayNextScanMs));

                mScanStartHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startScanInternal(serviceUuids);

                    }
                }, delayNextScanMs);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= 24) {
                    V_DBG(String.format("BleScanner21.startScan: enough time has elapsed (>%dms) since last scan, start now", MIN_SCAN_START_INTERVAL_MS));
                } else {
                    V_DBG(String.format("BleScanner21.startScan: SDK version < N (%d), start scanning immediately", Build.VERSION.SDK_INT));
                }

                startScanInternal(serviceUuids);
            }
        } else {
            V_DBG("BleScanner21.startScan: already waiting to start scanning, nothing to do...");
        }

        V_DBG("--BleScanner21.startScan: return true");
        // Returns true even when the start was only scheduled, so this reports acceptance rather
        // than a running scan.
        return true;
    }


    /**
     * Method that actually starts the BLE scan.  The public entry point to start scanning (startScan)
     * may delay the call to this method so that scans are not started again too soon. This method
     * actually starts the scan directly.
     * @param serviceUuids list of service UUIDs to scan for
     */
    private synchronized void startScanInternal(final List<UUID> serviceUuids) {
        BluetoothLeScanner leScanner = mAdapter.getBluetoothLeScanner();
        V_DBG(String.format("++BleScanner21.startScanInternal: scan for %d service UUIDs, Pending: %b, Enable: %b",
                serviceUuids != null ? serviceUuids.size() : 0, mStartScanPending, mEnableScanning));
        // Cleared before the enable check so that a later startScan can schedule again even if
        // this one was cancelled.
        mStartScanPending = false;
        if (!mEnableScanning) {
            V_DBG("BleScanner21.startScanInternal: start scan request has been cancelled, don't do anything");
            return;
        }
        if (leScanner == null) {
            CLogger.Warn(String.format("BleScanner21.startScanInternal: failed to retrieve BLE scanner"));
            return;
        }

        // create service UUID scan filters as needed
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        // The UUIDs are stored even when filters are off, because software matching and the
        // restart after -99 both use this list.
        mScanSvcUuids = new ArrayList<UUID>();
        if (serviceUuids != null && serviceUuids.size() > 0) {
            for (UUID svcUuid : serviceUuids) {
                mScanSvcUuids.add(svcUuid);
                if (mUseSvcUuidScanFilter) {
                    scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(svcUuid)).build());
                }
            }
        }

        if (!mUseSvcUuidScanFilter) {
            CLogger.Debug(String.format("BleScanner21.startScanInternal: start scan without service UUID " +
                    "scan filters"));
        }

        // apply some scan settings which work fine for the Cube (device profile dependent)
        Device.CubeBleScanSettings cubeBleSettings = Device.getProfile().getCubeBleScanSettings();
        CLogger.Debug(String.format("BleScanner21.startScanInternal: device scan settings: %s", cubeBleSettings.toString()));
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder()
                .setReportDelay(cubeBleSettings.reportDelayMs)
                .setScanMode(cubeBleSettings.scanMode);

        scanSettingsBuilder.setCallbackType(cubeBleSettings.callbackType);
        scanSettingsBuilder.setMatchMode(cubeBleSettings.matchMode);

        mBleScannerCallback = new AndroidBleScannerCallback(mScanCallback);

        // Empty filters mean that every advertising device is reported.
        leScanner.startScan(scanFilters, scanSettingsBuilder.build(), mBleScannerCallback);

        // The start time is recorded only after a real start, and the throttle interval is
        // measured from it.
        V_DBG(String.format("--BleScanner21.startScanInternal: set last scan start time to %d", mLastScanStartTime = System.currentTimeMillis()));
    }


    /**
     * Stop BLE scanning if running
     */
    @Override
    public synchronized void stopScan() {
        V_DBG(String.format("++BleScanner21.stopScan: Scanner callback: %s, StartScanPending: %b, Enabled: %b", mBleScannerCallback, mStartScanPending, mEnableScanning));
        // Clearing the flag cancels any delayed start that is still queued, even if no scan is
        // running yet.
        mEnableScanning = false;
        if (isScanning()) {
            BluetoothLeScanner leScanner = mAdapter.getBluetoothLeScanner();
            if (leScanner != null) {
                leScanner.stopScan(mBleScannerCallback);
                mBleScannerCallback = null;
                mScanSvcUuids = new ArrayList<UUID>();
            } else {
                CLogger.Error("BleScanner21.stopScan: failed to retrieve Bluetooth LE scanner");
            }
        }
        V_DBG("--BleScanner21.stopScan");
    }

    @Override
    public synchronized boolean isScanning() {
        // The scan is running exactly while a platform callback is registered.
        return mBleScannerCallback != null;
    }

    /**
     * Check BLE advertisement field/data elements to see if any of the specified service list UUIDs
     * are advertised.
     *
     * Used when scanning without service UUID scan filters, as an assurance that a scan result
     * record contains at least 1 of the UUIDs

     * @param serviceUuids list of service UUIDs to check against
     * @param scanRecord BLE advertisement data to parse
     * @return true if an advertised service matches
     */
    private boolean hasSupportedService(List<UUID> serviceUuids, byte[] scanRecord) {

        boolean found = false;

        // Walks the AD structures: a length byte, then that many bytes made of a type byte and its
        // data. A zero length ends the record.
        for (int i=0; i < scanRecord.length && found == false; ) {
            byte length = scanRecord[i++];
            if (length == 0) {
                break;
            }

            int dataLength = length & 0xFF;

            // A truncated element ends the parse, so index reads never run past the array.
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


    private UUID uuid128FromByteArray(byte[] bytes, int offset) {
        if (bytes.length-offset < 16) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, offset, 16);
        long mostSigBits = byteBuffer.getLong();
        long leastSigBits = byteBuffer.getLong();
        return new UUID(mostSigBits, leastSigBits);
    }


    private class AndroidBleScannerCallback extends ScanCallback {
        private BleScannerCallback mScannerCallback;

        public AndroidBleScannerCallback(BleScannerCallback callback) {
            super();
            mScannerCallback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Without platform filters, results are checked here against mScanSvcUuids. Batch
            // results below are not checked.
            if (!mUseSvcUuidScanFilter) {
                // check record for service UUID ourselves in this case
                if(!hasSupportedService(mScanSvcUuids,
                        result.getScanRecord().getBytes())) {
                    return;
                }
            }
            reportScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for( ScanResult result : results) {
                reportScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            CLogger.Error(String.format("BleScanner21.onScanFailed: LE scan failed with error %s, isScanning: %b", errorCode, isScanning()));

            // Error -99 while a callback is registered triggers one restart without platform UUID
            // filters.
            if (errorCode == -99 && isScanning()) {
                CLogger.Info(String.format("BleScanner21.onScanFailed: restart scanning without using service UUID scan filters"));
                mUseSvcUuidScanFilter = false;
                startScan(mScanSvcUuids);
            }
        }

        /**
         * Throws if the result has no scan record, since getBytes() is called on it directly.
         */
        protected void reportScanResult(ScanResult result) {
            mScannerCallback.onScan(result.getDevice(),
                    result.getRssi(),
                    result.getScanRecord().getBytes(),
                    result.getDevice().getName());
        }

    }

    private void V_DBG(String message) {
        if (VERBOSE) {
            CLogger.Debug(message);
        }
    }
}
