/*
 * Converts a plain EepromConfig to and from a 64-word image with strings from word 10 and the
 * checksum in word 63, and stores a byte payload in the words between them. encode builds the
 * image from zeros rather than from the device, with a fixed 0x0200 in word 3. decode reads all 64
 * words and walks the strings by their lengths. payloadCapacity sizes the free area from the high
 * bytes of words 7 to 9, and fillFrom and toBytes share the start word, 63 minus half that
 * capacity minus one.
 */
package com.velraria.codec;

final class SimpleFrameCodec extends Codec {

	private static final short TABLE_SIZE = 64;
	private static final short LAST_INDEX = 63;

	SimpleFrameCodec(CodecConfig config) {
		super(config);
	}

	@Override
	final short encode(EepromConfig eeprom) {
		// Starts all zero and is not read from the device, so any word encode does not set,
		// including word 0, goes to writeChecksum as zero.
		int[] writeBuffer = new int[TABLE_SIZE];
		// The class must match exactly, so any subclass of EepromConfig is rejected with 0x01.
		if (eeprom.getClass() != EepromConfig.class)
			return 0x01;
		EepromConfig simpleFrame = eeprom;
		try {
			writeBuffer[1] = simpleFrame.vendorId;
			writeBuffer[2] = simpleFrame.productId;
			writeBuffer[3] = 0x0200;
			writeBuffer[4] = powerWordOf(eeprom);
			// Strings start at word 10 in ASCII mode, and serialNumber is written only when
			// enabled.
			int currentIndex = 10;
			boolean asciiMode = true;
			currentIndex = writeField(simpleFrame.manufacturer, writeBuffer,
					currentIndex, 7, asciiMode);
			currentIndex = writeField(simpleFrame.product, writeBuffer,
					currentIndex, 8, asciiMode);
			if (simpleFrame.serialNumberEnabled) {
				currentIndex = writeField(simpleFrame.serialNumber, writeBuffer,
						currentIndex, 9, asciiMode);
			}
			// vendor and product ids must both be set
			if (writeBuffer[1] == 0 || writeBuffer[2] == 0)
				return 0x02;
			// The result of writeChecksum is not checked, so 0x00 follows whenever no exception is
			// thrown.
			writeChecksum(writeBuffer, LAST_INDEX);
		} catch (Exception e) {
			e.printStackTrace();
			return 0x03;
		}
		return 0x00;
	}

	@Override
	final EepromConfig decode() {
		EepromConfig simpleFrame = new EepromConfig();
		int[] readBuffer = new int[TABLE_SIZE];
		try {
			for (short index = 0; index < TABLE_SIZE; index++)
				readBuffer[index] = readWord(index);
			simpleFrame.vendorId = (short) readBuffer[1];
			simpleFrame.productId = (short) readBuffer[2];
			loadFields(simpleFrame, readBuffer[4]);
			// readField gets a start word, and each next string begins one word past the previous
			// length, so a 6-character manufacturer puts product at word 17.
			int currentIndex = 10;
			simpleFrame.manufacturer = readField(currentIndex, readBuffer);
			currentIndex += (simpleFrame.manufacturer.length() + 1);
			simpleFrame.product = readField(currentIndex, readBuffer);
			currentIndex += (simpleFrame.product.length() + 1);
			simpleFrame.serialNumber = readField(currentIndex, readBuffer);
		} catch (Exception e) {
			// Any exception while reading or parsing yields null rather than a partly filled
			// frame.
			return null;
		}
		return simpleFrame;
	}

	@Override
	final int payloadCapacity() {
		int freeSpace = 0;
		// Worked example: high bytes 0x08, 0x0C and 0x00 halve to 4, 6 and 0, so 10 + 4 + 6 + 1 +
		// 0 = 21 words are taken and (63 - 21 - 1) * 2 = 82 bytes are free.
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
		freeSpace = (LAST_INDEX - freeSpace) - 1;
		freeSpace *= 2;
		return freeSpace;
	}

	@Override
	final int fillFrom(byte[] data) {
		if (data.length > payloadCapacity())
			return 0x00;
		// Loaded from the device, so only the payload words and checksum differ from the current
		// image.
		int[] writeBuffer = new int[TABLE_SIZE];
		for (short index = 0; index < TABLE_SIZE; index++)
			writeBuffer[index] = readWord(index);
		// With 41 free words, the payload starts at 63 - 41 - 1 = 21 and fills up to word 61 at
		// most.
		int currentIndex = LAST_INDEX - (payloadCapacity() / 2) - 1;
		currentIndex &= 0xffff;
		for (int index = 0; index < data.length; index += 2) {
			int wordValue = 0x0000;
			// Little-endian packing: data[i] is the low byte, so {0x12, 0x34} becomes 0x3412.
			if ((index + 1) < data.length)
				wordValue = (data[index + 1] & 0x00ff) << 8;
			wordValue |= (data[index] & 0x00ff);
			writeBuffer[currentIndex++] = wordValue;
		}
		// The ids checked are the ones read from the device; if either is zero, 0 is returned and
		// no checksum is written.
		if (writeBuffer[1] == 0 || writeBuffer[2] == 0)
			return 0x00;
		writeChecksum(writeBuffer, LAST_INDEX);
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
		int currentIndex = LAST_INDEX - (payloadCapacity() / 2) - 1;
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
