/*
 * Splits a byte array into packets framed as two sentinel bytes, a type byte, an unsigned 16-bit
 * length and that many payload bytes, passing each packet to the listener in order.
 */
package com.dallatec.reader.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class PacketParser {

	PacketListener listener;

	/**
	 * 数据包解析器
	 */
	public PacketParser(PacketListener listener) {
		this.listener = listener;
	}

	/**
	 * 解析出单独的数据包
	 */
	public final void parse(byte[] data) throws IOException {
		if (data == null) {
			return;
		}

		ByteArrayInputStream inBytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(inBytes);

		// Bytes before a sentinel pair are skipped; a sentinel followed by any other byte consumes
		// both. A truncated length or payload throws EOFException to the caller after earlier
		// packets were delivered.
		while (in.available() > 0) {
			// 头
			if (in.readByte() != ProtocolUtil.SENTINEL)
				continue;
			if (in.readByte() != ProtocolUtil.SENTINEL)
				continue;

			// 类型
			byte type = in.readByte();

			// 长度
			byte[] bytes = new byte[in.readUnsignedShort()];

			// 数据
			in.readFully(bytes);

			listener.handlePacket(type, bytes);
		}
	}

}
