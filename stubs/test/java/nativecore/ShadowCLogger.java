/*
 * Native core stand-in: the core's side of CLogger.LogCoreMessageNative.
 */
package nativecore;

import com.beldanix.onsight.supportclasses.CLogger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CLogger.class)
public class ShadowCLogger {
    @Implementation
    protected static void LogCoreMessageNative(String message, int level) {
        NativeCore.logLines.add(new NativeCore.LogLine(message, level));
    }
}
