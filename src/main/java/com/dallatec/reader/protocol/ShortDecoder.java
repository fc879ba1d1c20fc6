/*
 * Reports each big-endian short in a TYPE_SHORT payload through its own onShort call, in payload
 * order.
 */
package com.dallatec.reader.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ShortDecoder {

	/**
	 * 解码短整型
	 */
	public static void decode(ShortListener listener, byte[] data) {
		if (data == null || listener == null) {
			return;
		}

		ByteArrayInputStream inBytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(inBytes);

		try {
			// An odd trailing byte makes readShort fail after every whole short has been
			// delivered, and the catch only prints the error.
			while (in.available() > 0) {
				short data1 = in.readShort();
				listener.onShort(data1);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
