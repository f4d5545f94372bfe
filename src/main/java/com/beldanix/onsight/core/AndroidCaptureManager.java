/*
 * A static facade that owns one camera, one video encoder, one renderer and the preview surface
 * texture for the whole app, and routes camera control, preview, encoding, still capture and
 * lifecycle calls to them. initialize must run first: it picks the Camera2 or legacy camera from
 * the device profile, creates the encoder, and posts renderer creation to the main thread, so
 * mRenderer can still be null just after it returns. Preview is reference counted under mMutex:
 * the first user opens the camera and the last one closes it, and startEncoding and stopEncoding
 * take and release one of those references. onPause and onResume close the camera and resume the
 * view without changing the count. A held zoom direction is applied by a worker thread that steps
 * the shared zoom factor until the direction is cleared or a limit is reached.
 */
package com.beldanix.onsight.core;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.CoreApi;
import com.beldanix.onsight.supportclasses.Device;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AndroidCaptureManager
{
    public static final String TAG = "AndroidCaptureManager";

    // Turn on verbose output
    public static final boolean VERBOSE = false;
    
    /**
     * Ramps the zoom factor while a direction is held. setZoomDir starts a worker when a direction
     * is set and none is running, and the worker exits once keepZooming sees ZOOM_UNCHANGED; being
     * a static nested class, it reads and writes the outer class's static zoom state directly.
     */
    private static class ZoomThread implements Runnable
    {
        private static final float ZOOM_PERIOD_MS = 25; // 40Hz
        private static final float ZOOM_RATE = 2.0f; // 2x per sec.
        /**
         * (25 / 1000) * 2.0 gives 0.05 per tick, so at 40 ticks a second the factor moves about
         * 2.0 per second; going from 1 to the maximum of 3 takes 40 ticks.
         */
        private static final float ZOOM_STEP = (ZOOM_PERIOD_MS/1000)*ZOOM_RATE;
        
        /**
         * Volatile because run reads it in the switch without holding the lock, while setZoomDir
         * writes it from other threads.
         */
        private volatile int mZoomDir = ZOOM_UNCHANGED;
        // The one worker thread while it runs, so a change of direction does not start another.
        private Thread mWorker = null;
        
        /**
         * Setting the current direction again does nothing, and ZOOM_UNCHANGED never starts a
         * thread. The worker also calls this itself to stop at a limit; that is safe because run
         * does not hold the lock at that point.
         */
        public synchronized void setZoomDir(int dir)
        {
            if (dir != mZoomDir)
            {
                mZoomDir = dir;
                if ((dir != ZOOM_UNCHANGED) && (mWorker == null))
                {
                    mWorker = new Thread(this);
                    mWorker.start();
                }
            }
        }
        
        /**
         * Clears mWorker under the same lock as setZoomDir. A direction set before this check
         * keeps the loop running, and one set after it finds mWorker null and starts a fresh
         * worker, so the held direction is never lost and only one worker runs.
         */
        private synchronized boolean keepZooming()
        {
            if (mZoomDir == ZOOM_UNCHANGED)
            {
                mWorker = null;
                return false;
            }
            return true;
        }
        
        /**
         * Each pass sleeps first, then reads the current factor, steps it, clamps it and applies
         * it. If the direction is cleared during the sleep, the switch matches no case and the
         * unchanged factor is applied once more before the loop ends. An interrupt is swallowed
         * and the loop checks the direction again.
         */
        public void run()
        {
            while (keepZooming())
            {
                try
                {
                    Thread.sleep((long) ZOOM_PERIOD_MS);
                    float currentZoom = getZoomFactor();
                    switch (mZoomDir)
                    {
                        case ZOOM_TELE:
                            currentZoom += ZOOM_STEP;
                            // Example: 2.98 + 0.05 = 3.03 is clamped to the maximum of 3, and the
                            // direction is cleared, so the next keepZooming ends the loop after 3
                            // is applied.
                            if (currentZoom > mMaxZoomFactor)
                            {
                                currentZoom = mMaxZoomFactor;
                                setZoomDir(ZOOM_UNCHANGED);
                            }
                            break;
                        case ZOOM_WIDE:
                            currentZoom -= ZOOM_STEP;
                            if (currentZoom < MIN_ZOOM_FACTOR)
                            {
                                currentZoom = MIN_ZOOM_FACTOR;
                                setZoomDir(ZOOM_UNCHANGED);
                            }
                            break;
                    }
                    setZoomFactor(currentZoom);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }
    
    /**
     * A mutable width and height pair, used for encoder and still image sizes, that can be written
     * to and read from XML.
     */
    public static class Resolution
    {
        public int Width;
        public int Height;
        
        public Resolution (int width, int height)
        {
            Width = width;
            Height = height;
        }
        
        public Resolution(Resolution r)
        {
            if (r == null)
            {
                throw new InvalidParameterException("null Resolution");
            }
            Width = r.Width;
            Height = r.Height;
        }
        
        public void set(int width, int height)
        {
            Width = width;
            Height = height;
        }
        
        /**
         * Float division: a zero Height gives Infinity, or NaN when both are zero.
         */
        public float aspectRatio()
        {
            return (float) Width / (float) Height;
        }
        
        public long pixels()
        {
            return Width*Height;
        }
        
        public int gcd()
        {
            return gcd(Width, Height);
        }
        
        /**
         * Euclid's algorithm by recursion. Example: gcd(1920,1080) goes to (1080,840), then
         * (840,240), then (240,120), then (120,0), which returns 120, reducing 1920x1080 to 16:9.
         * gcd(x,0) returns x.
         */
        public static int gcd(int x, int y)
        {
            if (y == 0)  return x;
            
            return gcd(y,x%y);
        }
        
        /**
         * True only for a non-null argument with the same width and height.
         */
        public boolean compare(Resolution r)
        {
            return(r != null && r.Width == Width && r.Height == Height);
        }
        
        public String toString()
        {
            return (Width + "x" + Height);
        }
        
        /**
         * Writes a single empty resolution element with Width and Height attributes. A null
         * serializer writes nothing.
         */
        public void toXml(XmlSerializer x) throws IllegalArgumentException, IllegalStateException, IOException
        {
            if (x != null)
            {
                x.startTag(null, "resolution");
                x.attribute("", "Width", Width + "");
                x.attribute("", "Height", Height + "");
                x.endTag(null, "resolution");
            }
        }
        
        /**
         * Writes each non-null entry one after another with no wrapping element, so fromXml(p,
         * length) needs the count of entries actually written.
         */
        public static void toXml(XmlSerializer x, Resolution[] r) throws IllegalArgumentException, IllegalStateException, IOException
        {
            if (r != null)
            {
                for (Resolution res : r)
                {
                    if (res != null) res.toXml(x);
                }
            }
        }
        
        /**
         * Advances the parser with next() from its current position, so the parser must sit before
         * the resolution start tag. The first start tag met must be resolution, or
         * IllegalStateException is thrown. The stack tracks nesting, and the method returns this
         * when the tag that opened the stack is closed.
         */
        public Resolution fromXml(XmlPullParser p) throws XmlPullParserException, IOException
        {
            Stack<String> names = new Stack<String>();
        
            int event = p.next();
            
            while (true)
            {
            	switch (event)
            	{
            		case XmlPullParser.START_TAG:
            		{
            			names.push(p.getName());
            			// Only the outermost element is checked; nested children with other names
            			// are allowed and skipped.
            			if (names.size() == 1 && names.peek().compareTo("resolution") != 0)
            			{
            				throw new IllegalStateException("incorrect starting tag " + names.peek() + ", looking for resolution");
            			}
            			if (names.peek().compareTo("resolution") == 0)
            			{
            				// A missing attribute passes null to parseInt, which throws
            				// NumberFormatException.
            				Width = Integer.parseInt(p.getAttributeValue(null, "Width"));
            				Height = Integer.parseInt(p.getAttributeValue(null, "Height"));
            			}
            			     
            			break;
            		}
					case XmlPullParser.END_TAG:
					{
						// An end tag met before any start tag pops an empty Stack and throws
						// EmptyStackException.
						names.pop();
						
						if (names.size() == 0)
						{
							return this;
						}
						break;
					}
				}
            	event = p.next();
            }
        }
        
        /**
         * Reads length consecutive resolution elements into new objects. A length of 0 returns an
         * empty array without touching the parser, and a negative length throws
         * NegativeArraySizeException.
         */
        public static Resolution[] fromXml(XmlPullParser p, int length) throws XmlPullParserException, IOException
        {
            Resolution[] r = new Resolution[length];
            
            for (int i = 0; i < length; ++i)
            {
                r[i] = new Resolution(0,0);
                r[i].fromXml(p);
            }
            
            return r;
        }
        
        public final static Resolution ASPECT_4_3 = new Resolution(4,3);
        public final static Resolution ASPECT_16_9 = new Resolution(16,9);
    }

    /**
     * Set by onPause and cleared by onResume. While it is set, startCameraPreview counts the user
     * but does not open the camera.
     */
    private static boolean mActivityPaused = false;
    // Don't allow using camera until permission has been granted
    private static boolean mHasCameraPermission = false;
    /**
     * Guards the preview count, camera open and close, and encoder start and stop. Many of the
     * simpler getters and setters below read and write state without taking it.
     */
    private static Object mMutex = new Object();
    // Number of active camera preview users
    private static int mCameraPreviewRefCount = 0;
    private static IAndroidCamera mCamera = null;
    private static AndroidEncoder mEncoder = null;
    private static AndroidRenderer mRenderer = null;
    /**
     * Supplied by updateCameraSurfaceTexture. It is not cleared by deinitialize, and no preview
     * can open the camera while it is null.
     */
    private static SurfaceTexture mSurfaceTexture = null;
    private static AndroidSurfaceView mSurfaceView = null;
    private static ZoomThread mZoomThread = null;
    /**
     * The last factor requested through setZoomFactor, stored even when there is no camera and not
     * clamped there; only the zoom worker clamps it.
     */
    private static float mZoomFactor = 1.0f;
    private static final int ZOOM_UNCHANGED = 0;
    private static final int ZOOM_TELE = 1;
    private static final int ZOOM_WIDE = 2;

    private static int mMaxZoomFactor = 3;
    protected static final int MAX_ZOOM_FACTOR = 3;
    protected static final int MIN_ZOOM_FACTOR = 1;

    /**
     * The last orientation given to setCameraPreviewOrientation, applied again when the
     * orientation lock is released after encoding.
     */
    private static int mOrientation = 0;

    private static final int FOCUS_MAX_RATE = 0;
    private static final int FOCUS_MIN_RATE = 0;
    private static final int FOCUS_STOP = 0;
    private static final int FOCUS_FAR = 1;
    private static final int FOCUS_NEAR = 2;
    private static int mFocusLevel = 0;
    private static final int FOCUS_FAR_VALUE = 0;
    private static final int FOCUS_NEAR_VALUE = 0;

    private static final int ILLUMINATION_LEVEL_MAX = 7;
    private static final int ILLUMINATION_LEVEL_OFF = 0;

    public static final int FLASH_MODE_OFF = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_AUTO = 2;
    public static final int FLASH_MODE_TRACK_ILLUM = 3;

    private static final int FOCUS_TYPE_AUTO = 2;
    private static final int FOCUS_TYPE_MANUAL = 3;
    private static int mFocusType = FOCUS_TYPE_AUTO;

    public static final int STILL_ERROR_NONE = 0;
    public static final int STILL_ERROR_CAMERA_FAILURE = 1;
    public static final int STILL_ERROR_DISK_WRITE_FAILURE = 2;
    public static final int STILL_ERROR_UNKNOWN = 3;

    public static final int STILL_IMAGE_CAPTURE_PROGRESS_STOPPED = 0;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_STARTED = 1;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_STABILIZING = 2;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_FOCUS_DONE = 3;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_CAPTURING = 4;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_PROCESSING = 5;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_SAVING = 6;
    public static final int STILL_IMAGE_CAPTURE_PROGRESS_ERROR = 1000;

    /**
     * Handle of the native core, passed with every CoreSystemNative notification below.
     */
    private static long mCoreHandle = 0;

    private static final int INTERNAL_VIDEO = 0;
    private static final int EXTERNAL_VIDEO = 1;

    /**
     * Fixed by initialize. getCameraIds and the illumination queries read the device profile again
     * at each call instead of using this field.
     */
    private static boolean mUsingCamera2Api;
    //======================================================================================
    //                              initialize/deinitialize native
    //======================================================================================

    public static void initialize(long coreHandle)
    {
        // Each object is created only when its field is null, so repeated calls keep the existing
        // camera and encoder; only the core handle and the API choice are overwritten.
        mCoreHandle = coreHandle;

        if (mZoomThread == null)
        {
            mZoomThread = new ZoomThread();
        }
        mUsingCamera2Api = Device.getProfile().useCamera2Api();

        if (mCamera == null)
        {

            if(mUsingCamera2Api)
            {
                mCamera = new AndroidCamera2();
            }
            else
            {
                mCamera = new AndroidCamera();
            }
        }

        if (mEncoder == null)
        {
            mEncoder = new AndroidEncoder();
        }
        
        if (mRenderer == null)
        {
            // Create GL renderer on the main thread
            final Handler handler = new Handler(Looper.getMainLooper());
            // Posted to the main looper, so initialize returns before the renderer exists. Until
            // the post runs, methods that use mRenderer without a null check, such as
            // setFocusAtPoint, SetIodFrameAvailable and the encoding paths, must not be reached.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mRenderer = new AndroidRenderer(Context.GetApplicationContext(),mUsingCamera2Api);

                }
            });
        }
    }

    public static void deinitialize()
    {
        // A held zoom stops first, so its worker changes nothing after the reset below.
        if (mZoomThread != null)
        {
            // Clearing the direction makes the worker's next keepZooming end its loop.
            mZoomThread.setZoomDir(ZOOM_UNCHANGED);
        }

        if (mCamera != null)
        {
            // Closes with the surface released. mRenderer, mSurfaceTexture and the permission flag
            // are kept, so a later initialize reuses the renderer.
            mCamera.close(true);
            mCamera = null;
        }

        if (mEncoder != null)
        {
            mEncoder.stop();
            mEncoder = null;
        }

        mSurfaceView = null;
        mCameraPreviewRefCount = 0;
        mOrientation = 0;
        mZoomFactor = 1.0f;
        mFocusLevel = 0;
        mFocusType = FOCUS_TYPE_AUTO;
        // Once this is null, setZoom needs initialize to run again before it is called.
        mZoomThread = null;
        mActivityPaused = false;
    }

    public static void setView(AndroidSurfaceView androidSurfaceView)
    {
        mSurfaceView = androidSurfaceView;
    }
    
    public static AndroidEncoder getEncoder()
    {
        return mEncoder;
    }
    
    public static AndroidSurfaceView getSurfaceView()
    {
        return mSurfaceView;
    }
    
    public static AndroidRenderer getAndroidRenderer()
    {
        return mRenderer;
    }
    //======================================================================================
    //                              CAMERA CONTROL METHODS
    //======================================================================================

    public static void setHasCameraPermission(boolean permissionState){ mHasCameraPermission = permissionState;}
    public static boolean getHasCameraPermission() { return mHasCameraPermission;}


    /**
     * Without camera permission, returns an empty array and queries no camera API.
     */
    public static IAndroidCamera.CameraId[] getCameraIds()
    {
        synchronized (mMutex)
        {
            if (!mHasCameraPermission)
                return new IAndroidCamera.CameraId[0];

            if (Device.getProfile().useCamera2Api())
            {
                return AndroidCamera2.getAvailableIds();
            }
            else
            {
                return AndroidCamera.getAvailableIds();
            }
        }
    }

    /**
     * Returns false when initialize has not run; otherwise it returns the camera's own result.
     */
    public static boolean openCamera(String cameraId)
    {
        synchronized (mMutex)
        {
            if (mCamera != null)
            {
                return mCamera.open(cameraId);
            }
        }

        return false;
    }

    public static boolean openMainCamera()
    {
        synchronized (mMutex)
        {
            if(mCamera != null)
            {
                return mCamera.openMain();
            }
        }

        return false;
    }



    public static String getCameraId()
    {
        synchronized (mMutex)
        {
            String cameraId = "";

            if (mCamera != null)
            {
                cameraId = mCamera.getId();
            }

            return cameraId;
        }
    }

    /**
     * With Camera2, "main" means the id matches the main camera id; with the legacy API, any
     * back-facing camera counts as main.
     */
    public static boolean isUsingMainCamera()
    {
        synchronized (mMutex)
        {
            if (mCamera != null)
            {
                if (mUsingCamera2Api)
                {
                    return java.util.Objects.equals(mCamera.getId(), AndroidCamera2.CameraUtils.getMainCameraId());
                }
                else
                {
                    return (mCamera.getFacing() == IAndroidCamera.Facing.BACK);
                }
            }
            return false;
        }
    }

    public static void updateAvailability()
    {
        synchronized (mMutex)
        {
            if (mCamera != null)
            {
                mCamera.updateAvailability();
            }
        }
    }

    /**
     * Severity is passed before the event type in the two value arguments of the native command.
     */
    public static void notifyVideoSourceEvent(CoreApi.EVideoInitEventType eventType, CoreApi.ESeverity eventSeverity)
    {
        CoreApi.CoreSystemNative(mCoreHandle,
                CoreApi.ESystemCommand.NotifyVideoInitializationEvent.getValue(),
                eventSeverity.getValue(), eventType.getValue());
    }

    public static void notifyVideoDeviceAvailabilityEvent()
    {
        CoreApi.CoreSystemNative(mCoreHandle,
                CoreApi.ESystemCommand.VideoDeviceAvailabilityChange.getValue(), 0L, 0L);
    }

    public static boolean isCameraPreviewing()
    {
        synchronized (mMutex)
        {
            return (mCameraPreviewRefCount > 0);
        }
    }
    
    /**
     * Example: two users call this, so the count goes 0 to 1, which opens the camera, and then 1
     * to 2. While paused, or before a surface texture exists, the first user is still counted and
     * true is returned, but the camera stays closed.
     */
    public static boolean startCameraPreview()
    {
        synchronized (mMutex)
        {
            boolean success = true;

            if (mCameraPreviewRefCount == 0 && !mActivityPaused && mSurfaceTexture != null)
            {
                success = startCameraPreviewInternal();
            }

            if (success)
            {
                mCameraPreviewRefCount++;
            }

            return success;
        }
    }

    private static boolean startCameraPreviewInternal()
    {
        if (mCamera != null && mSurfaceTexture != null)
        {
            // The texture is handed over before open, so the camera opens onto the current
            // surface.
            mCamera.setSurfaceTexture(mSurfaceTexture);
            mCamera.open();

            return true;
        }

        return false;
    }


    /**
     * When previewing, the camera is closed without releasing the surface and reopened on the new
     * texture. The nested isCameraPreviewing lock is reentrant, and if the new texture is null the
     * reopen is skipped and the camera stays closed.
     */
    public static void updateCameraSurfaceTexture(SurfaceTexture surfaceTexture)
    {
        synchronized (mMutex)
        {

            mSurfaceTexture = surfaceTexture;
            //Already previewing?
            if (isCameraPreviewing())
            {
                //Invalidate the cameras surface and setup the new one.
                stopCameraPreviewInternal(false);
                startCameraPreviewInternal();
            }
        }
    }
    
    /**
     * Only the last user closes the camera. At a count of 0, true is returned and nothing changes.
     * If closing fails because there is no camera, the count stays at 1.
     */
    public static boolean stopCameraPreview(boolean releaseSurface)
    {
        synchronized (mMutex)
        {
            boolean success = true;

            if (mCameraPreviewRefCount == 1)
            {
                success = stopCameraPreviewInternal(releaseSurface);
            }

            if (success && mCameraPreviewRefCount > 0)
            {
                mCameraPreviewRefCount--;
            }

            return success;
        }
    }


    private static boolean stopCameraPreviewInternal(boolean releaseSurface)
    {
        boolean success = false;
        
        if (mCamera != null)
        {
            mCamera.close(releaseSurface);
            
            success = true;
        }
        
        return success;
    }

    /**
     * Converts Surface.ROTATION_* constants to degrees; any other value throws
     * InvalidParameterException.
     */
    public static int convertRotationToOrientation(int rotation)
    {
        switch (rotation)
        {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                throw new InvalidParameterException("invalid Surface.ROTATION");
        }
    }

    public static int getCameraPreviewOrientation()
    {
        int orientation = 0;
        
        if (mCamera != null)
        {
            orientation =  mCamera.getOrientation();
        }
        
        return orientation;
    }

    /**
     * Stored even without a camera, so the value is still there for the unlock after encoding.
     */
    public static void setCameraPreviewOrientation(int orientation)
    {
        mOrientation = orientation;
        
        if (mCamera != null)
        {
            mCamera.setOrientation(mOrientation);
        }
    }

    public static void setCameraPreviewOrientation(Activity activity)
    {
        if (activity != null)
        {
            // Example: display ROTATION_90 in portrait gives 90 + 90 = 180, and ROTATION_270 in
            // portrait gives 360 % 360 = 0.
            int rotation = convertRotationToOrientation(activity.getWindowManager().getDefaultDisplay().getRotation());
            
            // In portrait, rotate 90 degrees
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                rotation += 90;
                rotation %= 360;
            }
        
            setCameraPreviewOrientation(rotation);
        }
    }

    /**
     * Buckets degrees back down to rotation constants: 45 gives ROTATION_0, 135 gives ROTATION_90,
     * 300 gives ROTATION_270, and negative values give ROTATION_0.
     */
    public static int convertFromOrientationToRotation(int orientation)
    {
       if (orientation >= 270)
       {
           return Surface.ROTATION_270;
       }
       else if ( orientation >= 180)
       {
           return Surface.ROTATION_180;
       }
       else if (orientation >= 90)
       {
           return Surface.ROTATION_90;
       }
       else
       {
           return Surface.ROTATION_0;
       }
    }

    /**
     * Static queries by camera id, so these three work without an open camera.
     */
    public static int getSupportedIlluminationModes(String cameraId)
    {
        synchronized (mMutex)
        {
            if (Device.getProfile().useCamera2Api())
            {
                return AndroidCamera2.getSupportedIlluminationModes(cameraId);
            }
            else
            {
                return AndroidCamera.getSupportedIlluminationModes(cameraId);
            }
        }
    }

    public static int getMaxIlluminationLevel(String cameraId)
    {
        synchronized (mMutex)
        {
            if (Device.getProfile().useCamera2Api())
            {
                return AndroidCamera2.getMaxIlluminationLevel(cameraId);
            }
            else
            {
                return AndroidCamera.getMaxIlluminationLevel(cameraId);
            }
        }
    }

    public static int getMinIlluminationLevel(String cameraId)
    {
        synchronized (mMutex)
        {
            if (Device.getProfile().useCamera2Api())
            {
                return AndroidCamera2.getMinIlluminationLevel(cameraId);
            }
            else
            {
                return AndroidCamera.getMinIlluminationLevel(cameraId);
            }
        }
    }

    public static boolean usingFrontCamera()
    {
        synchronized (mMutex)
        {
            if (mCamera != null)
            {
                return mCamera.getFacing() == IAndroidCamera.Facing.FRONT;
            }

            return false;
        }
    }

    public static float getZoomFactor()
    {
        return mZoomFactor;
    }
    
    /**
     * Always returns true. When the camera reports a maximum digital zoom of 1, the renderer is
     * given the same factor as well, so the zoom is applied in the rendered image.
     */
    public static boolean setZoomFactor(float factor)
    {
        boolean success = true;
        
        mZoomFactor = factor;
        
        if (mCamera != null)
        {
            mCamera.setZoomFactor(factor);
            // The digital zoom on some devices is faked, use the app renderer to handle it if so
            if (mCamera.getMaxDigitalZoom() == 1 && mRenderer != null)
            {
                mRenderer.setFakeDigitalZoom(factor);
            }
        }
        
        return success;
    }

    // Zoom control
    public static boolean setZoom(int direction)
    {
        // The direction is one of the ZOOM_* constants. This returns at once; the worker applies
        // the zoom afterwards.
        synchronized (mMutex)
        {
            mZoomThread.setZoomDir(direction);
            return true;
        }
    }

    // Return maximum possible zoom factor (MinZoomFactor is always 1)
    public static int getMaxZoomLevel()
    {
        return mMaxZoomFactor;
    }

    public static int getFocusLevel()
    {
        return mFocusLevel;
    }
    
    /**
     * Only stores the value; nothing here passes it to the camera.
     */
    public static boolean setFocusLevel(int level)
    {
        mFocusLevel = level;
        return true;
    }
    
    public static int getFocusType()
    {
        return mFocusType;
    }
    
    public static boolean setFocusType(int focusType)
    {
        mFocusType = focusType;
        return true;
    }
    
    /**
     * FOCUS_STOP and unknown modes leave the level unchanged; true is always returned.
     */
    public static boolean setFocus(int mode)
    {
        switch (mode)
        {
            case FOCUS_FAR:
                mFocusLevel = FOCUS_FAR_VALUE;
                break;
            case FOCUS_NEAR:
                mFocusLevel = FOCUS_NEAR_VALUE;
                break;
        }
        
        return true;
    }
    
    public static boolean isFocusAtPointSupported()
    {
        if (mUsingCamera2Api)
        {
            // Checks the main camera id, not the id of the camera that is currently open.
            return AndroidCamera2.CameraUtils.isFocusAtPointSupported(AndroidCamera2.CameraUtils.getMainCameraId());
        }
        else
        {
            return false;
        }
    }
    
    public static boolean setFocusAtPoint(int x, int y)
    {
        if (mUsingCamera2Api && mCamera != null)
        {
            // The renderer converts view coordinates to a normalized point. The cast relies on
            // initialize creating AndroidCamera2 whenever mUsingCamera2Api is true.
            PointF normalizedLocation = mRenderer.getNormalizedPointLocation(x, y);
            ((AndroidCamera2) mCamera).setFocusAtPoint(normalizedLocation.x, normalizedLocation.y);
            return true;
        }
        return false;
    }
    
    public static boolean clearFocusAtPoint()
    {
        if (mUsingCamera2Api && mCamera != null)
        {
            ((AndroidCamera2) mCamera).clearFocusAtPoint();
            return true;
        }
        return false;
    }
    
    /**
     * Freezes or unfreezes the camera and the renderer together, each when present; true is always
     * returned.
     */
    public static boolean freeze(boolean enable)
    {
        if (mCamera != null)
        {
            mCamera.setFreeze(enable);
        }
        
        if (mRenderer != null)
        {
            mRenderer.setFreeze(enable);
        }
        
        return true;
    }
    
    public static int getIlluminationLevel()
    {
        if (mCamera != null)
        {
            return mCamera.getIlluminationLevel();
        }
        
        // With no camera, the maximum level 7 is reported.
        return ILLUMINATION_LEVEL_MAX;
    }
    
    public static boolean setIlluminationLevel(int level)
    {
        boolean success = true;

        if (mCamera != null)
        {
            // True is returned when there is no camera.
            success = mCamera.setIlluminationLevel(level);
        }

        return success;
    }
    
    public static boolean getIlluminationState()
    {
        if (mCamera != null)
        {
            return mCamera.getIlluminationMode();
        }
        
        return false;
    }
    
    public static boolean setIlluminationState(boolean on)
    {
        if (mCamera != null)
        {
            mCamera.setIlluminationMode(on);
            return true;
        }
        
        return false;
    }

    /**
     * FLASH_MODE_OFF, FLASH_MODE_TRACK_ILLUM and unknown values all map to OFF; setFlashMode
     * handles track-illum before calling this.
     */
    private static IAndroidCamera.FlashMode convertToFlashMode(int mode)
    {
        switch (mode)
        {
            case FLASH_MODE_ON:
                return IAndroidCamera.FlashMode.ON;
            case FLASH_MODE_AUTO:
                return IAndroidCamera.FlashMode.AUTO;
            default:
                return IAndroidCamera.FlashMode.OFF;
        }
    }

    /**
     * Track-illum has no FlashMode value, so getFlashMode never returns FLASH_MODE_TRACK_ILLUM.
     */
    private static int convertFromFlashMode(IAndroidCamera.FlashMode mode)
    {
        switch (mode)
        {
            case ON:
                return FLASH_MODE_ON;
            case AUTO:
                return FLASH_MODE_AUTO;
            case OFF:
            default:
                return FLASH_MODE_OFF;
        }
    }

    public static boolean setFlashMode(int mode)
    {
        if (mCamera != null)
        {
            // Track-illum turns tracking on and leaves the camera's flash mode as it was; every
            // other mode turns tracking off first and then sets the mode.
            if (mode == FLASH_MODE_TRACK_ILLUM)
            {
                mCamera.setFlashTrackIllumMode(true);
            }
            else
            {
                mCamera.setFlashTrackIllumMode(false);
                mCamera.setFlashMode(convertToFlashMode(mode));
            }

            return true;
        }

        return false;
    }

    public static int getFlashMode()
    {
        if (mCamera != null)
        {
            return convertFromFlashMode(mCamera.getFlashMode());
        }

        return FLASH_MODE_OFF;
    }

    /**
     * The same overlay settings go to both the renderer and the camera, each when present; true is
     * always returned.
     */
    public static boolean setOverlay(boolean enableGps, int position, String gpsText, int textSize, boolean enableDate)
    {
        if (mRenderer != null)
        {
            mRenderer.setOverlay(enableGps, position, gpsText, textSize, enableDate);
        }

        if (mCamera != null)
        {
            mCamera.setOverlay(enableGps, position, gpsText, textSize, enableDate);
        }

        return true;
    }
    
    //======================================================================================
    //                                    MEDIA METHODS
    //======================================================================================

    public static boolean startEncoding()
    {
        // Steps, in order: take a preview reference (which may open the camera), mark encoding on
        // the camera, lock its orientation, size the renderer and still aspect from the configured
        // resolution, then start the encoder. An encoder that is already running returns true
        // without taking another reference.
        synchronized (mMutex)
        {
            boolean success = false;
            
            if (mEncoder != null && mCamera != null)
            {
                if (!mEncoder.isRunning())
                {
                    // If the preview cannot start, false is returned and nothing else has been
                    // changed.
                    if (startCameraPreview())
                    {
                        // Tell the camera that encoding is active
                        mCamera.setEncodingState(true);
                        
                        // Lock orientation during encoding
                        if (!Device.getProfile().deviceName().equals(Device.RealWearHmt1Profile.REALWEAR_DEVICE_NAME)) {
                            // Skipped on the device named by the profile check;
                            // resetEncodingSettings skips the unlock on the same device.
                            mCamera.lockOrientation();
                        }
                        
                        if (mEncoder.getConfig() != null && mEncoder.getConfig().mResolution != null)
                        {

                           Resolution res = mEncoder.getConfig().mResolution;

                            // Set the renderer view and composition matrix based on encoding resolution
                            mRenderer.setEncodingResolution(res.Width, res.Height);

                            // Example: a 1280x720 configuration gives a still aspect of about
                            // 1.78.
                            mCamera.setStillImageAspect(((float)res.Width/res.Height));
                        }
                        
                        success = mEncoder.start();
                        
                        // Turn off camera if unable to encode
                        if (!success)
                        {
                            // Encoding did not start: the camera, renderer and still aspect go
                            // back to their non-encoding settings, as stopEncoding leaves them.
                            resetEncodingSettings();

                            // Releases the reference taken above and releases the surface; with a
                            // count of 1 this closes the camera.
                            stopCameraPreview(true);
                        }
                    }
                }
                else
                {
                    success = true;
                }
            }
        
            return success;
        }
    }
    
    public static boolean stopEncoding()
    {
        synchronized (mMutex)
        {
            // The preview reference is released first and the encoder stopped second. The results
            // are combined with &=, and the settings are reset whatever either result was. When
            // the encoder is not running, true is returned.
            boolean success = false;
            
            if (mEncoder != null)
            {
                if (mEncoder.isRunning())
                {
                    // Allow camera to disconnect when encoder stops
                    success = stopCameraPreview(false);
                    success &= mEncoder.stop();
                    
                    resetEncodingSettings();
                }
                else
                {
                    success = true;
                }
            }
            
            return success;
        }
    }

    /**
     * Puts the camera, renderer and still aspect back to their non-encoding settings. Callers
     * hold mMutex.
     */
    private static void resetEncodingSettings()
    {
        // Unlock orientation now that encoding has stopped
        mCamera.setEncodingState(false);
        // Unlocking applies the stored mOrientation, so a rotation requested during encoding takes
        // effect now.
        if (!Device.getProfile().deviceName().equals(Device.RealWearHmt1Profile.REALWEAR_DEVICE_NAME)) {
            mCamera.unlockOrientation(mOrientation);
        }

        // Set the renderer for non-encoding
        mRenderer.setEncodingResolution(0,0);

        //Reset the still image aspect ratio to display device aspect ratio
        mCamera.setStillImageAspect(-1);
    }

    /**
     * With no encoder, the call sleeps for timeout milliseconds before returning null, so a caller
     * polling in a loop still waits on each pass. An interrupt ends the sleep early and is
     * swallowed.
     */
    public static EncodedFrame getNextEncodedFrame(int timeout)
    {
        if (mEncoder != null)
        {
            return mEncoder.getNextEncodedFrame(timeout);
        }
        else
        {
            try
            {
                Thread.sleep(timeout, 0);
            }
            catch (InterruptedException ex)
            {
            }

            return null;
        }
    }

    public static void releaseEncodedFrame(EncodedFrame frame)
    {
        if (mEncoder != null)
            mEncoder.releaseEncodedFrame(frame);
    }

    
    /**
     * Only stores the configuration; it is read by the next startEncoding. Returns false when
     * there is no encoder.
     */
    public static boolean configureEncoder(int width, int height, int bitrate, int frameRate, int iFrameInterval)
    {
        EncoderConfig config = new EncoderConfig(width, height, bitrate, frameRate, iFrameInterval);
        
        boolean configSuccess = true;
        
        if (mEncoder != null)
        {
            mEncoder.setConfig(config);
        }
        else
        {
            configSuccess = false;
        }
        
        return configSuccess;
    }
    
    /**
     * Returns a new EncoderConfig built from the current values, or null when there is no encoder,
     * no config or no resolution.
     */
    public static EncoderConfig getEncoderConfig()
    {
        if (mEncoder != null)
        {
            EncoderConfig config = mEncoder.getConfig();
            if (config != null && config.mResolution != null)
            {
                return new EncoderConfig(config.mResolution.Width, config.mResolution.Height,
                        config.mBitRate, config.mEncodeFrameRate, config.mGopSize);
            }
        }
        
        return null;
    }
    
    /**
     * A resolution is invalid only when it exactly matches an entry in the device profile's list;
     * anything else is valid.
     */
    public static boolean validEncodingResolution(int width, int height)
    {
        boolean valid = true;

        for (Resolution res : Device.getProfile().invalidEncodingResolutions())
        {
            if (res.Width == width && res.Height == height)
            {
                valid = false;
                break;
            }
        }
        
        return valid;
    }

    /**
     * Returns STILL_IMAGE_CAPTURE_PROGRESS_ERROR when there is no camera.
     */
    public static int getStillImageState(int timeoutMs)
    {
        if (mCamera != null)
        {
            return mCamera.getStillImageState(timeoutMs);
        } else {
            return STILL_IMAGE_CAPTURE_PROGRESS_ERROR;
        }
    }

    public static Resolution getCurrentStillResolution()
    {
        // Returns 0x0 when there is no camera; getStillImageResolutions does the same.
        Resolution resolution = new Resolution(0, 0);

        if (mCamera != null)
        {
            resolution = mCamera.getCurrentStillResolution();
        }
        return resolution;
    }

    public static Resolution getStillImageResolutions(int index)
    {
        Resolution resolution = new Resolution(0, 0);

        if (mCamera != null)
        {
            resolution = mCamera.getStillImageResolutions(index);
        }
        return resolution;
    }

    public static int getStillImageError()
    {

        // Returns STILL_ERROR_UNKNOWN when there is no camera.
        int currentError = STILL_ERROR_UNKNOWN;

        if (mCamera != null)
        {
            currentError =  mCamera.getStillImageError();
        }
        return currentError;
    }

    public static boolean captureStill(String path, int quality)
    {
        boolean success = false;

        if (mCamera != null)
        {
            success = mCamera.captureStillImage(path, quality);
        }

        return success;
    }

    public static boolean setStillImageResolution(float maxHeight)
    {
        boolean success = false;

        if (mCamera != null)
        {
            mCamera.setStillImageMaxHeight(maxHeight);
            success = true;
        }

        return success;
    }

    public static boolean setStillImageResolutionByProfile(int width, int height)
    {
        boolean success = false;

        if (mCamera != null)
        {
            success = mCamera.setStillImageResolutionByProfile(new Resolution(width, height));
        }

        return success;
    }

    
    //======================================================================================
    //                               ACTIVITY LIFECYCLE
    //======================================================================================
    
    public static void onResume()
    {
        synchronized (mMutex)
        {
            // Resumes the renderer, and resumes the surface view only when preview users exist;
            // the camera is not opened here. The paused flag is cleared after the lock is
            // released.
            if (mRenderer != null)
            {
                mRenderer.onResume();
            }
            
            if (mCameraPreviewRefCount > 0 && mSurfaceView != null)
            {
                mSurfaceView.resume();
            }
        }
        
        mActivityPaused = false;
    }
    
    public static void onPause()
    {
        synchronized (mMutex)
        {
            if (mRenderer != null)
            {
                mRenderer.onPause();
            }
            
            if (mCameraPreviewRefCount > 0)
            {
                // Closes the camera without releasing the surface but keeps the count, so
                // registered preview users stay registered across the pause.
                stopCameraPreviewInternal(false);

                if (mSurfaceView != null)
                {
                    mSurfaceView.pause();
                }
            }
        }
        
        mActivityPaused = true;
    }
    
    //======================================================================================
    //                                OVERLAY METHODS
    //======================================================================================

    public static void SaveIodImage(byte[] iodImageBytes, String savePath, int quality, int requestResultHeight) {
        // Decodes the bytes, scales the image down to the requested height when it is taller, and
        // saves it as a JPEG. Failures are only logged, and images shorter than the requested
        // height are not enlarged.
        CLogger.Debug(TAG, "SaveIodImage " + ((iodImageBytes == null) ? "null" : iodImageBytes.length));
        Bitmap bitmap = (iodImageBytes == null) ? null : BitmapFactory.decodeByteArray(iodImageBytes, 0, iodImageBytes.length);
        if( bitmap != null ) {
            // Scale the bitmap down to the requested height, keeping the aspect ratio
            if( bitmap.getHeight() > requestResultHeight ) {
                double aspectRatio = (double)bitmap.getWidth() / (double)bitmap.getHeight();
                // Example: a 2000x1000 image with a requested height of 500 has an aspect ratio of
                // 2.0 and is scaled to 1000x500.
                int bitmapMaxWidth = (int)((double)requestResultHeight * aspectRatio);
                int bitmapMaxHeight = requestResultHeight;
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmapMaxWidth, bitmapMaxHeight, false);                
            }
            
            if (!StillImageContext.saveBitmapToJpeg(bitmap, savePath, quality)) {
                CLogger.Error(TAG, "Can't save bitmap to file");
            }
        } else {
            CLogger.Error(TAG, "Can't save bitmap to file. Decode failed");
        }
    }
    
    public static void SetIodFrameAvailable() {        
        // Needs the renderer that initialize posts to the main thread to exist already.
        mRenderer.setIodFrameAvailable();
    }


    //======================================================================================
    //                                    IMAGE SAVING
    //======================================================================================

    public static native int encodeYUV420(ByteBuffer rgba, ByteBuffer yuv, int width, int height, int alignedWidth, int uvOffset, boolean semiPlanar);

}
