/*
 * Robolectric tests that drive the static AndroidCaptureManager against shadowed Camera2 devices
 * and check what reaches the capture session's repeating request, the view's frame notices and the
 * native core's command list. Before each test, setUp clears the cached camera lookups, saves a
 * device profile that selects Camera2, starts the capture manager with the CORE handle and resets
 * NativeCore. After each test, tearDown withdraws the camera permission and deinitializes. Helpers
 * shared with the Camera1 tests supply the scene, the polling wait, the still state and the JPEG
 * size reader. Many checks poll with waitFor, because camera work is handled on the camera thread
 * after the call returns.
 */
package com.beldanix.onsight.core;

import static com.beldanix.onsight.core.CaptureManagerCamera1Test.idle;
import static com.beldanix.onsight.core.CaptureManagerCamera1Test.jpegSize;
import static com.beldanix.onsight.core.CaptureManagerCamera1Test.scene;
import static com.beldanix.onsight.core.CaptureManagerCamera1Test.startCaptureManager;
import static com.beldanix.onsight.core.CaptureManagerCamera1Test.stillState;
import static com.beldanix.onsight.core.CaptureManagerCamera1Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;

import app.AppSurfaceView;

import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.CoreApi;
import com.beldanix.onsight.supportclasses.Device;

import devices.Camera2Device;
import devices.ShadowDeviceCamera;
import devices.ShadowDeviceCaptureSession;

