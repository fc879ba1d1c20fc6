package com.velraria.codec;

import android.hardware.usb.UsbConstants;

/**
 * Codec for one stored-word layout: 80 words are read, words 0 to 63 are written back, and free
 * space is computed from the sequence lengths in words 7 to 9.
 */
final class LegacyCodec extends Codec {


	LegacyCodec(CodecConfig device) {

		super(device);
		// The latency timer is read and swapped around every write on this codec's own device.
		this.device = device;
	}


	private static final short WORD_COUNT = 80;


	private static final short LAST_INDEX = 63;


	private static final short MAX_LENGTH = 1024;


	private static final int FLAG_MULTI = 0x0002;


	private static final int FLAG_CHECK = 0x0004;


	private static final int FLAG_EXT = 0x0008;


	private static final int BIT_8 = 0x01<<8;


	private static final int BIT_9 = 0x01<<9;


	private static final int BIT_10 = 0x01<<10;


	private static final int BIT_11 = 0x01<<11;


	private static final int BIT_12 = 0x01<<12;


	private static final int BIT_13 = 0x01<<13;


	private static final int BIT_14 = 0x01<<14;


	private static final int BIT_15 = 0x01<<15;


	private CodecConfig device;


	/**
	 <p> Writes a 16 bit data word directly to the device at the specified
	 address.
	</p> *
	 <p> @param wordAddress the address at which to write the word. It must be below 1024,
	 or (0x000 - 0x3ff) [in hex].
	</p> *
	 <p> @param wordData the word data to write, 0x0000 - 0xffff(hex).
	</p> *
	 <p> @return true if successful. false indicates failure. 
	</p> *
	*/
	@Override
	final boolean writeWord(final short wordAddress, final short wordData) {

		// Convert address and data to unsigned values for controlTransfer()

		int data = wordData & 0xffff;
		int address = wordAddress & 0xffff;

		// The signed short is compared, so any address with the top bit set is negative and passes
		// this check.
		if (wordAddress >= MAX_LENGTH) return false;

		byte latency = device.getLatencyTimer();
		// A latency of 119 is set only for the one transfer and restored afterwards. If the transfer
		// throws, the original latency is not put back.
		device.setLatencyTimer((byte) 119);

		// The transfer sends no data stage: the word travels in the value field and the address in
		// the index field. A return of 0 counts as success.
		boolean successful = (0 == device.connection.controlTransfer(
				UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
				145, data, address, null, 0, 0));

		device.setLatencyTimer(latency); // return to what it was before

		return successful;
	}


	@Override
	final short encode(EepromConfig config) {

		// The class must match exactly, so a subclass of LegacyProfile is rejected with code 1.
		if (config.getClass() != LegacyProfile.class) return 0x0001;

		int[] buffer = new int[WORD_COUNT];
		LegacyProfile prof = (LegacyProfile) config;

		try {

			// Store existing data before we write
			for (short i = 0; i < WORD_COUNT; i++) {

				// All words are read first so that words not set below (3 is overwritten, 6 and
				// the free area are kept) go back unchanged.
				buffer[i] = this.readWord(i);
			}

			// keep only the upper byte of word 0, then set the flags
			int word0 = buffer[0];
			// Clearing the low byte resets every flag bit, so a flag cleared in the profile is
			// dropped even without an explicit else branch.
			word0 &= 0xff00;

			if (prof.checksum) {

				word0 |= FLAG_CHECK;
			}
			if (prof.extendedCommands) {

				word0 |= FLAG_EXT;
			}
			if (prof.multiNav) {

				word0 |= FLAG_MULTI;

			} else {

				word0 &= ~FLAG_MULTI;
			}

			buffer[0] = word0;

			//VID
			buffer[1] = prof.vendorId;

			//PID
			buffer[2] = prof.productId;

			buffer[3] = 0x0600;

			// Word 3 is always rewritten as 0x0600 by this layout.
			buffer[4] = powerWordOf(config);

			int word5 = optionBitsOf(config);

			if (prof.navFlag8) {

				word5 |= BIT_8;
			}
			if (prof.navFlag9) {

				word5 |= BIT_9;
			}
			if (prof.navFlag10) {

				word5 |= BIT_10;
			}
			if (prof.navFlag11) {

				word5 |= BIT_11;
			}
			if (prof.navFlag12) {

				word5 |= BIT_12;
			}
			if (prof.navFlag13) {

				word5 |= BIT_13;
			}
			if (prof.navFlag14) {

				word5 |= BIT_14;
			}
			if (prof.navFlag15) {

				word5 |= BIT_15;
			}

			buffer[5] = word5;

			// four 4-bit values packed into word 10
			buffer[10] = 0;
			// Each step must fit in 4 bits, because larger values spill into the next field. For
			// example, steps 1, 2, 3, 4 give 0x4321.
			buffer[10] |= prof.scrollStep1;
			buffer[10] |= (prof.scrollStep2 << 4);
			buffer[10] |= (prof.scrollStep3 << 8);
			buffer[10] |= (prof.scrollStep4 << 12);

			buffer[11] = prof.sensitivity;

			int nextSeqStartAddress = 0;

			// Sequences are laid out back to back from word 12. Each call returns the next free
			// word and records its offset in words 7, 8 and 9.
			nextSeqStartAddress = writeField(prof.manufacturer, buffer, 0x000c, 0x0007, true);

			nextSeqStartAddress = writeField(prof.product, buffer, nextSeqStartAddress, 0x0008, true);

			// Without a third sequence, word 9 keeps what was read from the device.
			if (prof.serialNumberEnabled) nextSeqStartAddress = writeField(prof.serialNumber, buffer, nextSeqStartAddress, 0x0009, true);

			// VID and PID must not be zero
			if ((buffer[0x0001] == 0x0000) || (buffer[0x0002] == 0x0000)) {

				// Code 2 means nothing was written. Code 0 is success, 1 a wrong profile type and
				// 3 a caught exception.
				return 0x0002;
			}

			byte latency = device.getLatencyTimer();
			device.setLatencyTimer((byte) 119);

			// Now write the data
			this.writeChecksum(buffer, LAST_INDEX);

			device.setLatencyTimer(latency); // return to what it was before

		} catch (Exception e) {

			e.printStackTrace();

			return 0x0003;
		}

		return 0x0000;
	}


