package com.xuggle.xuggler;

import java.util.Arrays;

/**
 * Stands in for the Xuggler API: a copy of the bytes of a packet, picture plane or samples.
 */
public class IBuffer {

	private final byte[] bytes;

	IBuffer(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getByteArray(int offset, int length) {
		return Arrays.copyOfRange(bytes, offset, offset + length);
	}
}
