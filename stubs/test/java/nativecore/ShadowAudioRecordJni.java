/*
 * Native core stand-in: the core's record sources. PCMSourceProcessAudio takes the bytes the
 * recorder left in its shared buffer for that source; PCMSourceDataAvailable accepts data until
 * the caller stops the source (NativeCore.stoppedSources).
 */
package nativecore;

import com.beldanix.onsight.streams.AudioRecordJni;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(AudioRecordJni.class)
public class ShadowAudioRecordJni {
    @Implementation
    protected static void PCMSourceProcessAudio(long cId, int numBytes) {
        ByteBuffer shared = ReflectionHelpers.getField(AudioRecordJni.getAudioRecordJni(), "mRecordBuffer");
        byte[] chunk = new byte[numBytes];
        shared.duplicate().rewind().get(chunk);
        synchronized (NativeCore.recordedPcm) {
            NativeCore.recordedPcm.computeIfAbsent(cId, id -> new ByteArrayOutputStream()).write(chunk, 0, numBytes);
            NativeCore.recordedChunkSizes.add(numBytes);
        }
    }

    @Implementation
    protected static boolean PCMSourceDataAvailable(long cId, int numBytes) {
        return !NativeCore.stoppedSources.contains(cId);
    }
}
