/*
 * Connects a native object to Android BLE scanning. initialize() must succeed before startScan()
 * can start anything. Each scan result reaches onScan and is passed on to nativeOnScan along with
 * the stored native handle.
 */
package com.beldanix.onsight.cube;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.beldanix.onsight.supportclasses.CLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BleManager implements BleScanner.BleScannerCallback {
    static final String TAG = "CubeBle";

    static final boolean VERBOSE_DEBUG = false;

    BleScanner      mBleScanner = null;
    long            mNativeObject = 0;
    BluetoothAdapter mAdapter = null;

    /**
     * Maps each Bluetooth address to a random UUID, which stands in as the name for devices that
     * advertise none. The same address keeps its UUID across scans.
     */
    HashMap<String, UUID> mDiscoveredUuids = new HashMap<String, UUID>();

    BleManager(long nativeObject) {
        mNativeObject = nativeObject;
    }


    boolean initialize() {
        V_DBG(String.format("++BleManager.initialize[0x%X]", mNativeObject));

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) {
            CLogger.Warn("BleManager.initialize: no Bluetooth adapter available");
            return false;
        }

        // BleScanner21 is used whatever the platform version, so BleScannerLegacy is never chosen
        // here.
        mBleScanner = new BleScanner21(mAdapter, this);
        V_DBG(String.format("--BleManager.initialize: created %s BLE scanner", "API 21+"));
        return true;
    }


    @Override
    public void onScan(BluetoothDevice btDevice, int rssi, byte[] scanRecord, String deviceName) {
        // Results that arrive after stopScan() are dropped.
        if (isScanning()) {
            V_DBG(String.format("BleManager.onScan[0x%X]: Device: %s, rssi: %d, deviceName: %s", mNativeObject, btDevice, rssi, deviceName));
            if (!mDiscoveredUuids.containsKey(btDevice.getAddress())) {
                // first time seeing this device, create a simple UUID for it
                mDiscoveredUuids.put(btDevice.getAddress(), UUID.randomUUID());
            }

            LeCubeSpecificData extraData = LeCubeSpecificData.fromScanRecord(scanRecord);

            // A missing name falls back to the address's UUID, and a missing Wi-Fi MAC falls back
            // to the Bluetooth address. A record without cube data counts as connectable.
            nativeOnScan(mNativeObject,
                    deviceName != null ? deviceName : mDiscoveredUuids.get(btDevice.getAddress()).toString(),
                    btDevice.getAddress(),
                    (extraData != null ? extraData.WifiMacAddress : btDevice.getAddress()),
                    rssi,
                    scanRecord,
                    extraData == null || extraData.isBondable());
        }
    }


    /**
     * Returns false if initialize() was never called or found no adapter. A malformed UUID string
     * makes UUID.fromString throw before any scan starts.
     */
    public boolean startScan(String[] cubeServiceUuids) {
        if (mAdapter != null) {
            List<UUID> uuidList = new ArrayList<UUID>();
            for( String uuidString : cubeServiceUuids) {
                uuidList.add(UUID.fromString(uuidString));
            }

            return mBleScanner.startScan(uuidList);
        }

        return false;
    }

    public void stopScan() {
        if (mBleScanner != null) {
            mBleScanner.stopScan();
        }
    }

    public boolean isScanning() {
        return (mBleScanner != null) && mBleScanner.isScanning();
    }


    static void V_DBG(String message) {
        if (VERBOSE_DEBUG) {
            CLogger.Debug(message);
        }
    }

    // native methods
    private static native void nativeOnScan(long nativeObject, String name, String btMacAddress, String macAddress, int rssi, byte[] scanRecord, boolean connectable);


}
