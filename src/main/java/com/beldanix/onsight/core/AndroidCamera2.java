/*
 * Drives an Android camera through the Camera2 API for a capture library. A public facade turns
 * each call into a message for one handler thread, and that thread owns the open device, its
 * capture session and the still-capture flow. CameraUtils caches the camera manager, the
 * characteristics of each camera id and the main camera id, and picks the preview and JPEG sizes.
 * On the camera thread, CameraDeviceState builds the preview and still requests and re-sends the
 * repeating preview whenever zoom, flash, focus region or encoding changes, while
 * CaptureSessionState wraps the session. A still capture either takes a snapshot from the
 * renderer, or steps through AF and AE in StillCaptureSessionCallback and reads the JPEG from an
 * ImageReader. Callers poll the shared StillImageContext state under its monitor.
 */
package com.beldanix.onsight.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.CoreApi;
import com.beldanix.onsight.supportclasses.Device;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// Camera2-based implementation of IAndroidCamera.

@SuppressWarnings("unused")
public class AndroidCamera2 implements IAndroidCamera
{
    // The logging tag used by this class with the Logcat logging tool.
    private static final String TAG = "AndroidCamera2";

    // Change to true to enable verbose logs in this file.
    private static final boolean VERBOSE = false;

    // Whether to dump the camera characteristics when this class is created.
    private static final boolean DUMP_CAMERA_CHARACTERISTICS = true;

    // String representing the camera ID that supports the torch mode.
    private String mTorchCamId = null;

    // Whether the flash mode follows the torch state (flash mode 3).
    private boolean mFlashModeTracksIlluminationMode = false;

    // Thread used to handle all camera state.
    private HandlerThread mCameraThread = null;

    // Handler used to process all camera state on mCameraThread.
    private CameraThreadHandler mCameraThreadHandler = null;

    // The last set viewfinder orientation in degrees.
    private int mOrientation = 0;

    // Whether the current viewfinder orientation is locked.
    private boolean mOrientationLocked = false;

    // State information for the still image capture process.
    private StillImageContext mStillImageContext = new StillImageContext();

    /**
     * Scans every camera once. The first back-facing camera that reports a flash unit becomes the
     * torch camera, and while DUMP_CAMERA_CHARACTERISTICS is set, the characteristics of each
     * non-external camera are logged. It then starts the camera thread and its handler. These must
     * exist before any public method runs, because all of those methods go through
     * mCameraThreadHandler. If no back camera has a flash, mTorchCamId stays null and
     * setIlluminationMode never touches a torch.
     */
    public AndroidCamera2()
    {
        // Find the ID of the camera that supports the torch mode.
        String[] ids = CameraUtils.getCameraIdList();
        for (String id : ids)
        {
            CameraCharacteristics characteristics = CameraUtils.getCameraCharacteristics(id);
            if (characteristics != null)
            {
                // LENS_FACING and FLASH_INFO_AVAILABLE are unboxed to primitives, so both keys
                // must be present in the characteristics; unboxing a missing value would throw a
                // NullPointerException.
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Once an id is stored this check is skipped, so the earliest qualifying id in
                // getCameraIdList order wins. Example: with ids 0 (back, flash) and 2 (back,
                // flash), the torch camera is 0.
                if (mTorchCamId == null)
                {
                    boolean canTorch = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (canTorch && (facing == CameraCharacteristics.LENS_FACING_BACK))
                    {
                        mTorchCamId = id;
                    }
                }

                // Only the characteristics of the rear and front cameras are dumped.
                if (DUMP_CAMERA_CHARACTERISTICS)
                {
                    if (facing != CameraCharacteristics.LENS_FACING_EXTERNAL)
                    {
                        CameraUtils.dumpCharacteristics(id);
                    }
                }
            }
        }

        mCameraThread = new HandlerThread("AndroidCamera2");
        mCameraThread.start();
        if (VERBOSE)
        {
            Log.e(TAG, "camera thread start");
        }
        // The handler is bound to the new thread's looper. Every message it receives, and every
        // Camera2 callback that is given this handler, therefore runs on that one thread.
        mCameraThreadHandler = new CameraThreadHandler(mCameraThread.getLooper());
        // The sound is loaded once here. Both the freeze snapshot path and
        // StillCaptureSessionCallback play it later.
        StillImageContext.loadShutterSound();
    }

    // Open the camera to start processing frames. This will open the currently
    // set camera ID. Returns true if the open command was successfully issued
    // and false otherwise.
    public boolean open()
    {
        // On an emulator the open is refused at once and no message is queued. Otherwise an
        // INIT_CAMERA message opens whichever id the handler currently holds, which starts as the
        // main camera id. A true result only means the message was queued: the device opens later
        // on the camera thread, and failures there are only logged.
        if (Device.isDeviceEmulator())
        {
            return false;
        }

        if (VERBOSE)
        {
            Log.e(TAG, "open()");
        }

        return mCameraThreadHandler.initCamera();
    }

    // Open the camera specified by id. Returns true if the open command was
    // successfully issued and false otherwise.
    public boolean open(String id)
    {
        if (VERBOSE)
        {
            Log.e(TAG, "open(cameraId)");
        }

        // SET_CAMERA_ID closes any open device and opens the new id, but only when the id differs
        // from the current one. Passing the current id does nothing, even if no camera is open at
        // that moment.
        return mCameraThreadHandler.setCameraId(id);
    }

    public boolean openMain()
    {
        if (VERBOSE)
        {
            Log.e(TAG, "openMain()");
        }

        // Reopens on the main camera id and closes the open device first when it belongs to
        // another id. If the device is already open on the main id, openCamera logs an error and
        // leaves that device running.
        return mCameraThreadHandler.openMainCamera();
    }

    public String getId()
    {
        // Read under the handler's lock, so while a message is being handled this call waits until
        // the message is finished.
        return mCameraThreadHandler.getCameraId();
    }

    // "Close" the camera to stop processing frames and optionally reset its internal state.
    public synchronized void close(boolean resetState)
    {
        if (VERBOSE)
        {
            Log.e(TAG, "close() - BEGIN");
        }

        boolean sent = false;
        Object notifyReleaseCamera = new Object();

        if (VERBOSE)
        {
            Log.e(TAG, "close() - sending RELEASE_CAMERA");
        }

        synchronized (notifyReleaseCamera)
        {
            // The monitor is taken before the message is sent. The handler thread must take the
            // same monitor to call notify, so it cannot notify before this thread is waiting; wait
            // releases the monitor. Without this order the notify could come first and the wait
            // would never end.
            sent = mCameraThreadHandler.releaseCamera(resetState, notifyReleaseCamera);
            if (sent)
            {
                try
                {
                    // Returns once RELEASE_CAMERA has closed the device and ended any still
                    // capture in progress. If the send failed, nothing is waited for. An interrupt
                    // is logged, and the method carries on as if the release had finished.
                    notifyReleaseCamera.wait();
                }
                catch (InterruptedException ex)
                {
                    CLogger.Error("AndroidCamera2.close: Exception calling wait: " + ex.toString());
                }
            }
        }

        // Only a full reset unlocks the orientation; a plain close keeps a lock set by
        // lockOrientation.
        if (resetState)
        {
            mOrientationLocked = false;
        }

        if (VERBOSE)
        {
            Log.e(TAG, "close() - END");
        }
    }

    // Get the facing of the current camera.
    public Facing getFacing()
    {
        // The facing is the LENS_FACING value read when a camera was last opened. It is back until
        // then, and a full close resets it to back.
        int camera2Facing = mCameraThreadHandler.getCameraFacing();
        return CameraUtils.convertFromCamera2Facing(camera2Facing);
    }

    // Set the SurfaceTexture that should be used for the camera preview.
    public void setSurfaceTexture(SurfaceTexture surfaceTexture)
    {
        if (VERBOSE)
        {
            Log.e(TAG, "setSurfaceTexture");
        }

        // The texture is stored on the camera thread even when no camera is open, so the next
        // openCamera hands it to the new device state. With a camera open, the running capture
        // session is rebuilt for the new texture. A null texture is stored but leaves an open
        // device untouched.
        mCameraThreadHandler.setSurfaceTexture(surfaceTexture);
    }

    // Get the max zoom supported by this camera.
    public float getMaxDigitalZoom()
    {
        if (VERBOSE)
        {
            Log.e(TAG, "getMaxDigitalzoom");
        }

        // The maximum comes from SCALER_AVAILABLE_MAX_DIGITAL_ZOOM of the last opened camera.
        // Before any open, and after a full close, it is 1.0.
        return mCameraThreadHandler.getMaxDigitalZoom();
    }

    public boolean getFreeze()
    {
        if (VERBOSE)
        {
            Log.e(TAG, "getFreeze");
        }

        // Read without the handler's lock, unlike the other getters. The flag only changes how
        // TAKE_STILL_CAPTURE obtains its image.
        return mCameraThreadHandler.mFreeze;
    }

    // Set the current zoom factor.
    public void setZoomFactor(float zoomFactor)
    {
        if (VERBOSE)
        {
            Log.e(TAG, "setZoomFactor");
        }

        // The camera thread clamps the value to the range 1.0 to the camera's maximum before
        // storing it, so getZoomFactor may later return a different value than the one requested.
        mCameraThreadHandler.setZoomFactor(zoomFactor);
    }

    // Get the current zoom factor.
    public float getZoomFactor()
    {
        if (VERBOSE)
        {
            Log.e(TAG, "getZoomFactor");
        }

        // Returns the clamped value last applied on the camera thread. Right after setZoomFactor
        // it can still hold the old value, until the queued message has run.
        return mCameraThreadHandler.getZoomFactor();
    }

    public void setIlluminationMode(boolean mode)
    {
        if (VERBOSE)
        {
            Log.e(TAG, "setIlluminationMode");
        }

        // The torch request goes to the torch camera found at construction, which is not
        // necessarily the open camera. When that id differs from the open camera's id, the handler
        // uses the camera manager's torch mode; otherwise it uses the open device's flash mode.
        if (mTorchCamId != null)
        {
            mCameraThreadHandler.setTorchState(mTorchCamId, mode);
        }

        // With tracking on, the flash mode follows the torch state that was requested here, not
        // the state the handler ends up applying.
        if (mFlashModeTracksIlluminationMode)
        {
            setFlashMode(mode ? FlashMode.ON : FlashMode.OFF);
        }
    }

    public boolean getIlluminationMode()
    {
        if (VERBOSE)
        {
            Log.e(TAG, "getIlluminationMode");
        }

        // Reflects only torch changes the handler actually applied. A request that failed or was
        // dropped leaves the old value.
        return mCameraThreadHandler.getTorchState();
    }

    // Sets the camera flash mode. See FlashMode for supported modes.
    public void setFlashMode(FlashMode flashMode)
    {
        // The mode is applied only while a camera is open and only if the device supports it.
        // Otherwise the handler keeps its previous mode and getFlashMode does not change.
        mCameraThreadHandler.setFlashMode(flashMode);
    }

    // Gets the camera flash mode.
    public FlashMode getFlashMode()
    {
        // Returns the last mode an open device accepted. The initial value is OFF, even before any
        // device has applied a mode.
        return mCameraThreadHandler.getFlashMode();
    }

    // Sets whether we are currently encoding or not.
    public void setEncodingState(boolean encodingState)
    {
        if (VERBOSE)
        {
            Log.e(TAG, "setEncodingState: " + String.valueOf(encodingState));
        }

        // Switches the preview request between the record and preview templates. While no camera
        // is open, the change is dropped and not remembered for the next open.
        mCameraThreadHandler.setEncodingState(encodingState);
    }

    // Get the illumination level of the camera. Illumination levels are not supported, so this is fixed.
    public int getIlluminationLevel()
    {
        // Reports the fixed maximum of 7 from CameraUtils.
        return CameraUtils.ILLUMINATION_LEVEL_MAX;
    }

    // Set the illumination level of the camera. Illumination levels are not supported; this always succeeds.
    public boolean setIlluminationLevel(int lightLevel)
    {
        return true;
    }

    // As on Camera1: while enabled, the flash follows the torch (on with it, off without it).
    public void setFlashTrackIllumMode(boolean enable)
    {
        // Nothing happens when the flag already has the requested value. Turning tracking on sets
        // the flash at once from the current torch state: on if the torch is on, off otherwise.
        // Turning it off leaves the flash mode as it is.
        if (mFlashModeTracksIlluminationMode != enable)
        {
            mFlashModeTracksIlluminationMode = enable;
            if (enable)
            {
                setFlashMode(getIlluminationMode() ? FlashMode.ON : FlashMode.OFF);
            }
        }
    }

    public static int getMinIlluminationLevel(String deviceId)
    {
        // Delegates to CameraUtils, which returns 0 for every id.
        return CameraUtils.getMinIlluminationLevel(deviceId);
    }

    public static int getMaxIlluminationLevel(String deviceId)
    {
        // Delegates to CameraUtils, which also returns 0 for every id.
        return CameraUtils.getMaxIlluminationLevel(deviceId);
    }

    public boolean setFreeze(boolean enable)
    {
        if (VERBOSE)
        {
            Log.e(TAG, "setFreeze: " + String.valueOf(enable));
        }

        // Always reported as successful. The flag is read when the next still capture is handled,
        // and true makes that capture a renderer snapshot instead of a camera still.
        mCameraThreadHandler.setFreeze(enable);

        return true;
    }

    public int getOrientation()
    {
        // Returns the last orientation accepted by setOrientation, which is 0 until one is set.
        // The value also feeds the picture transform in onImageAvailable.
        return mOrientation;
    }

    // State set by the library. Used in capturing images.
    public void setOrientation(int orientation)
    {
        if (VERBOSE)
        {
            Log.e(TAG, "setOrientation: " + String.valueOf(orientation));
        }

        // While the orientation is locked, or when the value is unchanged, nothing is stored and
        // the renderer is not told. Example: locked at 90, a call with 180 keeps 90 until
        // unlockOrientation.
        if (!mOrientationLocked && (orientation != mOrientation))
        {
            mOrientation = orientation;
            AndroidCaptureManager.getAndroidRenderer().setViewfinderOrientation(orientation);
        }
    }

    // Lock the current orientation so that setOrientation has no effect.
    public void lockOrientation()
    {
        if (VERBOSE)
        {
            Log.e(TAG, "lockOrientation");
        }

        // Only setOrientation checks the lock; unlockOrientation or close(true) clears it.
        mOrientationLocked = true;
    }

