package com.beldanix.onsight.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.beldanix.onsight.core.AndroidCaptureManager.Resolution;
import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.CoreApi;
import com.beldanix.onsight.supportclasses.Device;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.List;

public class AndroidCamera implements
        IAndroidCamera,
        Camera.AutoFocusCallback,
        Camera.AutoFocusMoveCallback,
        Camera.ShutterCallback,
        Camera.PictureCallback
{
    private static final String TAG = "AndroidCamera";
    private static final String IMAGE_TAG = "AndroidCameraImage";
    
    private static final boolean STILL_IMAGE_CAPTURE_ENABLED = true;
    private static final int RETRY_ON_INITIALIZE_FAIL_PERIOD_MS = 1000;
    private static final int RETRIES_ON_INITIALIZE_FAIL = 3;
    private static final long STILL_IMAGE_FOCUS_TIMEOUT_MS = 5000;      // 5-second focus timeout for still images
    private static final long STILL_IMAGE_CAPTURE_TIMEOUT_MS = 10000;   // 10-second still image capture timeout

    private static final int ILLUMINATION_LEVEL_OFF = 0;  // supports illumination levels - off (0)
    private static final int ILLUMINATION_LEVEL_MAX = 7;  // to max (7)

    @SuppressWarnings("unused")
    private static final boolean VERBOSE = false;  // extra debug output

    private HandlerThread       mHandlerThread = null;
    private AndroidCameraHandler mHandler       = null;
    private Camera              mCamera         = null;
    private int                 mFps            = Device.getProfile().maxPreviewFps(-1);
    private int                 mActualFps      = Device.getProfile().maxPreviewFps(-1);
    private Resolution          mPreviewResolution = null;
    private CameraInfo[]        mCameraInfo     = null;
    private int                 mCameraId       = 0;
    private int                 mCameraFace     = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int                 mOrientation    = 0;    // 0 to 360
    private boolean             mOrientationLocked = false;
    private String              mFlashMode      = Parameters.FLASH_MODE_OFF;
    private String              mIlluminationMode = Parameters.FLASH_MODE_OFF;
    private boolean             mFlashModeTracksIlluminationMode = false;
    private String              mFocusMode      = Parameters.FOCUS_MODE_AUTO;
    private boolean             mFreeze         = false;
    private float               mZoomFactor     = 1.0f;
    private boolean             mEncodingState  = false;
    private StillImageContext   mStillImageContext = new StillImageContext();  // still image state
    private SurfaceTexture      mSurfaceTexture = null;
    private int                 mInitializeAttempt = 0;
    private boolean             mCameraInitializationErrorOccurred = false;

    static CameraId[] cameraIds;

    /**
     * Camera info is read once here. The initial facing comes from camera index 0, even though
     * mCameraId starts at 0 independently of that.
     */
    public AndroidCamera() {
        InitCameraInfo();
        if(mCameraInfo.length>0) {
            mCameraFace = mCameraInfo[0].facing;
        }else{
            CLogger.Error(TAG,"No camera detected!");
        }
    }

    /**
     * Only runs when mCameraInfo is null, so the camera list is fixed for the lifetime of this
     * object. Later calls index into this array by camera id.
     */
    private void InitCameraInfo() {
        if (mCameraInfo == null) {
            mCameraInfo = new CameraInfo[Camera.getNumberOfCameras()];
            for (int i = 0; i < mCameraInfo.length; i++) {
                mCameraInfo[i] = new CameraInfo();
                Camera.getCameraInfo(i, mCameraInfo[i]);
            }
        }
    }

    @Override
    public boolean open() {
        // The emulator reports failure without starting the handler thread, so later requests go
        // down the "no handler" paths.
        if (Device.isDeviceEmulator()) {
            return false;
        }
        
        // startup the handler running in a thread
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("AndroidCamera");
        }
        if (!mHandlerThread.isAlive()) {
            mHandlerThread.start();
        }
        if (mHandler == null) {
            mHandler = new AndroidCameraHandler(mHandlerThread.getLooper(), this);
        }

        // start the open process
        mInitializeAttempt = 0;
        mHandler.sendMessage(mHandler.obtainMessage(AndroidCameraHandler.MSG_INIT_CAMERA));
        return true;
    }

    @Override
    public boolean open(String cameraId) {
        // Returns -1 for a non-numeric or out-of-range id, which makes this call return false
        // without touching any state.
        int newCameraId = getCameraIdNum(cameraId);
        if (newCameraId >= 0) {
            if (mHandler != null) {
                // The handler is alive. Change the camera Id immediately regardless of
                // whether the current camera is open. This will restart the camera
                // if the current camera is open with a different camera Id.
                mHandler.sendMessage(mHandler.obtainMessage(AndroidCameraHandler.MSG_SET_CAMERA_ID, newCameraId, 0));
            } else {
                // Otherwise the handler is gone. Just set the camera Id; it is used
                // the next time the camera is opened.
                mCameraId = newCameraId;
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts only decimal ids in [0, number of cameras). For example, with two cameras "1" gives
     * 1, while "2" and "back" give -1.
     */
    private int getCameraIdNum(String idStr) {
        try {
            int id = Integer.parseInt(idStr);
            if ((id >= 0) && (id < mCameraInfo.length)) {
                return id;
            }
        } catch (NumberFormatException e) {
            CLogger.Error(TAG + ".getCameraIdNum: Invalid cameraId: " + idStr);
            CLogger.Error(CameraUtils.getExceptionStackTraceString(e));
        }
        return -1;
    }

    @Override
    public boolean openMain() {
        // Returns false only when the device reports no cameras at all.
        if (mCameraInfo.length > 0) {
            // Open the first back-facing camera, or camera index 0 if there is none.
            int cameraId = 0;
            for (int i = 0; i < mCameraInfo.length; i++) {
                if (mCameraInfo[i].facing == CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }

            // The need for handling is similar to the open(String cameraId) case.
            // See comments there.
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(AndroidCameraHandler.MSG_SET_CAMERA_ID, cameraId, 0));
            } else {
                mCameraId = cameraId;
            }
            return true;
        }
        return false;
    }

    @Override
    public String getId() {
        return Integer.toString(mCameraId);
    }

    @Override
    public void close(boolean reset) {
        // With a handler, the release runs on the handler thread while the caller blocks. Without
        // one there is no open camera, so only the optional reset applies.
        if (mHandler != null) {
            // The lock is held before the message is posted. The handler's notify() needs this
            // monitor, so it cannot fire between sendMessage and wait().
            synchronized (this) {
                mInitializeAttempt = 0; // blanket reset that disables the retry mechanism
                // sendMessage returns false once the looper is quitting. In that case no wait is
                // done, because no notify would ever arrive.
                if (mHandler.sendMessage(mHandler.obtainMessage(AndroidCameraHandler.MSG_RELEASE_CAMERA, reset ? 1 : 0, 0))) {
                    // wait until the handler has released the camera
                    try {
                        // Blocks until MSG_RELEASE_CAMERA finishes and calls notify(). After an
                        // interrupt, the thread is quit without waiting for the release to finish.
                        wait();
                    } catch (InterruptedException e) {
                        // empty block
                    }

                    if (mHandlerThread != null) {
                        // quit() discards any messages still queued, including pending init
                        // retries and delayed flash changes.
                        mHandlerThread.quit(); // close down handler looper and thread
                        mHandlerThread = null;
                    }
                }
            }
            mHandler = null;
        } else {
            if (reset) {
                // Without a handler, reset the configuration directly;
                // the camera does not need to be open for this.
                resetConfig();
            }
        }
    }

    @Override
    public Facing getFacing() {
        return CameraUtils.convertFromCamera1Facing(mCameraFace);
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        // The texture is set on the handler thread so it never changes underneath
        // startCameraPreviewInternal(). It takes effect at the next preview start, not
        // immediately.
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(AndroidCameraHandler.MSG_SET_SURFACE_TEXTURE, surfaceTexture));
        } else {
            mSurfaceTexture = surfaceTexture;
        }
    }

    @Override
    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public void updateAvailability() {
    }

    @Override
    public void setOrientation(int orientation) {
        // the function takes an int in range [0, 360)
        if (!mOrientationLocked && (mOrientation != orientation)) {
            mOrientation = orientation;
            if (mHandler != null) {
                // The value is stored even without a handler, and handleInitialize() applies it on
                // the next open.
                mHandler.sendMessage(mHandler.obtainMessage(AndroidCameraHandler.MSG_SET_ORIENTATION, orientation, 0));
            }
        }
    }

    @Override
    public void lockOrientation() {
        mOrientationLocked = true;
    }

    @Override
    public void unlockOrientation(int orientation) {
        // Clearing the lock first matters, because setOrientation() ignores input while locked.
        mOrientationLocked = false; // unlock and set a new orientation
        setOrientation(orientation);
    }

    /*************************************************************
     * IAndroidCamera methods
     */

    @Override
    public boolean setFreeze(boolean freeze) {
        mFreeze = freeze;
        return true;
    }

    /*
     * Helper to determine which Camera1 flash/torch mode should be set given the requested states.
     * When illumination is torch, torch is set; otherwise the flash mode is used.
     */
    private String getCombinedIllumFlashMode(String illumMode, String flashMode) {
        if (illumMode.equals(Parameters.FLASH_MODE_TORCH)) {
            return Parameters.FLASH_MODE_TORCH;
        } else {
            return flashMode;
        }
    }

    @Override
    public void setIlluminationMode(boolean mode) {
        setIlluminationMode(mode ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
    }

    private void setIlluminationMode(String mode) {
        mIlluminationMode = mode;
        // When tracking is on, torch maps to flash on and anything else to flash off. This keeps
        // the still image flash in step with the illumination switch.
        if (mFlashModeTracksIlluminationMode) {
            mFlashMode = mIlluminationMode.equals(Parameters.FLASH_MODE_TORCH) ? Parameters.FLASH_MODE_ON : Parameters.FLASH_MODE_OFF;
        }
        if (mHandler != null) {
            // Turn the flash off first, then set the combined mode after a slight delay.
            String combinedMode = getCombinedIllumFlashMode(mIlluminationMode, mFlashMode);
            // Two messages are posted: off now, then the combined mode 80 ms later. The flash
            // passes through off on every change, so a switch between torch and another non-off
            // mode is never applied in one step.
            mHandler.sendMessage(mHandler.obtainMessage(AndroidCameraHandler.MSG_SET_FLASH_MODE, Parameters.FLASH_MODE_OFF));
            mHandler.sendMessageDelayed(mHandler.obtainMessage(AndroidCameraHandler.MSG_SET_FLASH_MODE, combinedMode), 80);
        }
    }

    /**
     * The cameraId argument is not used by these static illumination level methods.
     */
    public static int getMinIlluminationLevel(String cameraId) {
        return ILLUMINATION_LEVEL_OFF;
    }

    public static int getMaxIlluminationLevel(String cameraId) {
        return 0;
    }

    @Override
    public boolean setIlluminationLevel(int level) {
        return true;
    }

    @Override
    public int getIlluminationLevel() {
        return ILLUMINATION_LEVEL_MAX;
    }

    @Override
    public boolean getIlluminationMode() {
        return mIlluminationMode.equals(Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public float getMaxDigitalZoom() {
        return 1.0f;
    }

    @Override
    public void setFlashTrackIllumMode(boolean enabled)
    {
        // Only a change in the flag has an effect. Enabling it syncs the flash mode to the current
        // illumination right away, while disabling it keeps whatever flash mode is set.
        if (mFlashModeTracksIlluminationMode != enabled) {
            mFlashModeTracksIlluminationMode = enabled;
            if (enabled) {
                setFlashMode(mIlluminationMode.equals(Parameters.FLASH_MODE_TORCH) ? FlashMode.ON : FlashMode.OFF);
            }
        }
    }

    @Override
    public void setFlashMode(FlashMode flashMode) {
        // Only OFF, AUTO and ON are mapped, and anything else becomes off. The stored mode is what
        // getFlashMode() reports, even if the camera itself falls back to off because the mode is
        // unsupported.
        mFlashMode = CameraUtils.convertToCamera1FlashMode(flashMode);
        if (mHandler != null) {
            // Turn the flash off first, then set the mode combined with the
            // illumination mode after a slight delay.
            mHandler.sendMessage(mHandler.obtainMessage(AndroidCameraHandler.MSG_SET_FLASH_MODE, Parameters.FLASH_MODE_OFF));
            mHandler.sendMessageDelayed(mHandler.obtainMessage(AndroidCameraHandler.MSG_SET_FLASH_MODE,
                    getCombinedIllumFlashMode(mIlluminationMode, mFlashMode)), 80);
        }
    }

    @Override
    public FlashMode getFlashMode() {
        return CameraUtils.convertFromCamera1FlashMode(mFlashMode); // translate to FlashMode
    }

    @Override
    public void setEncodingState(boolean encoding) {
        mEncodingState = encoding;
    }

    @Override
    public boolean getFreeze() {
        return mFreeze;
    }

    @Override
    public void setZoomFactor(float factor) {
        mZoomFactor = factor;
    }

    @Override
    public float getZoomFactor() {
        return mZoomFactor; // zoom factor currently isn't reset in Close()
    }

    /*
     * Still image methods
     */
    
    @Override
    public void setOverlay(boolean enableGps, int position, String gpsText, int textSize, boolean enableDate) {
        // pass overlay setting to the still image context for setting when creating the bitmap
        synchronized (mStillImageContext) {
            mStillImageContext.setOverlay(enableGps, position, gpsText, textSize, enableDate);
        }
    }
    
    @Override
    public int getStillImageState(int timeoutMs) {
        // wait for state change with the lock
        synchronized (mStillImageContext) {
            try {
                mStillImageContext.wait(timeoutMs);
            } catch (InterruptedException e) {
                // empty block
            }
            // retrieve the current state
            return mStillImageContext.getState();
        }
    }

    @Override
    public int getStillImageError() {
        synchronized (mStillImageContext) {
            return mStillImageContext.lastError;
        }
    }

    @Override
    public boolean captureStillImage(String filepath, int quality) {
        synchronized (mStillImageContext) {
            boolean success = false; // function success
            
            try {
                // A second capture is refused while one is in progress, but the shared state is
                // still set to the error state. That also changes what a waiter on the
                // running capture sees.
                if (filepath == null || mStillImageContext.inProgress()) {
                    // can't continue with a null filepath
                    // or if a capture is already in progress
                    CLogger.Error(TAG + ".captureStillImage: invalid parameters");
                    mStillImageContext.lastError = AndroidCaptureManager.STILL_ERROR_UNKNOWN;
                    mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR);
                    return false;
                }
    
                // reset() is expected to clear lastError and record startTime. The timeout checks
                // measure from startTime, and the final lastError test depends on the reset.
                mStillImageContext.reset();
                mStillImageContext.filename = filepath;
                mStillImageContext.jpegQuality = quality;
                mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STARTED); // newly started image processing
                // The overall timeout check is posted before the capture begins, so the handler
                // checks it 10 s later no matter which path the capture takes.
                stillImageCaptureTimeoutCheck(STILL_IMAGE_CAPTURE_TIMEOUT_MS);
                
                // This only posts MSG_BEGIN_TAKE_PICTURE. True means the message was queued, not
                // that a picture was taken.
                success = beginTakePicture(0);
    
                if (!success) {
                    CLogger.Error(TAG + ".captureStillImage: beginTakePicture failed");
                    mStillImageContext.lastError = AndroidCaptureManager.STILL_ERROR_UNKNOWN;
                }
            } catch (Exception e) {
                mStillImageContext.lastError = AndroidCaptureManager.STILL_ERROR_UNKNOWN;
                CLogger.Error(IMAGE_TAG, "captureStillImage exception: " + e.getMessage());
                CLogger.Error(TAG + ".captureStillImage exception: " + e.getMessage());
                CLogger.Error(CameraUtils.getExceptionStackTraceString(e));
            }

            // Any failure here ends in the error state and restores focus mode, preview and
            // illumination, which may have been left mid-capture.
            if (mStillImageContext.lastError != AndroidCaptureManager.STILL_ERROR_NONE) {
                mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR);
                restoreCameraAfterPicture();
            }

            return success;
        }
    }

    @Override
    public void setStillImageMaxHeight(float maxHeight) {
        // set the maximum height for still images, independently of the aspect
        synchronized (mStillImageContext) {
            CLogger.Debug(TAG, "setStillImageMaxHeight - maxHeight: " + maxHeight);
            // The fraction is truncated. For example, 1080.9 becomes 1080.
            mStillImageContext.maxHeight = (int)maxHeight;
        }
    }

    @Override
    public void setStillImageAspect(float aspect) {
        // set the aspect ratio value for still images
        synchronized (mStillImageContext) {
            mStillImageContext.setOutputAspect(aspect);
        }
    }

    @Override
    public boolean setStillImageResolutionByProfile(Resolution resolution) {
        // the profile's height becomes the still image's maximum height
        synchronized (mStillImageContext) {
            CLogger.Debug(TAG, "setStillImageResolutionByProfile - resolution: " + resolution.Width + "x" + resolution.Height);
            mStillImageContext.maxHeight = resolution.Height;
            return true;
        }
    }

    @Override
    public Resolution getCurrentStillResolution() {
        // Width is always reported as 0, and only the height limit is meaningful.
        return new Resolution(0, mStillImageContext.maxHeight);
    }

    @Override
    public Resolution getStillImageResolutions(int index) {
        Resolution resolution = new Resolution(0,0);
        synchronized (mStillImageContext) {
            // open the camera if necessary, only to read the sizes, and release it again
            Camera camera = (mCamera != null) ? mCamera : Camera.open(mCameraId);
            if (camera != null) {
                List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
                if (camera != mCamera) {
                    camera.release();
                }
                // Indices past the end give -1x-1. A negative index is not checked here and throws
                // from List.get().
                if (index >= sizes.size()) {
                    // Invalid result. Sizes are limited to valid indices, valid indices start at 0.
                    return new Resolution(-1,-1);
                }
                Camera.Size entry = sizes.get(index);
                resolution = new Resolution(entry.width, entry.height);
                // Logged at error level even though this is a normal result.
                CLogger.Error(TAG,"Resolution for index " + index + ": " + entry.width + "x" + entry.height);
            }
        }
        return resolution;
    }

    public static CameraId[] getAvailableIds() {
        // enumerate again unless the device profile allows caching
        if ((cameraIds == null) || !Device.getProfile().getCacheCameraEnumeration()) {
            cameraIds = new CameraId[Camera.getNumberOfCameras()];
            CameraInfo[] info = new CameraInfo[cameraIds.length];

            for (int i = 0; i < info.length; i++) {
                info[i] = new CameraInfo();
                Camera.getCameraInfo(i, info[i]);
            }

            for (int i = 0; i < cameraIds.length; i++) {
                String name = CameraUtils.CAMERA_NAME_UNKNOWN;
                // Facing values other than back or front get the name "Unknown". The id string is
                // always the numeric index.
                if (info[i].facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    name = CameraUtils.CAMERA_NAME_BACK;
                } else if (info[i].facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    name = CameraUtils.CAMERA_NAME_FRONT;
                }
                cameraIds[i] = new CameraId(name, Integer.toString(i));
            }
        }

        return cameraIds;
    }

    public static int getSupportedIlluminationModes(String cameraId) {
        int id = -1;
        try {
            id = Integer.parseInt(cameraId);
            // An id that is invalid or not numeric gives 0 (no modes), while a valid id always
            // includes at least the off bit.
            if ((id < 0) || (id >= Camera.getNumberOfCameras())) {
                // invalid id
                id = -1;
            }
        } catch (NumberFormatException e) {
            CLogger.Error(TAG + ".getSupportedIlluminationModes: Invalid cameraId: " + cameraId);
            CLogger.Error(CameraUtils.getExceptionStackTraceString(e));
        }

        if (id >= 0) {
            return CameraUtils.getSupportedIlluminationModes(id);
        }
        else {
            return 0;
        }
    }

    /*
     * Still image methods and responders
     */
    
    private boolean beginTakePicture(int delay) {
        // Returns false when the handler is gone, and captureStillImage() turns that into
        // lastError 3.
        if (mHandler != null) {
            return mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(AndroidCameraHandler.MSG_BEGIN_TAKE_PICTURE), delay);
        }
        return false;
    }
    
    private boolean takePicture(int delay) {
        if (mHandler != null) {
            return mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(AndroidCameraHandler.MSG_TAKE_PICTURE), delay);
        }
        return false;
    }
    
    private void stillImageCaptureTimeoutCheck(long delay) {
        if (mHandler != null) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(
                    AndroidCameraHandler.MSG_STILL_IMAGE_CAPTURE_TIMEOUT_CHECK), delay);
        }
    }
    
    private void stillImageFocusTimeoutCheck(long delay) {
        if (mHandler != null) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(
                    AndroidCameraHandler.MSG_STILL_IMAGE_FOCUS_TIMEOUT_CHECK), delay);
        }
    }
    
    /**
     * Used on every capture exit path. Exceptions are logged and swallowed, so the capture state
     * set by the caller is never overwritten here.
     */
    private void restoreCameraAfterPicture() {
        try {
            // restore the focus mode, restart the preview, if available, and restore the illumination
            handleSetFocusMode(mFocusMode);
            startCameraPreviewInternal();
            // This goes back through the message queue, so the illumination is reapplied as off
            // now and the combined mode 80 ms later, not synchronously.
            setIlluminationMode(mIlluminationMode);
        } catch (Exception e) {
            CLogger.Error(IMAGE_TAG, "restoreCameraAfterPicture exception: " + e.toString());
        }
    }

    private void startCameraPreviewInternal() {
        try {
            // Preview starts only when both the camera and a texture exist. Without a texture this
            // does nothing, and the preview starts at a later init.
            if ((mCamera != null) && (mSurfaceTexture != null)) {
                CLogger.Info(TAG, "startCameraPreviewInternal");

                mCamera.setPreviewTexture(mSurfaceTexture);
                mCamera.startPreview();
                
                Parameters params = mCamera.getParameters();
                // Unlocks AE/AWB. This undoes the lock applied before a capture, so a restarted
                // preview meters freely again.
                CameraUtils.lockAewb(mCameraId, mCameraFace, params, false);
                mCamera.setParameters(params);
                
                // The fixed focus mode cannot autofocus. The null callback means the result is
                // ignored.
                if (!mFocusMode.equals(Parameters.FOCUS_MODE_FIXED) &&
                        Device.getProfile().focusAfterPreviewStart(mCameraId, mCameraFace)) {
                    mCamera.autoFocus(null);
                }
            }
        } catch (Exception e) {
            CLogger.Error(TAG, "startCameraPreviewInternal exception: " + e.getMessage());
        }
    }
    
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        synchronized (mStillImageContext) {
            // Acts only while focusing (STABILIZING) holds. A late callback after the focus timeout
            // already moved on is ignored.
            if (mStillImageContext.getState() == AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STABILIZING) {
                try {
                    // FOCUS_DONE is set before the picture message is posted, so a focus timeout
                    // check that runs meanwhile no longer sees STABILIZING.
                    mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_FOCUS_DONE);
                    // lock a/e/w/b before the capture request
                    Parameters params = mCamera.getParameters();
                    // Exposure and white balance are locked at the focused values before the
                    // capture, so the picture matches what focusing settled on.
                    CameraUtils.lockAewb(mCameraId, mCameraFace, params, true);
                    mCamera.setParameters(params);
                    // call for the picture request
                    takePicture(0); // no delay
                } catch (Exception e) {
                    mStillImageContext.lastError = AndroidCaptureManager.STILL_ERROR_UNKNOWN;
                    mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR);
                    CLogger.Error(IMAGE_TAG, "onAutoFocus exception: " + e.getMessage());
                    CLogger.Error(TAG + ".onAutoFocus exception: " + e.getMessage());
                    CLogger.Error(CameraUtils.getExceptionStackTraceString(e));
                    restoreCameraAfterPicture();
                }
            }
        }
    }
    
    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
    }
    
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // restore the settings outside the lock
        restoreCameraAfterPicture();

        synchronized (mStillImageContext) {
            // The image data is dropped if the capture was cancelled or timed out before this
            // callback arrived.
            if (mStillImageContext.inProgress()) {
                // create the bitmap through the still image context to save as JPEG
                Matrix transform = Device.getProfile().pictureOutputTransform(mCameraId, mCameraFace, mOrientation);
                mStillImageContext.createBitmap(data, transform, mZoomFactor);
            }
        }
    }

    @Override
    public void onShutter() {
        synchronized (mStillImageContext) {
            // set the state right after the shutter was played
            if (mStillImageContext.inProgress()) {
                mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_PROCESSING);
            }
        }
    }

    /*
     * Internal data methods and responders
     */
    
    private void resetConfig() {
        // Returns to camera 0 and default modes. mFocusMode, mZoomFactor and mOrientation are not
        // reset here.
        mCameraId = 0;
        mFps = Device.getProfile().maxPreviewFps(mCameraId);
        mActualFps = Device.getProfile().maxPreviewFps(mCameraId);
        mPreviewResolution = null;
        mCameraFace = Camera.CameraInfo.CAMERA_FACING_BACK;
        mOrientationLocked = false;
        mFlashMode = Parameters.FLASH_MODE_OFF;
        mIlluminationMode = Parameters.FLASH_MODE_OFF;
        mFreeze = false;
        // reset the still image context configuration and state
        synchronized (mStillImageContext) {
            mStillImageContext.reset();
        }
    }

    /*
     * AndroidCamera handler methods (these manipulate the mCamera member)
     */

    /**
     * Opens and configures the camera and starts the preview.
     * On failure the camera is released and initialization is retried.
     */
    private void handleInitialize() {
        // Re-entry is a no-op while a camera is held. This covers repeated MSG_INIT_CAMERA.
        if (mCamera != null) {
            return;
        }

        try {
            // Log some info about the camera for debugging.
            CameraUtils.dumpCameraInfo(mCameraId);

            // get the parameters and sizes, if valid set and store
            mCamera = Camera.open(mCameraId);
            if (mCamera == null) {
                throw new RuntimeException("Unable to open camera");
            }

            // mCameraId is assumed to be a valid index into mCameraInfo. The setters above only
            // pass ids already checked against its length.
            mCameraFace = mCameraInfo[mCameraId].facing;

            Parameters params = mCamera.getParameters();

            // Choose a picture resolution as input to the preview resolution selection.
            // Get the maximum allowed pixelcount or -1 if there is no maximum.
            Resolution resolution = CameraUtils.choosePictureResolution(mCameraId, params,
                    Resolution.ASPECT_16_9, Device.getProfile().maxPicturePixels(mCameraId));
            if (resolution == null) {
                // Couldn't choose one with a 16:9 aspect ratio, so try 4:3.
                resolution = CameraUtils.choosePictureResolution(mCameraId, params,
                        Resolution.ASPECT_4_3, Device.getProfile().maxPicturePixels(mCameraId));
            }

            if (resolution == null) {
                // If we still don't have a picture resolution, give up and return
                throw new RuntimeException("Unable to find a suitable still image resolution");
            }

            // Choose a preview size matching the aspect of the picture resolution.
            // Get the maximum allowed pixelcount or -1 if there is no maximum.
            mPreviewResolution = CameraUtils.choosePreviewResolution(mCameraId, params,
                    resolution, Device.getProfile().maxPreviewPixels(mCameraId));

            if (mPreviewResolution == null) {
                // If we don't have a streaming resolution, give up and return
                throw new RuntimeException("Unable to find a suitable preview resolution");
            }

            // initialize still image context-related members
            synchronized (mStillImageContext) {
                // The preview aspect is kept for still image cropping later.
                mStillImageContext.setPreviewAspect(mPreviewResolution.aspectRatio());
            }

            // get target fps setting from profile configuration
            mFps = Device.getProfile().maxPreviewFps(mCameraId);

            // get the actual fps based on fps available
            mActualFps = CameraUtils.chooseFps(mCameraId, mCameraFace, params, mFps);

            // other preferred settings

            params.setPreviewFormat(Device.getProfile().previewFormat());

            if (CameraUtils.supportsMode(Parameters.WHITE_BALANCE_AUTO, params.getSupportedWhiteBalance()) == true) {
                params.setWhiteBalance(Parameters.WHITE_BALANCE_AUTO);
            }
            if (CameraUtils.supportsMode(Parameters.SCENE_MODE_AUTO, params.getSupportedSceneModes()) == true) {
                params.setSceneMode(Parameters.SCENE_MODE_AUTO);
            }
            if (CameraUtils.supportsMode(Parameters.ANTIBANDING_AUTO, params.getSupportedAntibanding()) == true) {
                params.setAntibanding(Parameters.ANTIBANDING_AUTO);
            }
            if (CameraUtils.supportsMode(Parameters.EFFECT_NONE, params.getSupportedColorEffects()) == true) {
                params.setColorEffect(Parameters.EFFECT_NONE);
            }

            // default metering area
            if (params.getMaxNumMeteringAreas() > 0) {
                // Restore metering area to the default.
                List<Camera.Area> areaList = null;
                // A null list restores the driver's default metering.
                params.setMeteringAreas(areaList);
            }
            // disable video stabilization
            if (params.isVideoStabilizationSupported()) {
                params.setVideoStabilization(false);
            }

            params.setExposureCompensation(0); // no exposure compensation

            // set the camera parameters
            try {
                // A rejected parameter set is retried once with a supported fps range in place of
                // the earlier fps choice. A second failure goes to the outer catch and a full
                // retry.
                mCamera.setParameters(params);
            } catch (RuntimeException e) {
                // setParameters can fail; retry with an fps range
                CLogger.Debug(TAG, "Camera .setParamters exception!!!!!!!!!!!!!!!!!!!!!!!!");
                mActualFps = CameraUtils.chooseFpsRange(mCameraId, mCameraFace, params, mFps);
                mCamera.setParameters(params);
            }

            // set orientation-related parameters
            handleSetOrientation(mOrientation);
            // Passing forceRestart true makes the flash always set by parameters here; restarting
            // would recurse into this initialization.
            handleSetFlashMode(getCombinedIllumFlashMode(mIlluminationMode, mFlashMode), true);

            // The focus modes are set after the camera parameters above.
            boolean needsMoveCallback = false;
            // Focus modes are tried from most to least preferred: continuous picture, continuous
            // video, auto, then fixed as the fallback. The first one the camera accepts is kept in
            // mFocusMode for restoring after captures.
            if (handleSetFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                mFocusMode = Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                needsMoveCallback = true;
            }
            else if (handleSetFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                mFocusMode = Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                needsMoveCallback = true;
            }
            else if (handleSetFocusMode(Parameters.FOCUS_MODE_AUTO)) {
                mFocusMode = Parameters.FOCUS_MODE_AUTO;
            }
            else {
                mFocusMode = Parameters.FOCUS_MODE_FIXED;
            }

            if (needsMoveCallback) {
                // The move callback is only registered for the continuous modes.
                mCamera.setAutoFocusMoveCallback(this);
            }

            // Front cameras are mirrored by default, and the device profile can flip that choice
            // either way.
            Boolean mirrorPreview = (mCameraFace == Camera.CameraInfo.CAMERA_FACING_FRONT);
            // invert the mirror state when the device profile requires it
            if (Device.getProfile().previewNeedsMirror(mCameraId, mCameraFace)) {
                mirrorPreview = !mirrorPreview;
            }
            // notify the renderer of the preview resolution
            AndroidCaptureManager.getAndroidRenderer().setCameraResolution(mPreviewResolution.Width, mPreviewResolution.Height, mirrorPreview);
            startCameraPreviewInternal();
            AndroidCaptureManager.getAndroidRenderer().cameraStarted();

            // A restored event is sent only after an earlier failure report, so it pairs with
            // VideoInitFailureCamera.
            if (mCameraInitializationErrorOccurred) {
                mCameraInitializationErrorOccurred = false;
                AndroidCaptureManager.notifyVideoSourceEvent(CoreApi.EVideoInitEventType.VideoInitCameraRestored, CoreApi.ESeverity.Info);
            }

        } catch (Exception e) {
            CLogger.Warn(TAG, String.format("handleInitialize exception: %s", e.getMessage()));
            CLogger.Warn(TAG, String.format("handleInitialize attempt: %d", mInitializeAttempt));

            // release the camera before retrying
            handleRelease(true);

            // The check stops a second retry being queued when one is already pending, for example
            // after a camera id change triggered init too.
            if (!mHandler.hasMessages(AndroidCameraHandler.MSG_INIT_CAMERA)) {
                // report a failure after a fixed number of attempts
                if (++mInitializeAttempt == RETRIES_ON_INITIALIZE_FAIL) {
                    AndroidCaptureManager.notifyVideoSourceEvent(CoreApi.EVideoInitEventType.VideoInitFailureCamera, CoreApi.ESeverity.Error);
                    // camera error state negated by action of restoring
                    mCameraInitializationErrorOccurred = true;
                }

                // delayed retry
                mHandler.sendEmptyMessageDelayed(AndroidCameraHandler.MSG_INIT_CAMERA, RETRY_ON_INITIALIZE_FAIL_PERIOD_MS);
            }
        }
    }

    private void handleRelease(boolean notify) {
        if (mCamera != null) {
            // The renderer is told first so it stops using frames before the preview stops.
            AndroidCaptureManager.getAndroidRenderer().cameraStopped();
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;

            // With notify false (a restart for a flash change), an in-progress capture is left
            // running.
            if (notify) {
                synchronized(mStillImageContext) {
                    if (mStillImageContext.inProgress()) {
                        CLogger.Error(IMAGE_TAG, "releaseCamera: cancelled current still image capture!");
                        CLogger.Error(TAG + ".releaseCamera: cancelled current still image capture!");
                        mStillImageContext.lastError = AndroidCaptureManager.STILL_ERROR_UNKNOWN;
                        mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR);
                    }
                }
            }
        }
    }

    /**
     * The display rotation combines the sensor mount angle with the device orientation. For the
     * back camera with sensor 90 and device 270: (90 - 270 + 360) % 360 = 180. For the front
     * camera with sensor 270 and device 90: (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
     */
    private void handleSetOrientation(int orientation) {
        CameraInfo info = mCameraInfo[mCameraId];

        int rotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + orientation) % 360;
            // The front preview is mirrored, so the rotation direction is reversed. The outer %
            // 360 keeps 0 from turning into 360.
            rotation = (360 - rotation) % 360;  // compensate the mirroring
        } else {
            rotation = (info.orientation - orientation + 360) % 360;
        }
        if (mCamera != null) {
            mCamera.setDisplayOrientation(rotation);
        }
    }

    private void handleSetFlashMode(String mode, boolean forceRestart) {
        if (mCamera != null) {
            Parameters params = mCamera.getParameters();
            List<String> available = params.getSupportedFlashModes();

            // A null list means the camera has no flash; the request is ignored and mFlashMode
            // keeps the requested value.
            if (available == null) {
                // no flash modes are supported
                return;
            }

            if (!available.contains(mode)) {
                mode = Parameters.FLASH_MODE_OFF; // use default off value if requested mode not available
            }

            // avoid unnecessary mode sets
            if (mode.compareTo(params.getFlashMode()) != 0) {
                // Parameters are set directly for a forced change, for any switch to off, or when
                // the profile does not require a restart. Otherwise the camera is fully released
                // and reinitialized, which reapplies the combined mode with forceRestart.
                boolean useCamSet = (forceRestart || mode.compareTo(Parameters.FLASH_MODE_OFF) == 0 ||
                        !Device.getProfile().restartOnFlashModeChange(mCameraId));

                if (useCamSet) {
                    // the recording hint is cleared for the auto and on flash modes
                    params.setRecordingHint(Device.getProfile().setRecordingHint(mCameraId, mCameraFace) && (mode.compareTo(Parameters.FLASH_MODE_AUTO) != 0) && (mode.compareTo(Parameters.FLASH_MODE_ON) != 0));
                    params.setFlashMode(mode);
                    try {
                        mCamera.setParameters(params);
                    } catch (RuntimeException e) {
                        // trap the error so the caller continues
                        CLogger.Error(TAG + ".handleSetFlashMode exception: " + e.getMessage());
                        CLogger.Error(CameraUtils.getExceptionStackTraceString(e));
                    }
                } else {
                    // restart the camera when the device profile requires it
                    handleRelease(false);
                    handleInitialize();
                }
            }
        }
    }

    private boolean handleSetFocusMode(String mode) {
        boolean isSet = false;
        if (mCamera != null) {
            Parameters params = mCamera.getParameters();
            // chooseFocusMode only changes params when the mode is supported, so false means the
            // camera was left untouched.
            isSet = CameraUtils.chooseFocusMode(params, mode);
            if (isSet) {
                try {
                    mCamera.setParameters(params);
                } catch (RuntimeException e) {
                    // trap the error so the caller continues
                    CLogger.Error(TAG + ".handleSetFocusMode exception: " + e.getMessage());
                    CLogger.Error(CameraUtils.getExceptionStackTraceString(e));
                }
            }
        }
        return isSet;
    }
        
    private void handleStillImageCaptureTimeoutCheck() {
        synchronized(mStillImageContext) {
            // Measured from the capture start, not from when this check was posted. A capture that
            // finished earlier is not in progress, so nothing happens.
            if (mStillImageContext.inProgress() &&
                    (System.currentTimeMillis() - mStillImageContext.startTime >= STILL_IMAGE_CAPTURE_TIMEOUT_MS)) {
                CLogger.Error(IMAGE_TAG, "handleStillImageCaptureTimeoutCheck: timeout!");
                CLogger.Error(TAG + ".handleStillImageCaptureTimeoutCheck: timeout!");
                mStillImageContext.lastError = AndroidCaptureManager.STILL_ERROR_UNKNOWN;
                mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR);
            }
        }
    }
    
    private void handleStillImageFocusTimeoutCheck() {
        synchronized(mStillImageContext) {
            // don't do anything unless we timed out on focus
            if ((mStillImageContext.getState() == AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STABILIZING) &&
                    (System.currentTimeMillis() - mStillImageContext.startTime >= STILL_IMAGE_FOCUS_TIMEOUT_MS)) {
                // cancel focus and continue as if focusing had completed
                mCamera.cancelAutoFocus();
                // Called while already holding the context lock, which is re-entrant, so
                // onAutoFocus runs its focusing path directly.
                onAutoFocus(true, mCamera);
            }
        }
    }
    
    private void handleBeginTakePicture() {
        synchronized (mStillImageContext) {
            // Guards against a stale begin message after the capture was cancelled or timed out.
            if (mStillImageContext.getState() != AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STARTED) {
                // only a newly started capture is handled here
                return;
            }
            
            try {
                // The freeze path copies the current renderer frame instead of using the camera
                // shutter, so CAPTURING, PROCESSING and SAVING are all set here on the handler thread.
                if (mFreeze) {
                    // if the renderer freeze feature is turned on, take the frame that is
                    // currently ready to render without first setting focus
                    mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING);
                    StillImageContext.playShutterSound();
                    mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_PROCESSING);
                    
                    Bitmap bitmap = AndroidCaptureManager.getAndroidRenderer().takeFreezeSnapshot(
                            mStillImageContext.maxHeight, mZoomFactor);

                    Resolution snapshotSize = new Resolution(bitmap.getWidth(), bitmap.getHeight());
                    // The target width is derived from the aspect and truncated. For example,
                    // aspect 16/9 with maxHeight 1080 gives (int)1919.99 = 1919, so the target is
                    // 1919x1080.
                    Resolution target = new Resolution(
                            (int)(mStillImageContext.getAspect() * mStillImageContext.maxHeight), mStillImageContext.maxHeight);
                    Matrix transform = Device.getProfile().pictureOutputTransform(mCameraId, mCameraFace, mOrientation);
                    // Cropping is done if the aspect is off by 0.1 or more, or a non-identity
                    // transform exists. For example, a 4:3 frame (1.33) against 16:9 (1.78)
                    // differs by 0.44 and is cropped.
                    if ((Math.abs(snapshotSize.aspectRatio() - target.aspectRatio()) >= 0.1f) ||
                            ((transform != null) && !transform.isIdentity())) {
                        // crop and transform the snapshot to the target aspect
                        Bitmap croppedBitmap = StillImageContext.createCroppedBitmap(bitmap, target.aspectRatio(), 1.0f, transform);
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        bitmap = croppedBitmap;
                    }
                    
                    // Scaling only ever shrinks. A snapshot already within maxHeight is saved at
                    // its own size.
                    if (bitmap.getHeight() > mStillImageContext.maxHeight) {
                        // scale down to the target resolution
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, target.Width, target.Height, true);
                        CLogger.Debug(TAG, "createBitmap scaledBitmap: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        bitmap = scaledBitmap;
                    }
                    
                    mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_SAVING);
                    // save the bitmap immediately to the jpeg file
                    if (StillImageContext.saveBitmapToJpeg(bitmap, mStillImageContext.filename, mStillImageContext.jpegQuality)) {
                        mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED);
                    } else {
                        mStillImageContext.lastError = AndroidCaptureManager.STILL_ERROR_DISK_WRITE_FAILURE;
                        mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR);
                    }
                } else {
                    // set the new camera state
                    mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STABILIZING);
                    // Autofocus runs only when the profile asks for it and the camera supports
                    // auto focus. Continuous modes are swapped to auto for the capture and
                    // restored afterwards.
                    if (Device.getProfile().focusBeforePicture(mCameraId) &&
                        CameraUtils.supportsMode(Parameters.FOCUS_MODE_AUTO, mCamera.getParameters().getSupportedFocusModes())) {
                        handleSetFocusMode(Parameters.FOCUS_MODE_AUTO);
                        mCamera.autoFocus(this);
                        // we should get a response that causes the image to be taken, but if not we can check for
                        // it later and invoke the result manually so it always gets taken
                        stillImageFocusTimeoutCheck(STILL_IMAGE_FOCUS_TIMEOUT_MS);
                    } else {
                        // don't bother waiting around for the image to focus, immediately lock aewb and take the picture
                        Parameters params = mCamera.getParameters();
                        CameraUtils.lockAewb(mCameraId, mCameraFace, params, true);
                        mCamera.setParameters(params);
                        // call for the picture request
                        takePicture(0); // no delay
                    }
                }
            } catch (Exception e) {
                mStillImageContext.lastError = AndroidCaptureManager.STILL_ERROR_UNKNOWN;
                mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR);
                CLogger.Error(IMAGE_TAG, "handleBeginTakePicture exception: " + e.getMessage());
                CLogger.Error(TAG + ".handleBeginTakePicture exception: " + e.getMessage());
                CLogger.Error(CameraUtils.getExceptionStackTraceString(e));
                restoreCameraAfterPicture();
            }
        }
    }
    
    private void handleTakePicture() {
        synchronized (mStillImageContext) {
            // only take the picture while a capture is in progress
            if (mStillImageContext.inProgress()) {
                try {
                    mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING);
                    // This class is both the shutter callback and the JPEG callback; the raw
                    // callback is null.
                    mCamera.takePicture(this, null, this);
                } catch (Exception e) {
                    mStillImageContext.lastError = AndroidCaptureManager.STILL_ERROR_UNKNOWN;
                    mStillImageContext.setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR);
                    CLogger.Error(IMAGE_TAG, "handleTakePicture exception: " + e.getMessage());
                    CLogger.Error(TAG + ".handleTakePicture exception: " + e.getMessage());
                    CLogger.Error(CameraUtils.getExceptionStackTraceString(e));
                    restoreCameraAfterPicture();
                }
            }
        }
    }

    private void handleSetCameraFacing(int cameraFacing) {
        // switch to the first camera with the requested facing, if any
        if (mCameraFace != cameraFacing) {
            int cameraId = mCameraId;
            for (int i = 0; i < mCameraInfo.length; i++) {
                if (mCameraInfo[i].facing == cameraFacing) {
                    cameraId = i;
                    break;
                }
            }
            if (mCameraId != cameraId) {
                handleSetCameraId(cameraId);
            }
        }
    }

    private void handleSetCameraId(int cameraId) {
        // Negative ids are not checked here. The callers pass ids validated against the camera
        // count.
        if (cameraId >= mCameraInfo.length) {
            return;
        }

        // Switching ids releases the current camera, cancelling any capture, and opens the new
        // one. The same id is a no-op even when the camera is closed.
        if (mCameraId != cameraId) {
            handleRelease(true);
            mCameraId = cameraId;
            handleInitialize();
        }
    }

    private void handleSetSurfaceTexture(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    /**
     * Use the MessageQueue of a background HandlerThread instance to properly
     * manage and sequence event requests. This has the benefit of properly
     * forcing the opening and closing of the camera to a desired order.
     */
    private static class AndroidCameraHandler extends Handler {
        public static final int MSG_INIT_CAMERA = 0;
        public static final int MSG_RELEASE_CAMERA = 1;
        public static final int MSG_SET_ORIENTATION = 2;
        public static final int MSG_SET_FLASH_MODE = 3;
        public static final int MSG_SET_CAMERA_ID = 4;
        public static final int MSG_BEGIN_TAKE_PICTURE = 5;
        public static final int MSG_TAKE_PICTURE = 6;
        public static final int MSG_STILL_IMAGE_CAPTURE_TIMEOUT_CHECK = 7;
        public static final int MSG_STILL_IMAGE_FOCUS_TIMEOUT_CHECK = 8;
        public static final int MSG_SET_SURFACE_TEXTURE = 9;

        /**
         * A weak reference, so a queued message does not keep the camera object reachable.
         */
        private WeakReference<AndroidCamera> mWeakCamera;

        public AndroidCameraHandler(Looper looper, AndroidCamera camera) {
            super(looper);
            mWeakCamera = new WeakReference<AndroidCamera>(camera);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            if (mWeakCamera == null) {
                CLogger.Error(TAG, "handleMessage: mWeakCamera == null");
                return;
            }

            AndroidCamera camera = mWeakCamera.get();
            switch (inputMessage.what) {
            case MSG_INIT_CAMERA:
                camera.handleInitialize();
                break;
            case MSG_RELEASE_CAMERA:
                camera.handleRelease(true);
                // The reset runs on the handler thread after the release, before the blocked
                // close() is woken.
                if (inputMessage.arg1 != 0) {
                    camera.resetConfig();
                }
                // wake up the blocked call
                synchronized (camera) {
                    // notify() pairs with the wait() in close(), which holds the same monitor.
                    camera.notify();
                }
                break;
            case MSG_SET_ORIENTATION:
                camera.handleSetOrientation(inputMessage.arg1);
                break;
            case MSG_SET_FLASH_MODE:
                camera.handleSetFlashMode((String)inputMessage.obj, false);
                break;
            case MSG_SET_CAMERA_ID:
                camera.handleSetCameraId(inputMessage.arg1);
                break;
            case MSG_BEGIN_TAKE_PICTURE:
                camera.handleBeginTakePicture();
                break;
            case MSG_TAKE_PICTURE:
                camera.handleTakePicture();
                break;
            case MSG_STILL_IMAGE_CAPTURE_TIMEOUT_CHECK:
                camera.handleStillImageCaptureTimeoutCheck();
                break;
            case MSG_STILL_IMAGE_FOCUS_TIMEOUT_CHECK:
                camera.handleStillImageFocusTimeoutCheck();
                break;
            case MSG_SET_SURFACE_TEXTURE:
                camera.handleSetSurfaceTexture((SurfaceTexture)inputMessage.obj);
                break;
            default:
                CLogger.Error(TAG, "handleMessage: unknown message " + inputMessage.what);
                break;
            }
        }
    }

    /**
     * Specific utility methods for the Camera1 API.
     */
    public static class CameraUtils {
        public static final String CAMERA_NAME_FRONT = "Front";
        public static final String CAMERA_NAME_BACK = "Back";
        public static final String CAMERA_NAME_UNKNOWN = "Unknown";
        public static final long NO_PIXEL_MAXIMUM = -1;

        /**
         * Dump the camera information.
         * <p/>
         * This is helpful when determining the format and size information of a camera
         * (mostly for debugging).
         *
         * @param cameraId The camera Id to probe.
         */
        public static void dumpCameraInfo(int cameraId) {
            CLogger.Debug(TAG, "Camera " + cameraId);
            Camera camera = null;
            try {
                camera = Camera.open(cameraId);
                if (camera != null) {
                    Parameters params = camera.getParameters();
                    CameraInfo info = new CameraInfo();
                    Camera.getCameraInfo(cameraId, info);
                    boolean recordingHintSet = Device.getProfile().setRecordingHint(cameraId, info.facing);
                    params.setRecordingHint(recordingHintSet);

                    CLogger.Debug(TAG, "  Supported picture sizes:");
                    List<Camera.Size> sizes = params.getSupportedPictureSizes();
                    for (Camera.Size size : sizes) {
                        CLogger.Debug(TAG, "    " + size.width + "x" + size.height);
                    }

                    Camera.Size size = params.getPreferredPreviewSizeForVideo();
                    if (size != null) {
                        CLogger.Debug(TAG, "  Preferred preview size: " +
                                size.width + "x" + size.height);
                    }

                    CLogger.Debug(TAG, "  Supported preview sizes:");
                    sizes = params.getSupportedPreviewSizes();
                    for (Camera.Size previewSize : sizes) {
                        CLogger.Debug(TAG, "    " + previewSize.width + "x" + previewSize.height);
                    }

                    CLogger.Debug(TAG, "  Supported FPS ranges:");
                    List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
                    for (int[] fpsRange : fpsRanges) {
                        CLogger.Debug(TAG, "    " + fpsRange[0] + " - " + fpsRange[1]);
                    }

                    CLogger.Debug(TAG, "  Supported FPS:");
                    List<Integer> fpsList = params.getSupportedPreviewFrameRates();
                    for (Integer fps : fpsList) {
                        CLogger.Debug(TAG, "    " + fps.intValue());
                    }

                    CLogger.Debug(TAG, "  Supported preview formats:");
                    List<Integer> formats = params.getSupportedPreviewFormats();
                    for (Integer format : formats) {
                        CLogger.Debug(TAG, "    " + format.intValue());
                    }

                    CLogger.Debug(TAG, "  Supported focus modes formats:");
                    List<String> focusModes = params.getSupportedFocusModes();
                    for (String focusMode : focusModes) {
                        CLogger.Debug(TAG, "    " + focusMode);
                    }
                    
                    CLogger.Debug(TAG, "  Flattened: " + params.flatten());
                } else {
                    CLogger.Debug(TAG, "  ERROR opening camera");
                }
            } catch (Exception e) {
                CLogger.Error(TAG, "dumpCameraInfo exception: " + e.getMessage());
            } finally {
                if (camera != null) {
                    camera.release();
                }
            }
        }

        /**
         * Chooses a picture resolution by finding a resolution that is the closest
         * match to the requested resolution within a pixel constraint.
         * <p/>
         * This method will examine all the supported resolutions and select the one
         * that is smaller than the maximum pixel count with a pixel count and aspect
         * ratio closer to the requested values.
         *
         * @param params Camera parameters (returned from camera.getParameters())
         * @param want The desired resolution
         * @param maxPixelCount The maximum pixel count (use NO_PIXEL_MAXIMUM for no maximum)
         * @return The selected resolution or null if no valid resolution was found
         */
        public static Resolution choosePictureResolution(int cameraId, Parameters params, Resolution want,
                long maxPixelCount) {

            // The device profile filters out sizes before selection.
            List<Camera.Size> sizes = Device.getProfile().removeInvalidPictureResolutions(cameraId, params.getSupportedPictureSizes());
            Resolution have = CameraUtils.chooseResolution(sizes, want, maxPixelCount, true);
            if (have != null) {
                params.setPictureSize(have.Width, have.Height);
                CLogger.Info(IMAGE_TAG, "Set camera picture size to " + have.toString());
            }
            // always set picture format
            params.setPictureFormat(ImageFormat.JPEG);
            return have;
        }

        /**
         * Chooses a camera preview resolution from all the resolutions supported
         * by the camera that matches the aspect ratio of the requested resolution.
         * <p/>
         * This method will examine all the supported resolutions with the requested
         * aspect ratio and select the largest one that still fits within the
         * maximum pixel count.
         * <p/>
         * In the event that no satisfactory resolution is found, null will be returned.
         *
         * @param params The camera parameters (returned from camera.getParameters())
         * @param want The desired resolution (i.e. the picture resolution)
         * @param maxPixelCount The maximum allowed pixel count (use NO_PIXEL_MAXIMUM for no maximum)
         * @return The selected resolution or null if no valid resolution was found
         */
        public static Resolution choosePreviewResolution(int cameraId, Parameters params, Resolution want,
                long maxPixelCount) {

            // The preview aspect must match the picture aspect exactly, because strict matching is
            // passed here.
            List<Camera.Size> sizes = Device.getProfile().removeInvalidPreviewResolutions(cameraId, params.getSupportedPreviewSizes());
            Resolution have = CameraUtils.chooseResolution(sizes, want, maxPixelCount, true);
            if (have != null) {
                params.setPreviewSize(have.Width, have.Height);
                CLogger.Info(TAG, "Set camera preview size to " + have.toString());
            }
            return have;
        }

        /**
         * Chooses the resolution that is  the closest to the requested resolution
         * and also less than or equal to the pixel count, pick the most appropriate one.
         *
         * @param sizes The supported sizes provided by a Camera.Parameter call
         * @param want The desired resolution
         * @param maxPixelCount The maximum pixel count (use NO_PIXEL_MAXIMUM for no max)
         * @param strictAspect Set true to match requested Aspect ratio, false otherwise
         *
         * @return The most appropriate resolution or null if there is none
         */
        public static Resolution chooseResolution(
                List<Camera.Size> sizes, Resolution want, long maxPixelCount, boolean strictAspect) {

            // get the desired aspect ratio
            float wantAspect = want.aspectRatio();

            // initialize the candidates and return values
            Resolution bestHave = new Resolution(1, 1);  // impossibly small resolution (1 pixel)

            // search through the supported list of sizes to find the one that meets both the
            // aspect ratio and pixel count requirements and is the maximum allowed resolution
            for (int i = sizes.size() - 1; i >= 0; --i) {
                Camera.Size size = sizes.get(i);
                long pixels = size.width * size.height;

                float aspect = (float)size.width / size.height;
                long bestPixels = bestHave.pixels();
                float bestAspect = bestHave.aspectRatio();

                float aspectHeadroom = 0.0f;
                // Unless strict alignment is required for the aspect the aspectHeadroom value allows
                // for a tolerance of 5% of the preferred aspect ratio
                if (!strictAspect) {
                    // The non-strict tolerance is 5% of the wanted aspect. For 16:9 (1.778) that
                    // is about 0.089, so 1.70 to 1.87 is accepted.
                    aspectHeadroom = 0.05f;
                }
                // accept the candidate if its aspect is within the headroom (or, when not strict,
                // at least as close as the best so far) and it has more pixels than before
                if ((Math.abs(wantAspect - aspect) <= (aspectHeadroom * wantAspect) ||
                        (!strictAspect && (Math.abs(wantAspect - aspect) <= Math.abs(wantAspect - bestAspect)))) &&
                        (pixels > bestPixels)) {
                    // verify that the candidate is within the maximum (if set)
                    if ((maxPixelCount == NO_PIXEL_MAXIMUM) || (pixels <= maxPixelCount)) {
                        bestHave = new Resolution(size.width, size.height);
                    }
                }
            }

            // nothing found
            if (bestHave.pixels() <= 1) {
                bestHave = null;
            }

            return bestHave;
        }

        /**
         * Choose a FPS.
         * <p/>
         * A fixed FPS range equal to the desired FPS is used if one is supported,
         * otherwise the highest supported frame rate not above the desired FPS
         * (or the first supported frame rate) is used.
         *
         * @param cameraId The camera id.
         * @param cameraFacing The camera facing.
         * @param params The camera parameters.
         * @param fps The desired FPS.
         *
         * @return int The actual FPS that was set.
         */
        public static int chooseFps(int cameraId, int cameraFacing, Parameters params, int fps) {
            // honor the device profile request to set the recording hint before fps settings
            params.setRecordingHint(Device.getProfile().setRecordingHint(cameraId, cameraFacing));

            int[] range = { 0, 0 };
            int actualFps = 0;

            List<int[]> ranges = params.getSupportedPreviewFpsRange();
            for (int[] r : ranges) {
                // only single-point ranges equal to the desired fps are considered; ranges are
                // scaled by 1000, so 30 fps is the range 30000 to 30000
                if ((r[0] == r[1]) && (r[0] == fps * 1000)) {
                    if ((r[0] <= fps * 1000) && (r[0] >= range[0])) {
                        range = r;
                    }

                    if (r[0] == fps * 1000) {
                        actualFps = fps;
                        break;
                    }
                }
            }

            if (range[0] == 0) {
                int[] firstRange = ranges.get(0);
            }

            if (actualFps != 0) {
                // Camera1 fps ranges are scaled by 1000. For example, 30 fps is set as 30000 to
                // 30000.
                params.setPreviewFpsRange(actualFps * 1000, actualFps * 1000);
            }
            else {
                // pick raw fps values if no range matched
                List<Integer> frameRates = params.getSupportedPreviewFrameRates();

                for (Integer frameRate : frameRates) {
                    // Picks the highest listed rate not above fps. For example, with {15, 24, 30,
                    // 60} and fps 25 the result is 24.
                    if ((frameRate <= fps) && (frameRate >= actualFps)) {
                        actualFps = frameRate;
                    }
                }

                if (actualFps == 0) {
                    // final last ditch effort to get something
                    actualFps = frameRates.get(0);
                }

                params.setPreviewFrameRate(actualFps);
            }

            CLogger.Info(TAG, "Set camera FPS to " + actualFps);
            return actualFps;
        }

        /**
         * Choose a FPS range.
         * <p/>
         * Picks the first supported range whose maximum exceeds the desired fps,
         * or the last range if there is none.
         * The presence of ranges is a requirement and is not tested here.
         *
         * @param cameraId The camera id.
         * @param cameraFacing The camera facing.
         * @param params The camera parameters.
         * @param fps The desired FPS.
         *
         * @return int The maximum of the range that was set.
         */
        public static int chooseFpsRange(int cameraId, int cameraFacing, Parameters params, int fps) {
            params.setRecordingHint(Device.getProfile().setRecordingHint(cameraId, cameraFacing));
            int[] range = new int[2];

            List<int[]> ranges = params.getSupportedPreviewFpsRange();
            // Takes the first range whose max exceeds fps, or the last range when none does. The
            // list order decides which range qualifies first.
            for (int[] r : ranges) {
                range = r;
                if (range[1] > fps) {
                    break;
                }
            }

            params.setPreviewFpsRange(range[0], range[1]);
            CLogger.Info(TAG, "Set camera FPS to " + range[1]);
            return range[1];
        }

        /**
         * Sets the camera focus mode if it is supported.
         *
         * @param params Camera parameters (returned from camera.getParameters())
         * @param mode The focus mode
         *
         * @return true if the mode was set, false otherwise
         */
        public static boolean chooseFocusMode(Parameters params, String mode) {
            List<String> focusModes = params.getSupportedFocusModes();
            for (String focusMode : focusModes) {
                if (focusMode.equals(mode)) {
                    params.setFocusMode(mode);
                    return true;
                }
            }
            return false;
        }

        public static boolean supportsMode(String string, List<String> items) {
            if (items != null) {
                for (String item : items) {
                    if (item.equals(string)) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        /**
         * Locks or unlocks AE and AWB only if the profile asks for it and the camera supports each
         * lock. Otherwise params is left unchanged.
         */
        public static void lockAewb(int cameraId, int cameraFacing, Parameters params, boolean lock) {
            // lock/unlock auto exposure/white balance when the device profile asks for it
            if (Device.getProfile().lockAeWbOnFocus(cameraId, cameraFacing)) {
                if (params.isAutoExposureLockSupported()) {
                    params.setAutoExposureLock(lock);
                }
                if (params.isAutoWhiteBalanceLockSupported()) {
                    params.setAutoWhiteBalanceLock(lock);
                }
            }
        }

        /*
         * Build and return bitmask of illumination modes supported by the camera.
         */
        public static int getSupportedIlluminationModes(int cameraId) {
            // Opens a temporary camera just to read its flash modes and always releases it. If
            // opening fails (for example when the camera is in use), only the off bit is returned.
            int modes = CoreApi.EIlluminationModeFlags.IllumModeOff.getValue(); // off is always included
            if (cameraId < Camera.getNumberOfCameras()) {
                Camera tempCamera = null;
                try {
                    tempCamera = Camera.open(cameraId);
                    if (tempCamera != null) {
                        List<String> flashModes = tempCamera.getParameters().getSupportedFlashModes();
                        if (flashModes != null) {
                            if (flashModes.contains(Parameters.FLASH_MODE_OFF)) {
                                modes |= CoreApi.EIlluminationModeFlags.IllumModeOff.getValue();
                            } if (flashModes.contains(Parameters.FLASH_MODE_AUTO)) {
                                modes |= CoreApi.EIlluminationModeFlags.IllumModeAuto.getValue();
                            } if (flashModes.contains(Parameters.FLASH_MODE_ON)) {
                                modes |= CoreApi.EIlluminationModeFlags.IllumModeOn.getValue();
                            } if (flashModes.contains(Parameters.FLASH_MODE_RED_EYE)) {
                                modes |= CoreApi.EIlluminationModeFlags.IllumModeRedeye.getValue();
                            } if (flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
                                modes |= CoreApi.EIlluminationModeFlags.IllumModeTorchOn.getValue();
                            }
                        }
                    }
                } catch (Exception e) {
                    CLogger.Error(TAG, "getSupportedIlluminationModes exception: " + e.getMessage());
                } finally {
                    if (tempCamera != null) {
                        tempCamera.release();
                    }
                }
            }
            return modes;
        }

        public static String getExceptionStackTraceString(Exception e) {
            String strace = "";
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                strace = sw.toString();
            } catch (Exception e1) {
                // empty block
            }

            return strace;
        }

        private static IAndroidCamera.Facing convertFromCamera1Facing(int cameraFacing) {
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return IAndroidCamera.Facing.BACK;
            }
            // Any facing other than back is reported as front.
            return IAndroidCamera.Facing.FRONT;
        }

        private static int convertToCamera1Facing(IAndroidCamera.Facing cameraFacing) {
            if (cameraFacing == IAndroidCamera.Facing.BACK) {
                return Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            return Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        private static String convertToCamera1FlashMode(FlashMode flashMode) {
            switch (flashMode) {
                case OFF:
                    return Parameters.FLASH_MODE_OFF;
                case AUTO:
                    return Parameters.FLASH_MODE_AUTO;
                case ON:
                    return Parameters.FLASH_MODE_ON;
                default:
                    return Parameters.FLASH_MODE_OFF;
            }
        }

        private static FlashMode convertFromCamera1FlashMode(String flashMode) {
            if (flashMode.equals(Parameters.FLASH_MODE_OFF)) {
                return FlashMode.OFF;
            }
            else if (flashMode.equals(Parameters.FLASH_MODE_AUTO)) {
                return FlashMode.AUTO;
            }
            else if (flashMode.equals(Parameters.FLASH_MODE_ON)) {
                return FlashMode.ON;
            }

            // Torch, red-eye and unknown strings all report as OFF.
            return FlashMode.OFF;
        }
    }
}
