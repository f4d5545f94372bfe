/*
 * Native core stand-in: the core's playback sinks. PCMSinkFillPlayBuffer fills the player's play
 * buffer with PCM queued for its context (NativeCore.queuePlayback) and returns the byte count,
 * sleeping a play period's fraction when nothing is queued, as a real source paces itself.
 */
package nativecore;

import com.beldanix.onsight.streams.AudioTrackJni;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(AudioTrackJni.class)
public class ShadowAudioTrackJni {
    private static final long IDLE_SLEEP_MS = 5;

    @RealObject
    private AudioTrackJni realTrack;

    @Implementation
    protected int PCMSinkFillPlayBuffer(long nativeContext, int requestSizeBytes, int bufferedSamples) {
        byte[] pcm = NativeCore.takePlayback(nativeContext, requestSizeBytes);
        if (pcm.length == 0) {
            try {
                Thread.sleep(IDLE_SLEEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
        ByteBuffer playBuffer = ReflectionHelpers.getField(realTrack, "mPlayBuffer");
        playBuffer.duplicate().rewind().put(pcm);
        return pcm.length;
    }

    @Implementation
    protected void PCMSinkAudioTrackSetLastError(long nativeContext, int error) {
        NativeCore.playbackErrors.put(nativeContext, error);
    }
}
