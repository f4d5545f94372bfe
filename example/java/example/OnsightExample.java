package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.iODManager;
import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Context.Initialize(app, "App");
        System.out.println("Device profile: " + Device.getProfile().profileName());

        AndroidCaptureManager.initialize(CORE_HANDLE);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Renderer created: " + (AndroidCaptureManager.getAndroidRenderer() != null));

        startUsbAccessory(app);

        printCore();
    }

    /** The app's USB start-up: the accessory attaches, one read and one write, then it detaches. */
    private static void startUsbAccessory(Application app) throws Exception {
        // Robolectric's UsbManager opens this file as the accessory; it holds what the accessory sends.
        File accessoryFile = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(),
                "usb-accessory-file");
        Files.write(accessoryFile.toPath(), "PING".getBytes(StandardCharsets.US_ASCII));

        iODManager.Initialize();
        UsbAccessory accessory = new UsbAccessory("Beldanix", "iOD", "Hub", "1.0", null, "1");
        app.sendBroadcast(new Intent("com.beldanix.onsight.ACCESSORY_ATTACHED").putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("USB accessory connected: " + iODManager.IsAccessoryConnected());

        byte[] read = new byte[4];
        iODManager.ReadBytes(read, read.length);
        System.out.println("USB read: " + new String(read, StandardCharsets.US_ASCII));
        iODManager.WriteBytes("PONG".getBytes(StandardCharsets.US_ASCII));
        while (accessoryFile.length() < 8) {
            Thread.sleep(10);
        }
        System.out.println("USB accessory received: " + new String(Files.readAllBytes(accessoryFile.toPath()), StandardCharsets.US_ASCII).substring(4));

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        iODManager.Deinitialize();
        System.out.println("USB notices to the core: " + NativeCore.accessoryNotices);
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
