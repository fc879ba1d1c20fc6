package com.velraria.codec;

import android.hardware.usb.UsbConstants;

/**
 * Same word layout as the other 80-word codec: flags and IDs in words 0 to 5, steps in 10,
 * sensitivity in 11, sequences from word 12.
 */
final class StandardCodec extends Codec {


	StandardCodec(CodecConfig device) {

		super(device);
		// Each instance keeps its own device.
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

		// The bound is tested on the signed short, so negative addresses are not rejected here.
		if (wordAddress >= MAX_LENGTH) return false;

		// get the current latency timer
		byte latency = device.getLatencyTimer();
		// switch the latency timer before we write to the device
		device.setLatencyTimer((byte) 119);
		// The vendor request carries no data buffer: the word is in the value field, the address
		// in the index field, and a result of 0 means success.
		boolean successful = (0 == device.connection.controlTransfer(
				UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
				145, data, address, null, 0, 0));
		// return to what it was before
		device.setLatencyTimer(latency);

		return successful;
	}


	@Override
	final short encode(EepromConfig config) {

		int[] buffer = new int[WORD_COUNT];
		// Only an exact StandardProfile is accepted. Anything else returns code 1 before the
		// device is touched.
		if (config.getClass() != StandardProfile.class) return 0x0001;

		StandardProfile prof = (StandardProfile) config;

		try {

			// Store existing data before we write
			for (short i = 0; i < WORD_COUNT; i++) {

				// The current contents are preloaded so words this method does not set are written
				// back as they were.
				buffer[i] = this.readWord(i);
			}

			// keep only the upper byte of word 0, then set the flags
			int word0 = buffer[0];
			// Masking to the high byte clears all flag bits before the chosen ones are set again.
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

			// Word 3 is forced to 0x0600 on every save.
			buffer[3] = 0x0600;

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
			// Four 4-bit steps, lowest nibble first. Values above 15 overlap the next step.
			buffer[10] |= prof.scrollStep1;
			buffer[10] |= (prof.scrollStep2 << 4);
			buffer[10] |= (prof.scrollStep3 << 8);
			buffer[10] |= (prof.scrollStep4 << 12);

			buffer[11] = prof.sensitivity;

			int nextSeqStartAddress = 0;

			// Each call places one sequence and stores its location in word 7, 8 or 9. The
			// returned word index is where the next sequence starts.
			nextSeqStartAddress = writeField(prof.manufacturer, buffer, 0x000c, 0x0007, true);

			nextSeqStartAddress = writeField(prof.product, buffer, nextSeqStartAddress, 0x0008, true);

			if (prof.serialNumberEnabled) nextSeqStartAddress = writeField(prof.serialNumber, buffer, nextSeqStartAddress, 0x0009, true);

			// VID and PID must not be zero
			if ((buffer[0x0001] == 0x0000) || (buffer[0x0002] == 0x0000)) {

				// Code 2 is returned without writing if VID or PID would be zero. Code 0 is success
				// and 3 a caught exception.
				return 0x0002;
			}

			// get the current latency timer
			byte latency = device.getLatencyTimer();
			// switch the latency timer before we write to the device
			device.setLatencyTimer((byte) 119);

			// Now write the data
			this.writeChecksum(buffer, LAST_INDEX);

			// return to what it was before
			device.setLatencyTimer(latency);

		} catch (Exception e) {

			e.printStackTrace();

			return 0x0003;
		}

		return 0x0000;
	}


	/**
	* Reads the stored words and builds a StandardProfile from them,
	* or returns null on failure.
	*/
	@Override
	final EepromConfig decode() {

		StandardProfile prof = new StandardProfile();
		int buffer[] = new int[WORD_COUNT];

		try {

			int manufacturerOffset = 0;
			int productOffset = 0;
			int serialOffset = 0;

			for (int i = 0; i < WORD_COUNT; i++) {

				buffer[i] = this.readWord((short) i);
			}

			// Every flag is assigned in both branches, so defaults in StandardProfile do not
			// matter.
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

			// Any failure while reading or decoding returns null.
			return null;
		}

		return prof;
	}


	@Override
	final int payloadCapacity() {

		// The high bytes of words 7 to 9 are sequence lengths in bytes, halved to words. The
		// second and third each add one word.
		int[] tmp = new int[1];
		tmp[0] = this.readWord((short) 0x0007);

		int bitSpace = (0xff00 & tmp[0]) >> 8;
		int trueEnd = bitSpace / 2;

		tmp[0] = this.readWord((short) 0x0008);

		bitSpace = (0xff00 & tmp[0]) >> 8;
		trueEnd += (bitSpace / 2) + 1;

		tmp[0] = this.readWord((short) 0x0009);

		bitSpace = (0xff00 & tmp[0]) >> 8;
		trueEnd += (bitSpace / 2) + 1;

		// Free bytes between the sequences and word 63. For example, lengths 8, 4 and 2 give 4 + 3
		// + 2 = 9, so 2 * (63 - 12 - 9) = 84.
		return 2 * (LAST_INDEX - (4 + 8) - trueEnd);
	}


	@Override
	final int fillFrom(byte[] data) {

		if (data.length > payloadCapacity()) return 0;

		int[] tmp = new int[WORD_COUNT];

		for (short i = 0; i < WORD_COUNT; i++)
			tmp[i] = this.readWord(i);

		// The data area ends just under word 63. With 84 bytes free, it begins at 63 - 42 - 1 =
		// 20.
		int index = LAST_INDEX - (payloadCapacity() / 2) - 1;
		index &= 0xffff;// unsigned

		for (int i = 0; i < data.length; i += 2) {

			// Bytes are paired low then high. A final odd byte gets a zero high half.
			int MSB = (i + 1 < data.length) ?
				(0x00ff & data[i + 1]) : 0x0000;
			tmp[index++] = MSB << 8 | (0x00ff & data[i]);
		}

		if ((tmp[0x0001] == 0x0000) || (tmp[0x0002] == 0x0000)) {

			// 0 is returned both when the data is too large and when the stored VID or PID is
			// zero.
			return 0;
		}

		// get the current latency timer
		byte latency = device.getLatencyTimer();
		// switch the latency timer before we write to the device
		device.setLatencyTimer((byte) 119);

		this.writeChecksum(tmp, LAST_INDEX);

		// return to what it was before
		device.setLatencyTimer(latency);

		return data.length;
	}


	@Override
	final byte[] toBytes(int length) {

		byte data[] = new byte[length];

		// A null result covers an empty request and one larger than the free space.
		if ((length == 0) || (length > payloadCapacity()))

			return null;

		short index = (short) (LAST_INDEX - payloadCapacity() / 2 - 1);

		for (int i = 0; i < length; i += 2) {

			int tmp = this.readWord(index++);

			// The first byte of each pair is the low half, as fillFrom packs it. For an odd
			// length, only the low half of the last word is used.
			if (i + 1 < data.length)
				data[i + 1] = (byte) ((tmp & 0xff00) >> 8);

			data[i] = (byte) (tmp & 0x00ff);
		}

		return data;
	}
}
