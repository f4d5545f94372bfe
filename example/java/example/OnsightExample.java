package example;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;

import app.AppSurfaceView;

import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.EncodedFrame;
import com.beldanix.onsight.core.IAndroidCamera;
import com.beldanix.onsight.core.iODManager;
import com.beldanix.onsight.cube.BleManager;
import com.beldanix.onsight.cube.CubeGattService;
import com.beldanix.onsight.streams.AudioRecordJni;
import com.beldanix.onsight.streams.AudioTrackJni;
import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.Device;
import com.beldanix.onsight.supportclasses.OclAudioManager;

import devices.AvcCodecs;
import devices.Cube;
import devices.Microphone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part at start-up, as the app and the native core do, under Robolectric with the
 * native core's stand-in, and prints what the core received. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class OnsightExample {
    /**
     * The same handle goes to the capture manager, the audio manager and the BleManager, so
     * whatever the core receives carries it.
     */
    private static final long CORE_HANDLE = 0x1000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app declares these and the user granted them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        // Context is initialized before the profile is read and before any manager starts.
        Context.Initialize(app, "App");
        System.out.println("Device profile: " + Device.getProfile().profileName());

        // The device's cameras: a back one and a front one.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The indices become the camera ids: "0" is listed as Back and "1" as Front.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);

        AndroidCaptureManager.initialize(CORE_HANDLE);
        AppSurfaceView view = new AppSurfaceView();
        AndroidCaptureManager.setView(view);
        // Runs what setView posted to the main looper, so the renderer check below sees its
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Renderer created: " + (AndroidCaptureManager.getAndroidRenderer() != null));
        startCamera(view);
        // Encoding runs after the camera start, because AndroidEncoder.start returns false while
        // there is no renderer.
        encode();

        startAudio(app);
        scanForCubes(app);
        startUsbAccessory(app);

        printCore();
    }

    /** The core's camera start-up: permission, camera list, surface texture, preview. */
    private static void startCamera(AppSurfaceView view) throws InterruptedException {
        // Without the permission, getCameraIds returns an empty list.
        AndroidCaptureManager.setHasCameraPermission(true);
        for (IAndroidCamera.CameraId id : AndroidCaptureManager.getCameraIds()) {
            System.out.println("Camera " + id.id + ": " + id.name);
        }
        // The texture has to be in place before the start; without one, the start is only counted
        // and no camera opens.
        AndroidCaptureManager.updateCameraSurfaceTexture(new SurfaceTexture(0));
        AndroidCaptureManager.startCameraPreview();
        // The camera opens on its own thread; the view hears of the first frame size.
        for (int i = 0; i < 500 && view.notices.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Camera " + AndroidCaptureManager.getCameraId() + " previewing: "
                + AndroidCaptureManager.isCameraPreviewing() + ", view notices: " + view.notices);
    }

    /** The core's encoding session: configure, start with the preview running, pull frames, stop. */
    private static void encode() {
        // The device's H.264 codecs.
        AvcCodecs.install(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // The 15 is the frame rate that the 1000 / 15 ms idle step below matches.
        AndroidCaptureManager.configureEncoder(640, 360, 500000, 15, 1);
        System.out.println("Encoding started: " + AndroidCaptureManager.startEncoding());
        for (int i = 0; i < 3; i++) {
            // Frames are due every 1/15 s; the core pulls until one comes.
            EncodedFrame frame = AndroidCaptureManager.getNextEncodedFrame(1000);
            // Each pass moves the looper clock 66 ms, so up to 20 passes cover about 1.3 s per
            // frame.
            for (int wait = 0; wait < 20 && frame == null; wait++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / 15));
                frame = AndroidCaptureManager.getNextEncodedFrame(1000);
            }
            System.out.println("Encoded frame " + i + ": " + (frame == null ? "none" : frame.mSize + " bytes"));
            if (frame != null) {
                // Gives the output buffer back to the codec; frames that are never released use up
                // its buffers.
                AndroidCaptureManager.releaseEncodedFrame(frame);
            }
        }
        // Encoding stops while the preview still runs, and only then does the preview stop.
        System.out.println("Encoding stopped: " + AndroidCaptureManager.stopEncoding());
        AndroidCaptureManager.stopCameraPreview(true);
    }

    /**
     * The core's audio start-up: the audio manager with the core handle, then one recording source
     * and one player for a moment, called as the core calls them through JNI.
     */
    private static void startAudio(Application app) throws Exception {
        // What the device gives: its SCO state, a microphone that hears a tone, a speaker.
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        Microphone microphone = new Microphone(8000 * 2);
        microphone.speak(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        ShadowAudioRecord.setSource(microphone);
        int[] played = new int[1];
        // The count lives in an array because the lambda can only capture effectively final
        // locals. It adds up bytes from every track.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);

        OclAudioManager.getOclAudioManager().initialize(app, CORE_HANDLE);
        shadowOf(Looper.getMainLooper()).idle();

        AudioRecordJni record = AudioRecordJni.getAudioRecordJni();
        long source = 0x2000;
        // These calls go through reflection because the core reaches these methods through JNI,
        // not through Java callers.
        ReflectionHelpers.callInstanceMethod(record, "initialize", from(long.class, source),
                from(int.class, MediaRecorder.AudioSource.VOICE_COMMUNICATION), from(int.class, 40),
                from(int.class, 8000), from(int.class, 2));
        ReflectionHelpers.callInstanceMethod(record, "start", from(long.class, source));

        long sink = 0x3000;
        // The data is queued before the track exists, so it has something to play from its first
        // read.
        NativeCore.queuePlayback(sink, new byte[1280]);
        AudioTrackJni track = new AudioTrackJni(sink, 8000, 40, 2);
        ReflectionHelpers.callInstanceMethod(track, "initialize", from(int.class, AudioAttributes.CONTENT_TYPE_SPEECH));
        ReflectionHelpers.callInstanceMethod(track, "start");

        // Gives the record and playback threads time to move data.
        Thread.sleep(200);
        // Teardown runs in reverse: the track first, then stopping and deinitializing the
        // recorder, and the manager last.
        ReflectionHelpers.callInstanceMethod(track, "deinitialize");
        ReflectionHelpers.callInstanceMethod(record, "stop", from(long.class, source));
        ReflectionHelpers.callInstanceMethod(record, "deinitialize", from(long.class, source));
        OclAudioManager.getOclAudioManager().deinitialize();

        // Recorded data is looked up by the source handle passed to initialize.
        byte[] recorded = NativeCore.recorded(source);
        System.out.println("Audio: core took " + recorded.length + " recorded bytes in chunks of "
                + NativeCore.recordedChunkSizes.get(0) + ", starting " + Arrays.toString(Arrays.copyOf(recorded, 8)));
        System.out.println("Audio: speaker played " + played[0] + " bytes from the core");
    }

    /** The core's Cube start-up: a BleManager scans for the Cube service while one Cube advertises. */
    private static void scanForCubes(Application app) {
        // This is granted just before the scan, on top of the start-up permissions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // The core constructs the manager and reads the Cube's service through JNI.
        BleManager manager = ReflectionHelpers.callConstructor(BleManager.class, from(long.class, CORE_HANDLE));
        UUID service = ReflectionHelpers.getStaticField(CubeGattService.class, "ServiceUuid");
        // The Cube serves the layout getService returns and advertises the same service UUID that
        // startScan filters on.
        Cube cube = new Cube("00:11:22:33:44:55", "Cube-7", ReflectionHelpers.callStaticMethod(CubeGattService.class, "getService"),
                Cube.scanRecord(service, new byte[] {0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F}, true, "Cube-7"));
        // Scans are throttled against the time since the last one; this device has been up a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        ReflectionHelpers.callInstanceMethod(manager, "initialize");
        // The filter is the service UUID in its string form.
        manager.startScan(new String[] {service.toString()});
        cube.advertise(-58);
        // Delivers the advertisement to the scan before it is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        manager.stopScan();
        System.out.println("Cube scan results to the core: " + NativeCore.cubeScans);
    }

    /** The app's USB start-up: the accessory attaches, one read and one write, then it detaches. */
    private static void startUsbAccessory(Application app) throws Exception {
        // Robolectric's UsbManager opens this file as the accessory; it holds what the accessory sends.
        File accessoryFile = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(),
                "usb-accessory-file");
        // These four bytes are what the single 4-byte read below receives.
        Files.write(accessoryFile.toPath(), "PING".getBytes(StandardCharsets.US_ASCII));

        iODManager.Initialize();
        UsbAccessory accessory = new UsbAccessory("Beldanix", "iOD", "Hub", "1.0", null, "1");
        app.sendBroadcast(new Intent("com.beldanix.onsight.ACCESSORY_ATTACHED").putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        // Delivers the attach broadcast before the connection is checked.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("USB accessory connected: " + iODManager.IsAccessoryConnected());

        byte[] read = new byte[4];
        iODManager.ReadBytes(read, read.length);
        System.out.println("USB read: " + new String(read, StandardCharsets.US_ASCII));
        iODManager.WriteBytes("PONG".getBytes(StandardCharsets.US_ASCII));
        // The file grows to 8 bytes once "PONG" follows "PING". The wait ends there or after 500 ×
        // 10 ms; substring(4) then skips "PING".
        for (int i = 0; i < 500 && accessoryFile.length() < 8; i++) {
            Thread.sleep(10);
        }
        System.out.println("USB accessory received: " + new String(Files.readAllBytes(accessoryFile.toPath()), StandardCharsets.US_ASCII).substring(4));

        // The detach is sent while the manager is still initialized; Deinitialize comes after.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        iODManager.Deinitialize();
        System.out.println("USB notices to the core: " + NativeCore.accessoryNotices);
    }

    private static void printCore() {
        System.out.println("Core received " + NativeCore.logLines.size() + " log lines:");
        // The lists are iterated under their own locks, since other threads add to them. The size
        // printed above is read outside the lock.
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
