/*
 * Splits a payload into groups of 1, 3 or 8 big-endian shorts, with the group size chosen by the
 * packet type, and passes each group to the listener, the same grouping PacketDispatcher applies
 * inline.
 */
package com.dallatec.reader.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ShortArrayDecoder {

	/**
	 * 接收短整型数组
	 */
	private static void decodeShorts(ShortArrayListener listener, byte type,
			byte[] data) {
		if (data == null || listener == null) {
			return;
		}

		ByteArrayInputStream inBytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(inBytes);
		int count;

		switch (type) {
		case PacketTypes.TYPE_ARRAY_1:
			count = 1;
			break;
		case PacketTypes.TYPE_ARRAY_3:
			count = 3;
			break;
		case PacketTypes.TYPE_ARRAY_8:
			count = 8;
			break;
		// Any other type produces no callbacks.
		default:
			return;
		}

		try {
			// If the length is not a multiple of 2*count, for example 10 bytes for TYPE_ARRAY_3,
			// one group is delivered and then end of data is reported by the catch.
			while (in.available() > 0) {
				short[] datas = new short[count];
				for (int i = 0; i < count; i++) {
					datas[i] = in.readShort();
				}

				listener.onShorts(datas);
			}
		} catch (IOException e) {
			System.out.println("EcgPackageDecode --- addpack() IOException="
					+ e);
			e.printStackTrace();
		}

	}

}
