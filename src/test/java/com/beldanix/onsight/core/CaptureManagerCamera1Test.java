/*
 * Robolectric tests of AndroidCaptureManager on the Camera1 path. ShadowCamera supplies a back
 * camera mounted at 90 degrees and a front one at 270, ShadowDeviceCamera supplies a flat green
 * scene and an in-use switch, and NativeCore records what the core is sent. setUp starts the
 * manager as a fresh process would, and tearDown revokes permission and deinitializes. Camera work
 * runs on other threads and delayed looper messages, so tests poll through waitFor and stillState
 * while advancing the main looper. NATIVE graphics mode gives real Bitmap pixels and JPEG encoding
 * and decoding, which the still-image tests measure.
 */
package com.beldanix.onsight.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import app.AppSurfaceView;

import com.beldanix.onsight.core.gl.Overlay;
import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.CoreApi;
import com.beldanix.onsight.supportclasses.Device;

import devices.ShadowDeviceCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureManagerCamera1Test {
    /**
     * The handle given to the core; sent() asserts that every matching recorded command carries
     * it.
     */
    private static final long CORE = 0xCA;

    /**
     * AppSurfaceView keeps the notices it receives as strings, which the tests search for frame
     * sizes, pause and resume.
     */
    private final AppSurfaceView mView = new AppSurfaceView();
    private File mFolder;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Reset every test because repeatedFailedOpensAndTheRestoreReachTheCore marks the camera
        // as in use.
        ShadowDeviceCamera.setInUse(false);
        ShadowDeviceCamera.setScene(scene(800, 600));
        Context.Initialize(RuntimeEnvironment.getApplication(), "App");
        Device.resetProfile();
        mFolder = RuntimeEnvironment.getApplication().getCacheDir();
        startCaptureManager(CORE, mView);
        // Cleared after start-up, so commands and log lines from initialization do not appear in
        // the tests' checks of NativeCore.
        NativeCore.reset();
    }

    @After
    public void tearDown() {
        AndroidCaptureManager.setHasCameraPermission(false);
        AndroidCaptureManager.deinitialize();
    }

    /** The core's start-up with the app's view, as in a fresh process. */
    static void startCaptureManager(long core, AndroidSurfaceView view) {
        // Robolectric ends each test's GL threads, so the renderer is made anew, and no surface
        // texture has been handed in yet.
        ReflectionHelpers.setStaticField(AndroidCaptureManager.class, "mRenderer", null);
        ReflectionHelpers.setStaticField(AndroidCaptureManager.class, "mSurfaceTexture", null);
        AndroidCaptureManager.initialize(core);
        AndroidCaptureManager.setView(view);
        // Runs the work that initialize and setView posted to the main looper before any test
        // step.
        idle();
    }

    static Bitmap scene(int width, int height) {
        Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // An opaque flat colour whose RGB parts, 0x2E, 0x7D and 0x32, firstLabelledRow measures
        // against.
        scene.eraseColor(0xFF2E7D32);
        return scene;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10 s deadline on the monotonic nanoTime clock.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(10);
            // Camera messages that are sent delayed run as the clock moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checked again after the loop, so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static Camera openedCamera() {
        // Reaches through the manager's private static camera wrapper to its Camera field; the
        // result is null until a camera has opened.
        Object camera = ReflectionHelpers.getStaticField(AndroidCaptureManager.class, "mCamera");
        return ReflectionHelpers.getField(camera, "mCamera");
    }

    private void startPreview() throws InterruptedException {
        AndroidCaptureManager.updateCameraSurfaceTexture(new SurfaceTexture(0));
        assertTrue(AndroidCaptureManager.startCameraPreview());
        // Opening happens on the camera's own thread, so the test waits until the shadow camera
        // reports previewing.
        waitFor(() -> openedCamera() != null && shadowOf(openedCamera()).isPreviewing());
    }

    /** The size of the saved JPEG, as "WxH". */
    static String jpegSize(File jpeg) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the header is read for the size; no pixels are decoded.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), size);
        return size.outWidth + "x" + size.outHeight;
    }

    /** Waits, as the core does, until the capture ends, and returns its final state. */
    static int stillState() {
        long deadline = System.nanoTime() + 10_000_000_000L;
        int state;
        do {
            // Polls the state and idles the main looper between polls so the capture's main-thread
            // steps run. It ends on STOPPED, ERROR or the 10 s deadline, and on a timeout returns
            // whatever state came last.
            state = AndroidCaptureManager.getStillImageState(100);
            idle();
        } while (state != AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED
                && state != AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR && System.nanoTime() < deadline);
        return state;
    }

    @Test
    public void cameraListIsEmptyUntilPermissionIsGranted() {
        // Without camera permission no cameras are listed.
        assertEquals(0, AndroidCaptureManager.getCameraIds().length);

        AndroidCaptureManager.setHasCameraPermission(true);
        IAndroidCamera.CameraId[] ids = AndroidCaptureManager.getCameraIds();

        // Ids follow ShadowCamera's indices, and names come from each camera's facing.
        assertEquals(2, ids.length);
        assertEquals("Back", ids[0].name);
        assertEquals("0", ids[0].id);
        assertEquals("Front", ids[1].name);
        int flags = CoreApi.ILLUM_MODE_OFF | CoreApi.ILLUM_MODE_ON | CoreApi.ILLUM_MODE_AUTO | CoreApi.ILLUM_MODE_TORCH_ON;
        // Camera "0" reports off, on, auto and torch; an unknown id such as "7" reports no modes.
        assertEquals(flags, AndroidCaptureManager.getSupportedIlluminationModes("0"));
        assertEquals(0, AndroidCaptureManager.getSupportedIlluminationModes("7"));
        assertEquals(0, AndroidCaptureManager.getMinIlluminationLevel("0"));
        assertEquals(0, AndroidCaptureManager.getMaxIlluminationLevel("0"));
    }

    @Test
    public void openAndSwitchCameras() throws Exception {
        startPreview();
        // The preview opens camera "0", the back camera, which counts as the main camera.
        assertEquals("0", AndroidCaptureManager.getCameraId());
        assertTrue(AndroidCaptureManager.isUsingMainCamera());

        assertTrue(AndroidCaptureManager.openCamera("1"));
        // openCamera switches on the camera thread, so the test waits for the front camera before
        // checking the id.
        waitFor(() -> AndroidCaptureManager.usingFrontCamera());
        assertEquals("1", AndroidCaptureManager.getCameraId());
        assertFalse(AndroidCaptureManager.isUsingMainCamera());
        // Id "2" is not among the two cameras, so the switch is refused.
        assertFalse(AndroidCaptureManager.openCamera("2"));

        assertTrue(AndroidCaptureManager.openMainCamera());
        waitFor(() -> !AndroidCaptureManager.usingFrontCamera());
        assertEquals("0", AndroidCaptureManager.getCameraId());
    }

    @Test
    public void previewIsReferenceCountedAndSurvivesPause() throws Exception {
        // Without a surface texture the start is only counted.
        assertTrue(AndroidCaptureManager.startCameraPreview());
        // A counted start reports previewing even though no camera has opened.
        assertTrue(AndroidCaptureManager.isCameraPreviewing());
        assertNull(openedCamera());
        AndroidCaptureManager.updateCameraSurfaceTexture(new SurfaceTexture(0));
        // Handing in the surface texture opens the camera, and the view then receives the first
        // frame size, 640x480.
        waitFor(() -> openedCamera() != null && mView.notices.contains("frame " + AndroidSurfaceView.SOURCE_CAPTURE_MANAGER + " 640x480"));
        // The camera lists a fixed 30 fps range, which the profile's 30 fps takes.
        int[] fpsRange = new int[2];
        openedCamera().getParameters().getPreviewFpsRange(fpsRange);
        // Camera1 states fps ranges in thousandths, so 30000 is 30 fps.
        assertArrayEquals(new int[] {30000, 30000}, fpsRange);

        assertTrue(AndroidCaptureManager.startCameraPreview());
        // Two starts and one stop(false) leave the preview counted once, so the camera stays open.
        AndroidCaptureManager.stopCameraPreview(false);
        assertTrue(AndroidCaptureManager.isCameraPreviewing());
        assertTrue(openedCamera() != null);

        // Pause releases the camera but keeps the previewing state so resume can reopen it; the
        // view hears of both.
        AndroidCaptureManager.onPause();
        assertNull(openedCamera());
        assertTrue(AndroidCaptureManager.isCameraPreviewing());
        AndroidCaptureManager.onResume();
        assertTrue(mView.notices.contains("pause"));
        assertTrue(mView.notices.contains("resume"));

        // stop(true) ends the counted preview, and a second stop(true) on a stopped preview still
        // reports success.
        AndroidCaptureManager.stopCameraPreview(true);
        assertFalse(AndroidCaptureManager.isCameraPreviewing());
        assertTrue(AndroidCaptureManager.stopCameraPreview(true));
        assertFalse(AndroidCaptureManager.isCameraPreviewing());
    }

    @Test
    public void previewOrientationFollowsTheDisplay() throws Exception {
        startPreview();
        AndroidCaptureManager.setCameraPreviewOrientation(90);
        assertEquals(90, AndroidCaptureManager.getCameraPreviewOrientation());
        // Back camera mounted at 90 degrees, device at 90: the display is not rotated.
        waitFor(() -> shadowOf(openedCamera()).getDisplayOrientation() == 0);

        // In portrait with the display rotated by ROTATION_90, the orientation taken from the
        // Activity is 180.
        RuntimeEnvironment.setQualifiers("port");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        AndroidCaptureManager.setCameraPreviewOrientation(activity);
        assertEquals(180, AndroidCaptureManager.getCameraPreviewOrientation());

        // Degrees map to display rotations: 135 gives ROTATION_90, 400 (past a full turn) gives
        // ROTATION_270, and -5 gives ROTATION_0.
        assertEquals(Surface.ROTATION_90, AndroidCaptureManager.convertFromOrientationToRotation(135));
        assertEquals(Surface.ROTATION_270, AndroidCaptureManager.convertFromOrientationToRotation(400));
        assertEquals(Surface.ROTATION_0, AndroidCaptureManager.convertFromOrientationToRotation(-5));
    }

    @Test
    public void zoomRampsToItsLimitsAndStops() throws Exception {
        // The zoom factor can be set before any camera opens, and the maximum level reads 3.
        assertTrue(AndroidCaptureManager.setZoomFactor(2.0f));
        assertEquals(2.0f, AndroidCaptureManager.getZoomFactor(), 0f);
        assertEquals(3, AndroidCaptureManager.getMaxZoomLevel());

        // setZoom(1) ramps the factor up to 3.0. The check after a further 100 ms shows the ramp
        // stops at the limit instead of overshooting.
        AndroidCaptureManager.setZoom(1);
        waitFor(() -> AndroidCaptureManager.getZoomFactor() == 3.0f);
        Thread.sleep(100);
        assertEquals(3.0f, AndroidCaptureManager.getZoomFactor(), 0f);

        // setZoom(2) ramps back down to 1.0.
        AndroidCaptureManager.setZoom(2);
        waitFor(() -> AndroidCaptureManager.getZoomFactor() == 1.0f);

        // A zoom still held when the core deinitializes stops there.
        AndroidCaptureManager.setZoom(1);
        waitFor(() -> AndroidCaptureManager.getZoomFactor() > 1.0f);
        // Deinitialize during a ramp resets the factor to 1.0, and the ramp does not resume
        // afterwards.
        AndroidCaptureManager.deinitialize();
        Thread.sleep(100);
        assertEquals(1.0f, AndroidCaptureManager.getZoomFactor(), 0f);
    }

    @Test
    public void flashModesAndTheFlashFollowingTheTorch() throws Exception {
        startPreview();
        // FLASH_MODE_OFF through FLASH_MODE_AUTO each read back as set. The last one, AUTO,
        // reaches the camera parameters asynchronously.
        for (int mode = AndroidCaptureManager.FLASH_MODE_OFF; mode <= AndroidCaptureManager.FLASH_MODE_AUTO; mode++) {
            assertTrue(AndroidCaptureManager.setFlashMode(mode));
            assertEquals(mode, AndroidCaptureManager.getFlashMode());
        }
        waitFor(() -> Camera.Parameters.FLASH_MODE_AUTO.equals(openedCamera().getParameters().getFlashMode()));

        // In track-illumination mode the reported mode follows the illumination state: OFF while
        // it is off, and ON, with the camera in torch mode, once it is on.
        AndroidCaptureManager.setFlashMode(AndroidCaptureManager.FLASH_MODE_TRACK_ILLUM);
        assertEquals(AndroidCaptureManager.FLASH_MODE_OFF, AndroidCaptureManager.getFlashMode());
        assertTrue(AndroidCaptureManager.setIlluminationState(true));
        assertTrue(AndroidCaptureManager.getIlluminationState());
        assertEquals(AndroidCaptureManager.FLASH_MODE_ON, AndroidCaptureManager.getFlashMode());
        waitFor(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(openedCamera().getParameters().getFlashMode()));

        AndroidCaptureManager.setIlluminationState(false);
        assertEquals(AndroidCaptureManager.FLASH_MODE_OFF, AndroidCaptureManager.getFlashMode());
        assertTrue(AndroidCaptureManager.setIlluminationLevel(3));
        // The test fixes that a level of 3 reads back as 7.
        assertEquals(7, AndroidCaptureManager.getIlluminationLevel());
    }

    @Test
    public void focusControlsAsWrittenOnCamera1() {
        // On Camera1, focus at a point is unsupported. The focus level is stored, setFocus(1)
        // resets it to 0, and the focus type is stored as given.
        assertFalse(AndroidCaptureManager.isFocusAtPointSupported());
        assertFalse(AndroidCaptureManager.setFocusAtPoint(10, 10));
        assertFalse(AndroidCaptureManager.clearFocusAtPoint());
        assertTrue(AndroidCaptureManager.setFocusLevel(5));
        assertEquals(5, AndroidCaptureManager.getFocusLevel());
        assertTrue(AndroidCaptureManager.setFocus(1));
        assertEquals(0, AndroidCaptureManager.getFocusLevel());
        assertTrue(AndroidCaptureManager.setFocusType(3));
        assertEquals(3, AndroidCaptureManager.getFocusType());
    }

    @Test
    public void stillImageIsCroppedToTheAspectAndScaledToTheMaxHeight() throws Exception {
        // A 1600x1200 scene, 4:3 like the 640x480 preview.
        ShadowDeviceCamera.setScene(scene(1600, 1200));
        // Sizes read before the preview leave the camera to the preview to open.
        assertTrue(AndroidCaptureManager.getStillImageResolutions(2).compare(new AndroidCaptureManager.Resolution(800, 600)));
        // An index past the listed sizes returns the -1 x -1 resolution.
        assertTrue(AndroidCaptureManager.getStillImageResolutions(3).compare(new AndroidCaptureManager.Resolution(-1, -1)));
        startPreview();
        // The still resolution is set by height, first directly and then from a 1280x720 profile.
        AndroidCaptureManager.setStillImageResolution(300);
        assertEquals(300, AndroidCaptureManager.getCurrentStillResolution().Height);
        assertTrue(AndroidCaptureManager.setStillImageResolutionByProfile(1280, 720));
        assertEquals(720, AndroidCaptureManager.getCurrentStillResolution().Height);
        File jpeg = new File(mFolder, "still.jpg");

        assertTrue(AndroidCaptureManager.captureStill(jpeg.getPath(), 90));
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED, stillState());

        // The preview is 4:3, so the 4:3 picture keeps its aspect and is scaled to 720 high.
        assertEquals("960x720", jpegSize(jpeg));
        assertEquals(AndroidCaptureManager.STILL_ERROR_NONE, AndroidCaptureManager.getStillImageError());
    }

    @Test
    public void stillImageWithADateLabelAndAnEncodingAspect() throws Exception {
        startPreview();
        AndroidCaptureManager.setOverlay(false, 0, "", 12, true);
        // Calls the camera wrapper's setStillImageAspect through reflection to set a 16:9 still
        // aspect.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getStaticField(AndroidCaptureManager.class, "mCamera"),
                "setStillImageAspect", ReflectionHelpers.ClassParameter.from(float.class, 16f / 9f));
        File jpeg = new File(mFolder, "labelled.jpg");

        AndroidCaptureManager.captureStill(jpeg.getPath(), 90);
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED, stillState());

        Bitmap saved = BitmapFactory.decodeFile(jpeg.getPath());
        // The 800x600 scene cropped to 16:9 keeps its 800 width, and 800 * 9 / 16 gives 450 rows.
        assertEquals(800, saved.getWidth());
        assertEquals(450, saved.getHeight());
        // The date label is drawn over the plain scene.
        int dateTop = firstLabelledRow(saved);
        assertTrue(dateTop >= 0);

        // A GPS label alone at the top stands where the date stood alone.
        AndroidCaptureManager.setOverlay(true, 0, Overlay.getDateString(), 12, false);
        AndroidCaptureManager.captureStill(jpeg.getPath(), 90);
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED, stillState());
        // The label's top row must match the date label's within 2 rows.
        assertEquals(dateTop, firstLabelledRow(BitmapFactory.decodeFile(jpeg.getPath())), 2);

        // At the bottom, too, a date label alone stands where a GPS label alone does.
        AndroidCaptureManager.setOverlay(false, 1, "", 12, true);
        AndroidCaptureManager.captureStill(jpeg.getPath(), 90);
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED, stillState());
        int bottomDateTop = firstLabelledRow(BitmapFactory.decodeFile(jpeg.getPath()));
        AndroidCaptureManager.setOverlay(true, 1, Overlay.getDateString(), 12, false);
        AndroidCaptureManager.captureStill(jpeg.getPath(), 90);
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED, stillState());
        assertEquals(bottomDateTop, firstLabelledRow(BitmapFactory.decodeFile(jpeg.getPath())), 2);
    }

    private static int firstLabelledRow(Bitmap still) {
        for (int y = 0; y < still.getHeight(); y++) {
            for (int x = 0; x < still.getWidth(); x++) {
                int pixel = still.getPixel(x, y);
                // A pixel counts as label when its summed RGB distance from the scene colour
                // exceeds 90. The margin leaves room for JPEG noise on the flat scene. Rows are
                // scanned from the top, and -1 means no label was found.
                if (Math.abs(((pixel >> 16) & 0xFF) - 0x2E) + Math.abs(((pixel >> 8) & 0xFF) - 0x7D)
                        + Math.abs((pixel & 0xFF) - 0x32) > 90) {
                    return y;
                }
            }
        }
        return -1;
    }

    @Test
    public void stillImageToAnUnwritablePathIsADiskWriteFailure() throws Exception {
        startPreview();

        // The directory does not exist, so writing the JPEG fails.
        AndroidCaptureManager.captureStill(new File(mFolder, "missing/dir/still.jpg").getPath(), 90);

        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR, stillState());
        assertEquals(AndroidCaptureManager.STILL_ERROR_DISK_WRITE_FAILURE, AndroidCaptureManager.getStillImageError());
        // A null path is refused at once and leaves the error as STILL_ERROR_UNKNOWN.
        assertFalse(AndroidCaptureManager.captureStill(null, 90));
        assertEquals(AndroidCaptureManager.STILL_ERROR_UNKNOWN, AndroidCaptureManager.getStillImageError());
    }

    @Test
    public void saveIodImageScalesDownToTheRequestedHeight() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        scene(400, 300).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File saved = new File(mFolder, "iod.jpg");
        File notSaved = new File(mFolder, "garbage.jpg");

        // The 400x300 JPEG scaled to a height of 150 keeps 4:3, so it is 200 wide. Undecodable
        // bytes and null write no file.
        AndroidCaptureManager.SaveIodImage(jpeg.toByteArray(), saved.getPath(), 80, 150);
        AndroidCaptureManager.SaveIodImage(new byte[] {1, 2, 3}, notSaved.getPath(), 80, 150);
        AndroidCaptureManager.SaveIodImage(null, notSaved.getPath(), 80, 150);

        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(200, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
        assertFalse(notSaved.exists());
    }

    @Test
    public void repeatedFailedOpensAndTheRestoreReachTheCore() throws Exception {
        // The camera is in use, so every open attempt fails until it is freed below.
        ShadowDeviceCamera.setInUse(true);
        AndroidCaptureManager.updateCameraSurfaceTexture(new SurfaceTexture(0));
        AndroidCaptureManager.startCameraPreview();
        int event = CoreApi.ESystemCommand.NotifyVideoInitializationEvent.getValue();
        List<Long> failure = List.of((long) CoreApi.ESEVERITY_ERROR, (long) CoreApi.VIDEOINIT_FAILURE_CAMERA);
        List<Long> restored = List.of((long) CoreApi.ESEVERITY_INFO, (long) CoreApi.VIDEOINIT_CAMERA_RESTORED);

        // Each round sleeps so the camera thread runs, then moves the looper clock on 1 s so
        // delayed retries fire.
        for (int attempt = 0; attempt < 3; attempt++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        waitFor(() -> sent(event).contains(failure));
        ShadowDeviceCamera.setInUse(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> sent(event).contains(restored));

        // Despite several failed attempts, the core receives exactly one failure and then one
        // restore, in that order.
        assertEquals(List.of(failure, restored), sent(event));
        assertTrue(openedCamera() != null);
    }

    private static List<List<Long>> sent(int command) {
        List<List<Long>> values = new ArrayList<>();
        // NativeCore's list is filled from other threads, so the test holds its monitor while
        // iterating, as printCore does.
        synchronized (NativeCore.systemCommands) {
            for (NativeCore.SystemCommand sent : NativeCore.systemCommands) {
                if (sent.command == command) {
                    assertEquals(CORE, sent.handle);
                    values.add(List.of(sent.value1, sent.value2));
                }
            }
        }
        return values;
    }

    @Test
    public void deinitializeClosesTheCameraAndResetsZoomFocusAndOrientation() throws Exception {
        startPreview();
        AndroidCaptureManager.setZoomFactor(2.5f);
        AndroidCaptureManager.setFocusLevel(4);
        AndroidCaptureManager.setCameraPreviewOrientation(270);
        Camera camera = openedCamera();

        // Deinitialize releases the camera, ends the preview, and resets zoom to 1.0, focus level
        // to 0 and orientation to 0.
        AndroidCaptureManager.deinitialize();

        assertTrue(shadowOf(camera).isReleased());
        assertFalse(AndroidCaptureManager.isCameraPreviewing());
        assertEquals(1.0f, AndroidCaptureManager.getZoomFactor(), 0f);
        assertEquals(0, AndroidCaptureManager.getFocusLevel());
        assertEquals(0, AndroidCaptureManager.getCameraPreviewOrientation());
    }
}
