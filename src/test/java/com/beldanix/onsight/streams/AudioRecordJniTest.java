/*
 * Tests AudioRecordJni by feeding PCM through a Microphone helper set as ShadowAudioRecord's
 * source. It reads back what NativeCore recorded for each source handle. initialize, start, stop,
 * deinitialize and the file-saving methods are called reflectively with long handles 1 and 2.
 * Recording runs on its own thread, so tests poll NativeCore against deadlines instead of idling a
 * looper. tearDown stops and deinitializes both handles whether or not a test used them, and a
 * last test checks WAVFileWriter reopening the same file.
 */
package com.beldanix.onsight.streams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.MediaRecorder;

import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.Device;
import com.beldanix.onsight.supportclasses.WAVFileWriter;

import devices.Microphone;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordJniTest {
    private static final int SAMPLE_RATE = 8000;
    /**
     * 8000 × 2 × 40 / 1000 = 640 bytes, the chunk size for the duration of 40 passed to
     * initialize.
     */
    private static final int CHUNK_BYTES = SAMPLE_RATE * 2 * 40 / 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Microphone mMicrophone = new Microphone(SAMPLE_RATE * 2);
    private AudioRecordJni mRecord;

    @Before
    public void setUp() {
        Context.Initialize(RuntimeEnvironment.getApplication(), "App");
        Device.resetProfile();
        NativeCore.reset();
        ShadowAudioRecord.setSource(mMicrophone);
        mRecord = AudioRecordJni.getAudioRecordJni();
    }

    @After
    public void tearDown() {
        call("stop", 1L);
        call("stop", 2L);
        call("deinitialize", 1L);
        call("deinitialize", 2L);
    }

    private Object call(String method, long source) {
        // Calls a private method taking one long source handle and returns its result.
        return ReflectionHelpers.callInstanceMethod(mRecord, method, from(long.class, source));
    }

    private int initialize(long source) {
        return ReflectionHelpers.callInstanceMethod(mRecord, "initialize", from(long.class, source),
                from(int.class, MediaRecorder.AudioSource.VOICE_COMMUNICATION), from(int.class, 40),
                from(int.class, SAMPLE_RATE), from(int.class, 2));
    }

    /**
     * Byte values run 1 to 251 and repeat, never zero; index 251 holds 1 again.
     */
    private static byte[] speech(int length) {
        byte[] pcm = new byte[length];
        for (int i = 0; i < length; i++) {
            pcm[i] = (byte) (i % 251 + 1);
        }
        return pcm;
    }

    /**
     * Polls for up to 10 s. On timeout it returns quietly, and the caller's asserts then fail.
     */
    private static void awaitRecorded(long source, int bytes) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (NativeCore.recorded(source).length < bytes && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
    }

    /**
     * Boxes the bytes so Collections.indexOfSubList can find one run of bytes inside another.
     */
    private static List<Byte> bytes(byte[] array) {
        Byte[] boxed = new Byte[array.length];
        for (int i = 0; i < array.length; i++) {
            boxed[i] = array[i];
        }
        return Arrays.asList(boxed);
    }

    @Test
    public void microphonePcmReachesTheCoreInChunksOfTheConfiguredDuration() throws Exception {
        byte[] spoken = speech(3 * CHUNK_BYTES);
        mMicrophone.speak(spoken);

        // The returned buffer size holds at least two chunks, 1280 bytes.
        assertTrue(initialize(1L) >= 2 * CHUNK_BYTES);
        assertTrue((Boolean) call("start", 1L));
        awaitRecorded(1L, spoken.length);
        assertTrue((Boolean) call("stop", 1L));

        // What was spoken is the start of what the core got, and every chunk delivered is exactly
        // 640 bytes.
        byte[] recorded = NativeCore.recorded(1L);
        assertArrayEquals(spoken, Arrays.copyOf(recorded, spoken.length));
        for (int size : NativeCore.recordedChunkSizes) {
            assertEquals(CHUNK_BYTES, size);
        }

        // The last source deinitialized while it records ends the recording, so the next starts.
        call("start", 1L);
        // The thread is taken before deinitialize and joined for up to 2 s, so the next start does
        // not overlap it.
        Thread recording = ReflectionHelpers.getField(mRecord, "mRecordThread");
        assertTrue((Boolean) call("deinitialize", 1L));
        recording.join(2000);
        // After a reset, a fresh initialize and start receive the spoken bytes again from the
        // beginning.
        NativeCore.reset();
        mMicrophone.speak(spoken);
        initialize(1L);
        assertTrue((Boolean) call("start", 1L));
        awaitRecorded(1L, spoken.length);
        assertArrayEquals(spoken, Arrays.copyOf(NativeCore.recorded(1L), spoken.length));
    }

    @Test
    public void withNoiseSuppressionOffEveryRecordingSourceGetsEachChunk() throws Exception {
        initialize(1L);
        initialize(2L);
        // Switching noise suppression off for this source type is what lets both sources record at
        // once.
        ReflectionHelpers.callInstanceMethod(mRecord, "setNoiseSuppressionEnabled",
                from(int.class, MediaRecorder.AudioSource.VOICE_COMMUNICATION), from(boolean.class, false));
        mMicrophone.speak(speech(CHUNK_BYTES));
        call("start", 1L);
        call("start", 2L);
        // Each source must receive at least two chunks, 1280 bytes.
        awaitRecorded(1L, 2 * CHUNK_BYTES);
        awaitRecorded(2L, 2 * CHUNK_BYTES);

        assertTrue(NativeCore.recorded(1L).length >= 2 * CHUNK_BYTES);
        assertTrue(NativeCore.recorded(2L).length >= 2 * CHUNK_BYTES);
    }

    @Test
    public void savedWavHoldsThePcmThatPassed() throws Exception {
        // Static folder where the saved WAV is written.
        AudioRecordJni.mPCMFilePath = folder.getRoot().getPath();
        initialize(1L);
        call("start", 1L);
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(mRecord, "startSavingToFile"));
        byte[] spoken = speech(2 * CHUNK_BYTES);
        mMicrophone.speak(spoken);
        // Saving starts before anything is spoken. The loop polls until the spoken run appears
        // whole in what the core received.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (Collections.indexOfSubList(bytes(NativeCore.recorded(1L)), bytes(spoken)) < 0 && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(mRecord, "stopSavingToFile"));

        // The saved PCM is whole 640-byte chunks and contains the spoken run. It is itself one
        // unbroken run of what the core got, so the file receives the same chunks.
        byte[] saved = WavFile.pcm(WavFile.only(folder.getRoot()), SAMPLE_RATE, 2);
        assertEquals(0, saved.length % CHUNK_BYTES);
        assertTrue(Collections.indexOfSubList(bytes(saved), bytes(spoken)) >= 0);
        assertTrue(Collections.indexOfSubList(bytes(NativeCore.recorded(1L)), bytes(saved)) >= 0);
    }

    @Test
    public void wavWriterOpenedAgainHoldsOnlyTheNewTake() throws Exception {
        // Writer for the file named "take", at SAMPLE_RATE with the arguments 2 and 1.
        WAVFileWriter writer = new WAVFileWriter("take", folder.getRoot().getPath(), SAMPLE_RATE, 2, 1);
        assertTrue(writer.open());
        assertTrue(writer.write(speech(CHUNK_BYTES)));
        assertTrue(writer.close());

        byte[] shortTake = speech(40);
        // The second take, only 40 bytes, goes to the same file after a 640-byte first take.
        assertTrue(writer.open());
        assertTrue(writer.write(shortTake));
        assertTrue(writer.close());

        // The folder holds a single file whose PCM is just the 40 bytes, so reopening replaces the
        // earlier take instead of appending to it.
        assertArrayEquals(shortTake, WavFile.pcm(WavFile.only(folder.getRoot()), SAMPLE_RATE, 2));
    }
}