    // Unlock the orientation and apply the given one.
    public void unlockOrientation(int deviceOrientation)
    {
        if (VERBOSE)
        {
            Log.e(TAG, "unlockOrientation");
        }

        mOrientationLocked = false;
        // The given orientation is applied only if it differs from the stored one, since
        // setOrientation skips unchanged values.
        setOrientation(deviceOrientation);
    }

    public void setOverlay(boolean enableGps, int position, String gpsText, int textSize, boolean enableDate)
    {
        if (VERBOSE)
        {
            Log.e(TAG, "setOverlay - enableGps: " + String.valueOf(enableGps) + " position: " + String.valueOf(position) + " gpsText: " +
                    String.valueOf(gpsText) + " textSize: " + String.valueOf(textSize) + " enableDate: " + String.valueOf(enableDate));
        }

        // The overlay settings are written under the still image monitor, which the camera thread
        // also holds while it builds and saves an image. The change therefore cannot interleave
        // with that work.
        synchronized (mStillImageContext)
        {
            mStillImageContext.setOverlay(enableGps, position, gpsText, textSize, enableDate);
        }
    }

    public int getStillImageState(int maxWaitMilliseconds)
    {
        if (VERBOSE)
        {
            Log.e(TAG, "getStillImageState: " + String.valueOf(maxWaitMilliseconds));
        }

        int state;
        synchronized (mStillImageContext)
        {
            try
            {
                // Waits up to maxWaitMilliseconds on the still image monitor, releasing it while
                // waiting. A value of 0 waits until notified, as Object.wait defines. The state is
                // read after the wait ends either way, and an interrupt is ignored, so the result
                // can be unchanged from before the call.
                mStillImageContext.wait(maxWaitMilliseconds);
            }
            catch (InterruptedException ex)
            {
            }

            state = mStillImageContext.getState();
        }

        if (VERBOSE)
        {
            Log.e(TAG, "getStillImageState returned: " + String.valueOf(state));
        }

        return state;
    }

    // Get the last still image error.
    public int getStillImageError()
    {
        int lastError;
        synchronized (mStillImageContext)
        {
            // Read under the monitor so that it matches the error written together with the error
            // state in stillCaptureFailed.
            lastError = mStillImageContext.lastError;
        }

        if (VERBOSE)
        {
            Log.e(TAG, "getStillImageError returned: " + String.valueOf(lastError));
        }

        return lastError;
    }

    // A still capture that cannot go on ends in the error state, so that waiters and later
    // captures are not held up by it.
    private void stillCaptureFailed(int error)
    {
        // The error and the state are set in one locked block, so a caller of getStillImageState
        // that then calls getStillImageError sees the matching error. The monitor is reentrant, so
        // callers that already hold it, such as captureStillImage and RELEASE_CAMERA, can call
        // this method.
        synchronized (mStillImageContext)
        {
            mStillImageContext.lastError = error;
            mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR);
        }
    }

    // Capture a still image and save it to the given path.
    public boolean captureStillImage(String path, int quality)
    {
        if (VERBOSE)
        {
            Log.e(TAG, "captureStillImage - path: " + String.valueOf(path) + " quality: " + String.valueOf(quality));
        }

        synchronized (mStillImageContext)
        {
            // A new capture is refused while one is in progress. The refusal still overwrites the
            // last error and state, which becomes the error state.
            if ((path == null) || mStillImageContext.inProgress())
            {
                CLogger.Error("AndroidCamera2.captureStillImage: invalid parameters");
                stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
                return false;
            }

            // The context is reset first and only then given the new path and quality, so the
            // reset cannot overwrite them. All of this happens under the same monitor as the
            // in-progress check, so a second caller cannot start a capture in between.
            mStillImageContext.reset();
            mStillImageContext.filename = path;
            mStillImageContext.jpegQuality = quality;
            // STARTED must be set before the message is sent, because the handler drops
            // TAKE_STILL_CAPTURE in any other state.
            mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STARTED);
            // Returns true once the request is queued. The capture itself runs later on the camera
            // thread and reports through the state and error read by getStillImageState and
            // getStillImageError.
            mCameraThreadHandler.takeStillCapture();

            return true;
        }
    }

    // Set the max height of the captured still image.
    public void setStillImageMaxHeight(float maxHeight)
    {
        synchronized (mStillImageContext)
        {
            CLogger.Debug(TAG, "setStillImageMaxHeight - maxHeight: " + maxHeight);
            // The float is truncated, so 1080.9 becomes 1080. This height bounds the freeze
            // snapshot and is the height the snapshot is scaled down to.
            mStillImageContext.maxHeight = (int) maxHeight;
        }
    }

    // Set the aspect ratio of the still image format. This allows changing the aspect ratio without changing the resolution.
    public void setStillImageAspect(float videoRatio)
    {
        synchronized (mStillImageContext)
        {
            mStillImageContext.setOutputAspect(videoRatio);
        }
    }

    public boolean setStillImageResolutionByProfile(AndroidCaptureManager.Resolution imageResolution)
    {
        // Only the profile's height is kept, as the max height; the width is logged and then
        // dropped.
        Log.e(TAG, "Resolution set to " + imageResolution.Width + "x" + imageResolution.Height);
        mStillImageContext.maxHeight = imageResolution.Height;
        return true;
    }

    public AndroidCaptureManager.Resolution getCurrentStillResolution()
    {
        // The width is reported as 0 because only the max height is stored.
        return new AndroidCaptureManager.Resolution(0, mStillImageContext.maxHeight);
    }

    // Get the JPEG resolution at the given index of the current camera, or -1x-1 if the index is out of range.
    public AndroidCaptureManager.Resolution getStillImageResolutions(int imageIndex)
    {
        if (VERBOSE)
        {
            Log.e(TAG, "getStillImageResolutions - imageIndex - " + String.valueOf(imageIndex));
        }

        // Starts at 0x0, which is the result returned when no characteristics can be read for the
        // current id.
        AndroidCaptureManager.Resolution resolution = new AndroidCaptureManager.Resolution(0, 0);
        if ((mCameraThreadHandler == null))
        {
            mCameraThreadHandler.openMainCamera();
        }

        if (mCameraThreadHandler != null)
        {
            CameraCharacteristics characteristics = CameraUtils.getCameraCharacteristics(mCameraThreadHandler.getCameraId());
            if (characteristics != null)
            {
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Sizes are indexed in the order the stream configuration map lists them. Example:
                // with four JPEG sizes, index 3 returns the last one and index 4 gives -1x-1.
                Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);

                if (imageIndex < jpegSizes.length)
                {
                    Size curSize = jpegSizes[imageIndex];
                    resolution = new AndroidCaptureManager.Resolution(curSize.getWidth(), curSize.getHeight());
                }
                else
                {
                    return new AndroidCaptureManager.Resolution(-1, -1);
                }
            }
        }

        return resolution;
    }

    // Force updating camera availability.
    public void updateAvailability()
    {
        if (VERBOSE)
        {
            Log.e(TAG, "updateAvailability");
        }

        mCameraThreadHandler.updateAvailability();
    }

    // Get the list of available camera IDs. See also CameraId.
    public static CameraId[] getAvailableIds()
    {
        // Each id gets a label from its lens facing: Back, Front, or External followed by the id
        // (for example External5 for id 5). If the characteristics cannot be read, the label is
        // Unknown. The result has one entry per id, in getCameraIdList order, and is empty when
        // the id list cannot be read.
        String[] ids = CameraUtils.getCameraIdList();
        CameraId[] cameraIds = new CameraId[ids.length];

        for (int i = 0; i < ids.length; ++i)
        {
            String name = "Unknown";
            CameraCharacteristics characteristics = CameraUtils.getCameraCharacteristics(ids[i]);
            if (characteristics != null)
            {
                int value = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (value == CameraCharacteristics.LENS_FACING_BACK)
                {
                    name = "Back";
                }
                else if (value == CameraCharacteristics.LENS_FACING_FRONT)
                {
                    name = "Front";
                }
                else
                {
                    name = "External" + ids[i];
                }

            }
            cameraIds[i] = new CameraId(name, ids[i]);
        }

        return cameraIds;
    }

    public static int getSupportedIlluminationModes(String deviceId)
    {
        return CameraUtils.getSupportedIlluminationModes(deviceId);
    }

    public void setFocusAtPoint(float x, float y)
    {
        // The point is given as fractions of the sensor's active array and becomes a 20-pixel
        // metering square in the device state. It is dropped when no camera is open and is not
        // kept for the next open.
        mCameraThreadHandler.setFocusAtPoint(x, y);
    }

    public void clearFocusAtPoint()
    {
        // Resets the metering region to the whole active array of the open camera; ignored while
        // no camera is open.
        mCameraThreadHandler.clearFocusAtPoint();
    }

