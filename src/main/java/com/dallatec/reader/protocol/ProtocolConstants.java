/*
 * Tag bytes that mark each field in profile and settings payloads, plus two label tables indexed
 * by small codes.
 */
package com.dallatec.reader.protocol;

/**
 * 协议常量
 */
public class ProtocolConstants {
	public static final byte PARAM_1 = 0x1;
	public static final byte PARAM_2 = 0x2;
	public static final byte PARAM_3 = 0x3;
	public static final byte PARAM_4 = 0x4;
	public static final byte PARAM_5 = 0x5;
	public static final byte PARAM_6 = 0x6;
	public static final byte PARAM_7 = 0x7;
	public static final byte PARAM_8 = 0x8;
	public static final byte PARAM_9 = 0x9;
	public static final byte PARAM_10 = 0xA;
	public static final byte PARAM_11 = 0xB;
	public static final byte PARAM_12 = 0xC;
	public static final byte PARAM_13 = 0xD;
	public static final byte PARAM_14 = 0xE;
	public static final byte PARAM_15 = 0xF;
	public static final byte PARAM_16 = 0x10;
	public static final byte PARAM_17 = 0x11;
	public static final byte PARAM_18 = 0x12;
	public static final byte PARAM_19 = 0x13;
	public static final byte PARAM_20 = 0x14;
	public static final byte PARAM_21 = 0x15;
	public static final byte PARAM_22 = 0x16;
	public static final byte PARAM_23 = 0x17;
	public static final byte PARAM_0 = 0x0;
	/**
	 * Declared int rather than byte, yet it still works as a case label and as a writeByte
	 * argument, because the decoders switch on an int tag and writeByte takes an int.
	 */
	public static final int PARAM_24 = 0x18;
	public static final byte PARAM_32 = 0x20;
	public static final byte PARAM_33 = 0x21;
	public static final byte PARAM_34 = 0x22;

	/**
	 * Eight one-character labels, valid indexes 0 to 7.
	 */
	static final String[] letterCodes = { " ", "N", "V", "S", "L", "E", "T",
			"U" };
	/**
	 * Seventeen Chinese text labels, valid indexes 0 to 16.
	 */
	static final String[] descriptionTable = { "不是联律", "单发室早", "室早成对",
			"室速", "室性二联律", "室性三联律", "单发室上早", "室上早成对", "室上速", "室上性二联律",
			"室上性三联律", "停搏", "房颤", "室颤", "心律不齐", "心动过速", "心动过缓" };

	private static String codeLabel(int value) {
		// The asserts check the range only when assertions are enabled; otherwise an out-of-range
		// value throws ArrayIndexOutOfBoundsException from the array read.
		assert value >= 0 && value <= 7;
		return letterCodes[value];
	}

	private static String descriptionOf(int value) {
		assert value >= 0 && value <= 16;
		return descriptionTable[value];
	}
}
