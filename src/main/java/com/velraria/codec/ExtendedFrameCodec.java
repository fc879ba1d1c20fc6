/*
 * Converts an ExtendedFrame to and from the EEPROM's word image, and stores a raw byte payload in
 * the words left free after the strings. encode builds a fresh word buffer from the frame's flags,
 * ids, level bits, nibble fields and strings, then hands it to writeChecksum with the last word
 * index. decode reads every word back through readWord and reverses the same bit layout.
 * payloadCapacity sizes the free area from word 9, and fillFrom and toBytes both start at
 * wordCount minus half that capacity minus two, so they only agree while word 9 on the device is
 * unchanged between calls. The constructor reads the EEPROM type from word 15 before anything else
 * runs.
 */
package com.velraria.codec;

final class ExtendedFrameCodec extends Codec {

	/**
	 * The word index passed to readEepromType in the constructor; encode writes the type back to
	 * this same word.
	 */
	private static final byte EEPROM_TYPE_WORD = 15;
	private static final String VERSION_TAG = "6014";
	private static final int MODE_MASK = 3;
	private static final int FLAG_A = 768;
	private static final int FLAG_B = 4;
	private static final int FLAG_C = 8;
	private static final int FLAG_D = 1024;
	private static final int FLAG_E = 2048;
	private static CodecConfig config;

	ExtendedFrameCodec(CodecConfig config) throws UsbErrors.CodecException {
		super(config);
		readEepromType(EEPROM_TYPE_WORD);
	}

	@Override
	final short encode(EepromConfig eeprom) {
		// The buffer starts all zero and is not filled from the device, so any word encode does
		// not set goes to writeChecksum as zero.
		int[] writeBuffer = new int[wordCount];
		// The class must match exactly, so a subclass of ExtendedFrame is also rejected with 0x01.
		if (eeprom.getClass() != ExtendedFrame.class)
			return 0x01;
		ExtendedFrame extFrame = (ExtendedFrame) eeprom;
		try {
			// Only the first set flag among typeOne, typeTwo and typeFour is stored, while
			// typeEight is ORed in on its own. For example, typeOne plus typeEight gives 0x9,
			// which decode reads back as typeZero.
			if (extFrame.typeOne)
				writeBuffer[0] |= 0x0001;
			else if (extFrame.typeTwo)
				writeBuffer[0] |= 0x0002;
			else if (extFrame.typeFour)
				writeBuffer[0] |= 0x0004;
			if (extFrame.typeEight)
				writeBuffer[0] |= 0x0008;
			if (extFrame.flagK)
				writeBuffer[0] |= 0x0010;
			if (extFrame.flagG)
				writeBuffer[0] |= 0x0100;
			if (extFrame.flagH)
				writeBuffer[0] |= 0x0200;
			if (extFrame.flagI)
				writeBuffer[0] |= 0x0400;
			if (extFrame.flagJ)
				writeBuffer[0] |= 0x8000;
			writeBuffer[1] = extFrame.vendorId;
			writeBuffer[2] = extFrame.productId;
			// Word 3 is a fixed value for this layout, not taken from the frame.
			writeBuffer[3] = 0x0900;
			writeBuffer[4] = powerWordOf(eeprom);
			// Word 5 holds the option bits, while word 4 keeps the power settings.
			writeBuffer[5] = optionBitsOf(eeprom);
			// levelLow fills bits 0 and 1, which decode reads back as 0 to 3; a value of -1 is
			// stored as 0.
			byte temp = extFrame.levelLow;
			if (temp == -1)
				temp = 0;
			writeBuffer[6] |= temp;
			if (extFrame.flagBit4)
				writeBuffer[6] |= 0x0004;
			if (extFrame.flagBit8)
				writeBuffer[6] |= 0x0008;
			// levelHigh goes into the high byte, where decode reads bits 8 and 9; -1 again becomes
			// 0, and for example levelHigh 2 gives 0x0200.
			temp = extFrame.levelHigh;
			if (temp == -1)
				temp = 0;
			writeBuffer[6] |= (short) (temp << 8);
			if (extFrame.flagBit400)
				writeBuffer[6] |= 0x0400;
			if (extFrame.flagBit800)
				writeBuffer[6] |= 0x0800;
			// Strings start at word 80, with descriptor words 7, 8 and 9, and are never written in
			// ASCII mode here; serialNumber is skipped unless serialNumberEnabled is set.
			int currentIndex = 80;
			currentIndex = writeField(extFrame.manufacturer, writeBuffer,
					currentIndex, 7, false);
			currentIndex = writeField(extFrame.product, writeBuffer, currentIndex,
					8, false);
			if (extFrame.serialNumberEnabled)
				currentIndex = writeField(extFrame.serialNumber, writeBuffer,
						currentIndex, 9, false);
			writeBuffer[10] = 0;
			writeBuffer[11] = 0;
			writeBuffer[12] = 0;
			// Nibbles pack from low to high, so A=1, B=2, C=3 and D=4 give 0x4321. No value is
			// masked, so each nibble must be in 0 to 15 to keep out of its neighbour's bits.
			writeBuffer[12] = (extFrame.nibbleA << 0) | 
					(extFrame.nibbleB << 4) | 
					(extFrame.nibbleC << 8) | 
					(extFrame.nibbleD << 12);
			writeBuffer[13] = 0;
			// Same packing as word 12, with nibbleE lowest and nibbleH in bits 12 to 15.
			writeBuffer[13] = (extFrame.nibbleE << 0) | 
					(extFrame.nibbleF << 4) | 
					(extFrame.nibbleG << 8) | 
					(extFrame.nibbleH << 12);
			writeBuffer[14] = 0;
			// Only two nibbles share word 14, so its high byte stays zero.
			writeBuffer[14] = (extFrame.nibbleI << 0) | 
					(extFrame.nibbleJ << 4);
			writeBuffer[15] = super.eepromType;
			// Word 69 always receives the fixed value 0x48.
			writeBuffer[69] = 0x48;
			// Type 0x46 is refused with the same code, 0x01, as a wrong class, after the buffer is
			// built but before the id check and checksum.
			if (super.eepromType == 0x46)
				return 0x01;
			// vendor and product ids must both be set
			if (writeBuffer[1] == 0 || writeBuffer[2] == 0)
				return 0x02;
			// Reached only with both ids set and a type other than 0x46; the checksum goes in the
			// last word, wordCount - 1.
			writeChecksum(writeBuffer, wordCount - 1);
		} catch (Exception e) {
			// Any exception during the build is printed and reported as 0x03.
			e.printStackTrace();
			return 0x03;
		}
		return 0x00;
	}

