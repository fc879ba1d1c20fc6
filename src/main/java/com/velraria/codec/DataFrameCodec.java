package com.velraria.codec;

/**
 * Codec for the DataFrame layout: a wordCount-word table with a bit-packed header in word 0, ids
 * in words 1 and 2, string descriptors in words 7 to 9 and a checksum in the last word.
 */
final class DataFrameCodec extends Codec {

	private static final byte EEPROM_TYPE_WORD = 10;
	private static final short LAST_INDEX = 63;
	private static final String VERSION_TAG = "6010";

	DataFrameCodec(CodecConfig config) throws UsbErrors.CodecException {
		super(config);
		readEepromType(EEPROM_TYPE_WORD);
	}

	@Override
	final short encode(EepromConfig eeprom) {
		// The buffer starts all zero, so every word not set below is written as zero.
		int[] writeBuffer = new int[wordCount];
		// Only an exact DataFrame is accepted; a subclass also returns 0x01.
		if (eeprom.getClass() != DataFrame.class)
			return 0x01;
		DataFrame dataFrame = (DataFrame) eeprom;
		try {
			writeBuffer[0] = 0x0000;
			// Exactly one of 0x0001, 0x0002 or 0x0004 is set; when neither typeOne nor typeTwo is
			// true the result falls back to 0x0004.
			if (dataFrame.typeOne)
				writeBuffer[0] |= 0x0001;
			else if (dataFrame.typeTwo)
				writeBuffer[0] |= 0x0002;
			else
				writeBuffer[0] |= 0x0004;
			if (dataFrame.flagN)
				writeBuffer[0] |= 0x0010;
			// The variant bits 0x0100, 0x0200 and 0x0400 are written only when flagV is false.
			if (dataFrame.flagV)
				writeBuffer[0] |= 0x0008;
			else {
				if (dataFrame.variantOne)
					writeBuffer[0] |= 0x0100;
				else if (dataFrame.variantTwo)
					writeBuffer[0] |= 0x0200;
				else
					writeBuffer[0] |= 0x0400;
			}
			if (dataFrame.flagO)
				writeBuffer[0] |= 0x1000;
			if (dataFrame.flagW)
				writeBuffer[0] |= 0x0800;
			writeBuffer[1] = dataFrame.vendorId;
			writeBuffer[2] = dataFrame.productId;
			writeBuffer[3] = 0x0500;
			writeBuffer[4] = powerWordOf(eeprom);
			// Word 5 holds the option bits, while word 4 keeps the power settings.
			writeBuffer[5] = optionBitsOf(eeprom);
			boolean asciiMode = false;
			// Strings start at word 75 by default and at word 11 when the EEPROM type is 0x46, which
			// also turns on ASCII mode.
			int currentIndex = 75;
			if (super.eepromType == 0x46) {
				currentIndex = 11;
				asciiMode = true;
			}
			// Each writeField call returns the next free index, so the manufacturer, product and
			// serial strings follow one another in this order.
			currentIndex = writeField(dataFrame.manufacturer, writeBuffer, currentIndex,
					7, asciiMode);
			currentIndex = writeField(dataFrame.product, writeBuffer, currentIndex, 8,
					asciiMode);
			if (dataFrame.serialNumberEnabled)
				currentIndex = writeField(dataFrame.serialNumber, writeBuffer,
						currentIndex, 9, asciiMode);
			// Word 10 stores the EEPROM type, and the 0x46 layout starts its strings at word 11, just
			// past it.
			writeBuffer[10] = super.eepromType;
			// vendor and product ids must both be set
			if (writeBuffer[1] == 0 || writeBuffer[2] == 0)
				return 0x02;
			// The checksum goes in the last word and is written only after both ids pass the
			// check.
			writeChecksum(writeBuffer, wordCount - 1);
		} catch (Exception e) {
			// An exception is printed and reported as 0x03, the write failed.
			e.printStackTrace();
			return 0x03;
		}
		return 0x00;
	}