//// IMPLEMENTATION DETAIL BELOW

    static class CameraUtils
    {
        private static final String TAG = "CameraUtils";

        /**
         * These levels only back fixed answers; no method here changes an illumination level.
         */
        private static final int ILLUMINATION_LEVEL_MIN = 1;
        private static final int ILLUMINATION_LEVEL_MAX = 7;
        private static final int ILLUMINATION_LEVEL_OFF = 0;

        private static int mIlluminationLevel = ILLUMINATION_LEVEL_MIN;
        private static boolean mIlluminationState = false;

        /**
         * Guards the lazily created camera manager and the characteristics cache.
         * getCameraCharacteristics calls getCameraManager while holding this lock, which works
         * because Java monitors are reentrant.
         */
        private static Object mCameraManagerLock = new Object();
        private static CameraManager mCameraManager = null;
        /**
         * Empty means not looked up yet. getMainCameraId fills it on first use and keeps that
         * value for the life of the process.
         */
        private static String mMainCameraId = "";
        /**
         * Characteristics cached per camera id. An entry is added on the first successful lookup,
         * and only UpdateCharacteristicsMap removes entries.
         */
        private static Map<String, CameraCharacteristics> mCameraCharacteristicsMap = new HashMap<>();

        /**
         * A camera becoming available or unavailable, whatever its id, asks the capture manager to
         * refresh availability. These callbacks run on the CameraManagerThread created in
         * getCameraManager.
         */
        private final static CameraManager.AvailabilityCallback mAvailabilityCallback = new CameraManager.AvailabilityCallback()
        {
            @Override
            public void onCameraAvailable(String cameraId)
            {
                if (VERBOSE)
                {
                    Log.e(TAG, "onCameraAvailable - cameraId: " + cameraId);
                }

                AndroidCaptureManager.updateAvailability();
            }

            @Override
            public void onCameraUnavailable(String cameraId)
            {
                if (VERBOSE)
                {
                    Log.e(TAG, "onCameraUnavailable - cameraId: " + cameraId);
                }

                AndroidCaptureManager.updateAvailability();
            }
        };

        public static CameraManager getCameraManager()
        {
            // Created on first use: the camera service is fetched from the application context,
            // and the availability and torch callbacks are registered once, delivered by the
            // looper of a dedicated CameraManagerThread. The torch callback only logs.
            synchronized (mCameraManagerLock)
            {
                if (mCameraManager == null)
                {
                    mCameraManager = (CameraManager) Context.GetApplicationContext().getSystemService(android.content.Context.CAMERA_SERVICE);

                    HandlerThread thread = new HandlerThread("CameraManagerThread");
                    thread.start();
                    Handler handler = new Handler(thread.getLooper());
                    mCameraManager.registerAvailabilityCallback(mAvailabilityCallback, handler);
                    mCameraManager.registerTorchCallback(new CameraManager.TorchCallback()
                    {
                        @Override
                        public void onTorchModeUnavailable(String cameraId)
                        {
                            if (VERBOSE)
                            {
                                Log.e(TAG, "onTorchModeUnavailable - cameraId: " + cameraId);
                            }
                        }

                        @Override
                        public void onTorchModeChanged(String cameraId, boolean enabled)
                        {
                            if (VERBOSE)
                            {
                                Log.e(TAG, "onTorchModeChanged - cameraId: " + cameraId + " enabled: " + enabled);
                            }
                        }
                    }, handler);
                }

                return mCameraManager;
            }
        }

        public static String[] getCameraIdList()
        {
            // Starts as an empty array, so a CameraAccessException yields no ids rather than null,
            // and callers can loop over the result without a null check.
            String[] ids = new String[0];
            try
            {
                ids = getCameraManager().getCameraIdList();
            }
            catch (CameraAccessException ex)
            {
                CLogger.Error("CameraUtils.getCameraIdList: Exception calling getCameraIdList: " + ex.toString());
            }

            if (VERBOSE)
            {
                Log.e(TAG, "CameraUtils.getCameraIdList - ids: " + Arrays.toString(ids));
            }
            return ids;
        }

        public static String getMainCameraId()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraUtils.getMainCameraId - BEGIN");
            }

            // The id is computed once: the first back-facing camera in id-list order, or the id 0
            // when no camera is back-facing or no characteristics could be read. Example: ids 0
            // (front) and 1 (back) give 1; only front cameras give 0.
            synchronized (mMainCameraId)
            {
                if (mMainCameraId.equals(""))
                {

                    String[] cameraIds = getCameraIdList();
                    for (String id : cameraIds)
                    {
                        CameraCharacteristics characteristics = CameraUtils.getCameraCharacteristics(id);
                        if (characteristics != null)
                        {
                            int facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                            if (facing == CameraCharacteristics.LENS_FACING_BACK)
                            {
                                mMainCameraId = id;
                                break;
                            }
                        }
                    }

                    if (mMainCameraId.equals(""))
                    {
                        mMainCameraId = "0";
                    }
                }

                if (VERBOSE)
                {
                    Log.e(TAG, "CameraUtils.getMainCameraId - END - mMainCameraId: " + mMainCameraId);
                }

                return mMainCameraId;
            }
        }

        public static boolean isFocusAtPointSupported(String cameraId)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraUtils.isFocusAtPointSupported ");
            }

            boolean focusAtPointSupported = false;
            CameraCharacteristics characteristics = CameraUtils.getCameraCharacteristics(cameraId);
            if (characteristics != null)
            {
                // True when the camera allows at least one AF metering region; also false when the
                // characteristics cannot be read.
                focusAtPointSupported = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0;
            }

            return focusAtPointSupported;
        }

        public static int getSupportedIlluminationModes(String cameraId)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraUtils.getSupportedIlluminationModes ");
            }

            // Builds a bit set of CoreApi illumination flags. A camera without a flash unit
            // reports only the off flag. With a flash, each available AE mode adds one flag: AE
            // off maps to off, always-flash to on, plain AE on to torch, auto-flash to auto and
            // red-eye to red-eye. Example: AE modes ON and ON_AUTO_FLASH give the torch and auto
            // flags ORed together. A result of 0 means the characteristics could not be read.
            int result = 0;
            CameraCharacteristics cameraCharacteristics = getCameraCharacteristics(cameraId);
            if (cameraCharacteristics != null)
            {
                boolean isTorchSupported = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (!isTorchSupported)
                {
                    result |= CoreApi.EIlluminationModeFlags.IllumModeOff.getValue();
                }
                else
                {
                    int[] aeModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                    for (int aeMode : aeModes)
                    {
                        switch (aeMode)
                        {
                            case CameraMetadata.CONTROL_AE_MODE_OFF:
                                result |= CoreApi.EIlluminationModeFlags.IllumModeOff.getValue();
                                break;
                            case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                                result |= CoreApi.EIlluminationModeFlags.IllumModeOn.getValue();
                                break;
                            case CameraMetadata.CONTROL_AE_MODE_ON:
                                result |= CoreApi.EIlluminationModeFlags.IllumModeTorchOn.getValue();
                                break;
                            case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
                                result |= CoreApi.EIlluminationModeFlags.IllumModeAuto.getValue();
                                break;
                            case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
                                result |= CoreApi.EIlluminationModeFlags.IllumModeRedeye.getValue();
                                break;
                        }
                    }
                }
            }

            if (VERBOSE)
            {
                Log.e(TAG, "CameraUtils.getSupportedIlluminationModes - result: " + result);
            }

            return result;
        }

        public static CameraCharacteristics getCameraCharacteristics(String cameraId)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraUtils.getCameraCharacteristics - BEGIN - cameraId: " + cameraId);
            }

            synchronized (mCameraManagerLock)
            {
                // A cache hit returns without asking the camera manager. On a miss the manager is
                // asked, and only a non-null result is stored. An unknown id or an access failure
                // is logged and returns null, and the lookup is tried again on the next call.
                CameraCharacteristics result = mCameraCharacteristicsMap.get(cameraId);
                if (result == null)
                {
                    if (VERBOSE)
                    {
                        Log.e(TAG, "CameraUtils.getCameraCharacteristics - requesting camera manager...");
                    }

                    try
                    {
                        result = CameraUtils.getCameraManager().getCameraCharacteristics(cameraId);
                        if (result != null)
                        {
                            mCameraCharacteristicsMap.put(cameraId, result);
                        }
                    }
                    catch (CameraAccessException ex)
                    {
                        CLogger.Error("CameraUtils.getCameraCharacteristics: Exception calling getCameraCharacteristics: " + ex.toString());
                    }
                    catch (IllegalArgumentException ex)
                    {
                        CLogger.Error("CameraUtils.getCameraCharacteristics: Exception calling getCameraCharacteristics: " + ex.toString());
                    }
                }

                if (VERBOSE)
                {
                    Log.e(TAG, "CameraUtils.getCameraCharacteristics - END");
                }

                return result;
            }
        }

        public static void UpdateCharacteristicsMap()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraUtils.UpdateCharacteristicsMap  ");
            }

            // Drop all cached characteristics except the main camera's, then reload them for every camera.
            synchronized (mCameraManagerLock)
            {
                // The main camera's entry is kept across the clear, so its cached object is reused
                // rather than read again. Every other entry is dropped and then read fresh for
                // each id now listed. Reentrant locking lets the nested calls take
                // mCameraManagerLock again.
                CameraCharacteristics mainCamera = mCameraCharacteristicsMap.get(getMainCameraId());
                mCameraCharacteristicsMap.clear();
                if (mainCamera != null)
                {
                    mCameraCharacteristicsMap.put(getMainCameraId(), mainCamera);
                }

                String[] ids = CameraUtils.getCameraIdList();
                for (int i = 0; i < ids.length; ++i)
                {
                    CameraUtils.getCameraCharacteristics(ids[i]);
                }
            }
        }

        public static Pair<Size, Size> chooseResolutions(String cameraId)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraUtils.chooseResolutions  ");
            }

            // Both sizes stay null when the characteristics cannot be read, and openCamera treats
            // a null preview size as a failure.
            Size previewSize = null;
            Size pictureSize = null;

            CameraCharacteristics characteristics = CameraUtils.getCameraCharacteristics(cameraId);
            if (characteristics != null)
            {
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
                Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);

                // Use the largest preview resolution whose aspect ratio is close to
                // that of one of the JPEG resolutions.
                List<Size> sortedPreviewSizes = new LinkedList<>();
                for (Size size : previewSizes)
                {
                    sortedPreviewSizes.add(size);
                }
                // Sorted by pixel area ascending and then reversed, so the list runs from the
                // largest preview size down. Sizes of equal area end up in the reverse of their
                // map order.
                Collections.sort(sortedPreviewSizes, new Comparator<Size>()
                {
                    @Override
                    public int compare(Size o1, Size o2)
                    {
                        int area1 = o1.getHeight() * o1.getWidth();
                        int area2 = o2.getHeight() * o2.getWidth();

                        return (area1 < area2) ? -1 : ((area1 > area2) ? 1 : 0);
                    }
                });

                Collections.reverse(sortedPreviewSizes);
                if (sortedPreviewSizes.size() > 0)
                {
                    // The largest preview size is the fallback when no JPEG size matches. In that
                    // case pictureSize stays null, and still captures then come from renderer
                    // snapshots.
                    previewSize = sortedPreviewSizes.get(0);
                }

                // Takes the first preview size, and so the largest, that has any JPEG size within
                // 0.1 of its width-to-height ratio, and pairs it with the first such JPEG size in
                // map order. Example: 1920x1080 has a ratio of 1.778. A 4000x3000 JPEG (1.333) is
                // skipped, while 3840x2160 (1.778) matches, so the pair is 1920x1080 and
                // 3840x2160.
                for (Size sortedPreviewSize : sortedPreviewSizes)
                {
                    for (Size jpegSize : jpegSizes)
                    {
                        float previewAspect = (float) sortedPreviewSize.getWidth() / (float) sortedPreviewSize.getHeight();
                        float jpegAspect = (float) jpegSize.getWidth() / (float) jpegSize.getHeight();
                        if (Math.abs(previewAspect - jpegAspect) <= 0.1)
                        {
                            previewSize = sortedPreviewSize;
                            pictureSize = jpegSize;
                            break;
                        }
                    }

                    if (pictureSize != null)
                    {
                        break;
                    }
                }
            }

            if (VERBOSE)
            {
                Log.e(TAG, "CameraUtils.chooseResolutions: previewSize: " + previewSize + " pictureSize: " + pictureSize);
            }
            return new Pair<>(previewSize, pictureSize);
        }

        public static void dumpCharacteristics(String cameraId)
        {
            // Logs a readable dump of one camera's characteristics at debug level, and returns
            // early with an error when they cannot be read.
            Log.d(TAG, "");
            Log.d(TAG, "==========================================");
            Log.d(TAG, "*** Camera " + cameraId + " ***");

            CameraCharacteristics characteristics = CameraUtils.getCameraCharacteristics(cameraId);
            if (characteristics == null)
            {
                CLogger.Error("CameraUtils.dumpCharacteristics: Error getting camera characteristics");
                return;
            }

            // The dump covers hardware level, facing, sensor orientation, region limits,
            // capabilities, the output formats with their sizes and durations, the key lists, the
            // control, AF and AE modes, the active array, the max zoom and flash availability.
            Log.d(TAG, "INFO_SUPPORTED_HARDWARE_LEVEL: " +
                    hardwareLevelToString(characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)));

            Log.d(TAG, "LENS_FACING: " + lensFacingToString(characteristics.get(CameraCharacteristics.LENS_FACING)));
            Log.d(TAG, "SENSOR_ORIENTATION: " + characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));

            Log.d(TAG, "CONTROL_MAX_REGIONS_AF: " + characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF));
            Log.d(TAG, "CONTROL_MAX_REGIONS_AE: " + characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE));
            Log.d(TAG, "CONTROL_MAX_REGIONS_AWB: " + characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB));

            Log.d(TAG, "REQUEST_AVAILABLE_CAPABILITIES:");
            int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            boolean burstCaptureSupported = false;
            // The burst capture flag found here decides, further down, whether high resolution
            // sizes are logged.
            for (int capability : capabilities)
            {
                Log.d(TAG, "    " + capabilityToString(capability));
                if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE)
                {
                    burstCaptureSupported = true;
                }
            }

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            Log.d(TAG, "---- Stream Configuration Map ----");
            int[] outputFormats = map.getOutputFormats();
            for (int format : outputFormats)
            {
                Log.d(TAG, "Output Format: " + outputFormatToString(format));
                for (Size size : map.getOutputSizes(format))
                {
                    // Both durations are in nanoseconds. The value logged after "fps" is the
                    // minimum frame duration, so 33333333 there means 30 frames per second.
                    long minDuration = map.getOutputMinFrameDuration(format, size);
                    long stallDuration = map.getOutputStallDuration(format, size);
                    Log.d(TAG, "    " + size.getWidth() + ", " + size.getHeight() + " fps: " + minDuration + " stall: " + stallDuration);
                }

                Log.d(TAG, "High Resolution Output Sizes:");
                // High resolution sizes are requested only when the camera lists the burst capture
                // capability; otherwise N/A is logged for each format.
                Size[] highResolutionSizes = burstCaptureSupported ? map.getHighResolutionOutputSizes(format) : null;
                if (highResolutionSizes != null)
                {
                    for (Size size : highResolutionSizes)
                    {
                        Log.d(TAG, "    " + size.getWidth() + ", " + size.getHeight());
                    }
                }
                else
                {
                    Log.d(TAG, "    N/A");
                }
            }

            Log.d(TAG, "High Speed Video Sizes:");
            for (Size size : map.getHighSpeedVideoSizes())
            {
                Log.d(TAG, "    " + size.getWidth() + ", " + size.getHeight());
            }

            Log.d(TAG, "CameraCharacteristics GetKeys:");
            List<CameraCharacteristics.Key<?>> keys = characteristics.getKeys();
            for (CameraCharacteristics.Key<?> key : keys)
            {
                Log.d(TAG, "    " + key.getName());
            }

            Log.d(TAG, "CaptureRequestKeys:");
            List<CaptureRequest.Key<?>> captureRequestKeys = characteristics.getAvailableCaptureRequestKeys();
            for (CaptureRequest.Key<?> captureRequestKey : captureRequestKeys)
            {
                Log.d(TAG, "    " + captureRequestKey.getName() + ":");
            }

            Log.d(TAG, "CaptureResultKeys:");
            List<CaptureResult.Key<?>> captureResultKeys = characteristics.getAvailableCaptureResultKeys();
            for (CaptureResult.Key<?> captureResultKey : captureResultKeys)
            {
                Log.d(TAG, "    " + captureResultKey.getName() + ":");
            }

            int[] controlModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_MODES);
            for (int controlMode : controlModes)
            {
                Log.d(TAG, "    " + controlModeToString(controlMode));
            }

            Rect activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Log.d(TAG, "SENSOR_INFO_ACTIVE_ARRAY_SIZE: left: " + activeArraySize.left + ", top: " +
                    activeArraySize.top + ", width: " + activeArraySize.width() +
                    ", height: " + activeArraySize.height());

            Log.d(TAG, "SCALER_AVAILABLE_MAX_DIGITAL_ZOOM: " + characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));

            Log.d(TAG, "CONTROL_AF_AVAILABLE_MODES:");
            int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            for (int afMode : afModes)
            {
                Log.d(TAG, "    " + afModeToString(afMode));
            }

            Log.d(TAG, "FLASH_INFO_AVAILABLE: " + characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));

            Log.d(TAG, "CONTROL_AE_AVAILABLE_MODES:");
            int[] aeAvailableModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            for (int aeMode : aeAvailableModes)
            {
                Log.d(TAG, "    " + aeModeToString(aeMode));
            }
        }

        /**
         * Any facing other than back or front, including external, becomes Facing.EXTERNAL.
         */
        private static Facing convertFromCamera2Facing(int value)
        {
            Facing result;

            if (value == CameraCharacteristics.LENS_FACING_BACK)
            {
                result = Facing.BACK;
            }
            else if (value == CameraCharacteristics.LENS_FACING_FRONT)
            {
                result = Facing.FRONT;
            }
            else
            {
                result = Facing.EXTERNAL;
            }

            return result;
        }

        /**
         * The reverse mapping: any value other than BACK or FRONT becomes LENS_FACING_EXTERNAL.
         */
        private static int convertToCamera2Facing(Facing value)
        {
            int result;

            if (value == Facing.BACK)
            {
                result = CameraCharacteristics.LENS_FACING_BACK;
            }
            else if (value == Facing.FRONT)
            {
                result = CameraCharacteristics.LENS_FACING_FRONT;
            }
            else
            {
                result = CameraCharacteristics.LENS_FACING_EXTERNAL;
            }

            return result;
        }

        // Illumination levels are not supported; these report fixed values.

        public static int getIlluminationLevel()
        {
            return ILLUMINATION_LEVEL_MAX;
        }

        public static boolean getIlluminationState()
        {
            return false;
        }

        public static boolean setIlluminationLevel(int level)
        {
            return true;
        }

        public static void setIlluminationState(boolean enabled)
        {
        }

        public static int getMinIlluminationLevel(String cameraId)
        {
            return 0;
        }

        public static int getMaxIlluminationLevel(String cameraId)
        {
            return 0;
        }

