/*
 * Captures rendered frames for a video encoder in two stages. On the renderer thread, run draws
 * the encoder output into an offscreen texture-backed framebuffer, reads it back as RGBA into a
 * buffer from a three-buffer pool and queues it. A worker thread takes queued buffers, converts
 * each to padded YUV420, returns the RGBA buffer to the pool and passes the YUV data to the
 * encoder with a timestamp that grows one frame period each time. startRendering must precede
 * stopRendering, and GL objects are created and deleted only inside work queued on the renderer.
 */
package com.beldanix.onsight.core.gl;

import android.graphics.ImageFormat;
import android.opengl.GLES20;

import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.AndroidEncoder;
import com.beldanix.onsight.core.AndroidRenderer;
import com.beldanix.onsight.core.EncodeTimer;
import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Device;
import com.beldanix.onsight.supportclasses.PerfTimer;
import com.beldanix.onsight.supportclasses.RepeatingTaskThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

public class BufferEncoder implements IEncoderInputRenderer, Runnable {
    private static final boolean ENABLE_PERF_TIMER = false;

    private final int STOP_TIMEOUT = 200;   // Timeout when stopping the processing thread.

    private AndroidEncoder mEncoder = null;
    private AndroidRenderer mAndroidRenderer = null;
    private OutputRenderer mEncoderRenderer = null;
    private AndroidCaptureManager.Resolution mResolution = new AndroidCaptureManager.Resolution(0, 0);
    private int mFps = 0;
    private BufferQueue mBuffers = null;
    private int mTextureId = -1;
    private int mFramebufferId = -1;
    private boolean mInitialized = false;
    private ProcessYuvConversionThread mProcessThread = null;
    private EncodeTimer mEncodeTimer = null;
    private PerfTimer mDrawTimer = new PerfTimer("BufferEncoder");

    public BufferEncoder(AndroidEncoder encoder, AndroidRenderer androidRenderer, OutputRenderer encoderRenderer, int width, int height, int fps) {
        mEncoder = encoder;
        mAndroidRenderer = androidRenderer;
        mEncoderRenderer = encoderRenderer;
        mResolution.set(width, height);
        mFps = fps;
        // Each pooled buffer holds one RGBA frame at four bytes per pixel, matching what
        // glReadPixels writes; 640x480 gives 1,228,800 bytes.
        mBuffers = new BufferQueue(width * height * 4);
    }

    @Override
    public void startRendering() {
        mEncodeTimer = new EncodeTimer(mAndroidRenderer, this, mFps);
        mProcessThread = new ProcessYuvConversionThread("ProcessYuvConversionThread");
        synchronized (this) {
            // Resetting the flag under the same lock run uses makes the first queued run create
            // the texture and framebuffer on the renderer thread.
            mInitialized = false;
        }

        mProcessThread.start();
        mAndroidRenderer.queueEvent(this);
    }

    @Override
    public void stopRendering() {
        mEncodeTimer.stop();
        mProcessThread.stop(STOP_TIMEOUT);
        // Frames still queued move back to the empty list, so they are never handed to the worker
        // after the stop.
        mBuffers.clear();

        // Deletion is queued because GL calls need the renderer's current context; the -1 checks
        // skip objects that were never created or are already gone.
        mAndroidRenderer.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mTextureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
                    mTextureId = -1;
                }

