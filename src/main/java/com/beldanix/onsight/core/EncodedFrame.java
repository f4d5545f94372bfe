/*
 * Final-field record of one encoded buffer: its index, the ByteBuffer holding the data and the
 * valid byte count.
 */
package com.beldanix.onsight.core;

import java.nio.ByteBuffer;

public class EncodedFrame {
	public final int mBufferIndex;
	public final ByteBuffer mBuffer;
	public final int mSize;

	public EncodedFrame(int bufferIndex, ByteBuffer buffer, int size) {
		mBufferIndex = bufferIndex;
		mBuffer = buffer;
		mSize = size;
	}
}
