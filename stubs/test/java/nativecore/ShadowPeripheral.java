/*
 * Native core stand-in: the core's side of Peripheral's native callbacks, recorded in order.
 */
package nativecore;

import com.beldanix.onsight.cube.Peripheral;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Peripheral.class)
public class ShadowPeripheral {
    private static void record(String callback, long nativeObject, int first, int second, String uuid, byte[] value) {
        NativeCore.cubeEvents.add(new NativeCore.CubeEvent(callback, nativeObject, first, second, uuid, value));
    }

    @Implementation
    protected static void nativeOnConnectionStateChanged(long nativeObject, int disconnectReason, int newCoreState) {
        record("ConnectionStateChanged", nativeObject, disconnectReason, newCoreState, null, null);
    }

    @Implementation
    protected static void nativeOnMtuChanged(long nativeObject, int status, int mtu) {
        record("MtuChanged", nativeObject, status, mtu, null, null);
    }

    @Implementation
    protected static void nativeOnRssiRead(long nativeObject, int status, int rssi) {
        record("RssiRead", nativeObject, status, rssi, null, null);
    }

    @Implementation
    protected static void nativeOnCharacteristicRead(long nativeObject, int status, String uuid, byte[] value) {
        record("CharacteristicRead", nativeObject, status, 0, uuid, value);
    }

    @Implementation
    protected static void nativeOnCharacteristicWrite(long nativeObject, int status, String uuid, byte[] value) {
        record("CharacteristicWrite", nativeObject, status, 0, uuid, value);
    }

    @Implementation
    protected static void nativeOnCharacteristicChanged(long nativeObject, String uuid, byte[] value) {
        record("CharacteristicChanged", nativeObject, 0, 0, uuid, value);
    }
}
