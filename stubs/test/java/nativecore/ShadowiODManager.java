/*
 * Native core stand-in: the core's side of iODManager.accessoryConnectionChange.
 */
package nativecore;

import com.beldanix.onsight.core.iODManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(iODManager.class)
public class ShadowiODManager {
    @Implementation
    protected static void accessoryConnectionChange(boolean connected) {
        NativeCore.accessoryNotices.add(connected);
    }
}
