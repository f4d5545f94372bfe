package com.beldanix.onsight.cube;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * The Cube's GATT layout. Peripheral checks a connected device against getService(): each
 * characteristic here must be present with its descriptors, and the ones that carry a client
 * characteristic configuration descriptor are subscribed to before the Cube counts as connected.
 */
public class CubeGattService {
    /**
     * Besides naming the service, this UUID is the scan filter used to find Cubes.
     */
    static final UUID ServiceUuid = UUID.fromString("8a2c0001-5b1e-4c6f-9d3a-2f7e6b4c1d00");
    static final UUID NotifyCharacteristicUuid = UUID.fromString("8a2c0002-5b1e-4c6f-9d3a-2f7e6b4c1d00");
    static final UUID ReadWriteCharacteristicUuid = UUID.fromString("8a2c0003-5b1e-4c6f-9d3a-2f7e6b4c1d00");
    /**
     * This is the Bluetooth client characteristic configuration descriptor (0x2902). Subscribing
     * to notifications is done by writing to it.
     */
    static final UUID ClientCharacteristicConfigurationUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static BluetoothGattService getService() {
        // A new instance on every call, so callers never share one service object.
        BluetoothGattService service = new BluetoothGattService(ServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Only this characteristic has the descriptor, so only it is subscribed to. The read-write
        // one only has to be present.
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(NotifyCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifying.addDescriptor(new BluetoothGattDescriptor(ClientCharacteristicConfigurationUuid,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifying);

        service.addCharacteristic(new BluetoothGattCharacteristic(ReadWriteCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }
}