import java.io.File;
import java.util.HashMap;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureManagerCamera2Test {
    /**
     * The handle given to the capture manager at start; the availability test matches the commands
     * sent to the core against it.
     */
    private static final long CORE = 0xC2;

    private final AppSurfaceView mView = new AppSurfaceView();

    @Before
    public void setUp() {
        // A fresh process: nothing of the camera manager is cached yet.
        ReflectionHelpers.setStaticField(AndroidCamera2.CameraUtils.class, "mCameraManager", null);
        ReflectionHelpers.setStaticField(AndroidCamera2.CameraUtils.class, "mMainCameraId", "");
        ReflectionHelpers.setStaticField(AndroidCamera2.CameraUtils.class, "mCameraCharacteristicsMap", new HashMap<>());
        Camera2Device.install();
        // A 1600x1200 scene, which the focus regions in these tests are measured against: a
        // full-frame region is 0,0,1600,1200.
        ShadowDeviceCamera.setScene(scene(1600, 1200));
        ShadowDeviceCaptureSession.reset();
        // Context is initialized first, because the profile below is saved to a path that Context
        // provides.
        Context.Initialize(RuntimeEnvironment.getApplication(), "App");
        // A profile file that gives this device Camera2.
        Device.DefaultProfile profile = new Device.DefaultProfile();
        // The API version field set to 2 is what the assertion below reads back through
        // useCamera2Api.
        ReflectionHelpers.setField(profile, "m_cameraApiVersion", 2);
        ReflectionHelpers.setField(profile, "m_version", 1);
        profile.save(Context.GetDeviceProfilesPath());
        // The profile is reloaded so that the file just saved decides the camera API before the
        // capture manager starts.
        Device.resetProfile();
        assertTrue(Device.getProfile().useCamera2Api());
        startCaptureManager(CORE, mView);
        // This reset comes after the start, so what the core records during a test follows that
        // test's own calls.
        NativeCore.reset();
    }

    @After
    public void tearDown() {
        // The permission flag is static and outlives the test, so it is set back here;
        // camerasAreListedBehindThePermissionGate relies on it being false when it begins.
        AndroidCaptureManager.setHasCameraPermission(false);
        AndroidCaptureManager.deinitialize();
    }

    /**
     * Returns the latest repeating request the shadow session holds; it is null until a session is
     * configured, and startPreview waits for exactly that.
     */
    private static CaptureRequest preview() {
        return ShadowDeviceCaptureSession.repeatingRequest();
    }

    /**
     * The surface texture must be in place before the preview starts; the first wait ends when the
     * view gets a 1280x720 frame from the capture-manager source.
     */
    private void startPreview() throws InterruptedException {
        AndroidCaptureManager.updateCameraSurfaceTexture(new SurfaceTexture(0));
        assertTrue(AndroidCaptureManager.startCameraPreview());
        waitFor(() -> mView.notices.contains("frame " + AndroidSurfaceView.SOURCE_CAPTURE_MANAGER + " 1280x720"));
        // The capture session is configured and runs the preview.
        waitFor(() -> preview() != null);
    }

    @Test
    public void camerasAreListedBehindThePermissionGate() {
        // Without the permission no camera is listed, even though two shadow devices exist.
        assertEquals(0, AndroidCaptureManager.getCameraIds().length);
        AndroidCaptureManager.setHasCameraPermission(true);

        IAndroidCamera.CameraId[] ids = AndroidCaptureManager.getCameraIds();

        assertEquals(2, ids.length);
        assertEquals("Back", ids[0].name);
        assertEquals("Front", ids[1].name);
        // The back camera reports all four illumination modes OR-ed into one bit mask, while the
        // front camera reports only off.
        assertEquals(CoreApi.ILLUM_MODE_OFF | CoreApi.ILLUM_MODE_ON | CoreApi.ILLUM_MODE_AUTO | CoreApi.ILLUM_MODE_TORCH_ON,
                AndroidCaptureManager.getSupportedIlluminationModes(Camera2Device.BACK));
        assertEquals(CoreApi.ILLUM_MODE_OFF, AndroidCaptureManager.getSupportedIlluminationModes(Camera2Device.FRONT));
    }

    @Test
    public void mainCameraOpensAgainAfterTheFrontCamera() throws Exception {
        startPreview();
        // The preview opened the back camera, which counts as the main one.
        assertTrue(AndroidCaptureManager.isUsingMainCamera());

        AndroidCaptureManager.openCamera(Camera2Device.FRONT);
        // Opening a camera is handled on the camera thread, so each switch is awaited before it is
        // checked.
        waitFor(() -> AndroidCaptureManager.usingFrontCamera());
        assertFalse(AndroidCaptureManager.isUsingMainCamera());

        // The core passes its own copy of the id.
        assertTrue(AndroidCaptureManager.openCamera(new String(Camera2Device.FRONT)));
        // openMainCamera then switches back to the back camera, and that switch is awaited before
        // its id is read.
        assertTrue(AndroidCaptureManager.openMainCamera());
        waitFor(() -> !AndroidCaptureManager.usingFrontCamera());
        assertEquals(Camera2Device.BACK, AndroidCaptureManager.getCameraId());
        assertTrue(AndroidCaptureManager.isUsingMainCamera());
    }

    @Test
    public void flashOffKeepsAutoExposureAndFlashModesReachThePreview() throws Exception {
        startPreview();
        // With the flash off, the preview still runs auto-exposure: AE mode ON, not OFF.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) preview().get(CaptureRequest.CONTROL_AE_MODE));

        AndroidCaptureManager.setFlashMode(AndroidCaptureManager.FLASH_MODE_AUTO);
        // Auto flash shows up in the preview as ON_AUTO_FLASH once the request has been rebuilt
        // with the new mode.
        waitFor(() -> preview().get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        assertEquals(AndroidCaptureManager.FLASH_MODE_AUTO, AndroidCaptureManager.getFlashMode());

        AndroidCaptureManager.setFlashMode(AndroidCaptureManager.FLASH_MODE_OFF);
        waitFor(() -> preview().get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_ON);

        // The front camera has no flash: auto is refused and off stays in effect.
        AndroidCaptureManager.openCamera(Camera2Device.FRONT);
        waitFor(() -> AndroidCaptureManager.usingFrontCamera());
        AndroidCaptureManager.setFlashMode(AndroidCaptureManager.FLASH_MODE_AUTO);
        // The focus call is queued after the refused flash call, so waiting until its region
        // appears gives the flash call time to be handled before the mode is read. The point maps
        // to (800,600) here too, because the front camera sees the same 1600x1200 scene.
        assertTrue(AndroidCaptureManager.setFocusAtPoint(640, 360));
        waitFor(() -> new Rect(800, 600, 820, 620).equals(preview().get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect()));
        assertEquals(AndroidCaptureManager.FLASH_MODE_OFF, AndroidCaptureManager.getFlashMode());
    }

    @Test
    public void flashFollowsTheTorchInModeThree() throws Exception {
        startPreview();
        // In this mode the flash follows setIlluminationState: on gives FLASH_MODE_ON and a torch
        // in the preview, and off gives FLASH_MODE_OFF with AE mode ON.
        AndroidCaptureManager.setFlashMode(AndroidCaptureManager.FLASH_MODE_TRACK_ILLUM);

        AndroidCaptureManager.setIlluminationState(true);
        waitFor(() -> AndroidCaptureManager.getIlluminationState()
                && AndroidCaptureManager.getFlashMode() == AndroidCaptureManager.FLASH_MODE_ON);
        waitFor(() -> preview().get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH);

        AndroidCaptureManager.setIlluminationState(false);
        waitFor(() -> AndroidCaptureManager.getFlashMode() == AndroidCaptureManager.FLASH_MODE_OFF);
        waitFor(() -> preview().get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_ON);
    }

    @Test
    public void focusAtPointMetersAroundThePointUntilCleared() throws Exception {
        startPreview();
        assertTrue(AndroidCaptureManager.isFocusAtPointSupported());

        // (640,360) is the centre of the 1280x720 preview; scaled to the 1600x1200 scene it
        // becomes (800,600), and the expected region is the 20x20 square starting there.
        assertTrue(AndroidCaptureManager.setFocusAtPoint(640, 360));
        waitFor(() -> new Rect(800, 600, 820, 620).equals(preview().get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect()));
        // Auto-exposure meters over the same region as focus.
        MeteringRectangle ae = preview().get(CaptureRequest.CONTROL_AE_REGIONS)[0];
        assertEquals(new Rect(800, 600, 820, 620), ae.getRect());

        // Clearing the point sets the AF region back to the whole 1600x1200 scene.
        assertTrue(AndroidCaptureManager.clearFocusAtPoint());
        waitFor(() -> new Rect(0, 0, 1600, 1200).equals(preview().get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect()));
    }

    @Test
    public void stillImageComesFromTheJpegStream() throws Exception {
        startPreview();
        // The value is the still's height, as the 600 in the expected sizes shows.
        AndroidCaptureManager.setStillImageResolution(600);
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera2.jpg");

        // captureStill returns only after the capture has finished, since the state read right
        // after it is already stopped. At 16:9, a height of 600 gives 600 × 16 / 9 = 1066.67,
        // which is cut down to 1066.
        assertTrue(AndroidCaptureManager.captureStill(jpeg.getPath(), 90));
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED, stillState());
        // The 4:3 picture is cropped to the 16:9 preview and scaled to 600 high.
        assertEquals("1066x600", jpegSize(jpeg));
        // The AF cancel went out once; the preview does not repeat it.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) preview().get(CaptureRequest.CONTROL_AF_TRIGGER));

        // In a dim scene the still waits out the precapture sequence.
        ShadowDeviceCaptureSession.setDimScene();
        // The file is deleted so that the size read below can only come from the second capture.
        jpeg.delete();
        assertTrue(AndroidCaptureManager.captureStill(jpeg.getPath(), 90));
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED, stillState());
        assertEquals("1066x600", jpegSize(jpeg));
        // The precapture trigger goes out for the still only; the repeating request carries it as
        // idle.
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE, (int) preview().get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
    }

    @Test
    public void stillAskedForWhileTheCameraOpensFails() throws Exception {
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "early.jpg");
        AndroidCaptureManager.updateCameraSurfaceTexture(new SurfaceTexture(0));
        // Holding the camera thread's handler keeps the open and the still queued together, so
        // the device is not open yet when the still is handled.
        Object cameraThread = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(AndroidCaptureManager.class, "mCamera"), "mCameraThreadHandler");
        synchronized (cameraThread) {
            assertTrue(AndroidCaptureManager.startCameraPreview());
            assertTrue(AndroidCaptureManager.captureStill(jpeg.getPath(), 90));
        }
        // The failure shows up only in the still state: captureStill itself returned true.
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR, stillState());

        // Once the session runs its preview, the same call succeeds, so the earlier error does not
        // stick.
        waitFor(() -> preview() != null);
        assertTrue(AndroidCaptureManager.captureStill(jpeg.getPath(), 90));
        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED, stillState());
    }

    @Test
    public void cameraAvailabilityChangesReachTheCore() throws Exception {
        startPreview();
        // The value of the availability-change system command, compared with each recorded
        // command.
        int command = CoreApi.ESystemCommand.VideoDeviceAvailabilityChange.getValue();

        // Removing the front camera from the shadow manager and then calling updateAvailability is
        // the change that should produce the command.
        shadowOf(Camera2Device.cameraManager()).removeCamera(Camera2Device.FRONT);
        AndroidCaptureManager.updateAvailability();

        waitFor(() -> {
            // The list is read under its own monitor, because commands may be added while the poll
            // runs.
            synchronized (NativeCore.systemCommands) {
                return NativeCore.systemCommands.stream().anyMatch(sent -> sent.command == command && sent.handle == CORE);
            }
        });
    }
}
