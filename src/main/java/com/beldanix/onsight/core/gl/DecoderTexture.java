/*
 * Uses the same external-texture pattern for decoded video. recreateGlResources makes the OES
 * texture and SurfaceTexture and hands the surface to the renderer with the stored resolution.
 * Frame callbacks queue this object on the renderer thread, and run asks the renderer to update
 * the decoder texture. The source id is 1, and the texture never reports itself stale.
 */
package com.beldanix.onsight.core.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.AndroidRenderer;
import com.beldanix.onsight.supportclasses.CLogger;

public class DecoderTexture implements ISourceInputTexture, SurfaceTexture.OnFrameAvailableListener, Runnable {

    private SurfaceTexture mSurfaceTexture = null;
    private int mTextureId = -1;
    private float[] mTextureMatrix = new float[16];
    private AndroidCaptureManager.Resolution mTextureResolution = new AndroidCaptureManager.Resolution(0, 0);
    private AndroidRenderer mAndroidRenderer = null;

    public DecoderTexture(AndroidRenderer androidRenderer) {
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
        mAndroidRenderer.updateDecoderSurfaceTexture(mSurfaceTexture, mTextureResolution.Width, mTextureResolution.Height);    // Connect surface texture to decoder.
    }

    @Override
    public void releaseGlResources() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        // With the -1 sentinel, a second release skips the delete.
        if (mTextureId >= 0) {
            GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);
            mTextureId = -1;
        }
    }

    /**
     * Null before recreateGlResources and after releaseGlResources.
     */
    public SurfaceTexture getSurfaceTexture()
    {
        return mSurfaceTexture;
    }

    public void updateSurfaceTexture() {

        try {
            // The transform is read only when updateTexImage succeeds; on an IllegalStateException
            // the error is logged and the previous matrix is kept, and other exceptions are not
            // caught here.
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mTextureMatrix);
        } catch (IllegalStateException e) {
            CLogger.Error("DecoderTexture: Exception on updateSurfaceTexture: "  + e.toString());
        }
    }

    public void setTextureResolution(int width, int height) {
        synchronized (mTextureResolution) {
            mTextureResolution.set(width, height);
        }
    }

    @Override
    public int getSourceId() {
        return 1;
    }

    @Override
    public int getWidth()
    {
        synchronized (mTextureResolution)
        {
            return mTextureResolution.Width;
        }
    }

    @Override
    public int getHeight()
    {
        synchronized (mTextureResolution)
        {
            return mTextureResolution.Height;
        }
    }

    @Override
    public boolean isEglImageExt() {
        return true;
    }

    @Override
    public boolean isStale()
    {
        // Decoder frames are never reported as stale.
        return false;
    }

    @Override
    public int getTextureId() {
        return mTextureId;
    }

    @Override
    public float[] getTextureMatrix() {
        // Returns the internal array, overwritten in place by each successful update.
        return mTextureMatrix;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Update the texture on the renderer thread.
        mAndroidRenderer.queueEvent(this);
    }

    @Override
    public void run() {
        mAndroidRenderer.updateDecoderTexture();
    }
}
