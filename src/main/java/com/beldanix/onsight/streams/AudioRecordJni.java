/*
 * Captures mono PCM audio from the platform AudioRecord on a dedicated thread and hands each read
 * to native sources identified by long ids. One shared instance keeps a map of those ids, each
 * flagged as started or not. initialize registers an id and builds the recorder once. start
 * launches the record thread when no recording is running. stop ends it when no id is still
 * started, and deinitialize releases the recorder after the last id is removed. Each read is
 * copied into a direct ByteBuffer, optionally appended to a WAV file, then passed to native
 * process and data-available callbacks, with the id map serving as the lock for most shared state.
 */
package com.beldanix.onsight.streams;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Device;
import com.beldanix.onsight.supportclasses.OclAudioManager;
import com.beldanix.onsight.supportclasses.WAVFileWriter;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class AudioRecordJni {

    /**
     * Lazily created by getAudioRecordJni; initialize reaches mNativeIds through this field rather
     * than through this.
     */
    private static AudioRecordJni mInstance;

    /**
     * Directory handed to WAVFileWriter when saving starts; the file name itself is generated in
     * startSavingToFile.
     */
    public static String mPCMFilePath = "";

    private static final String TAG = "AudioRecordJni";

    /**
     * Direct buffer refilled by every read of the record thread; its capacity is
     * mRecordBufferSize, so a read of up to that many bytes fits after the rewind.
     */
    private ByteBuffer mRecordBuffer = null;

    /**
     * Bytes in one record period, computed as sampleRate × bytesPerSample × durationMs / 1000,
     * e.g. 8000 × 2 × 40 / 1000 = 640.
     */
    private int mRecordBufferSize = 0;

    private int mRecordSource = AudioSource.VOICE_COMMUNICATION;

    private int mSampleRate = 8000;

    private int mRecordDurationMs = 40;

    private int mPCMFormat = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord mRecorder = null;

    /**
     * Internal buffer size given to AudioRecord and returned by initialize; set to -1 after a
     * failed creation.
     */
    private int mRecorderBufSize = 0;

    private AcousticEchoCanceler mAEC = null;

    private NoiseSuppressor     mNS  = null;

    private AutomaticGainControl mAGC = null;

    private boolean mNoiseSuppressionEnabled = true;

    /**
     * Set when the record source or the noise-suppression flag changes; the record thread clears
     * it and rebuilds the recorder between reads.
     */
    private boolean mRecreateAudioRecordObject = false;

    private Thread mRecordThread = null;

    /**
     * Keys are native source ids, values say whether that source is started. The map is also the
     * monitor for initialization, start/stop and the per-read callbacks.
     */
    private HashMap<Long, Boolean> mNativeIds = new HashMap<>();

    private boolean mIsInitialized = false;

    /**
     * Read by the record thread's loop without a lock; clearing it makes the thread leave after
     * its current read.
     */
    private boolean mIsRecording = false;

    private String  mPCMFileName   = "";

    /**
     * Checked by the record thread before taking mSaveLock; the writer itself is rechecked inside
     * the lock.
     */
    private boolean mIsSavingToFile  = false;

    private WAVFileWriter mFileWriter = null;
    /**
     * Guards mFileWriter between the record thread's writes and the opening or closing of the
     * file.
     */
    private Object mSaveLock = new Object();

    private Object mRecordSourceLock = new Object();

    private AudioRecordJni() {

    }

    // cId identifies the native record source
    private native static void PCMSourceProcessAudio(long cId, int numBytes);
    private native static boolean PCMSourceDataAvailable(long cId, int numBytes);

    public static AudioRecordJni getAudioRecordJni() {

        if (mInstance == null) {
            mInstance = new AudioRecordJni();
        }

        return mInstance;
    }

    /**
     * Registers cPtr as not started on every call, but configures and creates the recorder only
     * when not yet initialized; later calls just return the existing recorder buffer size. Returns
     * -1 if the recorder could not be created, and since mIsInitialized stays false the next call
     * tries again.
     */
    private int initialize(long cPtr, int recordSource, int durationMs, int sampleRate, int bytesPerSample) {
        int bufferSize = -1;

        synchronized (mNativeIds) {
            if (!mInstance.mNativeIds.containsKey(cPtr)) {
                mInstance.mNativeIds.put(cPtr, false);
            }

            if (mIsInitialized)
                return mRecorderBufSize;

            //
            // Initialize buffer parameters
            //
            mRecordDurationMs = durationMs;
            mSampleRate = sampleRate;
            // Any value other than 1 selects 16-bit samples, while the period size below still
            // uses bytesPerSample as given. setRecordSource may set the rebuild flag here, and
            // createAudioRecorder does not clear it, so the record thread then rebuilds the
            // recorder once after its first read.
            mPCMFormat = (1 == bytesPerSample) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;

            // Select record source
            setRecordSource(recordSource);

            // create a buffer for storing PCM data to be transmitted

            mRecordBufferSize = (mSampleRate * bytesPerSample) * mRecordDurationMs / 1000;

            try {
                // If allocation fails the error is only logged, mRecordBuffer keeps its previous
                // value and initialization carries on.
                mRecordBuffer = ByteBuffer.allocateDirect(mRecordBufferSize);
            }
            catch (IllegalArgumentException e) {
                CLogger.Error(String.format("AudioRecordJni.Initialize: Invalid audio record buffer size %d, " +
                        "exception %s", mRecordBufferSize, e.getMessage()));
            }

            // The recorder buffer holds at least two record periods and at least twice the
            // platform minimum; with 640-byte periods this is max(2 × minimum, 1280).
            mRecorderBufSize = Math.max(2 * AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, mPCMFormat),
                    2 * mRecordBufferSize);

            bufferSize = mRecorderBufSize;

            // mIsInitialized follows only whether the AudioRecord reached STATE_INITIALIZED;
            // effect setup failures inside are just logged.
            mIsInitialized = createAudioRecorder();

            if (!mIsInitialized) {
                CLogger.Error("Initialize: failed to create and initialize AudioRecord");
                mRecorderBufSize = -1;
                bufferSize = -1;
            }
        }

        return bufferSize;
    }

    /**
     * Rebuilds the AudioRecord from the current source, rate, format and buffer size, first
     * detaching the effects and releasing any previous recorder. The device profile's audio mode
     * is applied before creation. Returns true only if the new recorder reports STATE_INITIALIZED.
     */
    private boolean createAudioRecorder() {
        boolean isInitialized = false;

        try {
            if (mRecorder != null) {
                setAECEnable(false);
                setNSEnable(false);
                setAGCEnable(false);
                mRecorder.release();
                mRecorder = null;
            }

            OclAudioManager.getOclAudioManager().setAudioMode(Device.getProfile().getAudioMode());

            CLogger.Debug(String.format("AudioRecordJni.createAudioRecorder: mRecordSource: %s mNoiseSuppressionEnabled: %b", mRecordSource, mNoiseSuppressionEnabled));

            mRecorder = new AudioRecord(mRecordSource,
                    mSampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    mPCMFormat,
                    mRecorderBufSize
            );

            // Effects are created from the recorder's audio session id, so they are attached after
            // the recorder exists and again on every rebuild.
            isInitialized =  (AudioRecord.STATE_INITIALIZED == mRecorder.getState());

            //
            // AEC
            //
            if (!setAECEnable(true)) {
                CLogger.Warn("AudioRecordJni.createAudioRecorder: Could not enable AEC");
            }

            //
            // Noise suppressor
            //
            if (!setNSEnable(mNoiseSuppressionEnabled)) {
                CLogger.Warn("AudioRecordJni.createAudioRecorder: Could not enable NS");
            }

            //
            // AGC
            //
            if (!setAGCEnable(true)) {
                CLogger.Warn("AudioRecordJni.createAudioRecorder: Could not enable AGC");
            }
        }
        catch (IllegalArgumentException e) {
            // An invalid argument to the AudioRecord constructor lands here and leaves
            // isInitialized false.
            CLogger.Error(String.format("AudioRecordJni.createAudioRecorder: Failed to create AudioRecord with error %s", e.getMessage()));
        }

        return isInitialized;
    }

    /**
     * Returns true only if startRecording left the recorder in RECORDSTATE_RECORDING; false when
     * there is no recorder or it throws.
     */
    private boolean startAudioRecorder() {
        boolean success = false;

        if (mRecorder != null) {
            try {
                mRecorder.startRecording();
                success = AudioRecord.RECORDSTATE_RECORDING == mRecorder.getRecordingState();
            }
            catch (IllegalStateException e) {
                CLogger.Error(String.format("AudioRecordJni.startAudioRecorder: error starting recorder %s", e.getMessage()));
            }
        }

        return success;
    }

    /**
     * Unregisters cPtr and, once no ids remain, stops file saving, detaches the effects and
     * releases the recorder. Returns true only when that final release happened.
     */
    private boolean deinitialize(long cPtr) {
        boolean success = false;

        synchronized (mNativeIds) {
            //
            // Release recorder object
            //
            // The last source stops recording as stop() does, while it is still registered.
            if (mNativeIds.size() == 1) {
                stop(cPtr);
            }

            mNativeIds.remove(cPtr);

            if (mNativeIds.size() == 0) {
                // Clearing mIsInitialized lets the next initialize build a fresh recorder.
                mIsInitialized = false;
                stopSavingToFile();
                setAECEnable(false);
                setNSEnable(false);
                setAGCEnable(false);

                if (mRecorder != null) {
                    mRecorder.release();
                    mRecorder = null;
                }
                success = true;
            }
        }

        return success;
    }

    private int numberRecordingSource() {
        int result = 0;

        synchronized (mNativeIds) {
            for (boolean value : mNativeIds.values()) {
                if (value) {
                    result++;
                }
            }
        }

        return result;
    }

    /**
     * Marks cPtr started and, if no recording is running, starts the recorder and a new record
     * thread. Returns false when not initialized or cPtr is not registered; otherwise returns
     * whether recording is running afterwards.
     */
    private boolean start(long cPtr) {
        synchronized (mNativeIds) {
            if (!mIsInitialized) {
                return false;
            }

            if (!mNativeIds.containsKey(cPtr)) {
                return false;
            }

            mNativeIds.put(cPtr, true);

            if (mIsRecording) {
                // Already recording
                return true;
            }

            // Set before the thread starts because its loop exits at once while this is false.
            mIsRecording = true;

            mRecordThread = new Thread(() -> recordThread(), "AudioRecordJni");

            // If the recorder cannot start, the thread is dropped before it runs and start returns
            // false, while cPtr stays marked started.
            if(!startAudioRecorder()) {
                mIsRecording = false;
                mRecordThread = null;
            }

            if (mRecordThread != null) {
                try {
                    mRecordThread.start();
                } catch (IllegalThreadStateException e) {
                    mIsRecording = false;
                    CLogger.Error(String.format("AudioRecordJni.start: " +
                            "failed to start recorder thread with error %s", e.getMessage()));
                }
            }
        }

        return mIsRecording;
    }

    /**
     * Returns true when there is nothing to stop or the recorder reports RECORDSTATE_STOPPED
     * afterwards; false if stop throws or the state does not change.
     */
    private boolean stopAudioRecorder() {
        if (mRecorder != null && AudioRecord.RECORDSTATE_RECORDING == mRecorder.getRecordingState()) {

            try {
                mRecorder.stop();
                if (AudioRecord.RECORDSTATE_STOPPED != mRecorder.getRecordingState())
                    return false;
            } catch (IllegalStateException e) {
                CLogger.Error(String.format("AudioRecordJni.stopAudioRecorder: error stopping recorder %s", e.getMessage()));
                return false;
            }
        }

        return true;
    }

    /**
     * Marks cPtr stopped and, when no id remains started, ends the recording, stops the recorder
     * and waits for the record thread. Returns true if not initialized, false for an unknown id.
     */
    private boolean stop(long cPtr) {
        boolean success = true;

        synchronized (mNativeIds) {

            if (!mIsInitialized) {
                return true;
            }

            if (!mNativeIds.containsKey(cPtr)) {
                return false;
            }

            mNativeIds.put(cPtr, false);
        }

        // Counted after the block above ends; numberRecordingSource takes the map lock again on
        // its own.
        if (numberRecordingSource() == 0) {
            // Stop recording only when all component are stopping
            mIsRecording = false;

            // mIsRecording is cleared first so the thread, on returning from its read, sees it and
            // breaks before using the recorder again.
            success = stopAudioRecorder();

            if (mRecordThread != null && mRecordThread.isAlive()) {

                // wait for thread to exit
                try {
                    // Waits at most 2000 ms; the thread reference is cleared even if the thread is
                    // still alive after that.
                    mRecordThread.join(2000);
                } catch (InterruptedException e) {
                    CLogger.Warn(String.format("AudioRecordJni.Stop: error stopping record thread %s", e.getMessage()));
                    success = false;
                }

                mRecordThread = null;
            }
        }

        return success;
    }

    /**
     * Opens a WAV file named Record_ plus a yyMMdd_HHmmss timestamp in mPCMFilePath, passing the
     * sample rate and 2 or 1 bytes per sample from mPCMFormat. Works only while recording; returns
     * true if already saving, otherwise whether the file opened.
     */
    private boolean startSavingToFile() {

        if (mIsSavingToFile) {

            return true;
        }

        SimpleDateFormat timeStampFormat;
        Calendar calendar;

        if (!mIsRecording || mRecorder == null) {
            return false;
        }

        timeStampFormat = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
        calendar = Calendar.getInstance();

        mPCMFileName =  "Record_" + timeStampFormat.format(calendar.getTime());

        synchronized (mSaveLock) {
            mFileWriter = new WAVFileWriter(mPCMFileName, mPCMFilePath, mSampleRate,
                                            (AudioFormat.ENCODING_PCM_16BIT == mPCMFormat) ? 2 : 1,
                                            1);

            // The record thread starts writing as soon as this turns true.
            mIsSavingToFile = mFileWriter.open();
        }

        return mIsSavingToFile;
    }

    /**
     * The flag is cleared before taking the lock so the record thread stops entering the write
     * path; a write already inside the lock finishes first. Returns the close result, or true when
     * no writer was open.
     */
    private boolean stopSavingToFile() {

        mIsSavingToFile = false;

        boolean isClosed = true;

        synchronized (mSaveLock) {
            if (mFileWriter != null) {
                isClosed =  mFileWriter.close();
                mFileWriter = null;
            }
        }

        return isClosed;
    }

    /**
     * Creates and enables a NoiseSuppressor on the recorder's session, or disables and releases
     * the current one. Returns true when a new effect reports enabled or an existing one was
     * released, and false on every other path, including a missing platform effect or a request
     * matching the current state.
     */
    private boolean setNSEnable(boolean enable) {
        boolean isNSOn = false;

        if (!OclAudioManager.platformNSAvailable()) {
            return false;
        }

        // A null effect counts as a change, so enabling attempts creation whenever none exists.
        if ((mNS == null) || (enable != mNS.getEnabled())) {

            if (enable && mRecorder != null) {
                mNS = NoiseSuppressor.create(mRecorder.getAudioSessionId());

                if (mNS != null) {
                    mNS.setEnabled(true);
                    isNSOn = mNS.getEnabled();
                }
                else {
                    CLogger.Warn(String.format("AudioRecordJni.setNSEnable: Failed to create Noise Suppressor effect for audio session %d",
                            mRecorder.getAudioSessionId()));
                }
            }
            else if (mNS != null) {
                mNS.setEnabled(false);
                mNS.release();
                mNS = null;
                isNSOn = true;
            }
        }

        return isNSOn;
    }

    /**
     * Same create-or-release pattern as setNSEnable, but compares with the effective state, where
     * no effect counts as off, and returns true when already in the requested state, so disabling
     * with no effect succeeds.
     */
    private boolean setAECEnable(boolean enable) {
        boolean isAECOn = false;

        if (!OclAudioManager.platformAECAvailable()) {
            return false;
        }

        if (enable != ((mAEC != null) && mAEC.getEnabled())) {

            if (enable && mRecorder != null) {
                mAEC = AcousticEchoCanceler.create(mRecorder.getAudioSessionId());

                if (mAEC != null) {
                    mAEC.setEnabled(enable);
                    isAECOn = mAEC.getEnabled();
                }
                else {
                    CLogger.Error(String.format("AudioRecordJni.setAECEnable: Failed to create AEC effect for audio session %d",
                            mRecorder.getAudioSessionId()));
                }
            }
            else if (mAEC != null) {
                mAEC.setEnabled(false);
                mAEC.release();
                mAEC = null;
                isAECOn = true;
            }
        }
        else {
            // Already in the requested state
            isAECOn = true;
        }

        return isAECOn;
    }

    /**
     * Same pattern and return rules as setAECEnable, applied to AutomaticGainControl.
     */
    private boolean setAGCEnable(boolean enable) {
        boolean isAGCOn = false;

        if (!OclAudioManager.platformAGCAvailable()) {
            return false;
        }

        if (enable != ((mAGC != null) && mAGC.getEnabled())) {

            if (enable && mRecorder != null) {
                mAGC = AutomaticGainControl.create(mRecorder.getAudioSessionId());

                if (mAGC != null) {
                    mAGC.setEnabled(true);
                    isAGCOn = mAGC.getEnabled();
                }
                else {
                    CLogger.Warn(String.format("AudioRecordJni.setAGCEnable: failed to create AGC effect for audio session ID %d",
                            mRecorder.getAudioSessionId()));
                }
            }
            else if (mAGC != null) {
                mAGC.setEnabled(false);
                mAGC.release();
                mAGC = null;
                isAGCOn = true;
            }
        }
        else {
            // Already in the requested state
            isAGCOn = true;
        }

        return isAGCOn;
    }

    /**
     * A device profile may force its own source, overriding the requested one. Only an actual
     * change sets the rebuild flag, which the record thread applies between reads.
     */
    private void setRecordSource(int recordSource) {
        synchronized (mNativeIds) {
            if (Device.getProfile().getSetAudioRecordSource()) {
                recordSource = Device.getProfile().getAudioRecordSource();
            }

            if (recordSource != mRecordSource) {
                mRecordSource = recordSource;
                mRecreateAudioRecordObject = true;
            }
        }
    }

    /**
     * A changed flag and a changed source each request the same single rebuild; the new flag
     * decides whether createAudioRecorder enables the suppressor and whether only one source is
     * processed per read.
     */
    private void setNoiseSuppressionEnabled(int recordSource, boolean enable) {
        synchronized (mNativeIds) {
            CLogger.Debug("AudioRecordJni.setNoiseSuppressionEnabled: enable = " + enable);

            if (enable != mNoiseSuppressionEnabled) {
                mNoiseSuppressionEnabled = enable;
                mRecreateAudioRecordObject = true;
            }

            setRecordSource(recordSource);
        }
    }

    /**
     * Loops while recording: reads one period, applies any pending recorder rebuild, then for a
     * positive read optionally writes the bytes to the WAV file, copies them into mRecordBuffer
     * and runs the native callbacks under the map lock.
     */
    private void recordThread() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        int recordBufferSize = mRecordBufferSize;
        byte[] audioSamples =  new byte[recordBufferSize];

        // Recording loop
        while (mIsRecording && mRecorder != null) {
            // Each pass refills the direct buffer from position 0, so it holds only the latest
            // read.
            mRecordBuffer.rewind();

            // Read samples from the record buffer
            int result = mRecorder.read(audioSamples, 0, recordBufferSize);

            // mIsRecording may have been cleared while the read was blocked; leaving here skips
            // processing that read.
            if (!mIsRecording) {
                // Stop() called
                break;
            }

            synchronized (mNativeIds) {
                // Source or noise-suppression changes are applied here on the record thread,
                // between reads, so the recorder is never replaced while a read is in progress. A
                // failure ends the thread and the recording, so a later start begins a new one.
                if (mRecreateAudioRecordObject) {
                    mRecreateAudioRecordObject = false;
                    stopAudioRecorder();

                    if (!createAudioRecorder()) {
                        CLogger.Error(String.format("AudioRecordJni.recordThread: failed to recreate recorder with new source %d", mRecordSource));
                        mIsRecording = false;
                        return;
                    }

                    if (!startAudioRecorder()) {
                        CLogger.Error(String.format("AudioRecordJni.recordThread: failed to restart new recorder"));
                        mIsRecording = false;
                        return;
                    }
                }
            }

            // An error code, or nothing read, carries no samples; only the bytes read are passed on.
            if (result <= 0) {
                continue;
            }

            if (mIsSavingToFile) {
                synchronized (mSaveLock) {
                    // Saving may have stopped since the flag was read.
                    if (mFileWriter != null) {
                        // Only the bytes actually read are written, e.g. 320 bytes out of a
                        // 640-byte array.
                        mFileWriter.write(Arrays.copyOf(audioSamples, result));
                    }
                }
            }

            try {
                // Copy audio samples to the record buffer
                mRecordBuffer.put(audioSamples, 0, result);
            }
            catch (BufferOverflowException e) {
                CLogger.Error(String.format("AudioRecordJni.recordThread: exception writing %d bytes to buffer (pos=%d, capacity=%d): %s",
                        recordBufferSize, mRecordBuffer.position(), mRecordBuffer.capacity(), e.getMessage()));
            }

            synchronized (mNativeIds) {
                if (mNativeIds.size() > 0) {
                    // ProcessAudio only when data exists in RecordSource list
                    for (long cId : mNativeIds.keySet()) {
                        if (!mNativeIds.get(cId)) {
                            continue;
                        }

                        // Processes audio
                        PCMSourceProcessAudio(cId, result);

                        // With noise suppression on, only the first started id in the map's
                        // iteration order gets the process call, and HashMap defines no such
                        // order.
                        if (mNoiseSuppressionEnabled) {
                            break;
                        }
                    }

                    // Set when any started source rejects the data; that ends the recording, while
                    // the ids keep their started flags.
                    boolean handleError = false;

                    // Notify active sources that data is available
                    for (long cId : mNativeIds.keySet()) {
                        if (!mNativeIds.get(cId)) {
                            continue;
                        }

                        // The first failing source ends the notification loop, so ids later in
                        // iteration order get no call for this read.
                        if (!PCMSourceDataAvailable(cId, result)) {
                            handleError = true;
                            break;
                        }
                    }

                    if (handleError) {
                        CLogger.Error("AudioRecordJni.recordThread: error handling recorded audio, exit record thread");
                        // The loop exits at its next check; the recorder itself is not stopped
                        // here.
                        mIsRecording = false;
                    }
                }
            }
        }
    }
}