	@Override
	final EepromConfig decode() {
		ExtendedFrame extFrame = new ExtendedFrame();
		int[] readBuffer = new int[wordCount];
		// A blank EEPROM gives a default frame without reading the device.
		if (super.blank)
			return extFrame;
		try {
			// All words are read up front, so a failing readWord throws and decode returns null
			// from the catch.
			for (short index = 0; index < wordCount; index++)
				readBuffer[index] = readWord(index);
			extFrame.typeZero = false;
			// Only the single-bit values 0, 1, 2, 4 and 8 map to their own flag; any mix, such as
			// 0x3, falls to default and reads as typeZero.
			switch (readBuffer[0] & 0x000f) {
			case 0x0000:
				extFrame.typeZero = true;
				break;
			case 0x0001:
				extFrame.typeOne = true;
				break;
			case 0x0002:
				extFrame.typeTwo = true;
				break;
			case 0x0004:
				extFrame.typeFour = true;
				break;
			case 0x0008:
				extFrame.typeEight = true;
				break;
			default:
				extFrame.typeZero = true;
				break;
			}
			// flagK and flagNotK are always set as opposites.
			if ((readBuffer[0] & 0x0010) > 0) {
				extFrame.flagK = true;
				extFrame.flagNotK = false;
			} else {
				extFrame.flagK = false;
				extFrame.flagNotK = true;
			}
			if ((readBuffer[0] & 0x0100) > 0)
				extFrame.flagG = true;
			else
				extFrame.flagG = false;
			if ((readBuffer[0] & 0x0200) > 0)
				extFrame.flagH = true;
			else
				extFrame.flagH = false;
			if ((readBuffer[0] & 0x0400) > 0)
				extFrame.flagI = true;
			else
				extFrame.flagI = false;
			// Unlike the flags above it, flagJ is only ever set here, never cleared.
			if ((readBuffer[0] & 0x8000) > 0)
				extFrame.flagJ = true;
			extFrame.vendorId = (short) readBuffer[1];
			extFrame.productId = (short) readBuffer[2];
			// Word 4 feeds loadFields and word 5 feeds loadExtraFields; encode filled them from
			// powerWordOf and optionBitsOf.
			loadFields(extFrame, readBuffer[4]);
			loadExtraFields(extFrame, readBuffer[5]);
			// The two-bit mask yields only 0 to 3, so exactly one case always runs.
			switch (readBuffer[6] & 0x0003) {
			case 0x0000:
				extFrame.levelLow = 0;
				break;
			case 0x0001:
				extFrame.levelLow = 1;
				break;
			case 0x0002:
				extFrame.levelLow = 2;
				break;
			case 0x0003:
				extFrame.levelLow = 3;
				break;
			}
			if ((readBuffer[6] & 0x0004) > 0)
				extFrame.flagBit4 = true;
			else
				extFrame.flagBit4 = false;
			if ((readBuffer[6] & 0x0008) > 0)
				extFrame.flagBit8 = true;
			else
				extFrame.flagBit8 = false;
			// Bits 8 and 9 of word 6 give levelHigh, and bits 10 and 11 are read as flags below.
			short tempVal = (short) ((readBuffer[6] & 0x0300) >> 8);
			switch (tempVal) {
			case 0x0000:
				extFrame.levelHigh = 0;
				break;
			case 0x0001:
				extFrame.levelHigh = 1;
				break;
			case 0x0002:
				extFrame.levelHigh = 2;
				break;
			case 0x0003:
				extFrame.levelHigh = 3;
				break;
			}
			if ((readBuffer[6] & 0x0400) > 0)
				extFrame.flagBit400 = true;
			else
				extFrame.flagBit400 = false;
			if ((readBuffer[6] & 0x0800) > 0)
				extFrame.flagBit800 = true;
			else
				extFrame.flagBit800 = false;
			// Reverses the packing in encode: each field is shifted down by four times its
			// position and masked to 4 bits, so 0x4321 gives A=1 up to D=4.
			extFrame.nibbleA = (byte) ((readBuffer[12] >> 0) & 0x0f);
			extFrame.nibbleB = (byte) ((readBuffer[12] >> 4) & 0x0f);
			extFrame.nibbleC = (byte) ((readBuffer[12] >> 8) & 0x0f);
			extFrame.nibbleD = (byte) ((readBuffer[12] >> 12) & 0x0f);
			extFrame.nibbleE = (byte) ((readBuffer[13] >> 0) & 0x0f);
			extFrame.nibbleF = (byte) ((readBuffer[13] >> 4) & 0x0f);
			extFrame.nibbleG = (byte) ((readBuffer[13] >> 8) & 0x0f);
			extFrame.nibbleH = (byte) ((readBuffer[13] >> 12) & 0x0f);
			extFrame.nibbleI = (byte) ((readBuffer[14] >> 0) & 0x0f);
			extFrame.nibbleJ = (byte) ((readBuffer[14] >> 4) & 0x0f);
			// The low byte of each descriptor word is halved and passed to readField; for example,
			// 0x1C gives 28 / 2 = 14.
			final int field0Length = (readBuffer[7] & 0x00ff);
			extFrame.manufacturer = readField(field0Length / 2, readBuffer);
			final int field1Length = (readBuffer[8] & 0x00ff);
			extFrame.product = readField(field1Length / 2, readBuffer);
			final int field2Length = (readBuffer[9] & 0x00ff);
			extFrame.serialNumber = readField(field2Length / 2, readBuffer);
		} catch (Exception e) {
			// Any exception while reading or parsing yields null rather than a partly filled
			// frame.
			return null;
		}
		return extFrame;
	}

