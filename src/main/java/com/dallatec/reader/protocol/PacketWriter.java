/*
 * Base for packet builders. Subclasses append payload fields to buffer through output while
 * holding buffer's lock, and toPacket drains what has accumulated into one framed packet. The type
 * field, set by each subclass constructor, becomes the frame's type byte.
 */
package com.dallatec.reader.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class PacketWriter {

	public byte type = 0x00;
	public ByteArrayOutputStream buffer;
	public DataOutputStream output;

	PacketWriter() {
		buffer = new ByteArrayOutputStream();
		output = new DataOutputStream(buffer);
	}

	/**
	 * 取类型
	 */
	private byte getType() {
		return this.type;
	}

	/**
	 * 设置类型
	 */
	private void setType(byte type) {
		this.type = type;
	}

	/**
	 * 取字节
	 */
	private byte[] takeBytes() {
		// Holding buffer's lock stops a subclass write from interleaving with the drain. The reset
		// empties the buffer for the next toPacket, and output is replaced with a new stream over
		// the same buffer.
		synchronized (buffer) {
			if (buffer.size() == 0)
				return null;

			byte[] data = buffer.toByteArray();

			buffer.reset();

			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			output = new DataOutputStream(buffer);

			return data;
		}
	}

	/**
	 * 转换成协议数据
	 */
	public final byte[] toPacket() {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(packet);
		byte[] data = this.takeBytes();

		if (data == null) {
			// 没有数据
			return null;
		}

		// The reader reads this back as unsigned, so payloads of up to 65535 bytes round-trip. For
		// example, a single ShortPacket.sendShort(5) gives FF FF 15 00 02 00 05.
		short length = (short) data.length;

		try {
			// 头
			dos.write(ProtocolUtil.HEADER);

			// 类型
			dos.writeByte(this.type);

			// 数据长度
			dos.writeShort(length);

			// 数据
			dos.write(data);

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return packet.toByteArray();
	}

}
