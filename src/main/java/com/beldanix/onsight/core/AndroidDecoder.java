/*
 * Wraps an Android MediaCodec H.264 ("video/avc") decoder that draws decoded frames into a Surface
 * built on the renderer's decoder SurfaceTexture. Calls must run in order: prepareDecoder creates
 * the codec, configure stores SPS/PPS and binds the surface, and start launches a
 * ProcessOutputBuffersThread that drains output and renders it. While running, callers alternate
 * getNextInputBuffer and queueInputBuffer with the same buffer index. stop sends end-of-stream,
 * waits for the output thread, then stops and releases everything. Codec exceptions go through
 * handleCodecException, and the resulting error code is held until getLastCodecError reads and
 * clears it.
 */
package com.beldanix.onsight.core;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.beldanix.onsight.core.gl.IOnSurfaceTextureUpdatedListener;
import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Device;
import com.beldanix.onsight.supportclasses.OclUtils;
import com.beldanix.onsight.supportclasses.PerfTimer;
import com.beldanix.onsight.supportclasses.RepeatingTaskThread;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class AndroidDecoder implements IOnSurfaceTextureUpdatedListener {

    private static final String TAG = "AndroidDecoder";

    /**
     * Error codes handed out by getLastCodecError; setLastCodecError treats every value except
     * TRANSIENT as ending a transient streak.
     */
    private static final int CODEC_ERROR_TYPE_NO_ERROR = 0;
    private static final int CODEC_ERROR_TYPE_TRANSIENT = 1;
    private static final int CODEC_ERROR_TYPE_RECOVERABLE = 2;
    private static final int CODEC_ERROR_TYPE_FATAL = 3;

    private static final boolean VERBOSE0 = false;
    private static final boolean VERBOSE1 = false;

    /**
     * Timeout in microseconds, 10 * 1000 = 10 ms, so each doTask pass waits at most 10 ms for an
     * output event.
     */
    private static final int OUTPUT_BUFFER_TIMEOUT_US = 10 * 1000;
    private static final boolean ENABLE_PERF_TIMER = false;

    private static final String MIME_TYPE = "video/avc";
    /**
     * Once this many transient exceptions arrive without any other error code set in between,
     * handleCodecException restarts the codec even though each exception was only transient.
     */
    private static final int MAX_CONSECUTIVE_TRANSIENT_ERRORS = 25;

    private MediaCodec mDecoder = null;
    private MediaFormat mFormat = null;
    private Surface mSurface = null;
    /**
     * Indexed by the index that dequeueInputBuffer returns; set only after a codec start and set
     * to null on release or rebuild, and getNextInputBuffer returns null while it is null.
     */
    private ByteBuffer[] mDecoderInputBuffers = null;

    private ProcessOutputBuffersThread mOutputThread = null;

    /**
     * Private copies of the codec config data, reused by configureMediaFormat whenever
     * onSurfaceTextureUpdated rebuilds the codec at a new size.
     */
    private ByteBuffer mPpsBuff;
    private ByteBuffer mSpsBuff;

    /**
     * Size used for the MediaFormat until a surface texture update or a decoder output format
     * change replaces it.
     */
    private AndroidCaptureManager.Resolution mResolution = new AndroidCaptureManager.Resolution(320, 240);
    /**
     * Cleared on each start so the first output format change after a start always reaches the
     * renderer, even when its size equals mResolution.
     */
    private Boolean mResolutionFoundFromDecode = false;

    private int mNumTransientErrors = 0;
    private int mLastCodecError = CODEC_ERROR_TYPE_NO_ERROR;

    private int mQueuedFrameCount = 0;
    /**
     * Reset on each start and incremented for every output buffer the thread receives, including
     * the end-of-stream buffer.
     */
    private int mDecodedFrameCount = 0;

    private PerfTimer mOutputTimer = new PerfTimer("DecoderDequeueOutput");

    /**
     * Creates the first non-encoder codec that lists video/avc. Returns false on an emulator, when
     * a codec already exists, or when creation throws; a throw also records a FATAL error. A null
     * name from selectCodec is passed on unchanged.
     */
    public synchronized boolean prepareDecoder() {

        if (Device.isDeviceEmulator()) {
            Log.e(TAG, "prepareDecoder: not supported on emulator");
            return false;
        }

        if (null != mDecoder) {
            CLogger.Error("AndroidDecoder.prepareDecoder: decoder already prepared!");
            return false;
        }

        MediaCodecInfo codecInfo = selectCodec(MIME_TYPE);
        String name = codecInfo == null ? null : codecInfo.getName();

        try {
            mDecoder = MediaCodec.createByCodecName(name);
        } catch (Exception ex) {
            setLastCodecError(CODEC_ERROR_TYPE_FATAL);
            CLogger.Error("AndroidDecoder.PrepareDecoder: exception " + ex.toString());
            return false;
        }

        return true;
    }

    /**
     * configure reads the decoder surface texture through the renderer, so this tells callers
     * whether configure can find one.
     */
    public synchronized boolean glResourcesReady() {

        return ((AndroidCaptureManager.getAndroidRenderer() != null) &&
                (AndroidCaptureManager.getAndroidRenderer().getDecoderSurfaceTexture() != null));
    }

    /**
     * Needs a prepared codec that is not running. A failed configure of the codec releases both
     * codec and surface, so prepareDecoder must run again before the next configure.
     */
    public synchronized boolean configure(byte[] sps, byte[] pps) {

        if (Device.isDeviceEmulator()) {
            Log.e(TAG, "configure: not supported on emulator");
            return false;
        }

        if (null == mDecoder) {
            CLogger.Error("AndroidDecoder.configure: decoder not prepared!");
            return false;
        }

        if ((null != mOutputThread) && mOutputThread.isRunning()) {
            CLogger.Error("AndroidDecoder.configure: decoder already running!");
            return false;
        }

        SurfaceTexture surfaceTexture = AndroidCaptureManager.getAndroidRenderer().getDecoderSurfaceTexture();

        if (null == surfaceTexture) {
            CLogger.Error("AndroidDecoder.configure: no decoder surface texture available");
            return false;

        } else {

            // keep private copies of the codec config data
            mSpsBuff = ByteBuffer.allocate(sps.length);
            // put leaves each buffer's position at its end; configureMediaFormat rewinds them
            // before use.
            mSpsBuff.put(sps);

            mPpsBuff = ByteBuffer.allocate(pps.length);
            mPpsBuff.put(pps);

            configureMediaFormat();

            // Registers this object so size changes of the texture reach onSurfaceTextureUpdated
            // and rebuild the codec.
            AndroidCaptureManager.getAndroidRenderer().setDecoderSurfaceTextureListener(this);

            // Releases the surface from an earlier configure so only one Surface is held at a
            // time.
            if (null != mSurface) {
                mSurface.release();
                mSurface = null;
            }

            try {
                mSurface = new Surface(surfaceTexture);
            } catch (IllegalArgumentException ex) {
                CLogger.Error(String.format("AndroidDecoder.configure: IllegalArgumentException creating Surface: surfaceTexture: %s, Ex: %s", surfaceTexture, ex.toString()));
                return false;
            } catch (Surface.OutOfResourcesException ex) {
                CLogger.Error(String.format("AndroidDecoder.configure: OutOfResourcesException creating Surface, Ex: %s", ex.toString()));
                return false;
            }

            // Clearing the error here also resets the transient streak before the new
            // configuration.
            setLastCodecError(CODEC_ERROR_TYPE_NO_ERROR);

            try {
                mDecoder.configure(mFormat, mSurface, null, 0);
            } catch (Exception ex) {
                CLogger.Error("AndroidDecoder.configure: Exception configuring decoder: " + ex.toString());
                // The codec is released before the FATAL code is recorded; releaseDecoder leaves
                // the error code alone.
                releaseDecoder();
                setLastCodecError(CODEC_ERROR_TYPE_FATAL);
                return false;
            }

            return true;
        }
    }

    /**
     * Builds the format at the current mResolution with SPS as csd-0 and PPS as csd-1. Without the
     * rewinds, a 10-byte SPS just written by put would sit at position 10 with 0 bytes remaining.
     */
    private void configureMediaFormat() {
        mFormat = MediaFormat.createVideoFormat(MIME_TYPE, mResolution.Width, mResolution.Height);
        mSpsBuff.rewind();
        mPpsBuff.rewind();
        mFormat.setByteBuffer("csd-0", mSpsBuff);
        mFormat.setByteBuffer("csd-1", mPpsBuff);
    }

    /**
     * Needs a prepared and configured codec with no running output thread. If codec start throws
     * and handleCodecException does not report success, codec and surface are released; either way
     * start returns false and no output thread is launched.
     */
    public synchronized boolean start() {

        if (Device.isDeviceEmulator()) {
            Log.e(TAG, "start: not supported on emulator");
            return false;
        }


        if ((null == mDecoder) ){
            CLogger.Error("AndroidDecoder.start: decoder not prepared!");
            return false;
        }
        if((mSurface == null) || (mFormat == null)) {
            CLogger.Error("AndroidDecoder.start: decoder not configured!");
            return false;
        }

        if ((null != mOutputThread) && mOutputThread.isRunning()){
            CLogger.Error("AndroidDecoder.start: decoder already running!");
            return false;
        }

        try {
            mDecoder.start();
        } catch (Exception ex) {
            CLogger.Error("AndroidDecoder.start: Exception starting decoder: " + ex.toString());
            if (!handleCodecException(ex, "Start")) {
                releaseDecoder();
            }
            return false;
        }

        // Input buffers exist only once the codec has started, so they are fetched here, not in
        // configure.
        mDecoderInputBuffers = mDecoder.getInputBuffers();

        setLastCodecError(CODEC_ERROR_TYPE_NO_ERROR);

        // Decode mode is switched on in the renderer before the output thread begins releasing
        // frames to the surface.
        AndroidCaptureManager.getAndroidRenderer().enableDecode(true);

        mDecodedFrameCount = 0;
        mResolutionFoundFromDecode = false;

        // Each start gets a fresh output thread object.
        mOutputThread = new ProcessOutputBuffersThread();
        mOutputThread.start();

        return true;
    }

    /**
     * Sends end-of-stream and waits up to about a second, stops the thread if it is still alive,
     * stops the codec (exceptions only logged), optionally turns renderer decode off, then
     * releases codec and surface. After this, prepareDecoder and configure must run again before
     * start.
     */
    public synchronized boolean stop(boolean keepGlDecodeEnabled) {

        if (Device.isDeviceEmulator()) {
            Log.e(TAG, "stop: not supported on emulator");
            return false;
        }


        if ((null == mOutputThread) || (null == mDecoder)){
            CLogger.Error("AndroidDecoder.stop: decoder not running!");
            return false;
        }

        signalEndOfStream(true);

        if(isRunning()) {
            // Reached only when the thread outlived the end-of-stream wait.
            mOutputThread.stop(-1);
            mOutputThread = null;
        }

        try {
            mDecoder.stop();
        } catch (Exception ex) {
            CLogger.Error("AndroidDecoder.stop: Exception stopping decoder: " + ex.toString());
        }

        if (!keepGlDecodeEnabled) {
            AndroidCaptureManager.getAndroidRenderer().enableDecode(false);
        }

        releaseDecoder();

        return true;
    }

    public synchronized boolean isRunning() {
        return ((null != mOutputThread) && mOutputThread.isRunning());
    }

    /**
     * timeoutUs is passed unchanged to dequeueInputBuffer. A negative index, such as on timeout,
     * yields null, as do a stopped thread, a null buffer array, or an exception, which goes to
     * handleCodecException. The returned buffer carries its codec index, which queueInputBuffer
     * must get back.
     */
    public synchronized DecodeFrameBuffer getNextInputBuffer(long timeoutUs) {
        int index = -1;

        if (!isRunning()) {
            CLogger.Warn("AndroidDecoder.getNextInputBuffer: decoder thread not running!");
            return null;
        }

        if (null == mDecoderInputBuffers) {
            CLogger.Error("AndroidDecoder.getNextInputBuffer: input buffers array null!");
            return null;
        }

        try {
            index = mDecoder.dequeueInputBuffer(timeoutUs);
        } catch (Exception ex) {
            CLogger.Error("AndroidDecoder.getNextInputBuffer: Exception dequeueInputBuffer: " + ex.toString());
            handleCodecException(ex, "getNextInputBuffer.dequeueInputBuffer");
            return null;
        }
        setLastCodecError(CODEC_ERROR_TYPE_NO_ERROR);

        if (index  >= 0) {
            ByteBuffer buff = mDecoderInputBuffers[index];
            // clear sets position 0 and limit to capacity so the caller writes from the start of
            // the buffer.
            buff.clear();
            return new DecodeFrameBuffer(index, buff, 0, 0);

        } else {
            CLogger.Debug("AndroidDecoder.getNextInputBuffer: dequeueing buffer error or time out: " + index);
        }

        return null;
    }

    /**
     * Submits mSize bytes from offset 0 with the buffer's timestamp. End-of-stream wins over
     * config when both flags are set, and a null buffer is ignored.
     */
    public synchronized void queueInputBuffer(DecodeFrameBuffer buff){

        if (!isRunning()) {
            CLogger.Warn("AndroidDecoder.queueInputBuffer: decoder thread not running!");
            return;
        }

        if (null != buff) {
            int flags = 0;
            if (buff.mIsEndOfStream) {
                flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            } else if (buff.mIsConfigData) {
                flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
            }

            try {
                mDecoder.queueInputBuffer(buff.mBufferIndex, 0, buff.mSize, buff.mTimestampUs, flags);
            } catch (Exception ex) {
                CLogger.Error("AndroidDecoder.queueInputBuffer: Exception queueInputBuffer: " + ex.toString());
                handleCodecException(ex, "queueInputBuffer");
                return;
            }
            setLastCodecError(CODEC_ERROR_TYPE_NO_ERROR);

            // counts every frame ever queued
            ++mQueuedFrameCount;
        }
    }

    /**
     * Read-and-clear: a second call with no new error in between returns NO_ERROR. It writes the
     * field directly, so the transient streak count is untouched.
     */
    public synchronized int getLastCodecError() {
        int error = mLastCodecError;
        mLastCodecError = CODEC_ERROR_TYPE_NO_ERROR;
        return error;
    }

    /**
     * Runs on the caller's thread while holding this object's monitor. Waiting on eosLock releases
     * only that lock, and the output thread's onStop notifies through the same lock.
     */
    private synchronized void  signalEndOfStream(boolean waitForCompletion) {

        if (!isRunning()) {
            return;
        }

        // 10000 µs gives a 10 ms wait for a free input buffer; on failure no end-of-stream is sent
        // and no wait happens.
        DecodeFrameBuffer buff = getNextInputBuffer(10000);
        if (null != buff) {
            buff.mIsEndOfStream = true;
            queueInputBuffer(buff);

            if (waitForCompletion) {
                // wait up to 1 sec for the output thread to exit, also gets notified when it stops
                synchronized (mOutputThread.eosLock) {
                    int attempts = 0;
                    int maxAttempts = 10;
                    // Each timed wait counts one attempt, so 10 attempts of 100 ms bound the wait
                    // to about one second.
                    while (isRunning() && attempts < maxAttempts) {
                        try {
                            mOutputThread.eosLock.wait(100);
                            ++attempts;
                        } catch (InterruptedException ex) {
                            CLogger.Error("AndroidDecoder.signalEndOfStream: wait exception: " + ex);
                        }
                    }

                    if (isRunning()) {
                        CLogger.Warn("AndroidDecoder.signalEndOfStream: output thread did not exit");
                    }
                }
            }

        } else {
            CLogger.Warn("AndroidDecoder.signalEndOfStream: failed to get input buffer");

        }
    }

    /**
     * Called when the decoder texture reports a video size, and ignored until configure has
     * produced a codec, format and surface. A running codec gets end-of-stream, flush and stop,
     * and its thread is stopped. Codec and surface are then replaced and configured at the new
     * size, and the codec and the same thread object are restarted only if they were running
     * before.
     */
    @Override
    public synchronized void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture, int videoWidth, int videoHeight) {

        if ((mDecoder == null) || (mFormat == null) || (mSurface == null)) {
            return;
        }

        boolean running = false;

        if ((null != mOutputThread) && mOutputThread.isRunning()) {
            running = true;
        }

        // Stored first so configureMediaFormat below builds the format at the new size.
        mResolution = new AndroidCaptureManager.Resolution(videoWidth, videoHeight);

        if(running) {
            signalEndOfStream(true);
        }

        // Stays null if the rebuild returns early, so getNextInputBuffer returns null until a
        // later start.
        mDecoderInputBuffers = null;

        if (running) {
            try {
                mDecoder.flush();
            } catch (IllegalStateException ex) {
                CLogger.Error("AndroidDecoder.onSurfaceTextureUpdate: Exception on flush: " + ex.toString());
            }

            try {
                mDecoder.stop();
            } catch (IllegalStateException ex) {
                CLogger.Error("AndroidDecoder.onSurfaceTextureUpdate: Exception on stop: " + ex.toString());
            }

            if (isRunning()) {
                mOutputThread.stop(-1);
            }
        }

        // The old codec and surface are released whether or not the codec was running.
        mDecoder.release();
        mSurface.release();

        mSurface = new Surface(surfaceTexture);

        // Same codec choice as prepareDecoder, so the rebuilt decoder is the same component.
        MediaCodecInfo codecInfo = selectCodec(MIME_TYPE);
        String name = codecInfo == null ? null : codecInfo.getName();

        try {
            mDecoder = MediaCodec.createByCodecName(name);
        } catch (Exception ex) {
            // The old codec is released, so none is left; prepareDecoder can make a new one.
            mDecoder = null;
            setLastCodecError(CODEC_ERROR_TYPE_FATAL);
            CLogger.Error("AndroidDecoder.onSurfaceTextureUpdate: exception " + ex.toString());
            return;
        }

        try {
            // Reuses the SPS/PPS stored by configure together with the resolution set above.
            configureMediaFormat();
            mDecoder.configure(mFormat, mSurface, null, 0);
        } catch (IllegalStateException | IllegalArgumentException ex) {
            CLogger.Error("AndroidDecoder.onSurfaceTextureUpdate: Exception on configure: " + ex.toString());
            setLastCodecError(CODEC_ERROR_TYPE_FATAL);
            return;
        }

        if (running) {
            try {
                mDecoder.start();
                mDecoderInputBuffers = mDecoder.getInputBuffers();
                setLastCodecError(CODEC_ERROR_TYPE_NO_ERROR);
            } catch (IllegalStateException ex) {
                CLogger.Error("AndroidDecoder.onSurfaceTextureUpdate: Exception on start: " + ex.toString());
                setLastCodecError(CODEC_ERROR_TYPE_FATAL);
            }

            mOutputThread.start();
        }
    }

    /**
     * Every code except TRANSIENT ends the streak. Example: three transient exceptions, then a
     * successful queueInputBuffer records NO_ERROR and mNumTransientErrors drops from 3 to 0.
     */
    private void setLastCodecError(int error) {

        mLastCodecError = error;

        // if this isn't a transient codec exception, reset count to allow a new transient error streak
        if (CODEC_ERROR_TYPE_TRANSIENT != error) {

            mNumTransientErrors = 0;
        }
    }

    /**
     * Leaves mFormat and the SPS/PPS copies in place; start checks mDecoder first, so it reports
     * "not prepared" after this.
     */
    private void releaseDecoder() {
        if (null != mDecoder) {
            mDecoder.release();
            mDecoder = null;
        }

        mDecoderInputBuffers = null;

        if(null != mSurface) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * Runs on the output thread. With all four crop keys the bounds are inclusive: crop-left 0 and
     * crop-right 1919 give width 1920, and crop-top 0 and crop-bottom 1079 give height 1080.
     * Otherwise the plain width and height keys are used. A missing key throws into the catch and
     * records FATAL.
     */
    private void handleOutputFormatChanged(MediaFormat outputFormat) {
        if (null != outputFormat) {

            try {
                int width, height;
                boolean hasCrop = (outputFormat.containsKey("crop-right") &&
                        outputFormat.containsKey("crop-left") && outputFormat.containsKey("crop-top") &&
                        outputFormat.containsKey("crop-bottom"));

                if (hasCrop) {
                    width = outputFormat.getInteger("crop-right") + 1 - outputFormat.getInteger("crop-left");
                } else {
                    width = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                }

                if (hasCrop) {
                    height = outputFormat.getInteger("crop-bottom") + 1 - outputFormat.getInteger("crop-top");
                } else {
                    height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                }

                // also update if the resolution hasn't yet been taken from the decoder output
                if ((width != mResolution.Width) || (height != mResolution.Height) || !mResolutionFoundFromDecode) {
                    mResolutionFoundFromDecode = true;
                    mResolution = new AndroidCaptureManager.Resolution(width, height);
                    AndroidCaptureManager.getAndroidRenderer().setDecoderResolution(width, height);
                }

            } catch (Exception ex) {
                CLogger.Error(String.format("AndroidDecoder.handleOutputFormatChanged: error recreating output resources, exception %s", ex));
                setLastCodecError(CODEC_ERROR_TYPE_FATAL);
            }
        }
    }

    /**
     * Drains codec output on its own thread; doTask handles one output event per call and marks
     * the thread stopped when the end-of-stream buffer arrives.
     */
    private class ProcessOutputBuffersThread extends RepeatingTaskThread {

        /**
         * Used only as a plain monitor through synchronized, wait and notify, never through its
         * lock methods.
         */
        public ReentrantLock eosLock = new ReentrantLock();

        public ProcessOutputBuffersThread() {
            super("DecoderOutputBuffersThread");
        }

        @Override
        protected void  onStart() {

        }

        @Override
        protected void onStop() {
            // wake up anyone waiting in signalEndOfStream
            synchronized (eosLock) {
                eosLock.notify();
            }
        }

        /**
         * An IllegalStateException from dequeue goes to handleCodecException, then a 10 ms sleep
         * comes before returning.
         */
        @Override
        protected void doTask() {

            int outIndex;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            try {
                outIndex = mDecoder.dequeueOutputBuffer(info, OUTPUT_BUFFER_TIMEOUT_US);
            } catch (IllegalStateException ex) {
                handleCodecException(ex, "ProcessOutputBuffersThread.dequeueOutputBuffer");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex2) {
                    CLogger.Error("ProcessOutputBuffersThread: Exception Thread.sleep: " + ex2.toString());
                }
                return;
            }

            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {

                // The new format is read right after the change event, on this thread.
                handleOutputFormatChanged(mDecoder.getOutputFormat());

            } else if ((outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) || (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)) {

                // nothing to do for these

            } else if (outIndex >= 0) {

                // mRunning is cleared before the release below, so the end-of-stream buffer is
                // dropped rather than rendered.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mRunning = false;
                }

                ++mDecodedFrameCount;

                try {
                    // The second argument is the render flag: true draws the frame to the surface,
                    // false just returns the buffer.
                    mDecoder.releaseOutputBuffer(outIndex, mRunning);
                } catch (Exception ex) {
                    handleCodecException(ex, "ProcessOutputBuffers.releaseOutputBuffer");
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex2) {
                        CLogger.Error("ProcessOutputBuffersThread: Exception Thread.sleep: " + ex2.toString());
                    }
                    return;
                }
            }
        }

    }

    // returns the first decoder that supports the MIME type, or null if none is found
    private static MediaCodecInfo selectCodec(String mimeType) {
        // Scans codecs in MediaCodecList order, skips encoders and compares types
        // case-insensitively, so the first matching decoder wins.
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        CLogger.Error(String.format("AndroidDecoder.selectCodec: couldn't find codec for MIME type %s", mimeType));
        return null;
    }

    // returns true if the exception was transient or the codec was successfully restarted
    private boolean handleCodecException( Exception ex, String source) {
        // Without a codec nothing is classified or recorded, and the caller sees false.
        if (null == mDecoder) {
            Log.w(TAG, "handleCodecException: decoder not created");
            return false;
        }

        int errorType = CODEC_ERROR_TYPE_NO_ERROR;

        boolean recoverable = false;
        boolean transientErr = false;

        writeExceptionInfoToLog(source, ex);

        MediaCodec.CodecException ce = null;

        // Exceptions other than CodecException, such as IllegalStateException, count as neither
        // recoverable nor transient and end as FATAL.
        if (ex instanceof MediaCodec.CodecException) {
            ce = (MediaCodec.CodecException)ex;
            recoverable = ce.isRecoverable();
            transientErr = ce.isTransient();
        }

        boolean result = false;

        if (transientErr) {
            ++mNumTransientErrors;
            setLastCodecError(CODEC_ERROR_TYPE_TRANSIENT);
            CLogger.Info(String.format("AndroidDecoder.handleCodecException: transient codec exception, %d consecutive",
                    mNumTransientErrors));
            result = true;
        }

        // reaching MAX_CONSECUTIVE_TRANSIENT_ERRORS also triggers a codec restart
         if ((recoverable && (mFormat != null) && (null != mSurface)) ||
                (MAX_CONSECUTIVE_TRANSIENT_ERRORS <= mNumTransientErrors)) {

            // Restarts the same codec instance with the stored format and surface. Example: the
            // 25th transient exception raises mNumTransientErrors to 25, the restart runs, and
            // recording RECOVERABLE resets the count to 0.
            try {
                CLogger.Info("AndroidDecoder.handleCodecException: recoverable codec exception, reconfigure and restart codec");

                mDecoder.stop();
                mDecoder.configure(mFormat, mSurface, null, 0);

                mDecoder.start();
                mDecoderInputBuffers = mDecoder.getInputBuffers();

                errorType = CODEC_ERROR_TYPE_RECOVERABLE;
                result = true;
            } catch (Exception ex2) {
                CLogger.Error(String.format("AndroidDecoder.handleCodecException: could not recover from codec error, exception %s", ex2));
                errorType = CODEC_ERROR_TYPE_FATAL;
                result = false;
            }
            // This code replaces the TRANSIENT one set above.
            setLastCodecError(errorType);

        } else if (!transientErr) {
             // A transient error short of the restart keeps its streak and its error type.
             CLogger.Error(String.format("AndroidDecoder.handleCodecException: unrecoverable codec exception %s", ex));
             setLastCodecError(CODEC_ERROR_TYPE_FATAL);
        }

         return result;
    }

    /**
     * Logs the exception, CodecException details when present, and each cause in the chain,
     * numbered from depth 0.
     */
    private void writeExceptionInfoToLog(String source, Exception ex){
        MediaCodec.CodecException ce = null;
        if (ex instanceof MediaCodec.CodecException) {
            ce = (MediaCodec.CodecException)ex;
        }

        CLogger.Info(String.format("AndroidDecoder: %s: Exception: %s", source, ex.toString()));
        if (null != ce) {
            CLogger.Info(String.format("%s: CodecException: %s, isRecoverable: %b, isTransient: %b, errorCode: %d, diagnosticInfo: %s",
                    source, ce.toString(), ce.isRecoverable(), ce.isTransient(), ce.getErrorCode(), ce.getDiagnosticInfo()));
        }
        CLogger.Info(String.format("%s: message: %s, cause: %s, stack: %s",
                source, ex.getMessage(), ex.getCause(), OclUtils.getStackString(ex)));

        Throwable cause = ex.getCause();
        int depth = 0;
        while (null != cause) {
            CLogger.Info(String.format("%s: Cause[%d]: message: %s, cause: %s, stack: %s",
                    source, depth, cause.getMessage(), cause.getCause(), OclUtils.getStackString(cause)));
            ++depth;
            cause = cause.getCause();
        }
    }
}