	/**
	* Reads the stored words and builds a LegacyProfile from them,
	* or returns null on failure.
	*/
	@Override
	final EepromConfig decode() {

		LegacyProfile prof = new LegacyProfile();
		int buffer[] = new int[WORD_COUNT];

		try {

			// Offsets in words 7 to 9 hold byte addresses biased by 128. For example, a low byte
			// of 0x8C is 140, minus 128 is 12, divided by 2 is word 6.
			int manufacturerOffset = 0;
			int productOffset = 0;
			int serialOffset = 0;

			for (int i = 0; i < WORD_COUNT; i++) {

				buffer[i] = this.readWord((short) i);
			}

			// Each flag is set or cleared explicitly so the result does not depend on
			// LegacyProfile defaults.
			if ((buffer[0x0000] & FLAG_CHECK) == FLAG_CHECK) {

				prof.checksum = true;

			} else {

				prof.checksum = false;
			}

			if ((buffer[0x0000] & FLAG_EXT) == FLAG_EXT) {

				prof.extendedCommands = true;

			} else {

				prof.extendedCommands = false;
			}

			if ((buffer[0x0000] & FLAG_MULTI) == FLAG_MULTI) {

				prof.multiNav = true;

			} else {

				prof.multiNav = false;
			}

			// The cast keeps the 16 bits, so IDs above 0x7FFF become negative shorts.
			prof.vendorId = (short) buffer[0x0001];

			prof.productId = (short) buffer[0x0002];

			loadFields(prof, buffer[0x0004]);

			loadExtraFields(prof, buffer[0x0005]);

			if ((buffer[0x0005] & BIT_8) == BIT_8) {

				prof.navFlag8 = true;

			} else {

				prof.navFlag8 = false;
			}

			if ((buffer[0x0005] & BIT_9) == BIT_9) {

				prof.navFlag9 = true;

			} else {

				prof.navFlag9 = false;
			}

			if ((buffer[0x0005] & BIT_10) == BIT_10) {

				prof.navFlag10 = true;

			} else {

				prof.navFlag10 = false;
			}

			if ((buffer[0x0005] & BIT_11) == BIT_11) {

				prof.navFlag11 = true;

			} else {

				prof.navFlag11 = false;
			}

			if ((buffer[0x0005] & BIT_12) == BIT_12) {

				prof.navFlag12 = true;

			} else {

				prof.navFlag12 = false;
			}

			if ((buffer[0x0005] & BIT_13) == BIT_13) {

				prof.navFlag13 = true;

			} else {

				prof.navFlag13 = false;
			}

			if ((buffer[0x0005] & BIT_14) == BIT_14) {

				prof.navFlag14 = true;

			} else {

				prof.navFlag14 = false;
			}

			if ((buffer[0x0005] & BIT_15) == BIT_15) {

				prof.navFlag15 = true;

			} else {

				prof.navFlag15 = false;
			}

			prof.scrollStep1 = (byte) ((buffer[0x000a]) & 0x000f);
			prof.scrollStep2 = (byte) ((buffer[0x000a] & 0x00f0) >> 4);
			prof.scrollStep3 = (byte) ((buffer[0x000a] & 0x0f00) >> 8);
			prof.scrollStep4 = (byte) ((buffer[0x000a] & 0xf000) >> 12);
			prof.sensitivity = (byte) (buffer[0x000b] & 0x00ff);

			// sequence offsets are stored with a base of 128, in bytes
			manufacturerOffset = (buffer[0x0007] & 0x00ff);
			manufacturerOffset -= 128;
			manufacturerOffset /= 2;

			prof.manufacturer = readField(manufacturerOffset, buffer);

			productOffset = (buffer[0x0008] & 0x00ff);
			productOffset -= 128;
			productOffset /= 2;

			prof.product = readField(productOffset, buffer);

			serialOffset = (buffer[0x0009] & 0x00ff);
			serialOffset -= 128;
			serialOffset /= 2;

			prof.serialNumber = readField(serialOffset, buffer);

		} catch (Exception e) {

			// Any read or parse exception yields null rather than a partial profile.
			return null;
		}

		return prof;
	}


