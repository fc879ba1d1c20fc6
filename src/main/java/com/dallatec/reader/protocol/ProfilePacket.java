/*
 * Encodes an EcgRecord as tagged fields into a TYPE_PROFILE buffer, using the tag and width layout
 * that ProfileDecoder reads. Each writeProfile call appends a fixed 68 bytes. Calling it twice
 * before toPacket puts both records in one payload, and the decoder then keeps the second record's
 * values, because later tags overwrite earlier ones.
 */
package com.dallatec.reader.protocol;

import java.io.IOException;

public final class ProfilePacket extends PacketWriter {

	public ProfilePacket() {
		super();
		type = PacketTypes.TYPE_PROFILE;
	}

	/**
	 * 写心电记录到包
	 */
	public final void writeProfile(EcgRecord record) {
		// Holding the lock keeps all 68 bytes contiguous with respect to other writers and to
		// toPacket; record must not be null.
		synchronized (buffer) {
			try {
				output.writeByte(ProtocolConstants.PARAM_0);
				// The int is split into two 15-bit halves, so 40000 becomes 1 and 7232, which
				// ProfileDecoder joins back together.
				short[] results = ProtocolUtil.splitToShorts(record.param0);
				output.writeShort(results[0]);
				output.writeShort(results[1]);

				output.writeByte(ProtocolConstants.PARAM_3);
				output.writeByte(record.param3);

				output.writeByte(ProtocolConstants.PARAM_1);
				output.writeShort(record.param1);

				output.writeByte(ProtocolConstants.PARAM_2);
				output.writeShort(record.param2);

				output.writeByte(ProtocolConstants.PARAM_6);
				output.writeShort(record.param6);

				output.writeByte(ProtocolConstants.PARAM_8);
				output.writeShort(record.param8);

				output.writeByte(ProtocolConstants.PARAM_11);
				output.writeShort(record.param11);

				output.writeByte(ProtocolConstants.PARAM_12);
				output.writeShort(record.param12);

				output.writeByte(ProtocolConstants.PARAM_13);
				output.writeShort(record.param13);

				output.writeByte(ProtocolConstants.PARAM_14);
				output.writeShort(record.param14);

				output.writeByte(ProtocolConstants.PARAM_15);
				output.writeShort(record.param15);

				output.writeByte(ProtocolConstants.PARAM_16);
				output.writeShort(record.param16);

				output.writeByte(ProtocolConstants.PARAM_17);
				output.writeShort(record.param17);

				output.writeByte(ProtocolConstants.PARAM_18);
				output.writeShort(record.param18);

				output.writeByte(ProtocolConstants.PARAM_19);
				output.writeShort(record.param19);

				output.writeByte(ProtocolConstants.PARAM_20);
				output.writeShort(record.param20);

				output.writeByte(ProtocolConstants.PARAM_21);
				output.writeShort(record.param21);

				output.writeByte(ProtocolConstants.PARAM_22);
				output.writeShort(record.param22);

				output.writeByte(ProtocolConstants.PARAM_24);
				output.writeByte(record.param24);

				output.writeByte(ProtocolConstants.PARAM_32);
				output.writeShort(record.param32);

				output.writeByte(ProtocolConstants.PARAM_33);
				output.writeShort(record.param33);

				output.writeByte(ProtocolConstants.PARAM_34);
				results = ProtocolUtil.splitToShorts(record.param34);
				output.writeShort(results[0]);
				output.writeShort(results[1]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