	@Override
	final int payloadCapacity() {
		int freeSpace = 0;
		// Each byte of word 9 is halved and gets one added, plus one more word. For example,
		// 0x1430 gives 0x14 / 2 + 1 = 11 and 0x30 / 2 + 1 = 25, so 37 words are taken and
		// (wordCount - 37) * 2 bytes are reported free.
		int metaA = readWord((short) 9);
		int metaB = 0;
		metaB = (metaA & 0xff00) >> 8;
		metaB /= 2;
		metaB++;
		metaA = (metaA & 0x00ff);
		metaA /= 2;
		metaA++;
		freeSpace = metaB + metaA + 1;
		freeSpace = wordCount - freeSpace;
		freeSpace *= 2;
		return freeSpace;
	}

	@Override
	final int fillFrom(byte[] data) {
		// Oversized data returns 0, the same value a successful empty write returns.
		if (data.length > payloadCapacity())
			return 0x00;
		int[] writeBuffer = new int[wordCount];
		// The buffer is loaded from the device, so words outside the payload keep their current
		// values and only the payload and checksum change.
		for (short index = 0; index < wordCount; index++)
			writeBuffer[index] = readWord(index);
		// The start word is wordCount minus half the capacity minus 2; in the 37-word example that
		// is word 35, and a full payload ends at word wordCount - 3.
		int currentIndex = wordCount - (payloadCapacity() / 2) - 1 - 1;
		for (int index = 0; index < data.length; index += 2) {
			int wordValue = 0x0000;
			// Bytes pack little-endian, so {0x12, 0x34} becomes 0x3412; an odd final byte leaves
			// the high byte zero.
			if ((index + 1) < data.length)
				wordValue = (data[index + 1] & 0x00ff) << 8;
			wordValue |= (data[index] & 0x00ff);
			writeBuffer[currentIndex++] = wordValue;
		}
		// The id check looks at the ids already read from the device, not at anything in data.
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
		// Reads from the same start word fillFrom writes to, so word 9 must not change between the
		// two calls for the bytes to match.
		int currentIndex = wordCount - (payloadCapacity() / 2) - 1 - 1;
		for (int index = 0; index < length; index += 2) {
			int temp = readWord((short) currentIndex++);
			// The first byte of each pair comes from the low half, as fillFrom packs it.
			if ((index + 1) < dataArray.length)
				dataArray[index + 1] = (byte) ((temp & 0xff00) >> 8);
			// For an odd length, the high byte of the last word is dropped.
			dataArray[index] = (byte) (temp & 0x00ff);
		}
		return dataArray;
	}
}
