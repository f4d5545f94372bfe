/*
 * Checks that AudioTrackJni plays PCM queued in NativeCore under its handle byte for byte. It also
 * checks that the track saves those same bytes to a WAV file and refuses to start before
 * initialize. Each test queues data and calls the private lifecycle methods by reflection, in the
 * order initialize, start, stop. What reaches Robolectric's shadow AudioTrack is captured through
 * a listener into mPlayed, which playedAfter polls because writes can still arrive after start
 * returns.
 */
package com.beldanix.onsight.streams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.AudioAttributes;

import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.Device;

import java.io.ByteArrayOutputStream;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackJniTest {
    private static final long CONTEXT = 0x55;
    private static final int SAMPLE_RATE = 16000;
    /**
     * 16000 samples/s × 2 bytes × 20 ms / 1000 = 640 bytes, one 20 ms fill; the tests size their
     * input as multiples of it.
     */
    private static final int PLAY_BYTES = SAMPLE_RATE * 2 * 20 / 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects every byte the shadow AudioTrack reports as written; it is guarded by its own
     * monitor because the listener and playedAfter may run on different threads.
     */
    private final ByteArrayOutputStream mPlayed = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener mSpeaker = (track, data, format) -> {
        synchronized (mPlayed) {
            mPlayed.write(data, 0, data.length);
        }
    };
    private AudioTrackJni mTrack;

    @Before
    public void setUp() {
        // Context and the device profile are set up before the track is built, and NativeCore is
        // reset so no queued PCM or recorded errors carry over from an earlier test.
        Context.Initialize(RuntimeEnvironment.getApplication(), "App");
        Device.resetProfile();
        NativeCore.reset();
        // The listener is registered before the track exists, so no early fill can be missed.
        ShadowAudioTrack.addAudioDataListener(mSpeaker);
        mTrack = new AudioTrackJni(CONTEXT, SAMPLE_RATE, 20, 2);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(mSpeaker);
        // deinitialize also runs after the test that never initializes the track, so it must cope
        // with that state.
        ReflectionHelpers.callInstanceMethod(mTrack, "deinitialize");
    }

    private Object call(String method) {
        return ReflectionHelpers.callInstanceMethod(mTrack, method);
    }

    /**
     * Waits up to 10 s, in 5 ms steps, for at least the requested number of bytes, then returns
     * whatever was captured; a short result makes the caller's array comparison fail rather than
     * hang.
     */
    private byte[] playedAfter(int bytes) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < deadline) {
            synchronized (mPlayed) {
                if (mPlayed.size() >= bytes) {
                    break;
                }
            }
            Thread.sleep(5);
        }
        synchronized (mPlayed) {
            return mPlayed.toByteArray();
        }
    }

    /**
     * Fills each byte with (i*7+3) mod 256, so 0→3, 1→10, 37→6; because 7 is odd the values repeat
     * only every 256 bytes, and a dropped or reordered chunk changes the comparison.
     */
    private static byte[] pcm(int length) {
        byte[] pcm = new byte[length];
        for (int i = 0; i < length; i++) {
            pcm[i] = (byte) (i * 7 + 3);
        }
        return pcm;
    }

    @Test
    public void pcmFromTheCoreIsWrittenToTheTrackUnchanged() throws Exception {
        byte[] pcm = pcm(5 * PLAY_BYTES);
        // Five fills (3200 bytes) are queued before initialize, so data is waiting as soon as the
        // track starts.
        NativeCore.queuePlayback(CONTEXT, pcm);

        int size = ReflectionHelpers.callInstanceMethod(mTrack, "initialize",
                from(int.class, AudioAttributes.CONTENT_TYPE_SPEECH));
        // The buffer size that initialize returns must hold at least three fills, 1920 bytes.
        assertTrue(size >= 3 * PLAY_BYTES);
        assertTrue((Boolean) call("start"));
        byte[] played = playedAfter(pcm.length);
        assertTrue((Boolean) call("stop"));

        // Exact equality means nothing was padded, dropped or altered on the way, and no playback
        // error was reported back to the core.
        assertArrayEquals(pcm, played);
        assertTrue(NativeCore.playbackErrors.isEmpty());
    }

    @Test
    public void savedWavHoldsExactlyThePlayedPcm() throws Exception {
        // The save path is a static field, so pointing it at the temporary folder keeps this
        // test's WAV the only one there.
        AudioTrackJni.mPCMFilePath = folder.getRoot().getPath();
        ReflectionHelpers.callInstanceMethod(mTrack, "initialize", from(int.class, AudioAttributes.CONTENT_TYPE_MUSIC));
        assertTrue((Boolean) call("startSavingToFile"));
        // The last fill is short.
        byte[] pcm = pcm(4 * PLAY_BYTES - 40);
        // 2520 bytes: three full 640-byte fills followed by one of 600.
        NativeCore.queuePlayback(CONTEXT, pcm);

        call("start");
        playedAfter(pcm.length);
        call("stop");
        // Saving stops after playback, and the file must then hold exactly the played PCM under a
        // header for 16000 Hz and 2 bytes per sample.
        assertTrue((Boolean) call("stopSavingToFile"));

        assertArrayEquals(pcm, WavFile.pcm(WavFile.only(folder.getRoot()), SAMPLE_RATE, 2));
    }

    @Test
    public void startAndSaveAreRefusedBeforeInitialize() {
        // Before initialize both calls return false and no file appears in the folder.
        assertFalse((Boolean) call("start"));
        assertFalse((Boolean) call("startSavingToFile"));
        assertEquals(0, folder.getRoot().list().length);
    }
}
