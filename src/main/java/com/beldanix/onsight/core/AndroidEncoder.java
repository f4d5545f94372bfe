/*
 * Wraps a MediaCodec H.264 encoder for the core. start picks the first listed encoder for
 * video/avc and configures it from the stored EncoderConfig and the device profile. It then hands
 * this object, and in surface mode the codec's input surface, to the renderer, which feeds frames
 * by drawing to that surface or by calling encode with YUV buffers. The core pulls output with
 * getNextEncodedFrame and hands each buffer back with releaseEncodedFrame. mRunning is volatile
 * because the pull and release paths are not synchronized, while start, stop's teardown, setConfig
 * and encode share the instance lock.
 */
package com.beldanix.onsight.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Device;

import java.nio.ByteBuffer;

/**
 * H.264 encoder for the core. The renderer feeds it, either through the codec's input surface or
 * through YUV byte buffers (encode), and the core pulls the output with getNextEncodedFrame.
 */
public class AndroidEncoder {

    private static final String MIME_TYPE = "video/avc";
    /**
     * Value of the profile's encodingMethod that selects feeding through the codec's input
     * surface; any other value selects YUV byte buffers.
     */
    private static final int ENCODING_METHOD_SURFACE = 0;
    private static final int YUV_OFFSET_ALIGNMENT = 2048;

    private EncoderConfig mConfig = null;
    private MediaCodec mEncoder = null;
    private Surface mInputSurface = null;
    private int mColorFormat = 0;
    /**
     * Read without the lock by isRunning, getNextEncodedFrame and releaseEncodedFrame, so it is
     * volatile to make start and stop visible to those threads.
     */
    private volatile boolean mRunning = false;

    /**
     * Keeps a copy; it takes effect the next time start runs.
     */
    public synchronized void setConfig(EncoderConfig config) {
        mConfig = new EncoderConfig(config);
    }

    public synchronized EncoderConfig getConfig() {
        // Returns the stored copy itself, so a caller that changes it changes what the next start
        // reads.
        return mConfig;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public synchronized boolean start() {
        AndroidRenderer renderer = AndroidCaptureManager.getAndroidRenderer();
        if (mConfig == null || renderer == null) {
            CLogger.Error("AndroidEncoder.start: no configuration or renderer");
            return false;
        }
        // A second start while running reports success without reconfiguring; a new configuration
        // only applies after stop and start.
        if (mRunning) {
            return true;
        }

        Device.Profile profile = Device.getProfile();
        boolean useSurface = profile.encodingMethod() == ENCODING_METHOD_SURFACE;
        int width = mConfig.mResolution.Width;
        int height = mConfig.mResolution.Height;

        try {
            MediaCodecInfo codecInfo = selectCodec(MIME_TYPE);
            if (codecInfo == null) {
                return false;
            }
            // Surface mode tells the codec its input comes through the surface. Otherwise a YUV
            // 4:2:0 format is chosen, and selectColorFormat can throw, which the catch below turns
            // into a false return.
            mColorFormat = useSurface ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                    : selectColorFormat(codecInfo, profile.encodingInputColorFormat());

            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mConfig.mBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mConfig.mEncodeFrameRate);
            // MediaFormat reads KEY_I_FRAME_INTERVAL as seconds between key frames, so mGopSize is
            // taken in seconds here.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mConfig.mGopSize);
            format.setInteger(MediaFormat.KEY_PROFILE, profile.getEncoderProfile());
            format.setInteger(MediaFormat.KEY_LEVEL, profile.getEncoderProfileLevel());

            mEncoder = MediaCodec.createByCodecName(codecInfo.getName());
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec only allows createInputSurface after configure and before start, which is
            // why it sits between the two.
            if (useSurface) {
                mInputSurface = mEncoder.createInputSurface();
            }
            mEncoder.start();
        } catch (Exception ex) {
            CLogger.Error("AndroidEncoder.start: exception " + ex.toString());
            // Frees a partly built codec and surface so the next start begins from nothing;
            // mRunning stays false.
            releaseEncoder();
            return false;
        }

        // Set before startEncode so the renderer's first encode calls are not dropped by encode's
        // mRunning check.
        mRunning = true;
        // BufferEncoder and SurfaceEncoder take width, height and frame rate in that order.
        renderer.startEncode(this, mInputSurface, width, height, mConfig.mEncodeFrameRate);
        return true;
    }

