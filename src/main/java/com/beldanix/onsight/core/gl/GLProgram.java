/*
 * Compiles a vertex and fragment shader pair into a GL program and wraps binding, uniform and
 * attribute lookup, and matrix uniform helpers. The constructor builds the program immediately, so
 * a GL context must be current. The stored sources let recreate rebuild the program later. If
 * compiling or linking fails, the error is logged and the program id is left at 0, so bind selects
 * no program.
 */
package com.beldanix.onsight.core.gl;

import android.opengl.GLES20;

import com.beldanix.onsight.supportclasses.CLogger;

import java.nio.IntBuffer;

public class GLProgram {

    public GLProgram(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        // Builds the program at construction time, which needs a current GL context.
        recreate();
    }

    public void recreate() {
        // create the program
        mProgramId = GLES20.glCreateProgram();
        int vertexShader = loadShader(mVertexShader, GLES20.GL_VERTEX_SHADER);
        int fragmentShader = loadShader(mFragmentShader, GLES20.GL_FRAGMENT_SHADER);

        // A failed shader makes the whole program unusable, so the program is deleted and its id
        // marked 0.
        if (vertexShader == 0 || fragmentShader == 0) {
            GLES20.glDeleteProgram(mProgramId);
            mProgramId = 0;
        }

        if (mProgramId != 0) {
            GLES20.glAttachShader(mProgramId, vertexShader);
            GLES20.glAttachShader(mProgramId, fragmentShader);
            GLES20.glLinkProgram(mProgramId);

            // The status is read with get() at position 0 of the freshly allocated buffer.
            IntBuffer linkStatus = GLUtils.allocateIntBuffer(1);
            GLES20.glGetProgramiv(mProgramId, GLES20.GL_LINK_STATUS, linkStatus);
            if (linkStatus.get() != GLES20.GL_TRUE) {
                CLogger.Error(TAG + ": Error linking program: " + GLES20.glGetProgramInfoLog(mProgramId));
                GLES20.glDeleteProgram(mProgramId);
                mProgramId = 0;
            }
        }

        // After linking, GL keeps attached shaders alive until the program is deleted, so the
        // shader objects can be released here whether or not linking succeeded.
        if (vertexShader != 0) {
            GLES20.glDeleteShader(vertexShader);
        }

        if (fragmentShader != 0) {
            GLES20.glDeleteShader(fragmentShader);
        }
    }

    public void release() {
        if (mProgramId != 0) {
            GLES20.glDeleteProgram(mProgramId);
            mProgramId = 0;
        }
    }

    public void bind() {
        GLES20.glUseProgram(mProgramId);
    }

    public void unBind() {
        GLES20.glUseProgram(0);
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(mProgramId, name);
    }

    public int getAttributeLocation(String name) {
        return GLES20.glGetAttribLocation(mProgramId, name);
    }

    public void setUniformIdentity(int uniformLoc) {
        GLES20.glUniformMatrix4fv(uniformLoc, 1, false, IDENTITY_MATRIX, 0);
    }

    /**
     * The scale is applied first and the translation is then applied in scaled space, so a vertex
     * x becomes sx*(x+xOffset). For example, scale 2, xOffset 0.5 and x 0 give 1.0, and
     * flipVertical makes sy -2. The z scale of 0 flattens depth.
     */
    public void setUniformMatrix(int uniformLoc, float scale, float xOffset, float yOffset, boolean flipVertical, boolean flipHorizontal) {
        float[] mvpMatrix = new float[16];
        android.opengl.Matrix.setIdentityM(mvpMatrix, 0);
        float sx = scale * (flipHorizontal ? -1.0f : 1.0f);
        float sy = scale * (flipVertical ? -1.0f : 1.0f);
        android.opengl.Matrix.scaleM(mvpMatrix, 0, sx, sy, 0.0f);
        android.opengl.Matrix.translateM(mvpMatrix, 0, xOffset, yOffset, 0.0f);
        GLES20.glUniformMatrix4fv(uniformLoc, 1, false, mvpMatrix, 0);
    }

    public void setUniformMatrix(int uniformLoc, float[] matrix) {
        GLES20.glUniformMatrix4fv(uniformLoc, 1, false, matrix, 0);
    }

    public void setUniformOrtho(int uniformLoc, float left, float right, float bottom, float top) {
        float[] mvp = new float[16];
        // The near and far planes are fixed at -1 and 1, which fits flat 2D drawing.
        android.opengl.Matrix.orthoM(mvp, 0, left, right, bottom, top, -1.0f, 1.0f);
        GLES20.glUniformMatrix4fv(uniformLoc, 1, false, mvp, 0);
    }

    /**
     * Returns 0 on compile failure, which recreate checks before attaching.
     */
    private static int loadShader(String shader, int shaderType) {
        int shaderId = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shaderId, shader);
        GLES20.glCompileShader(shaderId);

        IntBuffer compileStatus = GLUtils.allocateIntBuffer(1);
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus);
        if (compileStatus.get() != GLES20.GL_TRUE) {
            CLogger.Error(TAG + ": Error compiling shader: " + GLES20.glGetShaderInfoLog(shaderId));
            GLES20.glDeleteShader(shaderId);
            shaderId = 0;
        }
        return shaderId;
    }

    private static final String TAG = "GLProgram";

    /**
     * A shared, public and mutable array used by setUniformIdentity.
     */
    public static float[] IDENTITY_MATRIX = new float[16];

    static {
        android.opengl.Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    private String mVertexShader = null;
    private String mFragmentShader = null;
    private int mProgramId = 0;
}
