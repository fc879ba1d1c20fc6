/*
 * Decodes a settings payload of tagged fields and reports its five values through a single
 * onSettings call.
 */
package com.dallatec.reader.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class SettingsDecoder {

	/**
	 * 解码设置数据
	 */
	public static void decode(SettingsListener listener, byte[] data) {
		if (data == null || listener == null) {
			return;
		}

		ByteArrayInputStream inBytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(inBytes);

		try {
			// Fields absent from the payload are reported as 0. mode and param_3 are read as
			// signed bytes, so a written 200 arrives as -56. param_1 and param_4 carry 30 bits
			// through joinShorts. An unlisted tag is skipped by itself, and if an IOException
			// occurs onSettings is not called.
			byte mode = 0;
			int param_1 = 0;
			short param_2 = 0;
			byte param_3 = 0;
			int param_4 = 0;

			while (in.available() > 0) {
				int type = in.readByte();
				switch (type) {
				case ProtocolConstants.PARAM_0:
					mode = in.readByte();
					break;
				case ProtocolConstants.PARAM_1:
					param_1 = ProtocolUtil
							.joinShorts(in.readShort(), in.readShort());
					break;
				case ProtocolConstants.PARAM_2:
					param_2 = in.readShort();
					break;
				case ProtocolConstants.PARAM_3:
					param_3 = in.readByte();
					break;
				case ProtocolConstants.PARAM_4:
					param_4 = ProtocolUtil
							.joinShorts(in.readShort(), in.readShort());
					break;
				}
			}

			listener.onSettings(mode, param_1, param_2, param_3, param_4);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
