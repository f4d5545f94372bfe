package com.beldanix.onsight.core.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.AndroidRenderer;
import com.beldanix.onsight.core.EncodeTimer;
import com.beldanix.onsight.supportclasses.PerfTimer;

/**
 * SurfaceEncoder is an IEncoderInputRenderer that renders to a MediaCodec Surface. Since drawing is
 * performed single threaded on the Android Renderer thread, this class is not thread safe.
 */
public class SurfaceEncoder implements IEncoderInputRenderer, Runnable {

    private static final boolean ENABLE_PERF_TIMER = false;

    private final int STOP_TIMEOUT = 200; // in milliseconds.

    private AndroidRenderer mAndroidRenderer = null;
    private OutputRenderer mEncoderRenderer = null;
    private Surface mSurface = null;
    private AndroidCaptureManager.Resolution mResolution = new AndroidCaptureManager.Resolution(0, 0);
    private int mFps = 0;
    private boolean mInitialized = false;
    private EGLContext mEglContext = null;
    private EGLSurface mEglSurface = null;
    private EncodeTimer mEncodeTimer = null;

    private PerfTimer mDrawTimer = null;

    /**
     * Creates a new SurfaceEncoder
     *
     * @param androidRenderer Android renderer on which this class performs drawing operations.
     * @param encoderRenderer Encoder Renderer that contains the drawing functionality for the mediacodec surface.
     * @param surface         The MediaCodec Surface.
     * @param width           Width in pixels.
     * @param height          Height in pixels.
     * @param fps             Frames per second.
     */
    public SurfaceEncoder(AndroidRenderer androidRenderer, OutputRenderer encoderRenderer,
                          Surface surface, int width, int height, int fps) {
        mDrawTimer = new PerfTimer("SurfaceEncoder");

        mAndroidRenderer = androidRenderer;
        mEncoderRenderer = encoderRenderer;
        mSurface = surface;
        mResolution.set(width, height);
        mFps = fps;
    }

    /**
     * Start rendering to the surface at the configured frame rate.
     */
    @Override
    public void startRendering() {
        // Each start builds a fresh EncodeTimer; it is given this Runnable so that post() below
        // can queue the next frame on the renderer.
        mEncodeTimer = new EncodeTimer(mAndroidRenderer, this, mFps);
        synchronized (this) {
            // Reset under the lock so the next run() on the renderer thread creates a new EGL
            // context and window surface.
            mInitialized = false;
        }
        // The first frame is queued directly; later frames are re-queued by mEncodeTimer.post() at
        // the end of run().
        mAndroidRenderer.queueEvent(this);
    }

    /**
     * Stop rendering to the surface and cleanup resources created by this class.
     */
    @Override
    public void stopRendering() {
        // Stop the frame timer first so no new frames are posted while the teardown event is
        // waiting in the queue.
        mEncodeTimer.stop();

        final Object notifyDone = new Object();
        // The lock is taken before the stop event is queued, so the renderer's notify() cannot run
        // before this thread is in wait().
        synchronized (notifyDone) {
            queueStopEvent(notifyDone);
            try {
                // Waits at most STOP_TIMEOUT (200 ms), so a stalled renderer thread cannot block
                // the caller indefinitely.
                notifyDone.wait(STOP_TIMEOUT);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    private void queueStopEvent(final Object notifyDone) {
        mAndroidRenderer.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The waiter is released before the EGL objects are destroyed, so stopRendering()
                // can return while teardown is still running.
                synchronized (notifyDone) {
                    notifyDone.notify();
                }
                EGLDisplay display = EGL14.eglGetCurrentDisplay();
                if (display != null) {
                    if (mEglContext != null) {
                        // Clearing these fields makes any run() still queued see a null
                        // mEglSurface and skip drawing, so it does not re-queue itself.
                        EGL14.eglDestroyContext(display, mEglContext);
                        mEglContext = null;
                    }

                    if (mEglSurface != null) {
                        EGL14.eglDestroySurface(display, mEglSurface);
                        mEglSurface = null;
                    }
                }
            }
        });
    }

    /**
     * Runs on the renderer thread. The new context shares objects with surfaceContext (the
     * renderer's current context), so its textures are visible to the encoder draw.
     */
    private void initialize(EGLDisplay display, EGLContext surfaceContext) {
        EGLConfig[] configs = {null};
        int[] configAttr = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        int[] numConfigs = new int[1];
        // Asks for a single RGBA8888 ES2 config; only configs[0] is used after this call.
        EGL14.eglChooseConfig(display, configAttr, 0, configs, 0, configs.length, numConfigs, 0);

        EGLConfig config = configs[0];
        EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_CONFIG_ID, new int[1], 0);
        int[] contextAttr = new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        mEglContext = EGL14.eglCreateContext(display, config, surfaceContext, contextAttr, 0);

        int[] winAttr = new int[]{
                EGL14.EGL_RENDER_BUFFER, EGL14.EGL_BACK_BUFFER,
                EGL14.EGL_NONE
        };
        // This EGL window surface wraps the MediaCodec input Surface, so each swap hands one frame
        // to the encoder.
        mEglSurface = EGL14.eglCreateWindowSurface(display, config, mSurface, winAttr, 0);
    }

    /**
     * The Run method on this is executed on the Android Renderer thread.
     */
    @Override
    public void run() {
        // Save our current EGL state so we can restore it once finished.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        // The renderer's own draw/read surfaces and context are saved here because they must be
        // restored after drawing to the encoder.
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext oldContext = EGL14.eglGetCurrentContext();

        synchronized (this) {
            if (!mInitialized) {
                // Lazy initialization is done here because the EGL objects have to be created on
                // the thread that owns the current display and context.
                initialize(display, oldContext);
                mInitialized = true;
            }
        }

        if (mEglSurface != null) { // Check that the surface exists. This could be null if the AndroidCaptureManager
            // calls stopRendering but the SurfaceEncoder thread is already queued.

            if (ENABLE_PERF_TIMER) {
                mDrawTimer.start();
            }

            EGL14.eglMakeCurrent(display, mEglSurface, mEglSurface, mEglContext);

            // Draw the current frame to the Surface which is sent to the encoder
            mEncoderRenderer.draw();
            // The swap submits the frame to the codec's input Surface.
            EGL14.eglSwapBuffers(display, mEglSurface);

            // Restore the renderer's EGL state so that its own drawing continues on its own
            // surface.
            EGL14.eglMakeCurrent(display, draw, read, oldContext);
            if (ENABLE_PERF_TIMER) {
                mDrawTimer.stop();
            }

            // Only reached while the surface exists, so the per-frame loop ends once the stop
            // event has destroyed it.
            mEncodeTimer.post(); // Re-queue this Runnable for the next Frame.
        }
    }
}
