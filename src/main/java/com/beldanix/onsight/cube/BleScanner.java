package com.beldanix.onsight.cube;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

/**
 * Interface and abstract base class for BLE scanner implementations, either legacy Android versions or
 * Lollipop+ (API 21) or more
 */
public abstract class BleScanner {

    /**
     * Callback class the BLE scanner implementations will use to notify a scan has been performed and to
     * notify subscribers the scan results
     */
    public interface BleScannerCallback {

        /**
         * Callback method when a LE scan has been performed
         * @param btDevice BLE scan result, Bluetooth info for device/peripheral
         * @param rssi BLE strength indicator
         * @param scanRecord BLE advertisement payload, see device BLE profile documentation
         * @param deviceName name of the device, could be null either because the BLE NAME advertisement field
         *                   wasn't populated or the legacy Android BLE driver ignores the NAME field
         */
        void onScan(BluetoothDevice btDevice, int rssi, byte[] scanRecord, String deviceName);
    }

    /**
     * Set once by the constructor; subclasses read both fields when starting scans and reporting
     * results.
     */
    protected BluetoothAdapter mAdapter = null;
    protected BleScannerCallback mScanCallback = null;


    /**
     * The callback receives every result that the subclass reports, and may be called from the
     * platform's scan callback thread.
     */
    public BleScanner(BluetoothAdapter adapter, BleScannerCallback callback) {
        mAdapter = adapter;
        mScanCallback = callback;
    }

    /**
     * Start scanning for Bluetooth LE devices, leaves scanning running until the provided stopScan()
     * method is called
     * @param serviceUuids list of service UUIDs to scan with (optional, can be null or empty, will
     *                     scan for all devices if null)
     * @return true if scan was started successfully
     */
    public abstract boolean startScan(List<UUID> serviceUuids);

    /**
     * Stop Bluetooth LE scanning
     */
    public abstract void stopScan();

    /**
     * Query whether scan is currently running
     * @return true if scan running
     */
    public abstract boolean isScanning();
}
