/*
 * Native core stand-in: the core's side of BleManager.nativeOnScan.
 */
package nativecore;

import com.beldanix.onsight.cube.BleManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BleManager.class)
public class ShadowBleManager {
    @Implementation
    protected static void nativeOnScan(long nativeObject, String name, String btMacAddress, String macAddress,
            int rssi, byte[] scanRecord, boolean connectable) {
        NativeCore.cubeScans.add(new NativeCore.CubeScan(nativeObject, name, btMacAddress, macAddress, rssi, scanRecord, connectable));
    }
}
