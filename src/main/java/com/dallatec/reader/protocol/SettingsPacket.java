/*
 * Appends the five settings as tagged fields to a TYPE_SETTINGS buffer, 17 bytes per call, in the
 * layout SettingsDecoder reads back.
 */
package com.dallatec.reader.protocol;

import java.io.IOException;

public final class SettingsPacket extends PacketWriter {

	public SettingsPacket() {
		super();
		type = PacketTypes.TYPE_SETTINGS;
	}

	/**
	 * 写设置
	 */
	public final void writeSettings(int param_0, int param_1, int param_2,
			int param_3, int param_4) {
		synchronized (buffer) {
			try {
				output.writeByte(ProtocolConstants.PARAM_0);
				// Only the low 8 bits are written here, and param_2 keeps only 16 bits, while
				// param_1 and param_4 keep bits 0 to 29 through splitToShorts.
				output.writeByte(param_0);

				output.writeByte(ProtocolConstants.PARAM_2);
				output.writeShort(param_2);

				output.writeByte(ProtocolConstants.PARAM_1);
				short[] results = ProtocolUtil.splitToShorts(param_1);
				output.writeShort(results[0]);
				output.writeShort(results[1]);

				output.writeByte(ProtocolConstants.PARAM_3);
				output.writeByte(param_3);

				output.writeByte(ProtocolConstants.PARAM_4);
				results = ProtocolUtil.splitToShorts(param_4);
				output.writeShort(results[0]);
				output.writeShort(results[1]);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
