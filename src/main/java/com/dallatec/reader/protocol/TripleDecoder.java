/*
 * Reads a TYPE_TRIPLE payload six bytes at a time and reports each set of three shorts through one
 * onTriple call.
 */
package com.dallatec.reader.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class TripleDecoder {

	/**
	 * 解码3个short
	 */
	public static void decode(TripleListener listener, byte[] data) {
		if (data == null || listener == null) {
			return;
		}

		ByteArrayInputStream inBytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(inBytes);

		try {
			// An 8-byte payload gives one call, after which the second group runs into end of data
			// and is dropped.
			while (in.available() > 0) {
				short s1 = in.readShort();
				short s2 = in.readShort();
				short s3 = in.readShort();
				listener.onTriple(s1, s2, s3);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
