/*
 * Maps an ExtendedProfile to and from an array of wordCount device words, and manages a raw byte
 * area that sits just below the last word. The constructor calls readEepromType before any other
 * method runs, and encode and decode both branch on eepromType 70. encode fills a fresh buffer and
 * hands it to writeChecksum. decode reads every word back with readWord and unpacks the same bit
 * positions. payloadCapacity derives the free space from word 9, and fillFrom and toBytes use that
 * space to store and return arbitrary bytes.
 */
package com.velraria.codec;

/**
 * Codec whose word count, EEPROM type and blank state come from the base class. Sequence placement
 * depends on EEPROM type 70.
 */
final class ExtendedCodec extends Codec {


	ExtendedCodec(CodecConfig device) throws UsbErrors.CodecException {

		super(device);

		// The mode is set during construction, so a CodecException here means no codec is
		// created.
		readEepromType(EEPROM_TYPE_WORD);
	}


	/**
	 * Word address passed to readEepromType in the constructor.
	 */
	private static final byte EEPROM_TYPE_WORD = 0x0c;


	private static final String CODE = "6011";


	private static final int SHIFT_MASK = 0x3;


	private static final int MASK_30 = 0x3 << 4;


	private static final int MASK_300 = 0x3 << 8;


	private static final int MASK_3000 = 0x3 << 12;


	/**
	 * Single-bit flags of word 6; each pair sits just above one of the four 2-bit modes.
	 */
	private static final int FLAG_CHECK = 0x0001 << 2;


	private static final int FLAG_EXT = 0x0001 << 3;


	private static final int BIT_6 = 0x0001 << 6;


	private static final int BIT_7 = 0x0001 << 7;


	private static final int BIT_10 = 0x0001 << 10;


	private static final int BIT_11 = 0x0001 << 11;


	private static final int BIT_14 = 0x0001 << 14;


	private static final int BIT_15 = 0x0001 << 15;


	private static final int MASK_18 = 0x0018;


	private static final int BIT_12 = 0x0001 << 12;


	private static final int BIT_13 = 0x0001 << 13;


	private static final int BIT_14_SET = 0x0001 << 14;


	private static final int BIT_15_SET = 0x01 << 15;


