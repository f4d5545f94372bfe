package com.beldanix.onsight.supportclasses;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes PCM audio to <filePath>/<fileName>.wav with a 44 byte canonical header that is rewritten
 * with the real lengths on close().
 */
public class WAVFileWriter
{

    private static final String TAG = "WAVFileWriter";

    private final static int WAV_HEADER_SIZE = 44;   // size of the WAV canonical header

    private File mFile = null;
    private RandomAccessFile mSeekFile = null;
    private String mFileName = "";
    private String mFilePath = "";
    private int mSampleRate = 8000;
    private int mSampleSize = 2;
    private int mNumChannels = 1;
    private boolean mIsOpened = false;
    private java.nio.ByteBuffer mWavHeader = null;
    private int mDataLength = 0;

    public WAVFileWriter(String fileName, String filePath, int sampleRate, int sampleSize, int numChannels)
    {
        mFileName = fileName;
        mFilePath = filePath;
        mSampleRate = sampleRate;
        mSampleSize = sampleSize;
        mNumChannels = numChannels;
    }

    /**
     * An existing file is truncated, so nothing of older, longer contents remains past the new
     * data, and the data length starts again from 0.
     */
    public boolean open()
    {
        if (!mIsOpened && mFileName != null)
        {
            mFile = new File(mFilePath, mFileName + ".wav");

            try
            {
               mSeekFile = new RandomAccessFile(mFile, "rw");
               mSeekFile.setLength(0);
               mDataLength = 0;
               mIsOpened = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, String.format("open: failed to create file %s with error %s", mFileName, e.getMessage()));
            }

            // Writes a placeholder header with zero data length so that samples start at byte 44.
            if (mSeekFile != null)
            {
                // create canonical WAV header
                createWAVHeader();

                // write WAV header
                putWAVHeader();
            }
        }

        return mIsOpened;
    }

    /**
     * Rewrites the header with the final data length; without close() the file keeps lengths of 0.
     */
    public boolean close()
    {
        // Cleared first so write() is refused even if finalizing the header fails.
        mIsOpened = false;

        if (mSeekFile != null)
        {
            try
            {
                // write finalized WAV header
                updateWAVHeader(mDataLength);

                boolean headerWritten = putWAVHeader();

                mSeekFile.close();

                if (!headerWritten)
                {
                    return false;
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, String.format("close: failed to close file %s with error %s", mFileName, e.getMessage()));
                return false;
            }
        }

        return true;
    }

    public boolean write(byte[] samples)
    {
        if (mSeekFile != null && mIsOpened)
        {
            try
            {
                mSeekFile.write(samples);
                // Running byte count used for the header; an int limits the file to about 2 GB.
                mDataLength += samples.length;
            }
            catch (IOException e)
            {
                Log.e(TAG, String.format("write: failed to write %d to file %s", samples.length, mFileName));
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    // Write the 44 byte WAV header held in mWavHeader to the start of the file.
    private boolean putWAVHeader()
    {
        if (mSeekFile != null)
        {
            try
            {
                mSeekFile.seek(0);
                byte [] header = new byte[mWavHeader.capacity()];
                mWavHeader.get(header);
                mSeekFile.write(header);
                // Resets the position so the header can be read again on the next put.
                mWavHeader.rewind();
                return true;
            }
            catch (IOException e)
            {
                Log.e(TAG, "putWAVHeader: failed to write WAV header to file, ex = " + e.getMessage());
            }
        }

        return false;
    }

    // Update mWavHeader with the most recent WAV header values.
    private void updateWAVHeader(int dataLength)
    {
        int bytesPerSample = mNumChannels * mSampleSize;
        // For example, 8000 Hz, 2-byte samples and 1 channel give a block align of 2 and 16000
        // bytes per second.
        int bytesPerSecond = mSampleRate * bytesPerSample;

        mWavHeader.put("RIFF".getBytes());                          // RIFF tag - char[4]
        // The RIFF size excludes the 8 bytes of the "RIFF" tag and this field: 1000 data bytes
        // give 1036.
        mWavHeader.putInt(dataLength + WAV_HEADER_SIZE - 8);        // file length - int (little endian)
        mWavHeader.put("WAVE".getBytes());                          // WAVE tag - char[4]

        // start fmt tag
        mWavHeader.put("fmt ".getBytes());                          // fmt tag - char[4]
        mWavHeader.putInt(16);                                      // fmt chunk size - int
        mWavHeader.putShort((short) 1);                             // audio format - short (PCM)
        mWavHeader.putShort((short) mNumChannels);                  // number of channels - short
        mWavHeader.putInt(mSampleRate);                             // sample rate - int
        mWavHeader.putInt(bytesPerSecond);                          // byte rate - int
        mWavHeader.putShort((short) bytesPerSample);                // block align - short
        mWavHeader.putShort((short) (mSampleSize * 8));             // bits for sample - short
        // end fmt tag

        mWavHeader.put("data".getBytes());                          // data tag - char[4]
        mWavHeader.putInt(dataLength);                              // length of audio data - int

        // Leaves the position at 0 so the next update starts writing at the first byte again.
        mWavHeader.rewind();
    }

    // Create a canonical, 44 byte WAVE header.
    private void createWAVHeader()
    {
        mWavHeader = java.nio.ByteBuffer.allocate(WAV_HEADER_SIZE);
        // WAV integer fields are little endian, unlike ByteBuffer's big endian default.
        mWavHeader.order(java.nio.ByteOrder.LITTLE_ENDIAN);

        // populate mWavHeader with the current WAV header values
        updateWAVHeader(0);
    }
}
