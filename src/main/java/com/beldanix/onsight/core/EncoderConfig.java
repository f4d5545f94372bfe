/*
 * Holds the encoder's frame size, bit rate, frame rate and GOP size; toString formats all four.
 */
package com.beldanix.onsight.core;

public class EncoderConfig {

	public final AndroidCaptureManager.Resolution mResolution;
	public final int mBitRate;
	public final int mEncodeFrameRate;
	public final int mGopSize;

	public EncoderConfig(int width, int height, int bitRate, int encodeFrameRate, int gopSize) {
		mResolution = new AndroidCaptureManager.Resolution(width, height);
		mBitRate = bitRate;
		mEncodeFrameRate = encodeFrameRate;
		mGopSize = gopSize;
	}

    /**
     * Rejects null, and copies the resolution into a new Resolution object, so the copy does not
     * share it with the source config.
     */
    public EncoderConfig(EncoderConfig config) {
		if (config == null) {
			throw new IllegalArgumentException("EncoderConfig config is null!");
		}
		mResolution = config.mResolution != null ? new AndroidCaptureManager.Resolution(config.mResolution) : null;
		mBitRate = config.mBitRate;
		mEncodeFrameRate = config.mEncodeFrameRate;
		mGopSize = config.mGopSize;
	}

    @Override
	public String toString() {
		return "EncoderConfig: " + mResolution.Width + "x" + mResolution.Height + " gop: " + mGopSize + " fps: " + mEncodeFrameRate + " bps:" + mBitRate;
	}
}