	@Override
	final short encode(EepromConfig config) {

		int[] buffer = new int[wordCount];

		// An exact class match is required, so a subclass of ExtendedProfile also gets code 1 and
		// nothing is read or written.
		if (config.getClass() != ExtendedProfile.class) return 0x0001;

		ExtendedProfile prof = (ExtendedProfile) config;

		try {

			// Word 0 starts from zero rather than from the stored word, so every bit except 3, 7,
			// 11 and 15 is cleared.
			buffer[0] = 0;
			if (prof.bit3On) buffer[0] |= 0x01<<3;
			if (prof.bit7On) buffer[0] |= 0x01<<7;
			if (prof.bit11On) buffer[0] |= 0x01<<11;
			if (prof.bit15On) buffer[0] |= 0x01<<15;

			//VID
			buffer[1] = prof.vendorId;

			//PID
			buffer[2] = prof.productId;

			buffer[3] = 0x0800;

			// Words 4 and 5 come from base-class helpers; bits 12 to 15 of word 5 are then added
			// here.
			buffer[4] = powerWordOf(config);

			buffer[5] = optionBitsOf(config);
			if (prof.navFlag12) buffer[5] = (short) (buffer[5] | (0x0001 << 12));
			if (prof.navFlag13) buffer[5] = (short) (buffer[5] | (0x0001 << 13));
			if (prof.navFlag14) buffer[5] = (short) (buffer[5] | (0x0001 << 14));
			if (prof.navFlag15) buffer[5] = (short) (buffer[5] | (0x0001 << 15));

			// word 6: four 2-bit modes, each followed by two flags
			buffer[6] = 0;

			// A mode of -1 is stored as 0. Example: mode0 = 2 with option2 set gives word 6 =
			// 0x0002 | 0x0004 = 0x0006.
			byte val = prof.mode0;
			if (val == -1) val = 0;
			buffer[6] |= val;

			if (prof.option2) buffer[6] |= FLAG_CHECK;
			if (prof.option3) buffer[6] |= FLAG_EXT;

			val = prof.mode4;
			if (val == -1) val = 0;
			// Example: mode4 = 3 becomes 3 << 4 = 0x30, filling bits 4 and 5.
			buffer[6] |= (short) (val << 4);

			if (prof.option6) buffer[6] |= BIT_6;
			if (prof.option7) buffer[6] |= BIT_7;

			val = prof.mode8;
			if (val == -1) val = 0;
			buffer[6] |= (short) (val << 8);

			if (prof.option10) buffer[6] |= BIT_10;
			if (prof.option11) buffer[6] |= BIT_11;

			val = prof.mode12;
			if (val == -1) val = 0;
			buffer[6] |= (short) (val << 12);

			if (prof.option14) buffer[6] |= BIT_14;
			if (prof.option15) buffer[6] |= BIT_15;

			// Without type 70, fields start at word 77 with no offset; with type 70 they start at
			// word 13. Each writeField result becomes the start of the next field.
			int nextSeqStartAddress = 0;
			int start = 77;
			boolean withOffset = false;

			if (eepromType == 70) {

				start = 13;
				withOffset = true;
			}

			nextSeqStartAddress = writeField(prof.manufacturer, buffer, start, 0x0007, withOffset);

			// concatenate offsets now, one after another
			nextSeqStartAddress = writeField(prof.product, buffer, nextSeqStartAddress, 0x0008, withOffset);

			// With the serial disabled, word 9 keeps the 0 of the freshly allocated buffer.
			if (prof.serialNumberEnabled) nextSeqStartAddress = writeField(prof.serialNumber, buffer, nextSeqStartAddress, 0x0009, withOffset);

			// The mode goes into bits 3 and 4 of word 11. Example: mode 2 gives 0x10, which decode
			// reads back as (0x10 & 0x18) >> 3 = 2; any value outside 0 to 3 stores 0.
			switch (prof.sensitivityMode) {

			case 0:

				buffer[11] = 0x00;
				break;

			case 1:

				buffer[11] = 0x08;
				break;

			case 2:

				buffer[11] = 0x10;
				break;

			case 3:

				buffer[11] = 0x18;
				break;

			default:

				buffer[11] = 0x00;
			}

			// Word 12 records the EEPROM type used for this layout.
			buffer[12] = eepromType;

			// VID and PID must not be zero
			if ((buffer[0x0001] == 0x0000) || (buffer[0x0002] == 0x0000)) {

				// This return happens before writeChecksum is called.
				return 0x0002;
			}

			// Now write the data
			this.writeChecksum(buffer, wordCount - 1);

		} catch (Exception e) {

			e.printStackTrace();

			// Any exception while building or writing is printed and reported as code 3.
			return 0x0003;
		}

		// Code 0 means the whole buffer was passed to writeChecksum.
		return 0x0000;
	}


