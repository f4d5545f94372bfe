/*
 * Tracks one still-image capture and turns its JPEG bytes into a saved JPEG file. createBitmap
 * decodes the bytes, center-crops them to getAspect() and the zoom factor while applying any
 * transform matrix, downscales to maxHeight, stamps optional GPS and date labels, and writes the
 * file with saveBitmapToJpeg, moving state through PROCESSING and SAVING. reset, setState,
 * getState and inProgress synchronize on the instance, and setState notifies one waiting thread on
 * each change. Call reset before reusing an instance, because createBitmap picks its final state
 * from lastError and never clears it.
 */
package com.beldanix.onsight.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.MediaActionSound;

import com.beldanix.onsight.core.AndroidCaptureManager.Resolution;
import com.beldanix.onsight.core.gl.Overlay;
import com.beldanix.onsight.supportclasses.BitmapLabel;
import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Device;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

public class StillImageContext {
    private static final String TAG = "StillImageContext";
    /**
     * createBitmap sets STILL_ERROR_DISK_WRITE_FAILURE when saving fails and STILL_ERROR_UNKNOWN
     * when any exception is thrown.
     */
    public int lastError = AndroidCaptureManager.STILL_ERROR_NONE;
    /**
     * Output path for saveBitmapToJpeg; left null, opening the stream fails and the capture
     * reports STILL_ERROR_DISK_WRITE_FAILURE.
     */
    public String filename = null;
    public AndroidCaptureManager.Resolution resolution = Device.getProfile().maxPictureOutputResolution();
    /**
     * Passed straight to Bitmap.compress, which takes 0 to 100.
     */
    public int jpegQuality = 90;
    /**
     * Wall-clock milliseconds, set by reset.
     */
    public long startTime = 0;
    /**
     * Caps output height; the width cap follows from getAspect(), e.g. 1024 at aspect 1.5 gives
     * 1536x1024.
     */
    public int maxHeight = 1024; // pixels
    private int state = AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED;
    // Aspect ratio of preview window, width/height
    private float mPreviewAspect = 1.7777778f;
    // Aspect ratio of output image, width/height
    private float mOutputAspect = 0;
    /**
     * Filled by setOverlay and read by createBitmap and addOverlay.
     */
    private Overlay.CurrentSettings mOverlaySettings = new Overlay.CurrentSettings();
    private BitmapLabel mBitmapLabel = new BitmapLabel();
    /**
     * One instance shared by all contexts, built lazily by loadShutterSound and dropped after a
     * playback failure so the next call builds a new one.
     */
    private static MediaActionSound shutterSound;

    /**
     * Starts in STOPPED with startTime set to construction time.
     */
    public StillImageContext() {
        reset();
    }

