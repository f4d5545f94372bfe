package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.Device;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part at start-up, as the app and the native core do, under Robolectric with the
 * native core's stand-in, and prints what the core received. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class OnsightExample {
    private static final long CORE_HANDLE = 0x1000;

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Context.Initialize(app, "App");
        System.out.println("Device profile: " + Device.getProfile().profileName());

        AndroidCaptureManager.initialize(CORE_HANDLE);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Renderer created: " + (AndroidCaptureManager.getAndroidRenderer() != null));

        printCore();
    }

    private static void printCore() {
        System.out.println("Core received " + NativeCore.logLines.size() + " log lines:");
        synchronized (NativeCore.logLines) {
            for (NativeCore.LogLine line : NativeCore.logLines) {
                System.out.println("  " + line);
            }
        }
        System.out.println("Core received " + NativeCore.systemCommands.size() + " system commands:");
        synchronized (NativeCore.systemCommands) {
            for (NativeCore.SystemCommand command : NativeCore.systemCommands) {
                System.out.println("  " + command);
            }
        }
    }
}
