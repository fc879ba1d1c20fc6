/*
 * Decodes a profile payload into one EcgRecord and hands it to the listener. The payload is a run
 * of tag bytes, each followed by a value whose width depends on the tag, so fields can arrive in
 * any order. The record is delivered only after the whole payload has been read. An IOException
 * stops decoding, and then no record is passed on.
 */
package com.dallatec.reader.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ProfileDecoder {

	/**
	 * 解码心电数据
	 */
	public static void decode(ProfileListener listener, byte[] data) {
		if (data == null || listener == null) {
			return;
		}

		ByteArrayInputStream inBytes = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(inBytes);

		try {
			EcgRecord record = new EcgRecord();

			while (in.available() > 0) {
				// PARAM_0 and PARAM_34 take two shorts joined into a 30-bit int, PARAM_3 and
				// PARAM_24 take one byte, and every other listed tag takes one short. A repeated
				// tag overwrites the earlier value. An absent tag leaves the field as new
				// EcgRecord() set it. An unlisted tag is skipped by itself, with no value bytes
				// consumed.
				int type = in.readByte();
				switch (type) {
				case ProtocolConstants.PARAM_0:
					record.param0 = ProtocolUtil.joinShorts(in.readShort(),
							in.readShort());
					break;
				case ProtocolConstants.PARAM_1:
					record.param1 = in.readShort();
					break;
				case ProtocolConstants.PARAM_2:
					record.param2 = in.readShort();
					break;
				case ProtocolConstants.PARAM_3:
					record.param3 = in.readByte();
					break;
				case ProtocolConstants.PARAM_24:
					record.param24 = in.readByte();
					break;
				case ProtocolConstants.PARAM_6:
					record.param6 = in.readShort();
					break;
				case ProtocolConstants.PARAM_11:
					record.param11 = in.readShort();
					break;
				case ProtocolConstants.PARAM_12:
					record.param12 = in.readShort();
					break;
				case ProtocolConstants.PARAM_13:
					record.param13 = in.readShort();
					break;
				case ProtocolConstants.PARAM_14:
					record.param14 = in.readShort();
					break;
				case ProtocolConstants.PARAM_8:
					record.param8 = in.readShort();
					break;
				case ProtocolConstants.PARAM_15:
					record.param15 = in.readShort();
					break;
				case ProtocolConstants.PARAM_16:
					record.param16 = in.readShort();
					break;
				case ProtocolConstants.PARAM_17:
					record.param17 = in.readShort();
					break;
				case ProtocolConstants.PARAM_18:
					record.param18 = in.readShort();
					break;
				case ProtocolConstants.PARAM_19:
					record.param19 = in.readShort();
					break;
				case ProtocolConstants.PARAM_20:
					record.param20 = in.readShort();
					break;
				case ProtocolConstants.PARAM_21:
					record.param21 = in.readShort();
					break;
				case ProtocolConstants.PARAM_22:
					record.param22 = in.readShort();
					break;
				case ProtocolConstants.PARAM_32:
					record.param32 = in.readShort();
					break;
				case ProtocolConstants.PARAM_33:
					record.param33 = in.readShort();
					break;
				case ProtocolConstants.PARAM_34:
					record.param34 = ProtocolUtil.joinShorts(in.readShort(),
							in.readShort());
					break;

				}

			}
			listener.onProfile(record);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