    /**
     * Clears only per-capture fields; aspect, overlay, quality and maxHeight survive. It assigns
     * state directly, so unlike setState it logs nothing and wakes no waiter.
     */
    public void reset() {
        synchronized (this) {
            state = AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED;
            lastError = AndroidCaptureManager.STILL_ERROR_NONE;
            filename = null;
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Identical states are ignored, so only real transitions are logged and notified.
     */
    public void setState(int newState) {
        synchronized (this) {
            if (state != newState) {
                CLogger.Debug(TAG, "setState: " + state + " to " + newState + " lastError: " + lastError);
                state = newState;
                notify();
            }
        }
    }

    public int getState() {
        synchronized (this) {
            return state;
        }
    }

    /**
     * STOPPED and ERROR are the two terminal states createBitmap ends in, success and failure
     * respectively.
     */
    public boolean inProgress() {
        synchronized (this) {
            if (state == AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED || state == AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR)
                return false;
            return true;
        }
    }

    /**
     * A positive output aspect wins; the default 0 falls back to the preview aspect, e.g.
     * 1.7777778.
     */
    public float getAspect() {
        if (mOutputAspect > 0) {
            return mOutputAspect;
        } else {
            return mPreviewAspect;
        }
    }

    /**
     * Non-positive values are ignored, so the preview aspect stays positive.
     */
    public void setPreviewAspect(float aspect) {
        if (aspect > 0) {
            mPreviewAspect = aspect;
        }
    }

    /**
     * Any value is accepted; 0 or a negative value makes getAspect fall back to the preview
     * aspect.
     */
    public void setOutputAspect(float aspect) {
        mOutputAspect = aspect;
    }

    public void setOverlay(boolean enableGps, int position, String gpsText, int textSize, boolean enableDate) {
        // Doubled before storing, e.g. 12 becomes 24.
        textSize *= 2;
        mOverlaySettings.set(enableGps, position, gpsText, textSize, enableDate);
    }

    /**
     * Draws onto the given bitmap, which must be mutable for Canvas; createBitmap ensures that.
     * The third argument to Overlay.getLevel is true for the GPS label and false for the date
     * label, and each label bitmap is recycled right after drawing.
     */
    private void addOverlay(Bitmap bitmap) {
        Canvas canvas = null;
        if (mOverlaySettings.enableGps && !mOverlaySettings.gpsText.equals("")) {
            // Update label position.
            Overlay.LabelPosition labelPos = Overlay.LabelPosition.fromInteger(mOverlaySettings.position);
            int level = Overlay.getLevel(mOverlaySettings.enableGps, mOverlaySettings.enableDate, true, labelPos);
            Bitmap labelBitmap = mBitmapLabel.drawTextToBitmap(mOverlaySettings.gpsText, mOverlaySettings.textSize);
            RectF rectF = Overlay.calculateBitmapPositionRect(new Point(bitmap.getWidth(), bitmap.getHeight()),
                    new Point(labelBitmap.getWidth(), labelBitmap.getHeight()), labelPos, level, mBitmapLabel.getFontSpacing());
            canvas = new Canvas(bitmap);
            canvas.drawBitmap(labelBitmap, null, rectF, null);
            labelBitmap.recycle();
        }
        if (mOverlaySettings.enableDate) {
            // Update label position.
            Overlay.LabelPosition labelPos = Overlay.LabelPosition.fromInteger(mOverlaySettings.position);
            int level = Overlay.getLevel(mOverlaySettings.enableGps, mOverlaySettings.enableDate, false, labelPos);
            Bitmap labelBitmap = mBitmapLabel.drawTextToBitmap(Overlay.getDateString(), mOverlaySettings.textSize);
            RectF rectF = Overlay.calculateBitmapPositionRect(new Point(bitmap.getWidth(), bitmap.getHeight()),
                    new Point(labelBitmap.getWidth(), labelBitmap.getHeight()), labelPos, level, mBitmapLabel.getFontSpacing());

            // For Date only (i.e. No GPS), create canvas here.
            if (canvas == null) {
                canvas = new Canvas(bitmap);
            }
            canvas.drawBitmap(labelBitmap, null, rectF, null);

            labelBitmap.recycle();
        }
    }

    /**
     * Keeps the full height when aspectRatio() is at least aspect, else the full width, then
     * divides both sides by zoomFactor. E.g. 4000x3000 with aspect 2.0 takes the else branch:
     * 4000x2000, or 2000x1000 at zoom 2; 4000x2000 with aspect 1.5 gives 3000x2000.
     */
    public static Resolution calcCroppedSize(Resolution originalSize, float aspect, float zoomFactor) {
        int width;
        int height;
        if (originalSize.aspectRatio() >= aspect) {
            width = (int) (originalSize.Height * aspect / zoomFactor);
            height = (int) (originalSize.Height / (zoomFactor));
        } else {
            width = (int) (originalSize.Width / zoomFactor);
            height = (int) ((originalSize.Width / aspect) / (zoomFactor));
        }
        return new Resolution(width, height);
    }

    public static Bitmap createCroppedBitmap(Bitmap srcBitmap, float aspect, float zoomFactor, Matrix matrix) {
        Resolution originalResolution = new Resolution(srcBitmap.getWidth(), srcBitmap.getHeight());
        Resolution newSize = calcCroppedSize(originalResolution, aspect, zoomFactor);
        // Centers the crop, e.g. 4000x3000 cropped to 4000x2000 starts at offset 0,500.
        int offsetX = (originalResolution.Width - newSize.Width) / 2;
        int offsetY = (originalResolution.Height - newSize.Height) / 2;
        // The matrix, which may be null, is applied to the cropped region with filtering on.
        Bitmap croppedMirroredBitmap = Bitmap.createBitmap(srcBitmap, offsetX, offsetY, newSize.Width, newSize.Height, matrix, true);
        CLogger.Debug(TAG, "createCroppedBitmap: " + croppedMirroredBitmap.getWidth() + "x" + croppedMirroredBitmap.getHeight() + " [" + offsetX + ","
                + offsetY + "] zoomFactor:" + zoomFactor);
        return croppedMirroredBitmap;
    }

    /**
     * Decodes, crops, scales, overlays and writes the JPEG to filename, moving PROCESSING to
     * SAVING and ending in STOPPED on success or ERROR on error.
     */
    public void createBitmap(byte[] jpeg, Matrix matrix, float zoomFactor) {
        Bitmap image = null;
        Bitmap tmpImage = null;
        Bitmap croppedMirroredImage = null;
        Bitmap scaledBitmap = null;

        try {
            setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_PROCESSING);

            // decodeByteArray returns null for bytes it cannot decode, so the next line throws and
            // the capture ends in ERROR with STILL_ERROR_UNKNOWN.
            image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            Resolution originalSize = new Resolution(image.getWidth(), image.getHeight());
            Resolution maxResolution = new Resolution((int) (maxHeight * getAspect()), maxHeight);
            CLogger.Debug(TAG, "createBitmap originalResolution: " + originalSize.toString() + ", maxResolution: " + maxResolution.toString());

            //Crop.
            boolean needResize = (zoomFactor > 1.0f) || (Math.abs(originalSize.aspectRatio() - maxResolution.aspectRatio()) >= 0.1f);
            boolean mirrorImage = ((matrix != null) && (!matrix.isIdentity()));
            if (needResize || mirrorImage) {
                croppedMirroredImage = createCroppedBitmap(image, maxResolution.aspectRatio(), zoomFactor, matrix);
                if (null != image) {
                    tmpImage = croppedMirroredImage;
                    image.recycle();
                    image = null;
                }
                // From here image holds the cropped bitmap and the decoded one is already
                // recycled.
                image = croppedMirroredImage;
                croppedMirroredImage = null;
            }

            // Only images taller than maxHeight are scaled, never enlarged. The target is exactly
            // maxResolution, so an uncropped image whose aspect differs by under 0.1 is stretched
            // slightly.
            if(image.getHeight() > maxHeight) {
                scaledBitmap = Bitmap.createScaledBitmap(image, maxResolution.Width, maxResolution.Height, true);
                CLogger.Debug(TAG, "createBitmap scaledBitmap: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());
                tmpImage = null;
                if (image != null) {
                    image.recycle();
                    image = null;
                }
                image = scaledBitmap;
            }
            setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_SAVING);
            if (mOverlaySettings.enableGps || mOverlaySettings.enableDate) {
                // Canvas needs a mutable bitmap, so an immutable one is copied and the original
                // recycled.
                if (!image.isMutable()) {
                    Bitmap mutableBitmap = image.copy(image.getConfig(), true);
                    image.recycle();
                    image = null;
                    image = mutableBitmap;
                }
                addOverlay(image);
            }
            // A failed save returns false instead of throwing, so only lastError records it.
            if (!saveBitmapToJpeg(image, filename, jpegQuality)) {
                lastError = AndroidCaptureManager.STILL_ERROR_DISK_WRITE_FAILURE;
            }
        } catch (Exception ex) {
            CLogger.Error(TAG, "createBitmap exception: " + ex.toString());
            CLogger.Error(AndroidCamera.CameraUtils.getExceptionStackTraceString(ex));
            lastError = AndroidCaptureManager.STILL_ERROR_UNKNOWN;
        } finally {
            // Runs on success and failure alike; the saved file is the only output, so every
            // bitmap still referenced is released.
            if (image != null)
                image.recycle();
            if (tmpImage != null)
                tmpImage.recycle();
            if (croppedMirroredImage != null)
                croppedMirroredImage.recycle();
            if (scaledBitmap != null)
                scaledBitmap.recycle();
        }
        // The terminal state comes from lastError; setState wakes a waiting thread.
        if (lastError == AndroidCaptureManager.STILL_ERROR_NONE)
            setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED);
        else
            setState(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_ERROR);
    }

