/*
 * Native core stand-in: the core's side of CoreApi.CoreSystemNative. The core takes every command.
 */
package nativecore;

import com.beldanix.onsight.supportclasses.CoreApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CoreApi.class)
public class ShadowCoreApi {
    @Implementation
    protected static boolean CoreSystemNative(long handle, int command, long value1, long value2) {
        NativeCore.systemCommands.add(new NativeCore.SystemCommand(handle, command, value1, value2));
        return true;
    }
}
