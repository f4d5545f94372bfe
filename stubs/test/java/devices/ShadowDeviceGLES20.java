/*
 * GPU stand-in (the GPU is not rebuilt): GL object ids and status answers for the IntBuffer forms
 * that GLUtils and GLProgram use, which Robolectric's GLES20 shadow answers only for the int[]
 * forms: shaders compile, programs link and framebuffers are complete. Textures are counted
 * from generation to deletion, as the driver holds them.
 * Nothing is drawn: glReadPixels leaves the caller's buffer as it is. showOnDisplay stands in for
 * the window surface and EGL context that a GLSurfaceView gets on a device: the renderer's
 * surface callbacks run on its GL thread.
 */
package devices;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowDeviceGLES20 extends ShadowGLES20 {
    private static int sNextId = 1000;
    private static final Set<Integer> sTextures = ConcurrentHashMap.newKeySet();

    private static synchronized void generate(int n, IntBuffer ids) {
        for (int i = 0; i < n; i++) {
            ids.put(ids.position() + i, sNextId++);
        }
    }

    @Implementation
    protected static void glGenTextures(int n, IntBuffer textures) {
        generate(n, textures);
        for (int i = 0; i < n; i++) {
            sTextures.add(textures.get(textures.position() + i));
        }
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            sTextures.remove(textures[offset + i]);
        }
    }

    /** The textures generated and not yet deleted. */
    public static int textureCount() {
        return sTextures.size();
    }

    @Implementation
    protected static void glGenFramebuffers(int n, IntBuffer framebuffers) {
        generate(n, framebuffers);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        // Only GL_COMPILE_STATUS is answered, always GL_TRUE; any other pname gives 0 here, where
        // a driver reports the real value.
        params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0);
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        // Always complete, whatever is attached or bound, where a driver reports incomplete
        // framebuffers.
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
