/*
 * Captures a still copy of another source texture by drawing it through a temporary OutputRenderer
 * into a framebuffer-backed texture, then reading the pixels back into a CPU-side buffer. That
 * saved buffer lets recreateGlResources rebuild the texture from the same pixels when GL resources
 * are recreated. The object then serves as a source texture itself, with an identity matrix,
 * source id 0 and never stale. Access to the buffer is guarded by the object's monitor.
 * releaseGlResources and clearTexture drop the buffer, so a later recreate leaves the texture id
 * at -1 until create runs again.
 */
package com.beldanix.onsight.core.gl;

import android.opengl.GLES20;

import com.beldanix.onsight.core.AndroidCaptureManager;

import java.nio.ByteBuffer;

public class FreezeTexture implements ISourceInputTexture {

    /**
     * Creates an empty freeze texture with an identity texture matrix.
     */
    public FreezeTexture() {
        // The read-back pixels are used as drawn, so samplers get no extra transform.
        android.opengl.Matrix.setIdentityM(mTextureMatrix, 0);
    }

    @Override
    public void recreateGlResources() {
        synchronized (this) {
            // With no saved pixels the id stays -1; the previous id is not deleted here.
            mTextureId = -1;
            if (mTextureBuff != null) {
                // The upload reads from the buffer's position, so it must start at byte 0.
                mTextureBuff.rewind();
                // The size comes from the resolution stored by create, which matches the buffer's
                // width*height*4 bytes.
                mTextureId = GLUtils.generateAndAllocTextureObject(GLES20.GL_TEXTURE_2D, mTextureResolution.Width,
                                                                   mTextureResolution.Height, mTextureBuff);
            }
        }
    }

    @Override
    public void releaseGlResources() {
        synchronized (this) {
            if (mTextureId >= 0) {
                GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
                mTextureId = -1;
            }
            // Without the buffer, the next recreateGlResources produces no texture.
            mTextureBuff = null;
        }
    }

    @Override
    public int getSourceId() {
        return 0;
    }

    @Override
    public int getWidth() {
        return mTextureResolution.Width;
    }

    @Override
    public int getHeight() {
        return mTextureResolution.Height;
    }

    @Override
    public boolean isEglImageExt() {
        return false;
    }

    @Override
    public boolean isStale() {
        // Captured contents never change, so the frame is never reported stale.
        return false;
    }

    @Override
    public int getTextureId() {
        return mTextureId;
    }

    @Override
    public float[] getTextureMatrix() {
        // Returns the internal array itself, so callers that modify it change this texture's
        // matrix.
        return mTextureMatrix;
    }

    /**
     * Creates the freeze texture to use for displaying.
     * @param srcTexture The texture currently being displayed.
     * @param flipVertical Should the result texture be flipped vertically.
     */
    public void create(ISourceInputTexture srcTexture, Boolean flipVertical) {
        // The resolution is stored first so that getWidth, getHeight and later re-uploads match
        // the new buffer.
        mTextureResolution.set(srcTexture.getWidth(), srcTexture.getHeight());

        // delete the old texture if there is one
        if (mTextureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mTextureId = -1;
        }

        // Allocate texture and FBO (and attach the texture to the framebuffer)
        mTextureId = GLUtils.generateAndAllocTextureObject(GLES20.GL_TEXTURE_2D, srcTexture.getWidth(), srcTexture.getHeight(), null);
        // This attaches the texture as the colour target and throws a RuntimeException if the
        // framebuffer is incomplete.
        int fboId = GLUtils.generateFramebufferObject(mTextureId);

        // create output renderer
        OutputRenderer freezeRenderer = new OutputRenderer("FreezeTexture", null);
        freezeRenderer.recreateGlResources();
        freezeRenderer.setOutputSource(srcTexture);
        freezeRenderer.setOutputResolution(srcTexture.getWidth(), srcTexture.getHeight());
        freezeRenderer.enableDrawing(true);
        // The frame covers the whole source, so the copy keeps the source's full size one to one.
        freezeRenderer.setFrame(0, srcTexture.getWidth(), 0, srcTexture.getHeight());
        freezeRenderer.enableFlipVertical(flipVertical);

        // draw source texture to FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        freezeRenderer.draw();
        synchronized (this) {
            // glReadPixels reads the currently bound framebuffer, so this must run before the FBO
            // is unbound below.
            mTextureBuff = GLUtils.readPixels(0, 0, srcTexture.getWidth(), srcTexture.getHeight());
        }

        // unbind FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // release temp output renderer
        freezeRenderer.releaseGlResources();

        // delete FBO
        GLES20.glDeleteFramebuffers(1, new int[]{fboId}, 0);

        // Errors are only logged; the method does not throw here.
        GLUtils.checkError("StillImageTexture::create");
    }

    public void clearTexture() {
        synchronized (this) {
            // The current texture object stays valid; only the next recreate is affected.
            mTextureBuff = null;
        }
    }

    /**
     * -1 means no texture exists.
     */
    private int mTextureId = -1;
    private float[] mTextureMatrix = new float[16];
    private ByteBuffer mTextureBuff = null;
    private AndroidCaptureManager.Resolution mTextureResolution = new AndroidCaptureManager.Resolution(0, 0);
}
