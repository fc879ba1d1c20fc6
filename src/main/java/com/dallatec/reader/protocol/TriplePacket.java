/*
 * Appends three big-endian shorts, six bytes per call, to a TYPE_TRIPLE buffer, matching the
 * grouping TripleDecoder reads back.
 */
package com.dallatec.reader.protocol;

import java.io.IOException;

public final class TriplePacket extends PacketWriter {

	public TriplePacket() {
		super();
		type = PacketTypes.TYPE_TRIPLE;
	}

	/**
	 * 写3个short
	 */
	private void writeTriple(short value1, short value2, short value3) {
		synchronized (buffer) {
			try {
				output.writeShort(value1);
				output.writeShort(value2);
				output.writeShort(value3);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
