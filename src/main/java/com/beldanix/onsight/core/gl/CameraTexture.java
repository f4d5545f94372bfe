/*
 * Connects the camera to GL through an external OES texture. recreateGlResources creates the
 * texture and its SurfaceTexture and hands the surface to the renderer with the stored resolution.
 * Each frame-available callback queues this object on the renderer thread, whose run asks the
 * renderer to update the camera texture. The update methods latch the new frame and refresh the
 * texture matrix, optionally composed with a fixed rotation. A stale flag records whether the
 * texture holds a frame from a running camera; cameraStarted, cameraStopped and the updates drive
 * it.
 */
package com.beldanix.onsight.core.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.AndroidRenderer;
import com.beldanix.onsight.supportclasses.CLogger;

public class CameraTexture implements ISourceInputTexture, SurfaceTexture.OnFrameAvailableListener, Runnable {

    private SurfaceTexture mSurfaceTexture = null;
    private int mTextureId = -1;
    private float[] mTextureMatrix = new float[16];

    private AndroidCaptureManager.Resolution mTextureResolution = new AndroidCaptureManager.Resolution(0, 0);
    private AndroidRenderer mAndroidRenderer = null;
    /**
     * Starts true and becomes false only when an update runs while mCameraRunning is set;
     * cameraStopped sets it back at once.
     */
    private boolean mStaleTexture = true;   // True while the texture does not hold a frame from a running camera.
    private boolean mCameraRunning = false;

    public CameraTexture(AndroidRenderer androidRenderer) {
        // Initialize the transform matrix to the identity matrix.
        Matrix.setIdentityM(mTextureMatrix, 0);
        mAndroidRenderer = androidRenderer;
    }

    @Override
    public void recreateGlResources() {
        mTextureId = GLUtils.generateTextureObject(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        // Passes the resolution last set, 0 by 0 if setTextureResolution has not run yet.
        mAndroidRenderer.updateCameraSurfaceTexture(mSurfaceTexture, mTextureResolution.Width, mTextureResolution.Height);    // Connect surface texture to camera.
    }

    @Override
    public void releaseGlResources() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        // With the -1 sentinel, a second release skips the delete.
        if (mTextureId >= 0)
        {
            GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);
            mTextureId = -1;
        }
    }

    public void cameraStopped()
    {
        mStaleTexture = true;
        mCameraRunning = false;
    }

    public void cameraStarted()
    {
        mCameraRunning = true;
    }

    public void updateSurfaceTexture() {
        try {
            // An IllegalStateException is dropped silently and other exceptions are logged; either
            // way the transform is still read and the stale flag recomputed.
            mSurfaceTexture.updateTexImage();
        } catch (IllegalStateException e) {
            // Ignored.
        } catch (Exception e) {
            CLogger.Error(String.format("updateSurfaceTexture: updateTexImage failed %s", e.toString()));
        }

        mSurfaceTexture.getTransformMatrix(mTextureMatrix);
        mStaleTexture = !mCameraRunning;
    }

    public void updateSurfaceTexture(int rotation) {

        // Exceptions from updateTexImage are not caught here. Only exactly 90, 180 or 270 selects
        // a rotation; any other value, including 0 or -90, uses the plain transform.
        mSurfaceTexture.updateTexImage();

        // Apply the requested rotation on top of the surface texture's transform.
        if (rotation == 90) {
            // The surface transform goes into a scratch array because Matrix.multiplyMM must not
            // write into an input array; with the rotation on the right, it acts on coordinates
            // before the surface transform.
            mSurfaceTexture.getTransformMatrix(mScratchMatrix);
            Matrix.multiplyMM(mTextureMatrix, 0, mScratchMatrix, 0, matrixRot90, 0);
        } else if (rotation == 180) {
            mSurfaceTexture.getTransformMatrix(mScratchMatrix);
            Matrix.multiplyMM(mTextureMatrix, 0, mScratchMatrix, 0, matrixRot180, 0);
        } else if (rotation == 270) {
            mSurfaceTexture.getTransformMatrix(mScratchMatrix);
            Matrix.multiplyMM(mTextureMatrix, 0, mScratchMatrix, 0, matrixRot270, 0);
        } else {
            mSurfaceTexture.getTransformMatrix(mTextureMatrix);
        }

        mStaleTexture = !mCameraRunning;
    }

    public void setTextureResolution(int width, int height) {
        synchronized (mTextureResolution) {
            mTextureResolution.set(width, height);
        }
    }

    @Override
    public int getSourceId() {
        return 0;
    }

    @Override
    public int getWidth()
    {
        synchronized (mTextureResolution) {
            return mTextureResolution.Width;
        }
    }

    @Override
    public int getHeight()
    {
        synchronized (mTextureResolution) {
            return mTextureResolution.Height;
        }
    }

    @Override
    public boolean isEglImageExt() {
        return true;
    }

    @Override
    public boolean isStale() {
        return mStaleTexture;
    }

    @Override
    public int getTextureId() {
        return mTextureId;
    }

    /**
     * Returns the internal array, which every update overwrites in place.
     */
    @Override
    public float[] getTextureMatrix() {
        return mTextureMatrix;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Update the texture on the renderer thread.
        mAndroidRenderer.queueEvent(this);
    }

    private static final float[] matrixRot90 = {
        0.0f, -1.0f, 0.0f, 0.0f,
        1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.0f,
        0.0f, 1.0f, 0.0f, 1.0f
    };

    private static final float[] matrixRot180 = {
        -1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, -1.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.0f,
        1.0f, 1.0f, 0.0f, 1.0f
    };

    private static final float[] matrixRot270 = {
        0.0f, 1.0f, 0.0f, 0.0f,
        -1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.0f,
        1.0f, 0.0f, 0.0f, 1.0f
    };

    /**
     * Holds the surface transform while a rotation is composed into mTextureMatrix.
     */
    private float[] mScratchMatrix = new float[16];

    @Override
    public void run() {
        mAndroidRenderer.updateCameraTexture();
    }
}
