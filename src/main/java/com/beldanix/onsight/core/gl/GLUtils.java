/*
 * Static helpers for GL resource work: direct native-order buffers, array buffer objects, textures
 * with default sampling, framebuffers backed by a texture, and pixel readback. Apart from the two
 * allocate helpers, every method calls GL and needs a current context. The texture and buffer
 * helpers reset their binding to 0 before returning. generateFramebufferObject instead returns
 * with its framebuffer still bound, which FreezeTexture relies on when it draws into it.
 */
package com.beldanix.onsight.core.gl;

import android.opengl.GLES20;

import com.beldanix.onsight.supportclasses.CLogger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class GLUtils {

    public static void checkError(String tag) {
        // glGetError returns one pending error flag per call, so each call logs at most one
        // numeric code.
        int result = GLES20.glGetError();
        if (result != GLES20.GL_NO_ERROR) {
            CLogger.Error(tag + ": OpenGL Error: " + result);
        }
    }

    /**
     * The capacity is numElements ints of 4 bytes each. Fewer elements leave zeros, and more than
     * the capacity overflow the buffer. Direct, native-order memory is what GL calls expect.
     */
    public static IntBuffer allocateIntBuffer(int numElements, int... elements) {
        ByteBuffer bb = ByteBuffer.allocateDirect(numElements * 4);
        bb.order(ByteOrder.nativeOrder());
        IntBuffer ibb = bb.asIntBuffer();
        for (int elem : elements) {
            ibb.put(elem);
        }
        ibb.rewind();
        return ibb;
    }

    public static FloatBuffer allocateFloatBuffer(int numElements, float... elements) {
        ByteBuffer bb = ByteBuffer.allocateDirect(numElements * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fbb = bb.asFloatBuffer();
        for (float elem : elements) {
            fbb.put(elem);
        }
        fbb.rewind();
        return fbb;
    }

    public static void initFloatArrayBufferData(int buffId, float[] data, int hint) {
        // The buffer is sized to the array and left empty so that put can fill it in one call.
        FloatBuffer buff = allocateFloatBuffer(data.length);
        buff.put(data);
        buff.rewind();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffId);
        // The size is given in bytes, so 8 floats take 32 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.length * 4, buff, hint);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public static int generateBufferObject() {
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        return ids[0];
    }

    public static int generateTextureObject(int textureType) {
        // generate texture
        IntBuffer texIdBuff = GLUtils.allocateIntBuffer(1);
        GLES20.glGenTextures(1, texIdBuff);
        texIdBuff.rewind();
        int texId = texIdBuff.get();

        // Default parameters for the texture
        GLES20.glBindTexture(textureType, texId);
        // A NEAREST minification filter without mipmaps keeps the texture complete with one level,
        // and edge clamping allows sizes that are not a power of two in GLES 2.0.
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(textureType, 0);
        return texId;
    }

    public static int generateAndAllocTextureObject(int textureType, int w, int h, Buffer pixels) {
        int texId = generateTextureObject(textureType);
        GLES20.glBindTexture(textureType, texId);
        // With null pixels, GL allocates storage without filling it. Otherwise the buffer must
        // hold w*h*4 RGBA bytes.
        GLES20.glTexImage2D(textureType, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindTexture(textureType, 0);
        return texId;
    }

    public static int generateFramebufferObject(int textureId) {
        IntBuffer fboIdBuff = GLUtils.allocateIntBuffer(1);
        GLES20.glGenFramebuffers(1, fboIdBuff);
        fboIdBuff.rewind();
        int fboId = fboIdBuff.get();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                                      GLES20.GL_TEXTURE_2D, textureId, 0);

        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // An incomplete framebuffer is fatal; the caller gets a RuntimeException with the numeric
        // status.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("generateFramebufferObject: Framebuffer not complete, status=" + status);
        }

        // Bind the newly created FBO to render into.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);

        // The framebuffer is still bound when this returns, so drawing goes into the texture.
        return fboId;
    }

    public static ByteBuffer readPixels(int x, int y, int w, int h) {
        // The buffer holds 4 RGBA bytes per pixel, so 1280x720 needs 3,686,400 bytes. The pixels
        // come from whichever framebuffer is bound.
        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(w*h*4);
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        return pixelBuffer;
    }
}
