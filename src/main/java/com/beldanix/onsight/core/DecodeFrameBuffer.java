/*
 * Mutable holder for one decoder buffer: its index, data, valid byte count and timestamp in
 * microseconds, plus config and end-of-stream flags that the constructor leaves false.
 */
package com.beldanix.onsight.core;

import java.nio.ByteBuffer;

public class DecodeFrameBuffer
{
	public int mBufferIndex      = -1;
	public ByteBuffer mBuffer    = null;
	public int mSize             = 0;
	public long mTimestampUs     = 0;
	public boolean mIsConfigData = false;
	public boolean mIsEndOfStream= false;

	public DecodeFrameBuffer(final int bufferIndex, final ByteBuffer buffer, final int size, final long timestampUs)
	{
		mBufferIndex = bufferIndex;
		mBuffer      = buffer;
		mSize        = size;
		mTimestampUs = timestampUs;		
	}
}
