/*
 * Finds the single WAV a test produced and returns its PCM. It first asserts the canonical 44-byte
 * header against the stream: RIFF size, a channel count of one, sample rate, byte rate, bits per
 * sample and data size.
 */
package com.beldanix.onsight.streams;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** Reads back a WAV file that WAVFileWriter wrote, checking its header against the stream. */
final class WavFile {
    private WavFile() {
    }

    /**
     * Asserts the folder holds exactly one .wav file, so a second or leftover recording fails the
     * test.
     */
    static File only(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".wav"));
        assertEquals(1, files.length);
        return files[0];
    }

    /** Checks the header and returns the PCM data. */
    static byte[] pcm(File file, int sampleRate, int bytesPerSample) throws IOException {
        byte[] all = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(all, 0, 4, "US-ASCII"));
        assertEquals(all.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(all, 8, 8, "US-ASCII"));
        assertEquals(1, header.getShort(22));
        assertEquals(sampleRate, header.getInt(24));
        // The byte rate equals rate × bytes per sample only for a single channel, which the check
        // at offset 22 has already asserted.
        assertEquals(sampleRate * bytesPerSample, header.getInt(28));
        assertEquals(bytesPerSample * 8, header.getShort(34));
        assertEquals("data", new String(all, 36, 4, "US-ASCII"));
        // For 2520 PCM bytes the file is 2564 bytes, which gives a RIFF size of 2556 at offset 4
        // and a data size of 2520 here.
        assertEquals(all.length - 44, header.getInt(40));
        return Arrays.copyOfRange(all, 44, all.length);
    }
}
