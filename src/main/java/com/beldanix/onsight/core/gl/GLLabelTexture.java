package com.beldanix.onsight.core.gl;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLES20;

import com.beldanix.onsight.supportclasses.BitmapLabel;

import java.nio.ByteBuffer;

/**
 * Converts a string into an OpenGL ES texture for display as a label.
 */
public class GLLabelTexture {

    private static final boolean VERBOSE = false;
    private static final String TAG = "GLLabelTexture";

    public GLLabelTexture() {

    }

    /**
     * Recreates the GL representation of this object.
     */
    public void recreate() {
        // Only labels that have been drawn at least once keep pixels to rebuild from.
        if (mBmpBuffer != null) {
            // recreate the texture
            mTextureId = GLUtils.generateTextureObject(GLES20.GL_TEXTURE_2D);
            mBmpBuffer.rewind();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mBmpBuffer);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        // recreate the texture coords buffer
        mTextureCoordsBuffId = GLUtils.generateBufferObject();
        // V is flipped (top row uses v=1) so the bitmap's top row, uploaded first, appears at the
        // top of the quad.
        GLUtils.initFloatArrayBufferData(mTextureCoordsBuffId, new float[]{
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
        }, GLES20.GL_STATIC_DRAW);
    }

    /**
     * Releases all memory in this object.
     */
    public void release() {
        // Only GL objects are freed; the pixel buffer is kept so recreate() can restore the
        // texture.
        if (mTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mTextureId = -1;
        }
        if (mTextureCoordsBuffId != -1) {
            GLES20.glDeleteBuffers(1, new int[]{mTextureCoordsBuffId}, 0);
            mTextureCoordsBuffId = -1;
        }
    }

    /**
     * Gets the width of the texture image in pixels.
     * @return The width of the texture image in pixels.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Gets the height of the texture image in pixels.
     * @return The height of the texture image in pixels.
     */
    public int getHeight() {
        return mHeight;
    }
    
    public Point getSize() {
        return new Point(mWidth, mHeight);
    }
    
    public float getFontSpacing() {
        return mBitmapLabel.getFontSpacing();
    }
    
    /**
     * Updates the label texture with new text and size.
     * @param text The new text to draw into the label texture.
     * @param size The new font size.
     */
    public void update(String text, float size) {
        // Null or empty text keeps the current label unchanged.
        if (text == null || text.isEmpty()) {
            return;
        }
        // Redraws when text or size changed, or when no texture exists yet.
        if ((mTextureId < 0) || (!text.equals(mText)) || (size != mTextSize)) {
            mText = text;
            mTextSize = size;
            Bitmap bmp = mBitmapLabel.drawTextToBitmap(text, size);
            mWidth = bmp.getWidth();
            mHeight = bmp.getHeight();
            // Four bytes per pixel, e.g. a 100x20 label needs 8000 bytes.
            mBmpBuffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
            bmp.copyPixelsToBuffer(mBmpBuffer);
            bmp.recycle();

            if (mTextureId < 0) {
                mTextureId = GLUtils.generateTextureObject(GLES20.GL_TEXTURE_2D);
            }
            // copyPixelsToBuffer advanced the position; rewind so the upload starts at the first
            // pixel.
            mBmpBuffer.rewind();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mBmpBuffer);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    /**
     * Draws the label texture using the given GL program.
     * @param program The GL program used to draw with.
     * @param texCoordsAttr The attribute location for texture coordinates.
     */
    public void draw(BasicGLProgram program, int vertexBufferId) {
        program.drawQuad(mTextureId, null, vertexBufferId, mTextureCoordsBuffId);
    }

    private BitmapLabel mBitmapLabel = new BitmapLabel();
    private ByteBuffer mBmpBuffer = null;
    private int mTextureId = -1;
    private int mTextureCoordsBuffId = -1;
    private String mText = "";
    private float mTextSize = 0;
    private int mWidth = 0;
    private int mHeight = 0;
}