    /**
     * Loads the sound if needed. On any failure it releases the shared instance and sets it to
     * null so a later call starts fresh.
     */
    public static void playShutterSound() {
        try {
            loadShutterSound();
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        } catch (Exception e) {
            CLogger.Error(TAG, "AndroidCamera.playShutterSound: failed to play shutter sound, exception: " + e.getMessage());
            if (null != shutterSound) {
                shutterSound.release();
                shutterSound = null;
            }
        }
    }

    /**
     * Can be called early to preload; does nothing while an instance exists.
     */
    public static void loadShutterSound() {
        if (null == shutterSound) {
            shutterSound = new MediaActionSound();
            shutterSound.load(MediaActionSound.SHUTTER_CLICK);
        }
    }

    /**
     * Returns the result of Bitmap.compress. Any exception, such as a path that cannot be opened,
     * is logged and gives false. The stream is closed in finally, and errors from closing are
     * ignored.
     */
    public static boolean saveBitmapToJpeg(Bitmap bitmap, String filename, int quality) {
        BufferedOutputStream out = null;
        boolean result = false;

        try {
            out = new BufferedOutputStream(new FileOutputStream(filename));

            result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();

        } catch (Exception ex) {
            CLogger.Error(TAG, "saveBitmapToJpeg exception: " + ex.toString());
            CLogger.Error("AndroidCamera.saveBitmapToJpeg exception: " + ex.toString());
            CLogger.Error(AndroidCamera.CameraUtils.getExceptionStackTraceString(ex));

            result = false;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception ex) {
            }
        }

        return result;
    }
}
