/*
 * Exercises iODManager against Robolectric's USB accessory support. Each test broadcasts an attach
 * intent carrying a UsbAccessory and drains the main looper so the broadcast is delivered. It then
 * checks the connection flag, the true/false connect notices collected in
 * NativeCore.accessoryNotices, and the bytes read from or appended to the accessory file. setUp
 * seeds that file with five bytes before Initialize. tearDown detaches and idles before
 * Deinitialize, so each test ends with the accessory closed.
 */
package com.beldanix.onsight.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.beldanix.onsight.supportclasses.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class iODManagerTest {
    private Application mApp;
    /**
     * Backing file of the accessory; its length shows whether writes reached it.
     */
    private File mAccessoryFile;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Context.Initialize(mApp, "App");
        // Robolectric's UsbManager opens this file as the accessory: what it holds is what the
        // accessory sends, and what is written lands after it.
        File dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile();
        mAccessoryFile = new File(dir, "usb-accessory-file");
        Files.write(mAccessoryFile.toPath(), "hello".getBytes(StandardCharsets.US_ASCII));
        // Reset comes after Initialize so the notice list each test checks starts from this point.
        iODManager.Initialize();
        NativeCore.reset();
    }

    @After
    public void tearDown() {
        // Detach and idle before Deinitialize, so a test that left the accessory open has it
        // closed first.
        mApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        iODManager.Deinitialize();
    }

    /**
     * Builds an accessory from the given maker and sends the app's own attach action. Idling the
     * main looper delivers the broadcast before returning, so callers can assert right after.
     */
    private void attach(String manufacturer) {
        UsbAccessory accessory = new UsbAccessory(manufacturer, "iOD", "Hub", "1.0", null, "1");
        mApp.sendBroadcast(new Intent("com.beldanix.onsight.ACCESSORY_ATTACHED")
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attachReadWriteDetach() throws Exception {
        // The first attach opens the accessory and adds exactly one true notice.
        attach("Beldanix");
        assertTrue(iODManager.IsAccessoryConnected());
        assertEquals(Arrays.asList(true), NativeCore.accessoryNotices);
        // A second attach notice keeps the open connection and reports nothing new.
        attach("Beldanix");
        assertEquals(Arrays.asList(true), NativeCore.accessoryNotices);

        // Reading 5 bytes returns exactly the five seeded bytes.
        byte[] buffer = new byte[5];
        assertEquals(5, iODManager.ReadBytes(buffer, 5));
        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), buffer);

        // Writes may land after WriteBytes returns, so the loop polls for up to 5 s until the file
        // reaches 9 bytes: 5 seeded plus 2 plus 2.
        iODManager.WriteBytes("ab".getBytes(StandardCharsets.US_ASCII));
        iODManager.WriteBytes("cd".getBytes(StandardCharsets.US_ASCII));
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (mAccessoryFile.length() < 9 && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        // The two writes arrive in call order, after the seeded bytes.
        assertEquals("helloabcd", new String(Files.readAllBytes(mAccessoryFile.toPath()), StandardCharsets.US_ASCII));

        // Detaching closes the connection and appends a false notice.
        mApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(iODManager.IsAccessoryConnected());
        assertEquals(Arrays.asList(true, false), NativeCore.accessoryNotices);
    }

    @Test
    public void readingPastTheEndOfTheStreamClosesTheAccessory() {
        attach("Beldanix");

        // Asking for 8 bytes when the stream holds only 5 reaches its end, so ReadBytes returns 0
        // rather than a partial count, and the accessory closes with a false notice.
        assertEquals(0, iODManager.ReadBytes(new byte[8], 8));

        assertFalse(iODManager.IsAccessoryConnected());
        assertEquals(Arrays.asList(true, false), NativeCore.accessoryNotices);
    }

    @Test
    public void accessoryOfAnotherMakerIsNotOpened() {
        // A manufacturer other than Beldanix is neither opened nor reported.
        attach("Someone Else");

        assertFalse(iODManager.IsAccessoryConnected());
        assertTrue(NativeCore.accessoryNotices.isEmpty());
    }

    @Test
    public void writesAreDroppedWhileNothingIsOpen() throws Exception {
        // Nothing was attached, so the three bytes go nowhere and the file keeps only its 5 seeded
        // bytes.
        iODManager.WriteBytes(new byte[] {1, 2, 3});

        assertEquals(5, mAccessoryFile.length());
    }
}
