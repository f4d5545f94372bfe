/*
 * Wraps one textured-quad shader program. recreate compiles the shared vertex shader with either
 * the 2D or the external-OES fragment shader and caches the uniform and attribute locations. It
 * also sets the projection to an orthographic -1..1 box and the model-view and texture matrices to
 * identity. The setters bind the program and change one uniform each, leaving it bound, while
 * drawQuad runs a whole bind, draw and unbind cycle. recreate must run with a current GL context
 * before any other method, since they all use the GLProgram it creates.
 */
package com.beldanix.onsight.core.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class BasicGLProgram {

    public static final boolean VERBOSE = false;
    public static final boolean VERBOSE_ARRAYS = false;
    private static final String TAG = "BasicGLProgram";

    /*
     * 2D GLSL shaders.
     */
    private static final String FRAGMENT_SHADER_2D = "\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "\n"
            + "uniform sampler2D sTexture;\n"
            + "\n"
            + "void main()\n"
            + "{\n"
            + "gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";


    /*
     * EGL Image External 'samplerExternalOES'-type GLSL shaders.
     */
    private static final String FRAGMENT_SHADER_EXT = "\n"
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "\n"
            + "void main()\n"
            + "{\n"
            + "gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";


    /*
     * Vertex positions are transformed by the projection and model-view matrices, and
     * texture coordinates by the texture matrix.
     */
    private static final String VERTEX_SHADER = "\n"
            + "uniform mat4 uProjectionMatrix;\n"
            + "uniform mat4 uModelViewMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aVertex;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "\n"
            + "varying vec2 vTextureCoord;\n"
            + "\n"
            + "void main()\n"
            + "{\n"
            + "gl_Position = uProjectionMatrix * uModelViewMatrix * aVertex;\n"
            + "vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";


    private String mName = null;
    private boolean mUseEglImageExt = false;
    private GLProgram mGlProgram = null;
    private int mProjectionMatrixLoc = -1;
    private int mModelViewMatrixLoc = -1;
    private int mTexMatrixLoc = -1;
    private int mVertexLoc = -1;
    private int mTextureCoordLoc = -1;


    /**
     * The external flag is fixed for the object's lifetime and picks both the fragment shader in
     * recreate and the texture target in bindTexture, so the two always match.
     */
    public BasicGLProgram(String name, boolean useEglImageExt)
    {
        mName = name;
        mUseEglImageExt = useEglImageExt;
    }

    /**
     * Builds a new program on every call, so the cached locations are refreshed along with it; the
     * program is bound while uniforms are written because uniform values go to the currently bound
     * program.
     */
    public void recreate()
    {
        mGlProgram = new GLProgram(VERTEX_SHADER, (mUseEglImageExt) ? FRAGMENT_SHADER_EXT : FRAGMENT_SHADER_2D);
        mGlProgram.bind();

        mProjectionMatrixLoc = mGlProgram.getUniformLocation("uProjectionMatrix");
        mModelViewMatrixLoc = mGlProgram.getUniformLocation("uModelViewMatrix");
        mTexMatrixLoc = mGlProgram.getUniformLocation("uTexMatrix");

        // The starting projection spans -1 to 1 on both axes until setOrthoView replaces it.
        mGlProgram.setUniformOrtho(mProjectionMatrixLoc, -1.0f, 1.0f, -1.0f, 1.0f);
        mGlProgram.setUniformIdentity(mModelViewMatrixLoc);
        mGlProgram.setUniformIdentity(mTexMatrixLoc);

        mVertexLoc = mGlProgram.getAttributeLocation("aVertex");
        mTextureCoordLoc = mGlProgram.getAttributeLocation("aTextureCoord");

        mGlProgram.unBind();
    }

    /**
     * After this, every method except recreate dereferences null, so recreate must run again
     * before further use.
     */
    public void release()
    {
        mGlProgram.release();
        mGlProgram = null;
    }

    /**
     * The int bounds are widened to float, and the program stays bound afterwards until drawQuad
     * or unBind ends that state.
     */
    public void setOrthoView(int left, int right, int bottom, int top)
    {
        mGlProgram.bind();
        mGlProgram.setUniformOrtho(mProjectionMatrixLoc, left, right, bottom, top);
    }

    public void setModelViewIdentity()
    {
        mGlProgram.bind();
        mGlProgram.setUniformIdentity(mModelViewMatrixLoc);
    }

    /**
     * The scale, offset and flip values are passed straight to GLProgram.setUniformMatrix. This
     * class does not interpret them.
     */
    public void setModelView(float scale, float xOffset, float yOffset, boolean flipX, boolean flipY)
    {
        mGlProgram.bind();
        mGlProgram.setUniformMatrix(mModelViewMatrixLoc, scale, xOffset, yOffset, flipX, flipY);
    }

    public void setTexMatrixIdentity()
    {
        mGlProgram.bind();
        mGlProgram.setUniformIdentity(mTexMatrixLoc);
    }

    public void setTexMatrix(float[] matrix)
    {
        mGlProgram.bind();
        mGlProgram.setUniformMatrix(mTexMatrixLoc, matrix);
    }

    /**
     * A null texMatrix resets the texture transform to identity rather than keeping one set by
     * setTexMatrix. Both buffers hold two floats per vertex, tightly packed from offset zero, and
     * the four vertices drawn as a triangle strip form two triangles covering one quad.
     */
    public void drawQuad(int textureId, float[] texMatrix, int vertexBufferId, int texCoordsBufferId) {

        // Begin program / setup.
        mGlProgram.bind();

        // Bind texture to drawable.
        bindTexture(textureId);

        // Set texture matrix.
        if (texMatrix == null) {
            mGlProgram.setUniformIdentity(mTexMatrixLoc);
        } else {
            mGlProgram.setUniformMatrix(mTexMatrixLoc, texMatrix);
        }

        // Bind VBOs (set vertex and texture coordinates and enable both arrays).
        // Assuming vertex and texture buffers (respectively) share a size, stride,
        // type, and mNormalized state.
        bindVertexBuffer(vertexBufferId);
        // This rebinds GL_ARRAY_BUFFER, but the vertex attribute keeps the buffer that was bound
        // when its pointer was set, so both arrays stay valid for the draw.
        bindTextureBuffer(texCoordsBufferId);

        // Draw the rectangle.
        drawTriangleStrip(0, 4);

        // Cleanup and end.
        bindVertexBuffer(0);
        // Passing 0 unbinds the array buffer and disables each attribute array, so no enabled
        // array is left pointing at these buffers.
        bindTextureBuffer(0);
        mGlProgram.unBind();
    }

    public void bindTexture(int textureId) {
        GLES20.glBindTexture((mUseEglImageExt) ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, textureId);
    }

    public void bind() {
        mGlProgram.bind();
    }

    public void bindVertexBuffer(int bufferId) {
        // Any id of 0 or below takes the unbind path, so -1 also disables the attribute.
        if (bufferId > 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId); // The drawable must be bound for VertexAttribPointer() call.
            GLES20.glVertexAttribPointer(mVertexLoc, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(mVertexLoc);
        } else {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glDisableVertexAttribArray(mVertexLoc);
        }
    }

    public void bindTextureBuffer(int bufferId) {
        if (bufferId > 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId); // The drawable must be bound for VertexAttribPointer() call.
            GLES20.glVertexAttribPointer(mTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(mTextureCoordLoc);
        } else {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glDisableVertexAttribArray(mTextureCoordLoc);
        }
    }

    public void drawTriangleStrip(int start, int count) {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, start, count);
    }

    public void unBind()
    {
        mGlProgram.unBind();
        // Every unBind is followed by a GL error check tagged with the class tag and this
        // program's name.
        GLUtils.checkError(TAG + mName + " ::unBind");
    }
}
