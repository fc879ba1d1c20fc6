/*
 * Single-method callback that receives the type byte and payload of one packet, as split out by
 * PacketParser.
 */
package com.dallatec.reader.protocol;

public interface PacketListener {

	/**
	 * 处理数据包
	 */
	void handlePacket(byte type, byte[] data);
}