	/**
	* Reads the stored words and rebuilds the ExtendedProfile object,
	* or returns null on failure.
	*/
	@Override
	final EepromConfig decode() {

		// For a blank EEPROM, this default-valued profile is what gets returned.
		ExtendedProfile prof = new ExtendedProfile();
		int[] buffer = new int[wordCount];

		// For a blank EEPROM, a default profile is returned without touching the device.
		if (blank) return prof;

		try {

			int manufacturerOffset = 0;
			int productOffset = 0;
			int serialOffset = 0;

			// One readWord per word; a failure in any of them ends in the null return below.
			for (short i = 0; i < wordCount; i++) {

				buffer[i] = this.readWord(i);
			}

			// Each tested bit of word 0 sets an On/Off pair, and the two members of a pair are
			// always opposite.
			short in = (short) ((buffer[0x0000] & 0x0008) >> 3);

			if (in == 0x0001) {

				prof.bit3On = true;
				prof.bit3Off = false;

			} else {

				prof.bit3On = false;
				prof.bit3Off = true;
			}

			in = (short) ((buffer[0x0000] & 0x0080) >> 7);

			if (in == 0x0001) {

				prof.bit7On = true;
				prof.bit7Off = false;

			} else {

				prof.bit7On = false;
				prof.bit7Off = true;
			}

			in = (short) ((buffer[0x0000] & 0x0800) >> 11);

			if (in == 0x0001) {

				prof.bit11On = true;
				prof.bit11Off = false;

			} else {

				prof.bit11On = false;
				prof.bit11Off = true;
			}

			//Bit 15
			in = (short) ((buffer[0x0000] & 0x8000) >> 15);

			if (in == 0x0001) {

				prof.bit15On = true;
				prof.bit15Off = false;

			} else {

				prof.bit15On = false;
				prof.bit15Off = true;
			}

			// The short cast makes IDs of 0x8000 and above negative.
			prof.vendorId = (short) buffer[0x0001];
			prof.productId = (short) buffer[0x0002];

			loadFields(prof, buffer[0x0004]);

			loadExtraFields(prof, buffer[0x0005]);

			//Bit 12
			if ((buffer[0x0005] & 0x1000) == 0x1000) prof.navFlag12 = true;

			//Bit 13
			if ((buffer[0x0005] & 0x2000) == 0x2000) prof.navFlag13 = true;

			//Bit 14
			if ((buffer[0x0005] & 0x4000) == 0x4000) prof.navFlag14 = true;

			//Bit 15
			if ((buffer[0x0005] & 0x8000) == 0x8000) prof.navFlag15 = true;

			// Bits 0 and 1
			switch ((short) (buffer[0x0006] & 0x0003)) {

			// The two-bit mask leaves only 0 to 3, so one case always matches; the same holds for
			// the three switches below.
			case 0x0000:

				prof.mode0 = 0;
				break;

			case 0x0001:

				prof.mode0 = 1;
				break;

			case 0x0002:

				prof.mode0 = 2;
				break;

			case 0x0003:

				prof.mode0 = 3;
				break;
			}

			// Bit 2 
			in = (short) ((buffer[0x0006] & 0x0004));

			if (in == 0x0004) prof.option2 = true;
			else prof.option2 = false;

			// Bit 3
			in = (short) ((buffer[0x0006] & 0x0008));

			if (in == 0x0008) prof.option3 = true;
			else prof.option3 = false;

			// Bits 4 and 5
			switch ((short) ((buffer[0x0006] & 0x0030) >> 4)) {

			case 0x0000:

				prof.mode4 = 0;
				break;

			case 0x0001:

				prof.mode4 = 1;
				break;

			case 0x0002:

				prof.mode4 = 2;
				break;

			case 0x0003:

				prof.mode4 = 3;
				break;
			}

			// Bit 6
			if ((short) (buffer[0x0006] & 0x0040) == 0x0040) prof.option6 = true;
			else prof.option6 = false;

			// Bit 7
			if ((short) (buffer[0x0006] & 0x0080) == 0x0080) prof.option7 = true;
			else prof.option7 = false;

			// Bits 8 and 9
			switch ((short) ((buffer[0x0006] & 0x0300) >> 8)) {

			case 0x0000:

				prof.mode8 = 0;
				break;

			case 0x0001:

				prof.mode8 = 1;
				break;

			case 0x0002:

				prof.mode8 = 2;
				break;

			case 0x0003:

				prof.mode8 = 3;
				break;
			}

			// Bit 10
			if ((short) (buffer[0x0006] & 0x0400) == 0x0400) prof.option10 = true;
			else prof.option10 = false;

			// Bit 11
			if ((short) (buffer[0x0006] & 0x0800) == 0x0800) prof.option11 = true;
			else prof.option11 = false;

			// Bits 12 and 13
			switch ((short) ((buffer[0x0006] & 0x3000) >> 12)) {

			case 0x0000:

				prof.mode12 = 0;
				break;

			case 0x0001:

				prof.mode12 = 1;
				break;

			case 0x0002:

				prof.mode12 = 2;
				break;

			case 0x0003:

				prof.mode12 = 3;
				break;
			}

			// Bit 14
			if ((short) (buffer[0x0006] & 0x4000) == 0x4000) prof.option14 = true;
			else prof.option14 = false;

			// Bit 15
			if ((short) (buffer[0x0006] & 0x8000) == 0x8000) prof.option15 = true;
			else prof.option15 = false;

			// Bits 3 and 4 of word 11
			short sensitivity = (short) ((buffer[0x000b] & 0x0018) >> 3);

			if (sensitivity < 4) prof.sensitivityMode = sensitivity;
			else prof.sensitivityMode = 0;

			// 7 offset, stored with a base of 128 only for EEPROM type 70
			manufacturerOffset = (buffer[0x0007] & 0x00ff);

			// With type 70, the low byte is a byte address plus 128. Example: 154 - 128 = 26, and
			// 26 / 2 gives word 13.
			if (eepromType == 70) {

				manufacturerOffset -= 128;
				prof.manufacturer = readField(manufacturerOffset / 2, buffer);

			} else {

				prof.manufacturer = readField(manufacturerOffset / 2, buffer);

			}

			// 8 offset
			productOffset = (buffer[0x0008] & 0x00ff);
			if (eepromType == 70) productOffset -= 128;
			prof.product = readField(productOffset / 2, buffer);

			// 9 offset
			serialOffset = (buffer[0x0009] & 0x00ff);
			if (eepromType == 70) serialOffset -= 128;
			prof.serialNumber = readField(serialOffset / 2, buffer);

		} catch (Exception e) {

			// Any exception, including one from readField, turns the whole decode into null.
			return null;
		}

		return prof;
	}


