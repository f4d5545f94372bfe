/*
 * Plays mono PCM audio that native code supplies through JNI, using an Android AudioTrack in
 * streaming mode. A successful initialize builds the track and must come before start. start then
 * launches a worker thread that loops: it asks native code to fill the play buffer, writes those
 * bytes to the track, and keeps a count of samples still queued. stop clears the playing flag,
 * stops and flushes the track, and joins that thread. The queued-sample count is shared between
 * threads under mSampleLock. The optional WAV mirror of written audio is guarded by mSaveLock.
 */
package com.beldanix.onsight.streams;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Device;
import com.beldanix.onsight.supportclasses.OclAudioManager;
import com.beldanix.onsight.supportclasses.WAVFileWriter;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class AudioTrackJni {
    private static final String TAG = "AudioTrackJni";

    /**
     * Direct buffer holding one play period of samples; its contents are copied into
     * mTempPlayBuffer before each track write.
     */
    private ByteBuffer mPlayBuffer = null;
    private byte[] mTempPlayBuffer = null;
    /**
     * Bytes in one play period, derived in the constructor from rate, duration and sample width.
     */
    private int mPlayBufferSize = 0;
    private long mNativeId = 0;
    private int mSampleRate = 8000;
    private int mPlayDurationMs = 40;
    private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private AudioTrack mPlayer = null;
    /**
     * Size in bytes given to the AudioTrack; set to -1 when the most recent creation attempt
     * failed.
     */
    private int mPlayerBufSize = 0;

    private final int MAX_AUDIO_TRACK_INIT_TRIES = 10;

    private Thread mPlayerThread = null;
    private boolean mIsPlaying = false;
    private boolean mIsInitialized = false;
    private boolean mPlayoutInitialized = false;
    /**
     * Samples written to the track but not yet played, guarded by mSampleLock.
     */
    private int mBufferedSamples = 0;
    /**
     * Last 64-bit head position that getBufferedSamples measured against.
     */
    private long mPlayoutPosition = 0;
    /**
     * Times the 32-bit raw head position has been seen to wrap; it extends the head position to 64
     * bits.
     */
    private int mNumPlayheadWraps = 0;
    private long mLastRawPlayoutPosition = 0;
    private long mRawPlayoutPosition = 0;

    private WAVFileWriter mFileWriter = null;
    private String mPCMFileName = "";
    private boolean mIsSavingToFile = false;

    /**
     * Directory passed to every WAVFileWriter this class creates, shared by all instances.
     */
    public static String mPCMFilePath = "";

    /**
     * Guards mFileWriter so the player thread never writes to a writer that stopSavingToFile is
     * closing.
     */
    private Object mSaveLock = new Object();
    private Object mSampleLock = new Object();

    /**
     * Gets the native context, a request size in bytes and the queued-sample count; a positive
     * result is passed to playoutBuffer.
     */
    private native int PCMSinkFillPlayBuffer(long nativeContext, int requestSizeBytes, int bufferedSamples);
    /**
     * Reports a negative track write result to native code when the player thread exits on error.
     */
    private native void PCMSinkAudioTrackSetLastError(long nativeContext, int error);

    public AudioTrackJni(long nativeContext, int sampleRate, int playDurationMs, int bytesPerSample) {
        mNativeId = nativeContext;
        mSampleRate = sampleRate;
        mPlayDurationMs = playDurationMs;
        mAudioFormat = (1 == bytesPerSample ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT);

        // For example, 8000 Hz, 40 ms and 2 bytes per sample give 8000*40*2/1000 = 640 bytes.
        mPlayBufferSize = mSampleRate * mPlayDurationMs * bytesPerSample / 1000;

        try {
            mPlayBuffer = ByteBuffer.allocateDirect(mPlayBufferSize);
        }
        catch (IllegalArgumentException e) {
            CLogger.Error(String.format("AudioTrackJni.AudioTrackJni: Failed to create play buffer with error %s", e.getMessage()));
        }

        mTempPlayBuffer = new byte[mPlayBufferSize];
    }

    /**
     * Creates the track, retrying on failure, and returns its buffer size or -1; once initialized,
     * later calls just return the stored size.
     */
    private int initialize(int contentType) {
        if (mIsInitialized) {
            return mPlayerBufSize;
        }

        final int channels = AudioFormat.CHANNEL_OUT_MONO;
        int numTries = MAX_AUDIO_TRACK_INIT_TRIES;

        int minBufferSizeBytes = AudioTrack.getMinBufferSize(mSampleRate, channels, mAudioFormat);

        // The pre-decrement stops the loop when the counter reaches zero, so starting from 10
        // allows at most nine attempts.
        while (!mIsInitialized && --numTries > 0) {
            // Use at least three play buffers' worth of space in the track
            mPlayerBufSize = Math.max(minBufferSizeBytes, mPlayBufferSize * 3);

            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }

            // A new track starts its head at zero, so the queued count and raw positions are reset
            // to match.
            mBufferedSamples = 0;
            mLastRawPlayoutPosition = mRawPlayoutPosition = 0;

            try {
                OclAudioManager.getOclAudioManager().setAudioMode(Device.getProfile().getAudioMode());
                CLogger.Debug(String.format("AudioTrackJni.initialize: contentType = %d", contentType));

                // Speech content gets voice-communication usage; every other content type is
                // played as media.
                mPlayer = new AudioTrack(new AudioAttributes.Builder()
                        .setUsage((contentType == AudioAttributes.CONTENT_TYPE_SPEECH) ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                        .setContentType(contentType).build(),
                        new AudioFormat.Builder()
                                .setSampleRate(mSampleRate)
                                .setEncoding(mAudioFormat)
                                .setChannelMask(channels)
                                .build(),
                        mPlayerBufSize,
                        AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE);
            }
            catch (IllegalArgumentException e) {
                CLogger.Error(String.format("AudioTrackJni.initialize: failed to create AudioTrack with buf size %d, exception %s", mPlayerBufSize, e.getMessage()));
                mPlayerBufSize = -1;
            }

            if (mPlayer != null) {
                if (AudioTrack.STATE_INITIALIZED == mPlayer.getState()) {
                    // Integer division truncates the rate to whole thousands: 44100 becomes 44000
                    // and 8000 stays 8000. Only a successful notification-period call marks the
                    // track initialized.
                    final int periodMs = (mSampleRate / 1000) * 1000;
                    int retCode = mPlayer.setPositionNotificationPeriod(periodMs);

                    if (retCode != AudioTrack.SUCCESS) {
                        CLogger.Warn(String.format("AudioTrackJni.initialize: failed to set position notification period, error %d", retCode));
                    }
                    else {
                        mIsInitialized = true;
                    }
                }
                else {
                    CLogger.Error(String.format("AudioTrackJni.initialize: AudioTrack not in initialized state"));
                    mPlayerBufSize = -1;
                }
            }

            if (!mIsInitialized) {
                CLogger.Warn(String.format("AudioTrackJni.initialize: could not initialize AudioTrack, try again %d times", numTries));
            }
        }

        if (!mIsInitialized) {
            CLogger.Error(String.format("AudioTrackJni.initialize: could not initialize AudioTrack after %d tries", MAX_AUDIO_TRACK_INIT_TRIES - numTries));
        }

        return mPlayerBufSize;
    }

    /**
     * The file is closed and the player thread joined before the track is released, so the thread
     * never writes to a released track.
     */
    private void deinitialize() {
        stopSavingToFile();

        stop();

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        mPlayoutInitialized = false;
        mIsInitialized = false;
    }

    private boolean startPlayout() {
        if ((mIsInitialized) && (mPlayer != null)) {
            try {
                mPlayer.play();
                return true;
            }
            catch (IllegalStateException e) {
                CLogger.Error(String.format("AudioTrackJni.startPlayout: failed to start AudioTrack with exception %s", e.getMessage()));
                return false;
            }
        }

        return false;
    }

    private boolean pausePlayout() {
        if ((mIsInitialized) && (mPlayer != null)) {
            try {
                mPlayer.pause();
                return true;
            }
            catch (IllegalStateException e) {
                CLogger.Error(String.format("AudioTrackJni.pausePlayout: exception pausing playback: %s", e.getMessage()));
                return false;
            }
        }

        return false;
    }

    /**
     * The track is stopped only while it is playing, but queued data is flushed in every case;
     * false means only that stop threw.
     */
    private boolean stopPlayout() {
        boolean status = true;

        if (mPlayer != null) {
            if (AudioTrack.PLAYSTATE_PLAYING == mPlayer.getPlayState()) {
                try {
                    mPlayer.stop();
                }
                catch (IllegalStateException e) {
                    CLogger.Error(String.format("AudioTrackJni.stopPlayout: failed to stop audio track, error %s", e.getMessage()));
                    status = false;
                }
            }

            purgePlayoutBuffer();
        }

        return status;
    }

    /**
     * Does nothing if already saving and fails without a track. The file name comes from the
     * current local time, and the writer uses the track's sample width with one channel.
     */
    private boolean startSavingToFile() {
        if (mIsSavingToFile) {
            return true;
        }

        if (mPlayer == null)
            return false;

        DateFormat formatter = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
        Calendar calendar = Calendar.getInstance();
        String date = formatter.format(calendar.getTime());
        mPCMFileName = "Playback_" + date;

        synchronized (mSaveLock) {
            mFileWriter = new WAVFileWriter(mPCMFileName, mPCMFilePath, mSampleRate, (AudioFormat.ENCODING_PCM_8BIT != mAudioFormat) ? 2 : 1, 1);
            mIsSavingToFile = mFileWriter.open();
        }

        return mIsSavingToFile;
    }

    private boolean stopSavingToFile() {
        // The flag is cleared before the lock is taken so the player thread stops trying to save;
        // it still rechecks the writer under the lock.
        mIsSavingToFile = false;

        synchronized (mSaveLock) {
            boolean status = true;
            if (mFileWriter != null) {
                status = mFileWriter.close();
                mFileWriter = null;
            }
            return status;
        }
    }

    /**
     * A new thread is created only when not already playing; if the track refuses to play, the
     * playing state is undone and false is returned.
     */
    private boolean start() {
        if (!mIsInitialized) {
            return false;
        }

        if (!mIsPlaying) {
            mIsPlaying = true;
            mPlayerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    playerThreadRoutine();
                }
            });
        }

        if (!startPlayout()) {
            mIsPlaying = false;
            mPlayerThread = null;
        }
        else if (!mPlayerThread.isAlive()) {
            try {
                mPlayerThread.start();
            }
            catch (IllegalThreadStateException e) {
                CLogger.Error(String.format("AudioTrackJni.start: failed to start player thread with error %s", e.getMessage()));
                mIsPlaying = false;
            }
        }       

        return mIsPlaying;
    }

    private boolean stop() {
        if (!mIsInitialized) {
            return true;
        }

        // The flag is cleared first so the player thread's loop ends once its current native fill
        // returns.
        mIsPlaying = false;
        boolean status = stopPlayout();

        if ((mPlayerThread != null) && mPlayerThread.isAlive()) {
            try {
                // The join waits at most two seconds; the thread reference is dropped either way.
                mPlayerThread.join(2000);
            }
            catch (InterruptedException e) {
                CLogger.Warn(String.format("AudioTrackJni.stop: player thread failed to join with error %s", e.getMessage()));
                status = false;
            }
            mPlayerThread = null;
        }

        return status;
    }

    // Flushes the audio buffer and resets the playback head; only used when stopping playout.
    private boolean purgePlayoutBuffer() {
        if (mPlayer != null) {
            boolean status = true;
            int state = mPlayer.getState();

            if (AudioTrack.PLAYSTATE_PLAYING == state) {
                try {
                    mPlayer.pause();
                }
                catch (IllegalStateException e) {
                    status = false; // we still want to flush
                }
            }

            // Discards data queued in the track so playback restarts empty.
            mPlayer.flush();

            // The last raw position is zeroed before the head is read, so a head that restarts at
            // zero after the flush is not counted as a wrap.
            mLastRawPlayoutPosition = mRawPlayoutPosition = 0;
            mPlayoutPosition = getPlaybackHeadPosition();

            synchronized (mSampleLock) {
                mBufferedSamples = 0;
            }

            if (state != mPlayer.getState()) {
                try {
                    mPlayer.play();
                }
                catch (IllegalStateException e) {
                    status = false;
                }
            }

            return status;
        }

        return true;
    }

    private long getPlaybackHeadPosition() {
        long rawPos = mPlayer.getPlaybackHeadPosition();
        // AudioTrack returns the head as an int, which is treated here as an unsigned 32-bit frame
        // count.
        mRawPlayoutPosition = (rawPos & 0xFFFFFFFFL);

        // check if the raw value has wrapped around
        if (mRawPlayoutPosition < mLastRawPlayoutPosition) {
            ++mNumPlayheadWraps;
        }

        mLastRawPlayoutPosition = mRawPlayoutPosition;

        // For example, a last raw value of 0xFFFFFF00 followed by 0x100 counts one wrap and
        // returns 0x1_0000_0100. A wrap is only seen if this is called at least once per 2^32
        // frames.
        return mRawPlayoutPosition + ((long) mNumPlayheadWraps << 32);
    }

    /**
     * Subtracts the frames played since the last call from the queued count. A count of zero stays
     * zero rather than going below it.
     */
    private int getBufferedSamples() {
        synchronized (mSampleLock) {
            if (mPlayer != null) {
                long position = getPlaybackHeadPosition();
                // For example, 1920 queued and a head that advanced 640 frames leave 1280.
                mBufferedSamples = (0 == mBufferedSamples ? 0 : mBufferedSamples - (int) (position - mPlayoutPosition));
                mPlayoutPosition = position;
            }
            return mBufferedSamples;
        }
    }

    /**
     * Writes up to playSizeBytes bytes of the current period to the track. It returns the
     * queued-sample count, or the track's negative error code.
     */
    private int playoutBuffer(int playSizeBytes) {
        // The first call raises the calling thread to urgent-audio priority; a failure to do so is
        // ignored.
        if (!mPlayoutInitialized) {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            }
            catch (Exception e) {}

            mPlayoutInitialized = true;
        }

        if ((!mIsInitialized) || (mPlayBuffer == null) || (mPlayer == null)) {
            return 0;
        }

        try {
            // The relative get fills the whole temp array from the buffer's current position.
            mPlayBuffer.get(mTempPlayBuffer);
        }
        catch (BufferUnderflowException e) {
            // should never happen because PCMSinkFillPlayBuffer is given the right size to fill with samples
            CLogger.Warn(String.format("AudioTrackJni.playoutBuffer: underflow on play buffer, contains %d, want %d", mPlayBuffer.capacity(), mTempPlayBuffer.length));
        }

        // The value returned by the native fill sets how many bytes go to the track; a negative
        // result is an AudioTrack error code.
        int bytesWritten = mPlayer.write(mTempPlayBuffer, 0, playSizeBytes);

        // Resets the position so the next get reads the period from its start again.
        mPlayBuffer.rewind();

        if (bytesWritten >= 0) {
            // Only the bytes the track was given are saved.
            if (mIsSavingToFile) {
                synchronized (mSaveLock) {
                    // Saving may have stopped since the flag was read.
                    if (mFileWriter != null) {
                        mFileWriter.write(Arrays.copyOf(mTempPlayBuffer, bytesWritten));
                    }
                }
            }

            synchronized (mSampleLock) {
                // The track is mono, so samples equal frames: 640 bytes at 16 bits add 320. Java
                // monitors are reentrant, so calling getBufferedSamples inside this lock is
                // allowed.
                mBufferedSamples += bytesWritten / ((AudioFormat.ENCODING_PCM_16BIT == mAudioFormat) ? 2 : 1);
                mBufferedSamples = getBufferedSamples(); // call this before checking for more samples
            }
        }

        if (bytesWritten != playSizeBytes) {
            CLogger.Warn(String.format("AudioTrackJni.playoutBuffer: failed to write %d bytes to audio track, only wrote %d", playSizeBytes, bytesWritten));
        }

        return (bytesWritten < 0) ? bytesWritten : mBufferedSamples;
    }

    /**
     * Runs until stop clears the flag or a track write fails. A fill result of zero or less writes
     * nothing, and the loop asks native code again.
     */
    private void playerThreadRoutine() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        int nativePlayoutBufSamples = 0;
        int playoutBufSamples = 0;
        int retVal = 0;

        while (mIsPlaying && retVal == 0) {
            // Native code is told how many samples are still queued, measured just before the
            // request.
            nativePlayoutBufSamples = PCMSinkFillPlayBuffer(mNativeId, mPlayBufferSize, getBufferedSamples());

            if (!mIsPlaying) {
                // we signalled a stop while in PCMSinkFillPlayBuffer
                break;
            }

            if (nativePlayoutBufSamples > 0) {
                playoutBufSamples = playoutBuffer(nativePlayoutBufSamples);

                if (playoutBufSamples < 0) {
                    retVal = playoutBufSamples;
                }
            }
        }

        if (retVal != 0) {
            Log.i(TAG, String.format("playerThreadRoutine: exiting due to error %d", retVal));
            // The thread is gone, so the next start makes a new one.
            mIsPlaying = false;
            // Tells native code why playback ended, since the thread has no other way to report
            // the error.
            PCMSinkAudioTrackSetLastError(mNativeId, retVal);
        }
    }
}