                if (mFramebufferId != -1) {
                    GLES20.glDeleteFramebuffers(1, new int[]{mFramebufferId}, 0);
                    mFramebufferId = -1;
                }
            }
        });
    }

    private boolean initialize() {
        mTextureId = GLUtils.generateAndAllocTextureObject(GLES20.GL_TEXTURE_2D, mResolution.Width, mResolution.Height, null);

        if (mTextureId > 0) {
            mFramebufferId = GLUtils.generateFramebufferObject(mTextureId);
            return true;
        }

        return false;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (!mInitialized) {
                // On failure run returns before drawing and before mEncodeTimer.post, and
                // mInitialized stays false so the next run tries again.
                if (!initialize()) {
                    return;
                }
                mInitialized = true;
            }
        }

        // Redirect output to frame buffer object
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebufferId);
        GLES20.glViewport(0, 0, mResolution.Width, mResolution.Height);

        // Render.
        mEncoderRenderer.draw();

        // Read pixels.
        ByteBuffer buffer = mBuffers.getEmptyBuffer();
        // The read covers the full resolution in RGBA bytes, exactly filling a pooled buffer.
        GLES20.glReadPixels(0, 0, mResolution.Width, mResolution.Height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        // Queue the filled buffer for conversion and encoding.
        mBuffers.pushToEncoder(buffer);

        // Restore the default frame buffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        mEncodeTimer.post();
    }

    private class BufferQueue {
        private static final int NUM_BUFFERS = 3;
        private Object mBuffersLock = new Object();
        private LinkedList<ByteBuffer> mEmptyBuffers = new LinkedList<ByteBuffer>();
        private LinkedList<ByteBuffer> mFilledBuffers = new LinkedList<ByteBuffer>();

        public BufferQueue(int size) {
            for (int i = 0; i < NUM_BUFFERS; i++) {
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);
                byteBuffer.order(ByteOrder.nativeOrder());
                mEmptyBuffers.add(byteBuffer);
            }
        }

        public void clear() {
            synchronized (mBuffersLock) {
                while (!mFilledBuffers.isEmpty()) {
                    ByteBuffer buffer = mFilledBuffers.removeFirst();
                    mEmptyBuffers.add(buffer);
                }
            }
        }

        /**
         * When all three buffers are queued, the oldest queued frame is taken back and
         * overwritten, dropping it instead of blocking the renderer thread.
         */
        public ByteBuffer getEmptyBuffer() {
            synchronized (mBuffersLock) {
                ByteBuffer ret;
                if (!mEmptyBuffers.isEmpty()) {
                    ret = mEmptyBuffers.removeFirst();
                } else {
                    ret = mFilledBuffers.removeFirst();
                    CLogger.Error("BufferEncoder.BufferQueue.getEmptyBuffer: Empty buffer not available, grabbing one from filled list!");
                }
                return ret;
            }
        }

        public void pushToEncoder(ByteBuffer buffer) {
            ((Buffer) buffer).rewind();
            synchronized (mBuffersLock) {
                mFilledBuffers.addLast(buffer);
                mBuffersLock.notify();
            }
        }

        /**
         * Waits at most once for the timeout, so it returns null after a timeout, an interrupt, or
         * a wakeup that finds nothing queued.
         */
        public ByteBuffer getFilledBuffer(long timeoutMillis) {
            synchronized (mBuffersLock) {
                if (mFilledBuffers.isEmpty()) {
                    try {
                        mBuffersLock.wait(timeoutMillis);
                    } catch (InterruptedException e) {
                        CLogger.Error("BufferEncoder.BufferQueue.getFilledBuffer: Exception waiting for bufferlock: " + e.toString());
                    }
                }

                ByteBuffer ret = null;
                if (!mFilledBuffers.isEmpty()) {
                    ret = mFilledBuffers.removeFirst();
                }
                return ret;
            }
        }

        public void releaseFilledBuffer(ByteBuffer buffer) {
            ((Buffer) buffer).rewind();
            synchronized (mBuffersLock) {
                mEmptyBuffers.addLast(buffer);
            }
        }
    }

    private class ProcessYuvConversionThread extends RepeatingTaskThread {
        private ByteBuffer mYuvBuffer = null;
        private int mAlignedPixelWidth = 0;
        private int mAlignedPixelHeight = 0;
        int mYPadding = 0;
        int mUvOffset = 0;
        private boolean mIsSemiPlanar = false;
        private long mTimestamp = 0;
        private long mFramePeriodUs = 0;

        public ProcessYuvConversionThread(String name) {
            super(name);
            mAlignedPixelWidth = AndroidEncoder.align(mResolution.Width, Device.getProfile().encodingYuvWidthAlign());
            mAlignedPixelHeight = AndroidEncoder.align(mResolution.Height, Device.getProfile().encodingYuvHeightAlign());
            // mYPadding counts the luma bytes of the padded rows; with an aligned width of 1920,
            // height 1080 and aligned height 1088 it is 1920 * 8 = 15360, and mUvOffset adds that
            // padding to the encoder's chroma offset.
            mYPadding = mAlignedPixelWidth * (mAlignedPixelHeight - mResolution.Height);
            mUvOffset = mYPadding + mEncoder.getUVOffset(mAlignedPixelWidth, mAlignedPixelHeight);
            mIsSemiPlanar = mEncoder.isSemiPlanarYUV();
            // Integer microseconds, so 30 fps gives 33333; an fps of zero makes this division
            // throw.
            mFramePeriodUs = 1000000 / mFps;
        }

        @Override
        protected void doTask() {
            ByteBuffer buffer = mBuffers.getFilledBuffer(10);
            if (buffer != null) {

                // Allocated once, on the first frame, from the aligned width, real height, the
                // preview format's bits per pixel and the chroma offset, then cleared and refilled
                // for every later frame.
                if (mYuvBuffer == null) {
                    mYuvBuffer = ByteBuffer.allocateDirect(mAlignedPixelWidth * mResolution.Height * ImageFormat.getBitsPerPixel(Device.getProfile().previewFormat()) / 8 + mUvOffset);
                    buffer.order(ByteOrder.nativeOrder());
                }

                ((Buffer) mYuvBuffer).clear();
                AndroidCaptureManager.encodeYUV420(buffer, mYuvBuffer, mResolution.Width, mResolution.Height, mAlignedPixelWidth, mUvOffset, mIsSemiPlanar);
                // The RGBA buffer returns to the pool before encoding, so the renderer can refill
                // it meanwhile.
                mBuffers.releaseFilledBuffer(buffer);
                // Advancing before use stamps the first frame at one period, 33333 at 30 fps, not
                // zero.
                mTimestamp += mFramePeriodUs;
                mEncoder.encode(mYuvBuffer, mTimestamp);
            }
        }
    }
}
