/*
 * GPU stand-in (the GPU is not rebuilt): GL object ids and status answers for the IntBuffer forms
 * that GLUtils and GLProgram use, which Robolectric's GLES20 shadow answers only for the int[]
 * forms: shaders compile, programs link and framebuffers are complete.
 * Nothing is drawn: glReadPixels leaves the caller's buffer as it is. showOnDisplay stands in for
 * the window surface and EGL context that a GLSurfaceView gets on a device: the renderer's
 * surface callbacks run on its GL thread.
 */
package devices;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowDeviceGLES20 extends ShadowGLES20 {
    private static int sNextId = 1000;

    private static synchronized void generate(int n, IntBuffer ids) {
        for (int i = 0; i < n; i++) {
            ids.put(ids.position() + i, sNextId++);
        }
    }

    @Implementation
    protected static void glGenTextures(int n, IntBuffer textures) {
        generate(n, textures);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, IntBuffer framebuffers) {
        generate(n, framebuffers);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0);
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    /** The view's surface is created at width x height, as on a display. */
    public static void showOnDisplay(GLSurfaceView view, GLSurfaceView.Renderer renderer, int width, int height) {
        view.queueEvent(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
        });
    }
}