	@Override
	final EepromConfig decode() {
		DataFrame dataFrame = new DataFrame();
		int[] readBuffer = new int[wordCount];
		try {
			for (short index = 0; index < wordCount; index++)
				readBuffer[index] = readWord(index);
			// Only the exact values 0, 1, 2 and 4 set a type flag; other values set none.
			short typeCode = (short) (readBuffer[0] & 0x07);
			switch (typeCode) {
			case 0x0000:
				dataFrame.typeZero = true;
				break;
			case 0x0001:
				dataFrame.typeOne = true;
				break;
			case 0x0002:
				dataFrame.typeTwo = true;
				break;
			case 0x0004:
				dataFrame.typeFour = true;
				break;
			}
			short flagV = (short) ((readBuffer[0] & 0x08) >> 3);
			if (flagV == 0x01)
				dataFrame.flagV = true;
			else
				dataFrame.flagV = false;
			short flagN = (short) ((readBuffer[0] & 0x10) >> 4);
			if (flagN == 0x01)
				dataFrame.flagN = true;
			short variantCode = (short) ((readBuffer[0] & 0x0700) >> 8);
			switch (variantCode) {
			case 0x0000:
				dataFrame.variantZero = true;
				break;
			case 0x0001:
				dataFrame.variantOne = true;
				break;
			case 0x0002:
				dataFrame.variantTwo = true;
				break;
			case 0x0004:
				dataFrame.variantFour = true;
				break;
			}
			short flagW = (short) ((readBuffer[0] & 0x0800) >> 11);
			if (flagW == 0x01)
				dataFrame.flagW = true;
			else
				dataFrame.flagY = true;
			short flagO = (short) ((readBuffer[0] & 0x1000) >> 12);
			if (flagO == 0x01)
				dataFrame.flagO = true;
			dataFrame.vendorId = (short) readBuffer[1];
			dataFrame.productId = (short) readBuffer[2];
			loadFields(dataFrame, readBuffer[4]);
			// Only the low byte of each descriptor word is read; with EEPROM type 0x46 it is lowered
			// by 128 first. For example, 0x94 becomes 148 - 128 = 20, and 20 / 2 = 10 is passed to
			// readField.
			int manufacturerLength = (readBuffer[7] & 0x00ff);
			if (super.eepromType == 0x46) {
				manufacturerLength -= 128;
				dataFrame.manufacturer = readField(manufacturerLength / 2,
						readBuffer);
				int productLength = (readBuffer[8] & 0x00ff);
				productLength -= 128;
				dataFrame.product = readField(productLength / 2, readBuffer);
				int serialLength = (readBuffer[9] & 0x00ff);
				serialLength -= 128;
				dataFrame.serialNumber = readField(serialLength / 2, readBuffer);
			} else {
				dataFrame.manufacturer = readField(manufacturerLength / 2,
						readBuffer);
				dataFrame.product = readField((readBuffer[8] & 0x00ff) / 2,
						readBuffer);
				dataFrame.serialNumber = readField(
						(readBuffer[9] & 0x00ff) / 2, readBuffer);
			}
		} catch (Exception e) {
			return null;
		}
		return dataFrame;
	}

	@Override
	final int payloadCapacity() {
		// Free bytes are the words left between the strings and the checksum, times two. For
		// example, word 9 = 0x1430 gives 0x30 / 2 + 0x14 / 2 = 24 + 10 = 34 words used, so
		// (wordCount - 2 - 34) * 2 bytes are free.
		int freeSpace = 0;
		int metaA = readWord((short) 9);
		int metaB = 0;
		metaB = metaA & 0xff00;
		metaA &= 0x00ff;
		metaA /= 2;
		metaB = metaB >> 8;
		metaB /= 2;
		freeSpace = metaA + metaB;
		freeSpace = (wordCount - 1) - 1 - freeSpace;
		freeSpace *= 2;
		return freeSpace;
	}

	@Override
	final int fillFrom(byte[] data) {
		// Data longer than the free space returns 0 and nothing is written.
		if (data.length > payloadCapacity())
			return 0x00;
		int[] writeBuffer = new int[wordCount];
		for (short index = 0; index < wordCount; index++)
			writeBuffer[index] = readWord(index);
		// The payload starts just below the checksum word, at wordCount - 2 - capacity/2.
		int currentIndex = wordCount - (payloadCapacity() / 2) - 1 - 1;
		for (int index = 0; index < data.length; index += 2) {
			int wordValue = 0x0000;
			// Bytes are packed little-endian, two to a word; an odd last byte leaves the high half
			// zero.
			if ((index + 1) < data.length)
				wordValue = (data[index + 1] & 0x00ff) << 8;
			wordValue |= (data[index] & 0x00ff);
			writeBuffer[currentIndex++] = wordValue;
		}
		if (writeBuffer[1] == 0 || writeBuffer[2] == 0)
			return 0x00;
		writeChecksum(writeBuffer, wordCount - 1);
		return data.length;
	}

	@Override
	final byte[] toBytes(int length) {
		byte[] dataArray = new byte[length];
		if (length == 0 || length > payloadCapacity())
			return null;
		int currentIndex = wordCount - (payloadCapacity() / 2) - 1 - 1;
		for (int index = 0; index < length; index += 2) {
			int temp = readWord((short) currentIndex++);
			// The first byte of each pair comes from the low half, as fillFrom packs it.
			if ((index + 1) < dataArray.length)
				dataArray[index + 1] = (byte) ((temp & 0xff00) >> 8);
			dataArray[index] = (byte) (temp & 0x00ff);
		}
		return dataArray;
	}
}