////// DEBUGGING METHODS BELOW

        private static String cameraDeviceErrorToString(int value)
        {
            // Debug helpers. Each maps a Camera2 constant to its name, and maps any value not
            // listed to a label that shows the value in hex and decimal, such as 0x1f (31).
            String result;
            switch (value)
            {
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    result = "ERROR_CAMERA_IN_USE";
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    result = "ERROR_CAMERA_DEVICE";
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    result = "ERROR_CAMERA_DISABLED";
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    result = "ERROR_CAMERA_SERVICE";
                    break;
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    result = "ERROR_MAX_CAMERAS_IN_USE";
                    break;
                default:
                    result = "CameraDeviceError [0x" + Integer.toHexString(value) + " (" + Integer.toString(value) + ")]";
                    break;
            }
            return result;
        }

        private static String outputFormatToString(int value)
        {
            String result;
            switch (value)
            {
                case PixelFormat.RGBA_8888:
                    result = "RGBA_8888";
                    break;
                case ImageFormat.PRIVATE:
                    result = "PRIVATE";
                    break;
                case ImageFormat.YUV_420_888:
                    result = "YUV_420_888";
                    break;
                case ImageFormat.RAW10:
                    result = "RAW10";
                    break;
                case ImageFormat.RAW_SENSOR:
                    result = "RAW_SENSOR";
                    break;
                case ImageFormat.JPEG:
                    result = "JPEG";
                    break;
                default:
                    result = "OutputFormat [0x" + Integer.toHexString(value) + " (" + Integer.toString(value) + ")]";
                    break;
            }
            return result;
        }

        private static String lensFacingToString(int value)
        {
            String result;
            switch (value)
            {
                case CameraCharacteristics.LENS_FACING_BACK:
                    result = "LENS_FACING_BACK";
                    break;
                case CameraCharacteristics.LENS_FACING_FRONT:
                    result = "LENS_FACING_FRONT";
                    break;
                case CameraCharacteristics.LENS_FACING_EXTERNAL:
                    result = "LENS_FACING_EXTERNAL";
                    break;
                default:
                    result = "LensFacing [0x" + Integer.toHexString(value) + " (" + Integer.toString(value) + ")]";
                    break;
            }

            return result;
        }

        private static String flashModeToString(int value)
        {
            String result;
            switch (value)
            {
                case CameraMetadata.FLASH_MODE_OFF:
                    result = "FLASH_MODE_OFF";
                    break;
                case CameraMetadata.FLASH_MODE_SINGLE:
                    result = "FLASH_MODE_SINGLE";
                    break;
                case CameraMetadata.FLASH_MODE_TORCH:
                    result = "FLASH_MODE_TORCH";
                    break;
                default:
                    result = "FlashMode [0x" + Integer.toHexString(value) + " (" + Integer.toString(value) + ")]";
                    break;
            }

            return result;
        }

        private static String controlModeToString(int value)
        {
            String result;
            switch (value)
            {
                case CameraMetadata.CONTROL_MODE_OFF:
                    result = "CONTROL_MODE_OFF";
                    break;
                case CameraMetadata.CONTROL_MODE_AUTO:
                    result = "CONTROL_MODE_AUTO";
                    break;
                case CameraMetadata.CONTROL_MODE_USE_SCENE_MODE:
                    result = "CONTROL_MODE_USE_SCENE_MODE";
                    break;
                case CameraMetadata.CONTROL_MODE_OFF_KEEP_STATE:
                    result = "CONTROL_MODE_OFF_KEEP_STATE";
                    break;
                default:
                    result = "ControlMode [0x" + Integer.toHexString(value) + " (" + Integer.toString(value) + ")]";
                    break;
            }
            return result;
        }

        private static String afModeToString(int value)
        {
            String result;
            switch (value)
            {
                case CameraMetadata.CONTROL_AF_MODE_AUTO:
                    result = "CONTROL_AF_MODE_AUTO";
                    break;
                case CameraMetadata.CONTROL_AF_MODE_MACRO:
                    result = "CONTROL_AF_MODE_MACRO";
                    break;
                case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                    result = "CONTROL_AF_MODE_CONTINUOUS_VIDEO";
                    break;
                case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                    result = "CONTROL_AF_MODE_CONTINUOUS_PICTURE";
                    break;
                case CameraMetadata.CONTROL_AF_MODE_EDOF:
                    result = "CONTROL_AF_MODE_EDOF";
                    break;
                case CameraMetadata.CONTROL_AF_MODE_OFF:
                    result = "CONTROL_AF_MODE_OFF";
                    break;
                default:
                    result = "AfMode [0x" + Integer.toHexString(value) + " (" + Integer.toString(value) + ")]";
                    break;
            }
            return result;
        }

        private static String aeModeToString(int value)
        {
            String result;
            switch (value)
            {
                case CameraMetadata.CONTROL_AE_MODE_ON:
                    result = "CONTROL_AE_MODE_ON";
                    break;
                case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                    result = "CONTROL_AE_MODE_ON_ALWAYS_FLASH";
                    break;
                case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
                    result = "CONTROL_AE_MODE_ON_AUTO_FLASH";
                    break;
                case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
                    result = "CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE";
                    break;
                case CameraMetadata.CONTROL_AE_MODE_OFF:
                    result = "CONTROL_AE_MODE_OFF";
                    break;
                default:
                    result = "AeMode [0x" + Integer.toHexString(value) + " (" + Integer.toString(value) + ")]";
                    break;
            }
            return result;
        }

        private static String aeStateToString(int value)
        {
            String result;
            switch (value)
            {
                case CaptureResult.CONTROL_AE_STATE_CONVERGED:
                    result = "CONTROL_AE_STATE_CONVERGED";
                    break;
                case CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED:
                    result = "CONTROL_AE_STATE_FLASH_REQUIRED";
                    break;
                case CaptureResult.CONTROL_AE_STATE_INACTIVE:
                    result = "CONTROL_AE_STATE_INACTIVE";
                    break;
                case CaptureResult.CONTROL_AE_STATE_LOCKED:
                    result = "CONTROL_AE_STATE_LOCKED";
                    break;
                case CaptureResult.CONTROL_AE_STATE_PRECAPTURE:
                    result = "CONTROL_AE_STATE_PRECAPTURE";
                    break;
                case CaptureResult.CONTROL_AE_STATE_SEARCHING:
                    result = "CONTROL_AE_STATE_SEARCHING";
                    break;
                default:
                    result = "AeState [0x" + Integer.toHexString(value) + " (" + Integer.toString(value) + ")]";
                    break;
            }
            return result;
        }

        private static String afStateToString(int value)
        {
            String result;
            switch (value)
            {
                case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                    result = "CONTROL_AF_STATE_ACTIVE_SCAN";
                    break;
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    result = "CONTROL_AF_STATE_FOCUSED_LOCKED";
                    break;
                case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                    result = "CONTROL_AF_STATE_INACTIVE";
                    break;
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    result = "CONTROL_AF_STATE_NOT_FOCUSED_LOCKED";
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    result = "CONTROL_AF_STATE_PASSIVE_FOCUSED";
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                    result = "CONTROL_AF_STATE_PASSIVE_SCAN";
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                    result = "CONTROL_AF_STATE_PASSIVE_UNFOCUSED";
                    break;
                default:
                    result = "AfState [0x" + Integer.toHexString(value) + " (" + Integer.toString(value) + ")]";
                    break;
            }
            return result;
        }

        private static String capabilityToString(int value)
        {
            String result;
            switch (value)
            {
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE:
                    result = "REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE";
                    break;
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE:
                    result = "REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE";
                    break;
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO:
                    result = "REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO";
                    break;
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT:
                    result = "REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT";
                    break;
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING:
                    result = "REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING";
                    break;
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR:
                    result = "REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR";
                    break;
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING:
                    result = "REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING";
                    break;
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW:
                    result = "REQUEST_AVAILABLE_CAPABILITIES_RAW";
                    break;
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS:
                    result = "REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS";
                    break;
                case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING:
                    result = "REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING";
                    break;
                default:
                    result = "AvailableCapability [0x" + Integer.toHexString(value) + " (" + Integer.toString(value) + ")]";
                    break;
            }
            return result;
        }

        private static String hardwareLevelToString(int value)
        {
            String result;
            switch (value)
            {
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    result = "full";
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                    result = "legacy";
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    result = "limited";
                    break;
                default:
                    // Every level other than full, legacy and limited is labelled level_3,
                    // including values this switch does not know.
                    result = "level_3";
                    break;
            }
            return result;
        }
    }

    /**
     * Messages for the camera thread. Each is sent with its ordinal as Message.what and turned
     * back into the enum with values() in handleMessage, so both ends use this one enum. A new
     * constant needs a matching case in that switch.
     */
    private enum CameraMsgType
    {
        INIT_CAMERA,
        SET_CAMERA_ID,
        OPEN_MAIN_CAMERA,
        RELEASE_CAMERA,
        SET_SURFACE_TEXTURE,
        SET_ZOOM_FACTOR,
        SET_TORCH_STATE,
        SET_FLASH_MODE,
        SET_ENCODING_STATE,
        TAKE_STILL_CAPTURE,
        SET_FOCUS_AT_POINT,
        CLEAR_FOCUS_AT_POINT,
        UPDATE_AVAILABILITY,
    }

    /**
     * Runs on mCameraThread and owns all camera state there. Public methods only build and queue
     * messages. handleMessage applies them one at a time under this object's lock, and the
     * synchronized getters take the same lock, so a getter never sees a message half-applied.
     */
    private class CameraThreadHandler extends Handler
    {
        private static final String TAG = "CameraThreadHandler";

        /**
         * The id used by the next open. It starts as the main camera id and changes only through
         * SET_CAMERA_ID or OPEN_MAIN_CAMERA.
         */
        private String mCameraId = null;
        /**
         * Facing and max zoom are refreshed on each openCamera and reset on a final release.
         */
        private int mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;
        private float mMaxDigitalZoom = 1.0f;
        /**
         * The zoom last requested, clamped to 1.0..mMaxDigitalZoom at the time it was set; every
         * newly opened device is given it.
         */
        private float mZoomFactor = 1.0f;
        /**
         * Torch and flash state are updated only after the change was applied, so they record what
         * took effect.
         */
        private boolean mTorchState = false;
        private FlashMode mFlashMode = FlashMode.OFF;
        /**
         * Changed only while a device is open.
         */
        private boolean mEncodingState = false;
        /**
         * The id list seen at the last availability check. It starts empty, so the first check
         * that finds any camera counts as a change.
         */
        private String[] mAvailableIds = new String[0];
        /**
         * The open device and its callbacks; null when closed. openCamera refuses to run while
         * this is set, so the messages that switch cameras close it first.
         */
        private CameraDeviceState mCameraDeviceState = null;
        /**
         * Kept across camera switches and given to each new device state.
         */
        private SurfaceTexture mSurfaceTexture = null;
        /**
         * When true, still captures come from the renderer's frozen image instead of the camera.
         */
        private boolean mFreeze = false;

        public CameraThreadHandler(Looper looper)
        {
            super(looper);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler constructor - BEGIN");
            }

            // The main camera id is looked up on the thread that constructs AndroidCamera2, not on
            // the camera thread.
            mCameraId = CameraUtils.getMainCameraId();

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler constructor - END - mCameraId: " + mCameraId);
            }
        }

        public synchronized String getCameraId()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "getCameraId");
            }

            return mCameraId;
        }

        public synchronized int getCameraFacing()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "getCameraFacing");
            }

            return mCameraFacing;
        }

        public synchronized float getMaxDigitalZoom()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "getMaxDigitalZoom");
            }

            return mMaxDigitalZoom;
        }

        public synchronized float getZoomFactor()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "getZoomFactor");
            }

            return mZoomFactor;
        }

        public synchronized boolean getTorchState()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "getTorchState");
            }

            return mTorchState;
        }

        public synchronized FlashMode getFlashMode()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "getFlashMode");
            }

            return mFlashMode;
        }

        public synchronized void setFreeze(boolean freeze)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "setFreeze");
            }

            mFreeze = freeze;
        }

        public boolean initCamera()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.initCamera - BEGIN");
            }

            // Each sender here queues a message and returns the result of sendMessage, which is
            // false only when the looper is exiting. None of the senders waits for the message to
            // be handled.
            Message msg = obtainMessage(CameraMsgType.INIT_CAMERA.ordinal());
            boolean result = sendMessage(msg);
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.initCamera - END - result: " + result);
            }
            return result;
        }

        public boolean setCameraId(String cameraId)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setCameraId - BEGIN - cameraId: " + cameraId);
            }

            // The id travels as obj and is compared with equals on the camera thread, so it must
            // not be null.
            Message msg = obtainMessage(CameraMsgType.SET_CAMERA_ID.ordinal(), cameraId);
            boolean result = sendMessage(msg);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setCameraId - END - result: " + result);
            }
            return result;
        }

        public boolean openMainCamera()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.openMainCamera - BEGIN");
            }

            Message msg = obtainMessage(CameraMsgType.OPEN_MAIN_CAMERA.ordinal());
            boolean result = sendMessage(msg);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.openMainCamera - END - result: " + result);
            }

            return result;
        }

        public boolean releaseCamera(boolean finalRelease, Object notify)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.releaseCamera - BEGIN - finalRelease: " + finalRelease);
            }

            // arg1 carries the reset flag as 1 or 0, and obj carries the monitor to notify. When
            // the notify object is null, nobody is woken.
            Message msg = obtainMessage(CameraMsgType.RELEASE_CAMERA.ordinal(), finalRelease ? 1 : 0, 0, notify);
            boolean result = sendMessage(msg);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.releaseCamera - END - result: " + result);
            }

            return result;
        }

        public boolean setSurfaceTexture(SurfaceTexture surfaceTexture)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setSurfaceTexture - BEGIN - surfaceTexture: " + surfaceTexture);
            }

            // obj may be null; the SET_SURFACE_TEXTURE case stores it without touching an open
            // device.
            Message msg = obtainMessage(CameraMsgType.SET_SURFACE_TEXTURE.ordinal(), surfaceTexture);
            boolean result = sendMessage(msg);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setSurfaceTexture - END - result: " + result);
            }

            return result;
        }

        public boolean setZoomFactor(float zoomFactor)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setZoomFactor - BEGIN - zoomFactor: " + zoomFactor);
            }

            // The float is boxed into obj because Message carries only int arguments;
            // handleMessage unboxes it.
            Message msg = obtainMessage(CameraMsgType.SET_ZOOM_FACTOR.ordinal(), new Float(zoomFactor));
            boolean result = sendMessage(msg);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setZoomFactor - END - result: " + result);
            }

            return result;
        }

        public boolean setTorchState(String cameraId, boolean enabled)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setTorchState - BEGIN - cameraId: " + cameraId + " enabled: " + enabled);
            }

            // arg1 carries the torch flag, and obj carries the id of the camera that owns the
            // torch.
            Message msg = obtainMessage(CameraMsgType.SET_TORCH_STATE.ordinal(), enabled ? 1 : 0, 0, cameraId);
            boolean result = sendMessage(msg);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setTorchState - END - cameraId: " + cameraId + " enabled: " + enabled + " result: " + result);
            }

            return result;
        }

        public boolean setFlashMode(FlashMode mode)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setFlashMode - BEGIN - mode: " + mode);
            }

            // The FlashMode enum value travels as obj.
            Message msg = obtainMessage(CameraMsgType.SET_FLASH_MODE.ordinal(), mode);
            boolean result = sendMessage(msg);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setFlashMode - END - mode: " + mode + " result: " + result);
            }

            return result;
        }

        public boolean setEncodingState(boolean state)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setEncodingState - BEGIN - state: " + state);
            }

            // Only arg1 is read; the handler ignores obj.
            Message msg = obtainMessage(CameraMsgType.SET_ENCODING_STATE.ordinal(), state ? 1 : 0, 0, Integer.valueOf(0));
            boolean result = sendMessage(msg);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setEncodingState - END - state: " + state + " result: " + result);
            }

            return result;
        }

        public boolean takeStillCapture()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.takeStillCapture - BEGIN");
            }

            // No arguments are sent: captureStillImage has already stored the path, quality and
            // STARTED state in mStillImageContext.
            Message msg = obtainMessage(CameraMsgType.TAKE_STILL_CAPTURE.ordinal());
            boolean result = sendMessage(msg);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.takeStillCapture - END - result: " + result);
            }

            return result;
        }

        public boolean setFocusAtPoint(float x, float y)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setFocusAtPoint - BEGIN - x: " + x + " y: " + y);
            }

            // The coordinates travel in a PointF, as fractions of the active array.
            Message msg = obtainMessage(CameraMsgType.SET_FOCUS_AT_POINT.ordinal(), new PointF(x, y));
            boolean result = sendMessage(msg);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.setFocusAtPoint - END - x: " + x + " y: " + y + " result: " + result);
            }

            return result;
        }

        public boolean clearFocusAtPoint()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.clearFocusAtPoint - BEGIN");
            }

            Message msg = obtainMessage(CameraMsgType.CLEAR_FOCUS_AT_POINT.ordinal());
            boolean result = sendMessage(msg);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.clearFocusAtPoint - END - result: " + result);
            }

            return result;
        }

        public boolean updateAvailability()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.updateAvailability - BEGIN");
            }

            // The id comparison and the cache refresh both run later, on the camera thread.
            Message msg = obtainMessage(CameraMsgType.UPDATE_AVAILABILITY.ordinal());
            boolean result = sendMessage(msg);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.updateAvailability - END - result: " + result);
            }

            return result;
        }

        public synchronized void handleMessage(Message msg)
        {
            // This switch is the only place camera state changes. Each case runs to completion
            // before the next message is handled, so no case has to expect another message in
            // progress.
            CameraMsgType messageType = CameraMsgType.values()[msg.what];
            boolean finalRelease;
            String cameraId;

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.handleMessage - BEGIN - messageType: " + messageType);
            }

            switch (messageType)
            {
                case INIT_CAMERA:

                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: INIT_CAMERA");
                    }

                    openCamera();
                    break;

                case OPEN_MAIN_CAMERA:

                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: OPEN_MAIN_CAMERA");
                    }

                    // The main camera id is cached in CameraUtils after the first lookup, so this
                    // reopens the same back-facing camera each time. Another open camera is
                    // closed first, as SET_CAMERA_ID does, since openCamera refuses while one is.
                    cameraId = CameraUtils.getMainCameraId();
                    // Comparing ids avoids closing a device that already shows the main camera; in
                    // that case openCamera finds it open, logs an error and leaves it running.
                    if ((mCameraDeviceState != null) && !cameraId.equals(mCameraId))
                    {
                        mCameraDeviceState.close();
                        mCameraDeviceState = null;
                    }
                    mCameraId = cameraId;

                    openCamera();
                    break;

                case SET_CAMERA_ID:

                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: SET_CAMERA_ID");
                    }

                    // A request for the id already stored is ignored entirely, even when no device
                    // is open.
                    if (!((String) msg.obj).equals(mCameraId))
                    {
                        if (mCameraDeviceState != null)
                        {
                            mCameraDeviceState.close();
                            mCameraDeviceState = null;
                        }

                        mCameraId = (String) msg.obj;
                        openCamera();
                    }
                    break;

                case RELEASE_CAMERA:

                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: RELEASE_CAMERA");
                    }

                    finalRelease = (msg.arg1 == 1);

                    // Closing marks the device state closed, ends its capture session and releases
                    // the camera device, the reader and the preview surface.
                    if (mCameraDeviceState != null)
                    {
                        Log.e(TAG, "RELEASE_CAMERA: before close");

                        mCameraDeviceState.close();

                        Log.e(TAG, "RELEASE_CAMERA: after close!");

                        mCameraDeviceState = null;
                    }

                    Log.e(TAG, "RELEASE_CAMERA: waiting for mStillImageContext!");

                    // A still capture still in progress when the camera goes away can never
                    // finish. It is ended with STILL_ERROR_UNKNOWN and the error state so that waiters in
                    // getStillImageState see a terminal state.
                    synchronized (mStillImageContext)
                    {
                        if (mStillImageContext.inProgress())
                        {
                            Log.e(TAG, "RELEASE_CAMERA: cancelled current still image capture!");

                            CLogger.Error("RELEASE_CAMERA: cancelled current still image capture!");
                            stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
                        }
                    }

                    Log.e(TAG, "RELEASE_CAMERA: waiting for mStillImageContext done!");

                    // The waiting close() call is woken only after the device is closed and any
                    // capture has ended, so it returns with the camera released. It cannot read
                    // the reset values below too early, because the handler's getters wait until
                    // this handleMessage returns.
                    if (msg.obj != null)
                    {
                        Object notify = msg.obj;
                        synchronized (notify)
                        {
                            notify.notify();
                        }
                    }

                    // On a full release, facing, max zoom and zoom go back to their defaults.
                    // Torch, flash, surface texture and camera id are kept.
                    if (finalRelease)
                    {
                        mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;
                        mMaxDigitalZoom = 1.0f;
                        mZoomFactor = 1.0f;
                    }
                    break;

                case SET_SURFACE_TEXTURE:

                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: SET_SURFACE_TEXTURE");
                    }

                    SurfaceTexture surfaceTexture = (SurfaceTexture) msg.obj;
                    mSurfaceTexture = surfaceTexture;
                    if (mCameraDeviceState != null)
                    {
                        mCameraDeviceState.setSurfaceTexture(surfaceTexture);
                    }
                    break;

                case SET_ZOOM_FACTOR:

                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: SET_ZOOM_FACTOR");
                    }

                    // Example: with a maximum of 4.0, a request of 6.0 becomes 4.0 and 0.5 becomes
                    // 1.0. An unchanged value is not re-sent, and a changed value is stored even
                    // with no device open, so the next openCamera applies it.
                    float newZoom = (Float) msg.obj;

                    if (newZoom > mMaxDigitalZoom)
                    {
                        newZoom = mMaxDigitalZoom;
                    }
                    else if (newZoom < 1.0f)
                    {
                        newZoom = 1.0f;
                    }

                    if (newZoom != mZoomFactor)
                    {
                        mZoomFactor = newZoom;
                        if (mCameraDeviceState != null)
                        {
                            mCameraDeviceState.setZoomFactor(mZoomFactor);
                        }
                    }
                    break;

                case SET_TORCH_STATE:

                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: SET_TORCH_STATE");
                    }

                    cameraId = (String) msg.obj;
                    boolean torchOn = (msg.arg1 == 1);

                    // Nothing is done when the requested state matches the stored one.
                    if (torchOn != mTorchState)
                    {
                        // For a camera other than the one held in mCameraId, the torch is switched
                        // through the camera manager, which does not need that camera opened. The
                        // stored state changes only if the call does not throw.
                        if (!cameraId.equals(mCameraId))
                        {
                            try
                            {
                                CameraUtils.getCameraManager().setTorchMode(cameraId, torchOn);
                                mTorchState = torchOn;
                            }
                            catch (CameraAccessException ex)
                            {
                                CLogger.Error("CameraThreadHandler.SET_TORCH_STATE: Exception calling setTorchMode: " + ex.toString());
                            }
                            catch (IllegalArgumentException ex)
                            {
                                CLogger.Error("CameraThreadHandler.SET_TORCH_STATE: Exception calling setTorchMode: " + ex.toString());
                            }
                        }
                        else
                        {
                            // For the camera held in mCameraId, the torch becomes the open
                            // device's flash mode. Without an open device, or without AE_MODE_ON
                            // support, the request is dropped and the stored state stays as it
                            // was.
                            if (cameraId.equals(mCameraId) && (mCameraDeviceState != null))
                            {
                                if (mCameraDeviceState.setTorchState(torchOn))
                                {
                                    mTorchState = torchOn;
                                }
                            }
                        }
                    }
                    break;

                case SET_FLASH_MODE:

                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: SET_FLASH_MODE");
                    }

                    FlashMode mode = (FlashMode) msg.obj;
                    // The mode is stored only when an open device accepts it, so a request made
                    // while closed is lost rather than applied at the next open.
                    if (mode != mFlashMode)
                    {
                        if (mCameraDeviceState != null)
                        {
                            if (mCameraDeviceState.setFlashMode(mode))
                            {
                                mFlashMode = mode;
                            }
                        }
                    }
                    break;

                case SET_ENCODING_STATE:

                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: SET_ENCODING_STATE");
                    }

                    // The encoding flag arrives in arg1; while no device is open it is neither
                    // applied nor stored.
                    finalRelease = (msg.arg1 == 1);

                    if (finalRelease != mEncodingState)
                    {
                        if (mCameraDeviceState != null)
                        {
                            mEncodingState = finalRelease;
                            mCameraDeviceState.setEncodingState(mEncodingState);
                        }
                    }
                    break;

                case TAKE_STILL_CAPTURE:

                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: TAKE_STILL_CAPTURE");
                    }

                    synchronized (mStillImageContext)
                    {
                        // Only a request that captureStillImage moved to STARTED goes ahead. A
                        // stale or repeated TAKE_STILL_CAPTURE message is dropped without touching
                        // the state.
                        if (mStillImageContext.getState() != AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STARTED)
                        {
                            return;
                        }

                        if (mCameraDeviceState == null)
                        {
                            CLogger.Error("CameraThreadHandler.TAKE_STILL_CAPTURE: Camera not initialized!");
                            stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE);
                            return;
                        }

                        // The renderer snapshot path runs when freeze is on, or when openCamera
                        // found no JPEG size matching the preview aspect. The whole path runs
                        // here, synchronously, while the monitor is held.
                        if (mFreeze || (mCameraDeviceState.mPictureSize == null))
                        {
                            // Take a snapshot of what is currently shown instead of a camera still capture.
                            mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING);
                            // The shutter sound and the state changes run back to back, before the
                            // snapshot is taken.
                            StillImageContext.playShutterSound();
                            mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_PROCESSING);

                            // When the camera reports a max digital zoom other than 1.0, the value
                            // 1.0 is passed here; otherwise the stored zoom factor is passed.
                            float zoomFactor = (mMaxDigitalZoom != 1.0f) ? 1.0f : mZoomFactor;
                            Bitmap snapshot = AndroidCaptureManager.getAndroidRenderer().takeFreezeSnapshot(mStillImageContext.maxHeight,
                                    zoomFactor);

                            int targetWidth = snapshot.getWidth();
                            int targetHeight = snapshot.getHeight();
                            AndroidCaptureManager.Resolution snapshotRes = new AndroidCaptureManager.Resolution(targetWidth, targetHeight);

                            // The target size comes from the context aspect and the max height.
                            // Example: aspect 1.778 with maxHeight 1080 gives 1920x1080. A
                            // 1440x1080 snapshot has an aspect of 1.333, which differs by more
                            // than 0.1, so it is cropped to the target aspect first.
                            targetWidth = (int) (mStillImageContext.getAspect() * mStillImageContext.maxHeight);
                            targetHeight = mStillImageContext.maxHeight;
                            AndroidCaptureManager.Resolution dstRes = new AndroidCaptureManager.Resolution(targetWidth, targetHeight);

                            // The crop keeps a scale of 1.0 and changes only the aspect ratio; the
                            // original bitmap is recycled once it has been replaced.
                            if (Math.abs(snapshotRes.aspectRatio() - dstRes.aspectRatio()) >= 0.1f)
                            {
                                Bitmap croppedSnapshot = StillImageContext.createCroppedBitmap(snapshot, dstRes.aspectRatio(), 1.0f, null);
                                if (snapshot != null)
                                {
                                    snapshot.recycle();
                                }
                                snapshot = croppedSnapshot;
                            }

                            // Scaling only shrinks: a snapshot no taller than maxHeight is saved
                            // at its own size, after any crop.
                            if (snapshot.getHeight() > mStillImageContext.maxHeight)
                            {
                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(snapshot, dstRes.Width, dstRes.Height, true);

                                CLogger.Debug(TAG, "createBitmap scaledBitmap: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());

                                if (snapshot != null)
                                {
                                    snapshot.recycle();
                                }

                                snapshot = scaledBitmap;
                            }

                            // Save bitmap as still image.
                            mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_SAVING);
                            // STOPPED is set only after the file is written. A failed save sets
                            // STILL_ERROR_DISK_WRITE_FAILURE and the error state, the same terminal state the other failure
                            // paths use.
                            if (StillImageContext.saveBitmapToJpeg(snapshot, mStillImageContext.filename, mStillImageContext.jpegQuality))
                            {
                                mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED);
                            }
                            else
                            {
                                stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_DISK_WRITE_FAILURE);
                            }
                        }
                        else
                        {
                            // The camera path only starts the AF and AE sequence here. The rest
                            // happens later, in StillCaptureSessionCallback and onImageAvailable,
                            // after this monitor has been released.
                            mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STABILIZING);
                            mCameraDeviceState.takeStillCapture();
                        }
                    }
                    break;

                case SET_FOCUS_AT_POINT:

                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: SET_FOCUS_AT_POINT");
                    }

                    PointF point = (PointF) msg.obj;
                    // Focus messages are ignored while no device is open.
                    if (mCameraDeviceState != null)
                    {
                        mCameraDeviceState.setFocusAtPoint(point.x, point.y);
                    }
                    break;

                case CLEAR_FOCUS_AT_POINT:

                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: CLEAR_FOCUS_AT_POINT");
                    }

                    if (mCameraDeviceState != null)
                    {
                        mCameraDeviceState.clearFocusAtPoint();
                    }
                    break;

                case UPDATE_AVAILABILITY:

                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: UPDATE_AVAILABILITY");
                    }

                    updateAvailabilityInternal();
                    break;

                default:
                    if (VERBOSE)
                    {
                        Log.e(TAG, "handleMessage: *** UNKNOWN MESSAGE TYPE: " + msg.what);
                    }
                    break;
            }

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.handleMessage - END");
            }
        }

        private void updateAvailabilityInternal()
        {
            String[] ids = CameraUtils.getCameraIdList();

            // The lists are compared in order: the same length and equal ids at every index count
            // as unchanged, so a reordered list counts as a change.
            boolean differ = (ids.length != mAvailableIds.length);
            for (int i = 0; !differ && (i < ids.length); ++i)
            {
                differ = !ids[i].equals(mAvailableIds[i]);
            }

            if (differ)
            {
                // Only a change refreshes the characteristics cache and fires the availability
                // event, so repeated callbacks for the same set of cameras have no further effect.
                mAvailableIds = ids;

                // Refresh the cached camera characteristics.
                CameraUtils.UpdateCharacteristicsMap();

                AndroidCaptureManager.notifyVideoDeviceAvailabilityEvent();
            }
        }

        private void openCamera()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.openCamera");
            }

            Size previewSize;
            Size pictureSize;
            // Refuses to replace an open device; callers that switch ids set mCameraDeviceState to
            // null first.
            if (mCameraDeviceState != null)
            {
                CLogger.Error("CameraThreadHandler.openCamera: Error camera already open; mCameraDeviceState != null.");
                return;
            }

            Pair<Size, Size> resolutions = CameraUtils.chooseResolutions(mCameraId);
            previewSize = resolutions.first;
            pictureSize = resolutions.second;

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.openCamera - previewSize: " + previewSize + " pictureSize: " + pictureSize);
            }

            // Without a preview size nothing is opened. A missing picture size still lets the
            // camera open, and still captures then fall back to renderer snapshots.
            if (previewSize == null)
            {
                CLogger.Error("CameraThreadHandler.openCamera: Error! Can't find a valid preview size!");
                return;
            }
            if (pictureSize == null)
            {
                CLogger.Warn("CameraThreadHandler.openCamera: Can't find a valid picture size, snapshots disabled.");
            }

            // The characteristics come from the cache that chooseResolutions has just filled for
            // this id.
            CameraCharacteristics characteristics = CameraUtils.getCameraCharacteristics(mCameraId);
            if (characteristics == null)
            {
                CLogger.Error("CameraThreadHandler.openCamera: Error! Can't get camera characteristics!");
                return;
            }

            synchronized (mStillImageContext)
            {
                // The preview aspect is published under the still image monitor before the device
                // opens.
                mStillImageContext.setPreviewAspect((float) previewSize.getWidth() / (float) previewSize.getHeight());
            }

            // Facing and max zoom are refreshed for the camera being opened, while mZoomFactor
            // keeps the value it had before.
            mCameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            mMaxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

            if (VERBOSE)
            {
                Log.e(TAG, "CameraThreadHandler.openCamera: facing: " + CameraUtils.lensFacingToString(mCameraFacing) +
                        " mMaxDigitalZoom: " + mMaxDigitalZoom);
            }

            try
            {
                // The device state is given the handler's zoom, flash mode and surface texture
                // before the open call, so the first session it creates uses them. These setters
                // do no camera work yet, because the device has not opened. Camera callbacks
                // arrive on this handler. The state is stored only if openCamera does not throw;
                // on failure it is dropped and mCameraDeviceState stays null.
                CameraDeviceState cameraDeviceState = new CameraDeviceState(this, characteristics, previewSize, pictureSize);
                cameraDeviceState.setZoomFactor(mZoomFactor);
                cameraDeviceState.setFlashMode(mFlashMode);
                cameraDeviceState.setSurfaceTexture(mSurfaceTexture);
                CameraUtils.getCameraManager().openCamera(mCameraId, cameraDeviceState, this);
                mCameraDeviceState = cameraDeviceState;
            }
            catch (CameraAccessException ex)
            {
                CLogger.Error("CameraThreadHandler.openCamera: Exception calling openCamera: " + ex.toString());
            }
            catch (IllegalArgumentException ex)
            {
                CLogger.Error("CameraThreadHandler.openCamera: Exception calling openCamera: " + ex.toString());
            }
            catch (SecurityException ex)
            {
                CLogger.Error("CameraThreadHandler.openCamera: Exception calling openCamera: " + ex.toString());
            }
        }
    }

    /**
     * Callback object for one opening of a camera device. It owns what depends on that device: the
     * preview surface, the JPEG ImageReader, the capture session and the preview request builder.
     * Each setter stores its value and rebuilds the preview request. onOpened creates the first
     * session, and close, onClosed, onDisconnected and onError all tear down through cleanup. Its
     * callbacks and the handler's calls all arrive on the camera thread.
     */
    private class CameraDeviceState extends CameraDevice.StateCallback implements ImageReader.OnImageAvailableListener
    {
        private static final String TAG = "CameraDeviceState";

        private Handler mHandler = null;
        /**
         * Set by close, so a late onOpened closes the device instead of starting a session.
         */
        private boolean mClosed = false;
        private CameraDevice mCameraDevice = null;
        /**
         * Replaced whenever the surface texture changes; null before the first session and after
         * close.
         */
        private CaptureSessionState mCaptureSessionState = null;
        /**
         * Rebuilt on every setting change. It is shared by the preview and by the AF and AE
         * trigger requests, whose trigger keys are set for one build and then reset to idle on it.
         */
        private CaptureRequest.Builder mPreviewRequestBuilder = null;
        private SurfaceTexture mSurfaceTexture = null;
        private Surface mPreviewSurface = null;
        /**
         * Created by the first session that has a picture size, and reused by later sessions of
         * the same device.
         */
        private ImageReader mImageReader = null;
        /**
         * Minimum preview frame duration in nanoseconds, raised to 33,333,333 (30 fps) when
         * shorter. A value of 0 means no frame duration is set on requests.
         */
        private long mFrameDuration = 0;
        private Rect mActiveArraySize = new Rect(0, 0, 1, 1);
        /**
         * The region used for AF, AE and AWB metering, in active-array pixels; it starts as the
         * full array.
         */
        private Rect mMeteringRegion = new Rect(0, 0, 1, 1);
        private boolean mHasAfRegions = false;
        private boolean mHasAeRegions = false;
        private boolean mHasAwbRegions = false;
        /**
         * True when AE_MODE_ON is available, which is what the torch relies on here.
         */
        private boolean mHasTorchSupport = false;
        /**
         * The AE modes usable for flash: off, auto-flash and always-flash, as far as the camera
         * lists them.
         */
        private List<Integer> mSupportedFlashModes = new LinkedList<>();
        private float mZoomFactor = 1.0f;
        /**
         * -1 means no flash mode is set on the request; otherwise it holds a Camera2 FLASH_MODE
         * value.
         */
        private int mFlashMode = -1;
        /**
         * -1 until setFlashMode picks an AE mode; otherwise it holds a CONTROL_AE_MODE value.
         */
        private int mAeMode = -1;
        private boolean mEncodingState = false;
        private Size mPreviewSize = null;
        /**
         * Null when no JPEG size matched, in which case no ImageReader is ever created.
         */
        private Size mPictureSize = null;

        public CameraDeviceState(Handler handler, CameraCharacteristics cameraCharacteristics, Size previewSize, Size pictureSize)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState - BEGIN");
            }

            mHandler = handler;
            mPreviewSize = previewSize;
            mPictureSize = pictureSize;

            mActiveArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Sets the metering region to the full active array. restartCaptureSession does
            // nothing yet, because no request builder exists.
            clearFocusAtPoint();

            mHasAfRegions = (cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0);
            mHasAeRegions = (cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0);
            mHasAwbRegions = (cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) > 0);

            int[] aeModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            for (int aeMode : aeModes)
            {
                // Maps the available AE modes to flash support. AE_MODE_ON also sets the initial
                // flash mode to off, so requests carry an explicit FLASH_MODE from the start.
                // Red-eye is not offered as a flash mode here.
                switch (aeMode)
                {
                    case CameraMetadata.CONTROL_AE_MODE_OFF:
                        mSupportedFlashModes.add(aeMode);
                        break;

                    case CameraMetadata.CONTROL_AE_MODE_ON:
                        mFlashMode = CaptureRequest.FLASH_MODE_OFF;
                        mHasTorchSupport = true;
                        break;

                    case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
                        mSupportedFlashModes.add(aeMode);
                        break;

                    case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                        mSupportedFlashModes.add(aeMode);
                        break;
                }
            }

            // Try to obtain the fixed frame rate.
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            mFrameDuration = map.getOutputMinFrameDuration(SurfaceTexture.class, mPreviewSize);
            // Example: a 60 fps preview reports 16,666,666 ns, which is raised to 33,333,333 ns,
            // so requests ask for 30 fps. A value of 0 (unknown) and slower rates are left as
            // reported.
            if ((mFrameDuration > 0) && (mFrameDuration < 33333333))
            {
                // Force 30fps if higher than that.
                mFrameDuration = 33333333;
            }

            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState - END");
            }
        }

        public void setSurfaceTexture(SurfaceTexture surfaceTexture)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.setSurfaceTexture ");
            }

            // A null texture is ignored. Otherwise the current session is closed and a new one is
            // built. createCaptureSession does nothing until the device has opened, so before
            // onOpened this only stores the texture.
            if (surfaceTexture != null)
            {
                // A running session outputs to the old texture, so it is replaced by one for the
                // new texture.
                if (mCaptureSessionState != null)
                {
                    mCaptureSessionState.close();
                    mCaptureSessionState = null;
                }

                mSurfaceTexture = surfaceTexture;
                releasePreviewSurface();
                mPreviewSurface = new Surface(mSurfaceTexture);
                createCaptureSession();
            }
        }

        public void setZoomFactor(float zoomFactor)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.setZoomFactor - zoomFactor: " + zoomFactor);
            }

            // Stored even while the camera is still opening; restartCaptureSession rebuilds the
            // request only once a session exists.
            mZoomFactor = zoomFactor;
            restartCaptureSession();
        }

        public boolean setTorchState(boolean enabled)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.setTorchState - enabled: " + enabled);
            }

            // The torch is implemented as FLASH_MODE_TORCH on the preview request, and
            // createPreviewCaptureRequestBuilder pairs it with AE_MODE_ON. Without AE_MODE_ON
            // support, false is returned and nothing changes.
            if (mHasTorchSupport)
            {
                if (enabled)
                {
                    mFlashMode = CaptureRequest.FLASH_MODE_TORCH;
                }
                else
                {
                    mFlashMode = CaptureRequest.FLASH_MODE_OFF;
                }

                if (VERBOSE)
                {
                    Log.e(TAG, "CameraDeviceState.setTorchState - enabled: " + enabled + " restart session with mFlashMode: " + mFlashMode);
                }

                restartCaptureSession();
                return true;
            }

            return false;
        }

        public boolean setFlashMode(FlashMode mode)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.setFlashMode - mode: " + mode);
            }

            // Only the AE mode changes here: ON and AUTO use the flash AE modes, and OFF uses
            // plain AE on. A mode the camera lacks, or any other FlashMode, returns false and
            // leaves mAeMode and the request unchanged.
            switch (mode)
            {
                case OFF:

                    // Flash off keeps auto-exposure on; every camera device supports AE_MODE_ON.
                    mAeMode = CaptureRequest.CONTROL_AE_MODE_ON;
                    break;

                case ON:

                    if (mSupportedFlashModes.contains(CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH))
                    {
                        mAeMode = CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
                    }
                    else
                    {
                        return false;
                    }
                    break;

                case AUTO:

                    if (mSupportedFlashModes.contains(CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH))
                    {
                        mAeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
                    }
                    else
                    {
                        return false;
                    }
                    break;

                default:
                    return false;
            }

            restartCaptureSession();
            return true;
        }

        public void setEncodingState(boolean encodingState)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.setEncodingState: encodingState: " + encodingState);
            }

            // Only a real change rebuilds the request, which switches it between TEMPLATE_RECORD
            // and TEMPLATE_PREVIEW.
            if (mEncodingState != encodingState)
            {
                mEncodingState = encodingState;
                restartCaptureSession();
            }
        }

        public void takeStillCapture()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.takeStillCapture");
            }

            // Needs an opened device and a session object; otherwise the capture ends with the
            // camera failure error. If the session is still configuring, startCaptureProcess
            // handles that case.
            if ((mCameraDevice != null) && (mCaptureSessionState != null))
            {
                mCaptureSessionState.startCaptureProcess();
            }
            else
            {
                CLogger.Error("CameraDeviceState.takeStillCapture: Camera not initialized!");
                stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE);
            }
        }

        public void setFocusAtPoint(float x, float y)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.setFocusAtPoint - x: " + x + " y: " + y);
            }

            // Snap the metering region to a 20 pixel grid and make it 20x20 pixels.
            int left = (int) (x * mActiveArraySize.width()) / 20 * 20;
            int top = (int) (y * mActiveArraySize.height()) / 20 * 20;

            // Example: a 4000-pixel-wide array and x = 0.503 give 2012, which snaps down to 2000,
            // so the square spans 2000 to 2020. x and y scale the array size, so they are expected
            // as fractions from 0 to 1.
            mMeteringRegion = new Rect(left, top, left + 20, top + 20);

            restartCaptureSession();
        }

        public void clearFocusAtPoint()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.clearFocusAtPoint");
            }

            // The full region starts at 0,0 and uses the array's width and height; the array's own
            // left and top offsets are not added.
            mMeteringRegion = new Rect(0, 0, mActiveArraySize.width(), mActiveArraySize.height());

            restartCaptureSession();
        }

        public void close()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.close - BEGIN");
            }

            // mClosed is set first, so a pending onOpened for this state closes the device instead
            // of creating a session.
            mClosed = true;

            if (mCaptureSessionState != null)
            {
                mCaptureSessionState.close();
                mCaptureSessionState = null;
            }

            // Dropping the builder makes any later restartCaptureSession call do nothing.
            if (mPreviewRequestBuilder != null)
            {
                mPreviewRequestBuilder = null;
            }

            cleanup();

            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.close - END");
            }
        }

        public CaptureRequest.Builder getPreviewRequestBuilder()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.getPreviewRequestBuilder");
            }

            return mPreviewRequestBuilder;
        }

        private void createCaptureSession()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.createCaptureSession - BEGIN - mCameraDevice: " + mCameraDevice + " mPreviewSurface: " + mPreviewSurface);
            }

            // A session is created only once the device has opened and a preview surface exists,
            // and not while one is already set; setSurfaceTexture closes the old session before
            // calling this.
            if ((mCameraDevice != null) && (mPreviewSurface != null))
            {
                if (mCaptureSessionState == null)
                {
                    // The texture buffer is set to the chosen preview size, and the renderer is
                    // told the same size below.
                    mSurfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

                    if (VERBOSE)
                    {
                        Log.e(TAG, "CameraDeviceState.createCaptureSession - mSurfaceTexture resized to " + mPreviewSize.getWidth() +
                                "x" + mPreviewSize.getHeight());
                    }

                    // The renderer is given the preview size as the camera buffer size.
                    AndroidCaptureManager.getAndroidRenderer().setCameraResolution(mPreviewSize.getWidth(), mPreviewSize.getHeight(), false);

                    List<Surface> surfaces = new LinkedList<>();

                    // The preview surface is built again from the texture for each session.
                    releasePreviewSurface();
                    mPreviewSurface = new Surface(mSurfaceTexture);
                    surfaces.add(mPreviewSurface);

                    // The ImageReader is created once per device state and only when a JPEG size
                    // was found. It holds at most 2 images, and each session outputs to it.
                    if ((mImageReader == null) && (mPictureSize != null))
                    {
                        // The reader holds at most 2 JPEG images. onImageAvailable closes each
                        // image as soon as its bytes are copied, which frees its slot. The
                        // listener runs on the camera thread.
                        mImageReader = ImageReader.newInstance(mPictureSize.getWidth(), mPictureSize.getHeight(), ImageFormat.JPEG, 2);
                        mImageReader.setOnImageAvailableListener(this, mHandler);
                    }

                    if (mImageReader != null)
                    {
                        surfaces.add(mImageReader.getSurface());
                    }

                    try
                    {
                        // The session state is stored and the preview builder created right away,
                        // but the repeating request starts only in onConfigured, once the session
                        // exists.
                        CaptureSessionState captureSessionState = new CaptureSessionState(mHandler, this);
                        mCameraDevice.createCaptureSession(surfaces, captureSessionState, mHandler);
                        mCaptureSessionState = captureSessionState;
                        mPreviewRequestBuilder = createPreviewCaptureRequestBuilder();
                    }
                    catch (CameraAccessException ex)
                    {
                        CLogger.Error("CameraDeviceState.createCaptureSession: Exception calling createCaptureSession: " + ex.toString());
                    }
                }
            }

            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.createCaptureSession - END");
            }
        }

        private void restartCaptureSession()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.restartCaptureSession");
            }

            // Before the first session there is no builder, so calls made while the camera opens
            // only store their values; createCaptureSession reads them when it builds the first
            // request.
            if (mPreviewRequestBuilder != null)
            {
                mPreviewRequestBuilder = createPreviewCaptureRequestBuilder();
                if (mCaptureSessionState != null)
                {
                    mCaptureSessionState.restartPreview();
                }
            }
        }

        @Override
        public void onImageAvailable(ImageReader imageReader)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.onImageAvailable");
            }

            // PROCESSING is set as soon as a JPEG is ready, before its bytes are read.
            mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_PROCESSING);

            Image image = null;
            try
            {
                image = imageReader.acquireNextImage();
            }
            catch (IllegalStateException ex)
            {
                CLogger.Error("CameraDeviceState.onImageAvailable: Exception calling acquireNextImage: " + ex.toString());
            }

            // The JPEG arrives as one plane. Its bytes are copied out and the image is closed at
            // once, which frees the reader slot. A failed acquire, or an image without planes,
            // ends the capture with the unknown error.
            if ((image != null) && (image.getPlanes().length > 0))
            {
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                image.close();

                synchronized (mStillImageContext)
                {
                    if (VERBOSE)
                    {
                        Log.e(TAG, "CameraDeviceState.onImageAvailable before create still image context bitmap");
                    }

                    // When the camera reports a max digital zoom other than 1.0, the value 1.0 is
                    // passed; in that case any zoom above 1 was already set as the crop region of
                    // the still request. Otherwise the stored factor is passed.
                    float zoomFactor = (getMaxDigitalZoom() != 1.0) ? 1.0f : mZoomFactor;
                    // Any camera that is not back-facing counts as mirrored.
                    boolean cameraMirrored = ((CameraThreadHandler) mHandler).mCameraFacing != CameraCharacteristics.LENS_FACING_BACK;

                    int cameraId = -1;
                    try
                    {
                        // Ids that are not numeric leave -1 for the device profile.
                        cameraId = Integer.parseInt(((CameraThreadHandler) mHandler).mCameraId);
                    }
                    catch (Exception ex)
                    {
                        // leave at invalid default.
                    }

                    // The transform comes from the device profile, given the camera, the mirroring
                    // and the last viewfinder orientation; createBitmap receives it together with
                    // the JPEG bytes and the zoom factor.
                    Matrix transform = Device.getProfile().pictureOutputTransform(cameraId, cameraMirrored ? 1 : 0, mOrientation);
                    mStillImageContext.createBitmap(bytes, transform, zoomFactor);

                    if (VERBOSE)
                    {
                        Log.e(TAG, "CameraDeviceState.onImageAvailable after create still image context bitmap");
                    }
                }
            }
            else
            {
                stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
            }
        }

        @Override
        public void onOpened(CameraDevice cameraDevice)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.onOpened - BEGIN - cameraDevice: " + cameraDevice);
            }

            // The device is kept even if this state was closed in the meantime, so that cleanup
            // can close it.
            mCameraDevice = cameraDevice;

            if (!mClosed)
            {
                createCaptureSession();
                // The renderer is told the camera started once the first session has been
                // requested.
                AndroidCaptureManager.getAndroidRenderer().cameraStarted();
            }
            else
            {
                cleanup();
            }

            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.onOpened - END");
            }
        }

        @Override
        public void onClosed(CameraDevice cameraDevice)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.onClosed - cameraDevice: " + cameraDevice);
            }

            // Runs after the device has finished closing: the renderer is told it stopped, and the
            // remaining reader and surface are released.
            AndroidCaptureManager.getAndroidRenderer().cameraStopped();

            mCameraDevice = null;

            cleanup();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.onDisconnected - cameraDevice: " + cameraDevice);
            }

            // A disconnect releases the reader, device and surface, then asks the capture manager
            // to refresh availability.
            cleanup();

            AndroidCaptureManager.updateAvailability();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.onError - cameraDevice: " + cameraDevice);
            }

            // The error is logged by name, and the reader, device and surface are released.
            CLogger.Error("CameraDeviceState onError id: " + cameraDevice.getId() + " error: " + CameraUtils.cameraDeviceErrorToString(error));

            cleanup();
        }

        private void cleanup()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.cleanup - mClosed: " + mClosed);
            }

            // Releases the ImageReader, then the camera device, then the preview surface. The
            // session is not touched here; close handles it first.
            if (mImageReader != null)
            {
                mImageReader.close();
                mImageReader = null;
            }

            if (mCameraDevice != null)
            {
                mCameraDevice.close();
                mCameraDevice = null;
            }

            releasePreviewSurface();
        }

        private void releasePreviewSurface()
        {
            if (mPreviewSurface != null)
            {
                mPreviewSurface.release();
                mPreviewSurface = null;
            }
        }

        private void setCommonCaptureRequestKeys(CaptureRequest.Builder captureRequestBuilder)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.setCommonCaptureRequestKeys");
            }

            // Every request uses continuous-picture AF, including those built from the record
            // template.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // Zoom is a centred crop of the active array. Example: 4000x3000 at zoom 2.0 gives a
            // 2000x1500 window at offset 1000,750, so the crop is Rect(1000, 750, 3000, 2250). At
            // zoom 1.0 no crop region is set.
            if (mZoomFactor > 1.0f)
            {
                if (VERBOSE)
                {
                    Log.e(TAG, "CameraDeviceState.setCommonCaptureRequestKeys - setting mZoomFactor: " + mZoomFactor);
                }

                int centerWidth = Math.round(((float) mActiveArraySize.width()) / mZoomFactor);
                int centerHeight = Math.round(((float) mActiveArraySize.height()) / mZoomFactor);

                int leftOffset = Math.round((mActiveArraySize.width() - centerWidth) / 2);
                int topOffset = Math.round((mActiveArraySize.height() - centerHeight) / 2);

                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(leftOffset, topOffset, leftOffset + centerWidth, topOffset + centerHeight));
            }
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.setCommonCaptureRequestKeys - mMeteringRegion: " +
                        mMeteringRegion.flattenToString() + " mActiveArraySize: " + mActiveArraySize.flattenToString());
            }

            // One metering rectangle with maximum weight is sent for each of AF, AE and AWB that
            // the camera supports regions for.
            MeteringRectangle[] meteringRegions = {new MeteringRectangle(mMeteringRegion, MeteringRectangle.METERING_WEIGHT_MAX)};
            if (mHasAfRegions)
            {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRegions);
            }
            if (mHasAeRegions)
            {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRegions);
            }
            if (mHasAwbRegions)
            {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, meteringRegions);
            }
        }

        private CaptureRequest.Builder createPreviewCaptureRequestBuilder()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.createPreviewCaptureRequestBuilder");
            }

            CaptureRequest.Builder result = null;

            try
            {
                // Returns null while the device is not open.
                if (mCameraDevice != null)
                {
                    // Uses the record template while encoding and the preview template otherwise;
                    // the builder targets only the preview surface.
                    result = mCameraDevice.createCaptureRequest(mEncodingState ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
                    result.addTarget(mPreviewSurface);

                    setCommonCaptureRequestKeys(result);

                    // The flash mode is set only once one has been chosen. While the torch is on,
                    // AE is forced to plain AE_MODE_ON over any flash AE mode; otherwise the mode
                    // chosen by setFlashMode, if any, is used.
                    if (mFlashMode != -1)
                    {
                        result.set(CaptureRequest.FLASH_MODE, mFlashMode);
                    }
                    if (mFlashMode == CaptureRequest.FLASH_MODE_TORCH)
                    {
                        result.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    }
                    else if (mAeMode != -1)
                    {
                        result.set(CaptureRequest.CONTROL_AE_MODE, mAeMode);
                    }

                    if (VERBOSE)
                    {
                        Log.e(TAG, "CameraDeviceState.createPreviewCaptureRequestBuilder - setting mFlashMode: " +
                                mFlashMode + " mFrameDuration: " + mFrameDuration + " mAeMode: " + mAeMode);
                    }

                    // The fixed frame duration is sent only when the camera reported one.
                    if (mFrameDuration > 0)
                    {
                        result.set(CaptureRequest.SENSOR_FRAME_DURATION, mFrameDuration);
                    }
                }
            }
            catch (CameraAccessException ex)
            {
                CLogger.Error("CameraDeviceState.createPreviewCaptureRequestBuilder: " + "Exception calling createCaptureRequest: " + ex.toString());
            }
            // Null is also returned when building throws. restartCaptureSession then leaves the
            // builder null, so later restarts do nothing until createCaptureSession builds a new
            // one.
            return result;
        }

        public CaptureRequest.Builder createStillCaptureRequestBuilder()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CameraDeviceState.createStillCaptureRequest");
            }

            CaptureRequest.Builder result = null;

            try
            {
                // The still request targets only the ImageReader surface, so the preview gets no
                // frame from it. It carries the same crop and metering as the preview, plus the
                // flash AE mode, but not the torch flash mode.
                result = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                result.addTarget(mImageReader.getSurface());

                setCommonCaptureRequestKeys(result);
                if (mAeMode != -1)
                {
                    result.set(CaptureRequest.CONTROL_AE_MODE, mAeMode);
                }

                if (VERBOSE)
                {
                    Log.e(TAG, "CameraDeviceState.createStillCaptureRequest - setting mAeMode: " + mAeMode);
                }
            }
            catch (CameraAccessException ex)
            {
                CLogger.Error("CameraDeviceState.createStillCaptureRequestBuilder: Exception calling createCaptureRequest: " + ex.toString());
            }

            // Null if building throws, in which case createStillCaptureRequest sends nothing.
            return result;
        }
    }

    /**
     * Steps of one still capture: wait for the AF lock, wait for the AE precapture to start, wait
     * for it to end, wait for the still frame, then done.
     */
    private enum CaptureState
    {
        WAITING_LOCK,
        WAITING_PRECAPTURE,
        WAITING_NON_PRECAPTURE,
        TAKING_STILL_PICTURE,
        STILL_PICTURE_TAKEN,
    }

    /**
     * Callback object for one capture session. It holds the session once it is configured and
     * offers the requests a still capture needs: the repeating preview, the AF trigger, the AE
     * precapture trigger, single frames and the still shot.
     */
    private class CaptureSessionState extends CameraCaptureSession.StateCallback
    {
        private final static String TAG = "CaptureSessionState";

        private Handler mHandler = null;
        /**
         * Set by close; checked when configuration finishes and before the preview is restarted.
         */
        private boolean mClosed = false;
        private CameraDeviceState mCameraDeviceState = null;
        /**
         * Null until onConfigured and again after onClosed; every request method checks it.
         */
        private CameraCaptureSession mCaptureSession = null;

        public CaptureSessionState(Handler handler, CameraDeviceState cameraDeviceState)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState - BEGIN");
            }

            mHandler = handler;
            mCameraDeviceState = cameraDeviceState;

            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState - END");
            }
        }

        public void close()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.close - BEGIN");
            }

            // Marked closed before closing, so a later onConfigured closes the session instead of
            // starting a preview.
            mClosed = true;

            cleanup();

            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.close - END");
            }
        }

        public void restartPreview()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.restartPreview - BEGIN");
            }

            // Replaces the repeating request with one built from the current builder; once closed,
            // the call is ignored.
            if (!mClosed)
            {
                setRepeatingRequest();
            }

            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.restartPreview - END");
            }
        }

        private void setRepeatingRequest()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.setRepeatingRequest");
            }

            // Needs a configured session and a builder. The results of the repeating request are
            // not observed.
            if ((mCameraDeviceState != null) && (mCaptureSession != null))
            {
                CaptureRequest.Builder previewRequestBuilder = mCameraDeviceState.getPreviewRequestBuilder();
                if (previewRequestBuilder != null)
                {
                    try
                    {
                        mCaptureSession.setRepeatingRequest(previewRequestBuilder.build(), null, mHandler);
                    }
                    catch (CameraAccessException ex)
                    {
                        CLogger.Error("CaptureSessionState.setRepeatingRequest: Exception calling setRepeatingRequest: " + ex.toString());
                    }
                    catch (IllegalStateException ex)
                    {
                        CLogger.Error("CaptureSessionState.setRepeatingRequest: Exception calling setRepeatingRequest: " + ex.toString());
                    }
                    catch (IllegalArgumentException ex)
                    {
                        CLogger.Error("CaptureSessionState.setRepeatingRequest: Exception calling setRepeatingRequest: " + ex.toString());
                    }
                }
            }
        }

        public void startCaptureProcess()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.startCaptureProcess - BEGIN");
            }

            // Sends one AF-trigger request with a new StillCaptureSessionCallback, whose results
            // drive the rest of the capture. A failed send ends the capture with the unknown
            // error.
            if ((mCameraDeviceState != null) && (mCaptureSession != null))
            {
                CaptureRequest.Builder previewRequestBuilder = mCameraDeviceState.getPreviewRequestBuilder();
                if (previewRequestBuilder != null)
                {
                    try
                    {
                        // The AF trigger goes out with this one request. The shared preview
                        // builder is set back to idle, so later preview requests do not repeat it.
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureResult.CONTROL_AF_TRIGGER_START);
                        CaptureRequest request = previewRequestBuilder.build();
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureResult.CONTROL_AF_TRIGGER_IDLE);
                        mCaptureSession.capture(request, new StillCaptureSessionCallback(this), mHandler);
                    }
                    catch (CameraAccessException ex)
                    {
                        CLogger.Error("CaptureSessionState.startCaptureProcess: Exception calling capture: " + ex.toString());
                        stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
                    }
                    catch (IllegalStateException ex)
                    {
                        CLogger.Error("CaptureSessionState.startCaptureProcess: Exception calling capture: " + ex.toString());
                        stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
                    }
                    catch (IllegalArgumentException ex)
                    {
                        CLogger.Error("CaptureSessionState.startCaptureProcess: Exception calling capture: " + ex.toString());
                        stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
                    }
                }
            }
            else
            {
                // The session is not configured yet, so there is nothing to capture with.
                CLogger.Error("CaptureSessionState.startCaptureProcess: no capture session");
                stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_CAMERA_FAILURE);
            }

            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.startCaptureProcess - END");
            }
        }

        public void runPrecaptureSequence(StillCaptureSessionCallback stillCaptureSessionCallback)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.runPrecaptureSequence - BEGIN");
            }

            // Called by the still callback after the AF step; the callback then follows the AE
            // state in the results of this request.
            if ((mCameraDeviceState != null) && (mCaptureSession != null))
            {
                CaptureRequest.Builder previewRequestBuilder = mCameraDeviceState.getPreviewRequestBuilder();
                if (previewRequestBuilder != null)
                {
                    try
                    {
                        // Sent once, as the AF trigger is.
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                        CaptureRequest request = previewRequestBuilder.build();
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                        mCaptureSession.capture(request, stillCaptureSessionCallback, mHandler);
                    }
                    catch (CameraAccessException ex)
                    {
                        CLogger.Error("CaptureSessionState.runPrecaptureSequence: Exception calling capture: " + ex.toString());
                        stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
                    }
                    catch (IllegalStateException ex)
                    {
                        CLogger.Error("CaptureSessionState.runPrecaptureSequence: Exception calling capture: " + ex.toString());
                        stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
                    }
                    catch (IllegalArgumentException ex)
                    {
                        CLogger.Error("CaptureSessionState.runPrecaptureSequence: Exception calling capture: " + ex.toString());
                        stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
                    }
                }
            }

            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.runPrecaptureSequence - END");
            }
        }

        // Sends one preview request. The still callback gets results only from requests sent
        // with it, so it asks for one frame at a time while it waits on precapture.
        public void captureNextResult(StillCaptureSessionCallback stillCaptureSessionCallback)
        {
            if ((mCameraDeviceState != null) && (mCaptureSession != null))
            {
                CaptureRequest.Builder previewRequestBuilder = mCameraDeviceState.getPreviewRequestBuilder();
                if (previewRequestBuilder != null)
                {
                    try
                    {
                        // With a null callback, as endCaptureProcess passes, the frame is sent and
                        // its result goes unobserved.
                        mCaptureSession.capture(previewRequestBuilder.build(), stillCaptureSessionCallback, mHandler);
                    }
                    catch (CameraAccessException ex)
                    {
                        CLogger.Error("CaptureSessionState.captureNextResult: Exception calling capture: " + ex.toString());
                    }
                    catch (IllegalStateException ex)
                    {
                        CLogger.Error("CaptureSessionState.captureNextResult: Exception calling capture: " + ex.toString());
                    }
                    catch (IllegalArgumentException ex)
                    {
                        CLogger.Error("CaptureSessionState.captureNextResult: Exception calling capture: " + ex.toString());
                    }
                }
            }
        }

        public void createStillCaptureRequest(StillCaptureSessionCallback stillCaptureSessionCallback)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.createStillCaptureRequest - BEGIN");
            }

            synchronized (mStillImageContext)
            {
                // CAPTURING is set before the still request is built.
                mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING);
            }

            if ((mCameraDeviceState != null) && (mCaptureSession != null))
            {
                CaptureRequest.Builder stillCaptureRequestBuilder = mCameraDeviceState.createStillCaptureRequestBuilder();
                if (stillCaptureRequestBuilder != null)
                {
                    try
                    {
                        // The repeating preview is stopped before the still shot, and only
                        // endCaptureProcess restarts it, once this request completes.
                        mCaptureSession.stopRepeating();
                        mCaptureSession.capture(stillCaptureRequestBuilder.build(), stillCaptureSessionCallback, mHandler);
                    }
                    catch (CameraAccessException ex)
                    {
                        CLogger.Error("CaptureSessionState.createStillCaptureRequest: Exception: " + ex.toString());
                        stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
                    }
                    catch (IllegalStateException ex)
                    {
                        CLogger.Error("CaptureSessionState.createStillCaptureRequest: Exception: " + ex.toString());
                        stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
                    }
                    catch (IllegalArgumentException ex)
                    {
                        CLogger.Error("CaptureSessionState.createStillCaptureRequest: Exception: " + ex.toString());
                        stillCaptureFailed(AndroidCaptureManager.STILL_ERROR_UNKNOWN);
                    }
                }
            }

            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.createStillCaptureRequest - END");
            }
        }

        public void endCaptureProcess()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.endCaptureProcess - BEGIN");
            }

            if (mCameraDeviceState != null)
            {
                CaptureRequest.Builder previewRequestBuilder = mCameraDeviceState.getPreviewRequestBuilder();
                if (previewRequestBuilder != null)
                {
                    // Cancelling AF before restarting the preview releases the focus lock taken by
                    // the capture. The cancel goes out once; the preview repeats with the trigger idle.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureResult.CONTROL_AF_TRIGGER_CANCEL);
                    captureNextResult(null);
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureResult.CONTROL_AF_TRIGGER_IDLE);
                    restartPreview();
                }
            }

            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.endCaptureProcess - END");
            }
        }

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.onConfigured: CaptureSessioNState: " + cameraCaptureSession);
            }

            // The session is kept even if this state was closed in the meantime, so that cleanup
            // can close it.
            mCaptureSession = cameraCaptureSession;

            if (!mClosed)
            {
                setRepeatingRequest();
            }
            else
            {
                cleanup();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession)
        {
            CLogger.Error("CaptureSessionState onConfigureFailed");

            // A failed configuration closes the whole device state: its session, camera device,
            // reader and surface.
            mCameraDeviceState.close();
        }

        @Override
        public void onActive(CameraCaptureSession cameraCaptureSession)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "onActive: CaptureSessionState: " + cameraCaptureSession);
            }

        }

        @Override
        public void onReady(CameraCaptureSession cameraCaptureSession)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "onReady: CaptureSessionState: " + cameraCaptureSession);
            }

        }

        @Override
        public void onClosed(CameraCaptureSession cameraCaptureSession)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "onClosed: CaptureSessionState: " + cameraCaptureSession);
            }

            // The session has already closed, so it is cleared before cleanup, which then has
            // nothing left to close.
            mCaptureSession = null;

            cleanup();
        }

        @Override
        public void onSurfacePrepared(CameraCaptureSession cameraCaptureSession, Surface surface)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "onSurfacePrepared: CaptureSessionState: " + cameraCaptureSession + " surface: " + surface);
            }

        }

        private void cleanup()
        {
            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.cleanup - BEGIN");
            }

            // Clears the field after closing, so a second call does nothing.
            if (mCaptureSession != null)
            {
                mCaptureSession.close();
                mCaptureSession = null;
            }

            if (VERBOSE)
            {
                Log.e(TAG, "CaptureSessionState.cleanup - END");
            }
        }
    }

    /**
     * Logs capture events for preview requests and does nothing else.
     */
    private class PreviewCaptureSessionCallback extends CameraCaptureSession.CaptureCallback
    {
        private final static String TAG = "PreviewCaptureSessionCallback";

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "onCaptureStarted: ");
            }

        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "onCaptureProgressed: ");
            }

        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
        {
            Log.d(TAG, "onCaptureFailed");
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId)
        {
            Log.d(TAG, "onCaptureSequenceAborted");
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {
            if (VERBOSE)
            {
                long frameNumber = result.getFrameNumber();
                Log.e(TAG, "onCaptureCompleted: frameNumber: " + frameNumber);
            }

        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber)
        {
            Log.d(TAG, "onCaptureSequenceCompleted");
        }
    }

    /**
     * Drives one still capture through CaptureState. Each result it receives sends at most one new
     * request with this callback, so only one of its requests is in flight at a time; the result
     * of the still request itself ends the sequence.
     */
    private class StillCaptureSessionCallback extends CameraCaptureSession.CaptureCallback
    {
        private final static String TAG = "StillCaptureSessionCallback";

        /**
         * Starts at WAITING_LOCK because the first request sent with this callback carries the AF
         * trigger.
         */
        private CaptureState mState = CaptureState.WAITING_LOCK;
        /**
         * The session state that sends every request of this sequence.
         */
        private CaptureSessionState mCaptureSessionState = null;

        public StillCaptureSessionCallback(CaptureSessionState captureSessionState)
        {
            mCaptureSessionState = captureSessionState;
        }

        private void process(CaptureResult result)
        {
            switch (mState)
            {
                case WAITING_LOCK:
                    Log.d(TAG, "WAITING_LOCK");

                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Log.d(TAG, "afState: " + ((afState == null) ? "null" : CameraUtils.afStateToString(afState)));
                    // No AF state means there is no autofocus to wait for, so the still is taken
                    // at once.
                    if (afState == null)
                    {
                        mState = CaptureState.TAKING_STILL_PICTURE;
                        mCaptureSessionState.createStillCaptureRequest(this);
                    }
                    else if ((afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) ||
                            (afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED))
                    {
                        // AF has locked, in focus or not. If AE has also converged, needs the
                        // flash, or reports nothing, the still is taken; otherwise the AE
                        // precapture runs first.
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        Log.d(TAG, "aeState: " + ((aeState == null) ? "null" : CameraUtils.aeStateToString(aeState)));
                        if ((aeState == null) ||
                                (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) ||
                                (aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED))
                        {
                            mState = CaptureState.TAKING_STILL_PICTURE;
                            mCaptureSessionState.createStillCaptureRequest(this);
                        }
                        else
                        {
                            mState = CaptureState.WAITING_PRECAPTURE;
                            mCaptureSessionState.runPrecaptureSequence(this);
                        }
                    }
                    else
                    {
                        // Any other AF state, such as one still scanning, also moves to the
                        // precapture step rather than waiting for the lock.
                        mState = CaptureState.WAITING_PRECAPTURE;
                        mCaptureSessionState.runPrecaptureSequence(this);
                    }
                    break;

                case WAITING_PRECAPTURE:
                    Log.d(TAG, "WAITING_PRECAPTURE");

                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    Log.d(TAG, "aeState: " + ((aeState == null) ? "null" : CameraUtils.aeStateToString(aeState)));
                    // Waits for AE to enter precapture, report that flash is required, or report
                    // nothing. Another frame is requested either way, so the next result is
                    // checked in whichever state now applies.
                    if ((aeState == null) || (aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) ||
                            (aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED))
                    {
                        mState = CaptureState.WAITING_NON_PRECAPTURE;
                    }
                    mCaptureSessionState.captureNextResult(this);
                    break;

                case WAITING_NON_PRECAPTURE:
                    Log.d(TAG, "WAITING_NON_PRECAPTURE");

                    aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    Log.d(TAG, "aeState: " + ((aeState == null) ? "null" : CameraUtils.aeStateToString(aeState)));
                    // Once AE leaves PRECAPTURE, or reports nothing, the still is taken; otherwise
                    // one more frame is requested. Example: results of SEARCHING, then PRECAPTURE,
                    // then CONVERGED move through both wait steps and on to the still shot.
                    if ((aeState == null) || (aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE))
                    {
                        mState = CaptureState.TAKING_STILL_PICTURE;
                        mCaptureSessionState.createStillCaptureRequest(this);
                    }
                    else
                    {
                        mCaptureSessionState.captureNextResult(this);
                    }
                    break;
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "StillCaptureSessionCallback.onCaptureCompleted: request: " + request + " result: " + result);
            }

            // In TAKING_STILL_PICTURE the only request in flight is the still shot, so this result
            // completes it and the preview is restored. The image itself arrives separately,
            // through onImageAvailable.
            if (mState == CaptureState.TAKING_STILL_PICTURE)
            {
                if (VERBOSE)
                {
                    Log.e(TAG, "StillCaptureSessionCallback.onCaptureCompleted: STILL_PICTURE_TAKEN");
                }

                mState = CaptureState.STILL_PICTURE_TAKEN;
                mCaptureSessionState.endCaptureProcess();
            }
            else
            {
                process(result);
            }
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber)
        {
            if (VERBOSE)
            {
                Log.e(TAG, "onCaptureStarted: ");
            }

            // The shutter sound plays when the still request starts exposing, not when the image
            // is saved.
            if (mState == CaptureState.TAKING_STILL_PICTURE)
            {
                if (VERBOSE)
                {
                    Log.e(TAG, "StillCaptureSessionCallback.onCaptureStarted: STILL_PICTURE_TAKEN");
                }

                StillImageContext.playShutterSound();
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult)
        {
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
        {
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId)
        {
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber)
        {
        }
    }
}
