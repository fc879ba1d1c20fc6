package com.dallatec.reader.protocol;

import java.io.IOException;

/**
 * Accumulates single shorts, two bytes each, in a TYPE_SHORT buffer until toPacket drains them
 * into one packet.
 */
public final class ShortPacket extends PacketWriter {

	public ShortPacket() {
		super();
		type = PacketTypes.TYPE_SHORT;
	}

	public final void sendShort(short data) {
		synchronized (buffer) {
			try {
				output.writeShort(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
