/*
 * Computes MD5 digests of a file, a byte array or a string and renders them as 32 lowercase hex
 * characters. All three methods share the one MessageDigest created in the static block, and each
 * ends with digest(), which returns the hash and resets the digest so the next call starts from an
 * empty state.
 */
package com.calnenex.osdk.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * a 16-byte digest in hexadecimal
 * 
 */
// not thread-safe
// 提供文件的, 字节数组的, 字符串的md5计算
public final class Md5Util {
	protected static char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	protected static MessageDigest digest = null;
	static{
		try {
			// If MD5 is unavailable the exception is dropped and digest stays null, so every later
			// hash call throws NullPointerException.
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ne) {
		}
	}

	public static String md5OfFile(final File file) throws IOException {
		try (final FileInputStream in = new FileInputStream(file); final FileChannel ch = in.getChannel()) {
			// Maps the whole file read-only, with the length taken from file.length(), so the digest
			// reads the bytes straight from the mapping without a copy loop.
			final MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			digest.update(byteBuffer);
			return toHex(digest.digest());
		}
	}

	private static String md5OfString(final String str) {
		// Uses the platform default charset, so the same string can give a different hash where
		// the default differs.
		final byte[] bytes = str.getBytes();
		digest.update(bytes);
		return toHex(digest.digest());
	}

	private static String md5OfBytes(final byte[] bytes) {
		digest.update(bytes);
		return toHex(digest.digest());
	}

	private static String toHex(final byte[] bytes) {
		final int num = bytes.length;
		final StringBuffer sb = new StringBuffer(2 * num);
		for (int i = 0, str_end = 0 + num; i < str_end; i++) {
			appendHex(bytes[i], sb);
		}
		return sb.toString();
	}
	/**
	 * Hex-encodes only the first len bytes of the array.
	 */
	private static String toHex(final byte[] bytes, final int len) {
		final StringBuffer sb = new StringBuffer(2 * len);
		for (int i = 0, str_end = 0 + len; i < str_end; i++) {
			appendHex(bytes[i], sb);
		}
		return sb.toString();
	}

	private static void appendHex(final byte b, final StringBuffer sb) {
		final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
				'd', 'e', 'f'};
		// Splits a byte into two nibbles: for 0xAB, (b & 0xf0) >> 4 is 10, giving 'a', and b &
		// 0x0f is 11, giving 'b'; masking before the shift keeps sign extension of negative bytes
		// out of the index.
		sb.append(HEX_DIGITS[(b & 0xf0) >> 4]).append(HEX_DIGITS[b & 0x0f]);
	}

	/**
	 * Hashes a file at a fixed path and a constant string once each and discards both results.
	 */
	private static void runSelfTest() throws IOException {
		String ret;
		System.currentTimeMillis();
		String str = "efd91697a0b6a36b39f83c05f73ffe0a";
		final String path = "f://zip//test//";

		ret = Md5Util.md5OfFile(new File(path + "qqq.zip"));

		ret = md5OfBytes(str.getBytes());

		System.currentTimeMillis();
	}
}