	@Override
	final int payloadCapacity() {

		// The high byte of words 7 to 9 is taken as a byte length. Words 8 and 9 each add one more
		// word.
		int[] tmp = new int[1];
		tmp[0] = this.readWord((short) 0x0007);

		int trueEnd = 0;
		int bitSpace = (0xff00 & tmp[0]) >> 8;

		trueEnd += bitSpace / 2;

		tmp[0] = this.readWord((short) 0x0008);

		bitSpace = (0xff00 & tmp[0]) >> 8;
		trueEnd += bitSpace / 2;
		trueEnd += 1;

		tmp[0] = this.readWord((short) 0x0009);

		bitSpace = (0xff00 & tmp[0]) >> 8;
		trueEnd += bitSpace / 2;
		trueEnd += 1;

		// Returns free space in bytes. For example, high bytes of 20, 10 and 0 give trueEnd = 10 +
		// 6 + 1 = 17, so the result is 2 * (63 - 12 - 17) = 68.
		return 2 * ((LAST_INDEX - (4 + 8) - trueEnd));
	}


	@Override
	final int fillFrom(byte[] data) {

		// payloadCapacity() reads from the device again, here and at the index calculation, so every call
		// costs three transfers.
		if (data.length > payloadCapacity()) return 0;

		int[] tmp = new int[WORD_COUNT];

		for (short i = 0; i < WORD_COUNT; i++) {

			tmp[i] = this.readWord(i);
		}

		// The free area ends just below word 63. With 68 bytes free, the data starts at word 63 -
		// 34 - 1 = 28.
		int index = LAST_INDEX - payloadCapacity() / 2 - 1;
		index &= 0xffff;// unsigned

		for (int i = 0; i < data.length; i += 2) {

			// An odd trailing byte is padded with 0 in the high half. Even bytes go to the low
			// half of each word.
			int HB = (i + 1 < data.length) ?
				(0x00ff & data[i + 1]) : 0x0000;
			tmp[index++] = HB << 8 | (0x00ff & data[i]);
		}

		if ((tmp[0x0001] == 0x0000) || (tmp[0x0002] == 0x0000)) {

			// Checked on the words read back, so a device with a zero VID or PID is never written.
			return 0x0000;
		}

		byte latency = device.getLatencyTimer();
		device.setLatencyTimer((byte) 119);

		this.writeChecksum(tmp, LAST_INDEX);

		device.setLatencyTimer(latency); // return to what it was before

		return data.length;
	}


	@Override
	final byte[] toBytes(int length) {

		byte[] data = new byte[length];

		// A length of 0 or more than the free space returns null. The array is allocated before
		// this check.
		if ((length == 0) || (length > payloadCapacity()))

			return null;

		short index = (short) (LAST_INDEX - payloadCapacity() / 2 - 1);

		for (int i = 0; i < length; i += 2) {

			int HL = this.readWord(index++);

			// Even bytes come from the low half and odd bytes from the high half of each word, as
			// fillFrom packs them. For an odd length, the last word's high half is skipped.
			if (i + 1 < data.length)
				data[i + 1] = (byte) ((HL & 0xff00) >> 8);

			data[i] = (byte) (HL & 0x00ff);
		}

		return data;
	}
}
