/*
 * Buffers big-endian shorts under a type the caller chooses. For the array types the decoder
 * regroups them into 1, 3 or 8 values, so the total written should be a multiple of that group
 * size.
 */
package com.dallatec.reader.protocol;

import java.io.IOException;

public final class ShortArrayPacket extends PacketWriter {

	public ShortArrayPacket(byte type) {
		super();
		this.type = type;
	}

	/**
	 * 写短整型数据
	 */
	public final void writeShorts(short[] data) {
		if (data == null)
			return;

		synchronized (buffer) {
			try {
				for (int i = 0; i < data.length; i++) {
					output.writeShort(data[i]);
				}

				output.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
