/*
 * Framing bytes, plus the 15-bit split and join used to carry int fields in packet payloads.
 */
package com.dallatec.reader.protocol;

public final class ProtocolUtil {

	public static final byte SENTINEL = -1;
	public static final byte[] HEADER = { SENTINEL, SENTINEL };

	static final byte LEN_ONE = 1;
	static final byte LEN_TWO = 2;

	/**
	 * 拆分
	 */
	public static short[] splitToShorts(int valueInt) {
		// Only bits 0 to 29 survive a split followed by a join; for example, 40000 splits into 1
		// and 7232, and (1 << 15) | 7232 gives 40000 back.
		return new short[] { (short) ((valueInt >> 15) & 0x7fff),
				(short) (valueInt & 0x7fff) };
	}

	/**
	 * 组合
	 */
	public static int joinShorts(short valueA, short valueB) {
		return ((valueA & 0x7fff) << 15) | (valueB & 0x7fff);
	}
}
