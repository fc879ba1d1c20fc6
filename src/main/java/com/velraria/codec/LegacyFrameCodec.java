/*
 * Converts a plain EepromConfig to and from a 64-word image, and keeps a byte payload between the
 * strings and the checksum in word 63. encode starts from the words now on the device and
 * overwrites the ids, release number, power word and the strings from word 10, then checks what
 * writeChecksum returns. decode walks the strings from word 10, one after another, by their
 * lengths. payloadCapacity derives the free words from the high bytes of descriptor words 7 to 9,
 * and fillFrom and toBytes both place the payload at 63 minus half that capacity minus one.
 */
package com.velraria.codec;

final class LegacyFrameCodec extends Codec {

	private static final short SLOT_LAST = 63;
	private static final short SLOT_COUNT = 64;
	/**
	 * Kept so that encode can read deviceInfo.releaseNumber.
	 */
	private CodecConfig config;

	LegacyFrameCodec(CodecConfig config) {
		super(config);
		this.config = config;
	}

	@Override
	final short encode(EepromConfig eeprom) {
		int[] writeBuffer = new int[SLOT_COUNT];
		// The class must match exactly, so any subclass of EepromConfig is rejected with 0x01.
		if (eeprom.getClass() != EepromConfig.class)
			return 0x01;
		EepromConfig simpleFrame = eeprom;
		try {
			// The buffer is filled from the device first, so words encode does not touch, such as
			// 0, 5 and 6, keep their current values.
			for (short index = 0; index < SLOT_COUNT; index++)
				writeBuffer[index] = readWord(index);
			writeBuffer[1] = simpleFrame.vendorId;
			writeBuffer[2] = simpleFrame.productId;
			// Word 3 takes the release number from the config instead of a constant.
			writeBuffer[3] = config.deviceInfo.releaseNumber;
			writeBuffer[4] = powerWordOf(eeprom);
			// Strings start at word 10 in ASCII mode, and serialNumber is written only when
			// enabled.
			int currentIndex = 10;
			boolean asciiMode = true;
			currentIndex = writeField(simpleFrame.manufacturer, writeBuffer,
					currentIndex, 7, asciiMode);
			currentIndex = writeField(simpleFrame.product, writeBuffer, currentIndex,
					8, asciiMode);
			if (simpleFrame.serialNumberEnabled)
				currentIndex = writeField(simpleFrame.serialNumber, writeBuffer,
						currentIndex, 9, asciiMode);
			// vendor and product ids must both be set
			if (writeBuffer[1] == 0 || writeBuffer[2] == 0)
				return 0x02;
			// A false result from writeChecksum is reported as 0x03, the same as an exception.
			if (!writeChecksum(writeBuffer, SLOT_LAST))
				return 0x03;
		} catch (Exception e) {
			e.printStackTrace();
			return 0x03;
		}
		return 0x00;
	}

	@Override
	final EepromConfig decode() {
		EepromConfig simpleFrame = new EepromConfig();
		int[] readBuffer = new int[SLOT_COUNT];
		try {
			for (short index = 0; index < SLOT_COUNT; index++)
				readBuffer[index] = readWord(index);
			simpleFrame.vendorId = (short) readBuffer[1];
			simpleFrame.productId = (short) readBuffer[2];
			loadFields(simpleFrame, readBuffer[4]);
			// readField gets a start word here, and each next string starts one word past the
			// previous string's length, so a 4-character manufacturer puts product at word 15.
			int currentIndex = 10;
			simpleFrame.manufacturer = readField(currentIndex, readBuffer);
			currentIndex += (simpleFrame.manufacturer.length() + 1);
			simpleFrame.product = readField(currentIndex, readBuffer);
			currentIndex += (simpleFrame.product.length() + 1);
			simpleFrame.serialNumber = readField(currentIndex, readBuffer);
		} catch (Exception e) {
			return null;
		}
		return simpleFrame;
	}

	@Override
	final int payloadCapacity() {
		int freeSpace = 0;
		// Worked example: high bytes 0x0A, 0x10 and 0x08 halve to 5, 8 and 4, so 10 + 5 + 8 + 1 +
		// 4 = 28 words are taken and (63 - 28 - 1) * 2 = 68 bytes are free.
		int metaA = readWord((short) 7);
		int metaB = readWord((short) 8);
		int metaC = readWord((short) 9);
		metaA &= 0xff00;
		metaB &= 0xff00;
		metaC &= 0xff00;
		metaA >>= 8;
		metaB >>= 8;
		metaC >>= 8;
		metaA /= 2;
		metaB /= 2;
		metaC /= 2;
		freeSpace = 10 + metaA + metaB + 1;
		freeSpace += metaC;
		freeSpace = (SLOT_LAST - freeSpace) - 1;
		freeSpace *= 2;
		return freeSpace;
	}

	@Override
	final int fillFrom(byte[] data) {
		if (data.length > payloadCapacity())
			return 0x00;
		int[] writeBuffer = new int[SLOT_COUNT];
		for (short index = 0; index < SLOT_COUNT; index++)
			writeBuffer[index] = readWord(index);
		// With 34 free words, the payload starts at 63 - 34 - 1 = 28 and fills up to word 61 at
		// most.
		int currentIndex = SLOT_LAST - (payloadCapacity() / 2) - 1;
		currentIndex &= 0xffff;
		for (int index = 0; index < data.length; index += 2) {
			int wordValue = 0x0000;
			if ((index + 1) < data.length)
				wordValue = (data[index + 1] & 0x00ff) << 8;
			wordValue |= (data[index] & 0x00ff);
			writeBuffer[currentIndex++] = wordValue;
		}
		// The ids checked are the ones read from the device, not anything in data.
		if (writeBuffer[1] == 0 || writeBuffer[2] == 0)
			return 0x00;
		// Here the result of writeChecksum is not checked, so data.length is returned either way.
		writeChecksum(writeBuffer, SLOT_LAST);
		return data.length;
	}

	@Override
	final byte[] toBytes(int length) {
		byte[] dataArray = new byte[length];
		// This allows up to the full capacity, as fillFrom does.
		if (length == 0 || length > payloadCapacity())
			return null;
		// Uses the same start word as fillFrom, so the capacity must be unchanged between the two
		// calls.
		int currentIndex = SLOT_LAST - (payloadCapacity() / 2) - 1;
		currentIndex &= 0xffff;
		for (int index = 0; index < length; index += 2) {
			int temp = readWord((short) currentIndex++);
			if ((index + 1) < dataArray.length)
				dataArray[index + 1] = (byte) ((temp & 0xff00) >> 8);
			dataArray[index] = (byte) (temp & 0x00ff);
		}
		return dataArray;
	}
}