	@Override
	final int payloadCapacity() {

		// The low and high bytes of word 9 are halved and added, plus one. Example: low 0x20 gives
		// 16 and high 0x10 gives 8, so the sum is 25; with wordCount 128 the result is 2 * (127 -
		// 1 - 25) = 202 bytes.
		int sum = 0;
		int[] tmp = new int[1];

		tmp[0] = this.readWord((short) (0x0009));

		sum += (tmp[0] & 0x00ff) / 2;
		sum += ((tmp[0] & 0xff00) >> 8) / 2;
		sum += 1;

		return 2 * ((wordCount - 1) - 0x0001 - sum);
	}


	@Override
	final int fillFrom(byte[] data) {

		// Oversized data returns 0 before any word is read.
		if (data.length > payloadCapacity()) return 0;

		int[] tmp = new int[wordCount];

		for (short i = 0; i < wordCount; i++) {

			tmp[i] = this.readWord(i);
		}

		// Continuing the example, 128 - 101 - 2 = 25, so the payload occupies words 25 to 125.
		// That leaves word 126 and the last word outside it. payloadCapacity reads word 9 from the
		// device again here.
		int index = (short) ((wordCount - (payloadCapacity() / 2)) - 0x0001 - 0x0001);

		for (int i = 0; i < data.length; i += 2) {

			// Bytes are packed low half first. Example: {0x41, 0x42} becomes 0x4241; for an odd
			// length, the last word's high byte is 0.
			int MSB = (i + 1 < data.length) ?
				(0x00ff & data[i + 1]) : 0x0000;
			tmp[index++] = MSB << 8 | (0x00ff & data[i]);
		}

		// VID and PID are checked on the words read from the device, and this return happens
		// before writeChecksum is called.
		if ((tmp[0x0001] == 0x0000) || (tmp[0x0002] == 0x0000)) {

			return 0x0000;
		}

		// This path writes without switching the latency timer.
		this.writeChecksum(tmp, wordCount - 1);

		// On success the byte count is returned, so 0 also means nothing was stored.
		return data.length;
	}


	@Override
	final byte[] toBytes(int length) {

		byte data[] = new byte[length];

		// Returns null for a length of 0 or one above payloadCapacity(). payloadCapacity() is read again for the
		// start index.
		if ((length == 0) || (length > payloadCapacity()))

			return null;

		// Uses the same formula as fillFrom, so it reads from the word where fillFrom began
		// storing.
		short index = (short) ((wordCount - (payloadCapacity() / 2)) - 0x0001 - 0x0001);

		for (int i = 0; i < length; i += 2) {

			// One readWord serves two bytes of output.
			int tmp = this.readWord(index++);

			// For an odd length the final word's high byte is dropped.
			if (i + 1 < data.length) data[i + 1] = (byte) ((tmp & 0xff00) >> 8);
			data[i] = (byte) (tmp & 0x00ff);
		}

		return data;
	}
}
