/*
 * Device stand-in: a microphone for Robolectric's AudioRecord. Like a real one it delivers audio
 * at the real-time pace of its sample rate: what was spoken into it, in order, and silence when
 * nobody speaks.
 */
package devices;

import java.io.ByteArrayOutputStream;

import org.robolectric.shadows.ShadowAudioRecord;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final int mBytesPerSecond;
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
    private int mReadOffset = 0;

    public Microphone(int bytesPerSecond) {
        mBytesPerSecond = bytesPerSecond;
    }

    public synchronized void speak(byte[] pcm) {
        mPending.write(pcm, 0, pcm.length);
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            Thread.sleep(sizeInBytes * 1000L / mBytesPerSecond);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            byte[] pending = mPending.toByteArray();
            int spoken = Math.min(sizeInBytes, pending.length - mReadOffset);
            System.arraycopy(pending, mReadOffset, audioData, offsetInBytes, spoken);
            java.util.Arrays.fill(audioData, offsetInBytes + spoken, offsetInBytes + sizeInBytes, (byte) 0);
            mReadOffset += spoken;
        }
        return sizeInBytes;
    }
}