    /**
     * Stops the renderer's input first, so nothing is queued to a codec that is stopping.
     */
    public boolean stop() {
        AndroidRenderer renderer = AndroidCaptureManager.getAndroidRenderer();
        if (mRunning && renderer != null) {
            renderer.stopEncode();
        }

        synchronized (this) {
            // A stop without a running encoder, including a second stop, reports success and
            // touches nothing.
            if (!mRunning) {
                return true;
            }
            mRunning = false;

            boolean success = true;
            try {
                // In surface mode end of stream is signalled on the surface. In buffer mode an
                // empty buffer flagged END_OF_STREAM is queued, but only if an input buffer is
                // free at once; otherwise no flush is sent.
                if (Device.getProfile().flushEncoderOnStop()) {
                    if (mInputSurface != null) {
                        mEncoder.signalEndOfInputStream();
                    } else {
                        int index = mEncoder.dequeueInputBuffer(0);
                        if (index >= 0) {
                            mEncoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    }
                }
                mEncoder.stop();
            } catch (Exception ex) {
                CLogger.Error("AndroidEncoder.stop: exception " + ex.toString());
                success = false;
            }
            // Runs even when stop threw, so the next start always creates a new codec.
            releaseEncoder();
            return success;
        }
    }

    /**
     * One output buffer, codec config included, or null when none came within the timeout. When
     * not running this waits out the timeout, so polling callers do not spin.
     */
    public EncodedFrame getNextEncodedFrame(int timeoutMs) {
        // stop can release the codec at any moment, so the field is read once. An exception from a
        // codec released mid-call ends in the catch below as a null frame.
        MediaCodec encoder = mEncoder;
        if (!mRunning || encoder == null) {
            try {
                Thread.sleep(timeoutMs, 0);
            } catch (InterruptedException ex) {
            }
            return null;
        }

        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index;
            // Format and buffer changes are reported at once and carry no data.
            do {
                // The timeout is in microseconds, so 1000 ms becomes 1,000,000. Each format or
                // buffer change restarts the full wait.
                index = encoder.dequeueOutputBuffer(info, timeoutMs * 1000L);
            } while (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED);
            // INFO_TRY_AGAIN_LATER and any other negative code mean no frame.
            if (index < 0) {
                return null;
            }
            // The slice spans only the bytes the codec wrote, from info.offset to info.offset +
            // info.size. The index is kept so releaseEncodedFrame can return the buffer. The slice
            // shares the codec's memory, so its data holds only until that release.
            ByteBuffer buffer = encoder.getOutputBuffer(index);
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            return new EncodedFrame(index, buffer.slice(), info.size);
        } catch (Exception ex) {
            CLogger.Warn("AndroidEncoder.getNextEncodedFrame: exception " + ex.toString());
            return null;
        }
    }

    public void releaseEncodedFrame(EncodedFrame frame) {
        MediaCodec encoder = mEncoder;
        // After stop the codec and all its buffers are already released, so a late release is
        // ignored.
        if (mRunning && encoder != null && frame != null) {
            try {
                encoder.releaseOutputBuffer(frame.mBufferIndex, false);
            } catch (Exception ex) {
                CLogger.Warn("AndroidEncoder.releaseEncodedFrame: exception " + ex.toString());
            }
        }
    }

    /**
     * Copies one YUV frame into a free input buffer; the frame is dropped when none is free.
     */
    public synchronized void encode(ByteBuffer yuv, long presentationTimeUs) {
        if (!mRunning) {
            return;
        }
        try {
            // A timeout of 0 never blocks the renderer; with no free input buffer the frame is
            // dropped.
            int index = mEncoder.dequeueInputBuffer(0);
            if (index < 0) {
                return;
            }
            ByteBuffer input = mEncoder.getInputBuffer(index);
            input.clear();
            // The duplicate leaves the caller's position and limit untouched, and rewind copies
            // from the buffer's start wherever the caller left it.
            ByteBuffer frame = yuv.duplicate();
            frame.rewind();
            // A frame larger than the input buffer is cut to the buffer's capacity. For example, a
            // 640x360 frame in 4:2:0 is 345,600 bytes.
            int size = Math.min(frame.remaining(), input.remaining());
            frame.limit(size);
            input.put(frame);
            mEncoder.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
        } catch (Exception ex) {
            CLogger.Warn("AndroidEncoder.encode: exception " + ex.toString());
        }
    }

    /**
     * Rounds value up to a multiple of alignment, e.g. 1080 aligned to 16 is 1088.
     */
    public static int align(int value, int alignment) {
        // Integer division does the rounding, and a value already on a multiple stays put: 1088
        // aligned to 16 is 1088.
        return ((value + alignment - 1) / alignment) * alignment;
    }

    /**
     * Bytes that bring the Y plane up to a multiple of 2048 on profiles that use YUV offsets.
     */
    public int getUVOffset(int alignedWidth, int alignedHeight) {
        if (!Device.getProfile().encodingUseYuvOffsets()) {
            return 0;
        }
        // Example: 640x360 gives 230,400 bytes, which leaves a remainder of 1024 against 2048, so
        // the offset is 1024. The outer modulo makes an exact multiple such as 1920x1088 give 0
        // rather than 2048.
        int ySize = alignedWidth * alignedHeight;
        return (YUV_OFFSET_ALIGNMENT - ySize % YUV_OFFSET_ALIGNMENT) % YUV_OFFSET_ALIGNMENT;
    }

    public boolean isSemiPlanarYUV() {
        return mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                || mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
    }

    /**
     * Both fields are nulled, so repeated calls are harmless.
     */
    private void releaseEncoder() {
        if (mEncoder != null) {
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }

    // the profile's input colour format, or else the first YUV 4:2:0 format the codec lists
    private static int selectColorFormat(MediaCodecInfo codecInfo, int profileFormat) {
        // A nonzero profile format is used without checking that the codec lists it.
        if (profileFormat != 0) {
            return profileFormat;
        }
        // The codec's own list order decides among the four accepted YUV 4:2:0 formats.
        for (int format : codecInfo.getCapabilitiesForType(MIME_TYPE).colorFormats) {
            switch (format) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                    return format;
            }
        }
        throw new IllegalStateException("no YUV 4:2:0 input format for " + codecInfo.getName());
    }

    // returns the first encoder that supports the MIME type, or null if none is found
    private static MediaCodecInfo selectCodec(String mimeType) {
        // The first encoder in MediaCodecList order whose type matches, ignoring case, is used,
        // even if later encoders also support it.
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!codecInfo.isEncoder()) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        CLogger.Error(String.format("AndroidEncoder.selectCodec: couldn't find codec for MIME type %s", mimeType));
        return null;
    }
}
