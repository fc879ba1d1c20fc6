/*
 * Packs a ConfigFrame into a 128-word EEPROM image, unpacks it again, and stores raw bytes in the
 * free words after the string fields. encode and fillFrom both copy the current image into a
 * workspace with readWord, change some words, and pass the workspace to writeChecksum.
 * writeChecksum writes words 0 to 17 and 64 to 126 and folds each into a checksum kept in word
 * 127. decode reads every word back into a new frame. payloadCapacity derives the free area from
 * word 9, and fillFrom and toBytes both find that area through it.
 */
package com.velraria.codec;

final class ConfigCodec extends Codec {

    private static final String code = "6015";
    
    //
    //	mode values
    //
    private static final byte modeOff   = 0x0;
    /**
     * The values 0 to 3 match the two-bit mode fields of word 6, and decode maps each bit pattern
     * to one of them.
     */
    private static final byte modeOn    = 0x1;
    private static final byte modeFast  = 0x2;
    private static final byte modeSlow  = 0x3;
    
    //  bit flags
    private static final int   marker               = 0x49;
    /**
     * Each constant is one bit of a 16-bit word: flagA to flagD and flagF set bits 0 to 3 and 7 of
     * word 0, flagE sets bit 6, and flagG to flagR set bits 4 to 15 of word 5; decode tests the
     * same bits with literal masks.
     */
    private static final int   flagA                = 0x0001;
    private static final int   flagB                = 0x0002;
    private static final int   flagC                = 0x0004;
    private static final int   flagD                = 0x0008;
    private static final int   flagE                = 0x0040;
    private static final int   flagF                = 0x0080;
    private static final int   flagG                = 0x0010;
    private static final int   flagH                = 0x0020;
    private static final int   flagI                = 0x0040;
    private static final int   flagJ                = 0x0080;
    private static final int   flagK                = 0x0100;
    private static final int   flagL                = 0x0200;
    private static final int   flagM                = 0x0400;
    private static final int   flagN                = 0x0800;
    private static final int   flagO                = 0x1000;
    private static final int   flagP                = 0x2000;
    private static final int   flagQ                = 0x4000;
    private static final int   flagR                = 0x8000;

    
    private static final int   maskLow              = 0x0003;
    private static final int   maskMid              = 0x0030;
    /**
     * These set bits 2, 3, 6 and 7 of word 6; the two 2-bit mode values sit in bits 0–1 and 4–5
     * around them.
     */
    private static final int   countFour            = 0x0004;
    private static final int   countEight           = 0x0008;
	private static final int   maskSixtyFour        = 0x0040;
	private static final int   maskOneTwentyEight   = 0x0080;

	// config object
	
    private static CodecConfig link;
    private static final short flagS = 0x0400;

    // constructors
    
    ConfigCodec(CodecConfig config) {
        super(config);
        
        // The field is static, so each construction replaces the config seen by every instance.
        link = config;
        
    	// defaults
        
        wordCount   = 128;
        // These are set after the base constructor runs. Every workspace is 128 words, so the
        // checksum lands in word 127, and mode stays 1 until decode replaces it with the high byte
        // of word 73.
        mode        = modeOn;
    }
    
    //  Encode the frame object into the storage located in the EEPROM.
    //  
    
    @Override
    final short encode(EepromConfig frame) {
    	
    	// Sized from wordCount; encode builds the whole image in this array and writes it in one
    	// pass at the end.
    	int[] 	workspace 	= new int[wordCount];
    	short 	address 	= 0;
    	int		nextWord	= 0;
    	// Always stored in word 3; 4096 is 0x1000.
    	short   endStamp    = 4096;

    	short 	res = 0;
    	
    	// verify the frame type
    	
    	if (frame.getClass() != ConfigFrame.class)
    		return 1;
    	
    	// Only an exact ConfigFrame passes the class check, so a subclass also returns 1; a null
    	// frame throws from getClass before the try block.
    	ConfigFrame configFrame = (ConfigFrame) frame;

    	// fill the workspace with the current EEPROM contents
    	
    	do workspace[address] = readWord(address);
    	while (++address < wordCount);
        
    	// The workspace now holds the current image and address equals wordCount. Words not
    	// assigned below, such as word 17, are written back unchanged, while words 18 to 63 are
    	// read but never rewritten.
    	try {
    		
    		res = 0;
    		
            // word 0 flags

            workspace[0] = 0;
            
            // Word 0 was cleared first, so only bits whose frame flag is true end up set.
            if (configFrame.word0Bit0 == true)   		workspace[0] |= flagA;
            if (configFrame.word0Bit1 == true)   		workspace[0] |= flagB;
            if (configFrame.word0Bit2 == true)   		workspace[0] |= flagC;
            if (configFrame.word0Bit3 == true)   		workspace[0] |= flagD;
                 
            if (configFrame.word0Bit7 == true)			workspace[0] |= flagF;		// bit 7
            	
            // Bit 6 is allowed only when one of the seven id bytes in words 13 to 16 equals 17;
            // otherwise encode returns 1 before anything is written. For example, word14High = 17
            // sets res and then bit 6 (0x0040).
            if (configFrame.word0Bit6 == true) {			// bit 6, needs at least one id byte set to 17
            	
            	res = 0;
            	if (configFrame.word13Low == 17) 	res = 1;
                if (configFrame.word13High == 17) 	res = 1;
                if (configFrame.word14Low == 17) 	res = 1;
                if (configFrame.word14High == 17) 	res = 1;
                if (configFrame.word15Low == 17) 	res = 1;
                if (configFrame.word15High == 17) 	res = 1;
                if (configFrame.word16Low == 17) 	res = 1;
                
                if (res == 1)	workspace[0] |= flagE;		// bit 6
                else			return 1;
            }

            // ids in words 1 and 2

            workspace[1] = configFrame.vendorId;
            workspace[2] = configFrame.productId;
            // Words 1 and 2 take the ids as given; a zero in either is rejected only after every
            // other word is built.
            workspace[3] = endStamp;

            // word 4

            workspace[4] = powerWordOf(frame);
            
            // word 5 flags --------------------------------------------------------------------------------

            workspace[5] = optionBitsOf(frame);

            // These bits are ORed onto whatever optionBitsOf put in word 5, so a flag left false
            // does not clear a bit that word already has.
            if (configFrame.word5Bit4 == true)	workspace[5] 	|=	flagG;
            if (configFrame.word5Bit5 == true)	workspace[5] 	|=	flagH;
            if (configFrame.word5Bit6 == true)	workspace[5] 	|=	flagI;
            if (configFrame.word5Bit7 == true)	workspace[5]	|=	flagJ;

            if (configFrame.word5Bit8 == true)	workspace[5] 	|=	flagK;
            if (configFrame.word5Bit9 == true) workspace[5] 	|=	flagL;
            if (configFrame.word5Bit10 == true) workspace[5] 	|=	flagM;
            if (configFrame.word5Bit11 == true) workspace[5] 	|=	flagN;
            if (configFrame.word5Bit12 == true) workspace[5] 	|=	flagO;

            if (configFrame.word5Bit13 == true) workspace[5] 	|=	flagP;
            if (configFrame.word5Bit14 == true) workspace[5] 	|=	flagQ;
            if (configFrame.word5Bit15 == true) workspace[5] 	|=	flagR;

            // word 6

            workspace[6] = 0x000;

            // Only -1 is remapped, to modeOff, because a -1 byte ORed into the int would set every
            // bit. The value is otherwise ORed unmasked, so it must lie in 0 to 3 to stay within
            // bits 0–1.
            byte modeValue = configFrame.word6LowMode;
            if (modeValue == -1) 	modeValue = modeOff;
            workspace[6] |= modeValue;                      // bits 0-1
            
            if (configFrame.word6Bit2 == true)   	workspace[6] |= countFour;
            if (configFrame.word6Bit3 == true)   	workspace[6] |= countEight;
            
            modeValue = configFrame.word6HighMode;
            if (modeValue == -1) 	modeValue = modeOff;
            // The high mode is shifted into bits 4–5, so high mode 3 adds 0x0030.
            workspace[6] |= (modeValue << 4);                      // bits 4-5
            
            if (configFrame.word6Bit6 == true)   	workspace[6] |= maskSixtyFour;
            if (configFrame.word6Bit7 == true)   	workspace[6] |= maskOneTwentyEight;

            // first field, pointer in word 7

            nextWord = writeField(configFrame.manufacturer, workspace, 0x050, address = 7, false);
            
            // second field, pointer in word 8
            
            nextWord = writeField(configFrame.product, workspace, nextWord, ++address, false);
            
            // optional third field, pointer in word 9
            
            if (configFrame.serialNumberEnabled == true)
            	nextWord = writeField(configFrame.serialNumber, workspace, nextWord, ++address, false);

            // words 10 to 12

            workspace[10] = configFrame.word10;

            // The low 16 bits go to word 11 and the rest, shifted down 16, to word 12. For
            // example, 0x123456 gives word 11 = 0x3456 and word 12 = 0x12; decode keeps only the
            // low byte of word 12, so 24 bits survive the round trip.
            workspace[11] = (configFrame.words11And12) & 0x0000FFFF;
            workspace[12] = (configFrame.words11And12) >> 16;

            // id bytes, -1 is stored as 0
            
            byte convert;
            byte convertHigh;
            
            // -1 is stored as 0 because a -1 byte would sign-extend into the high byte. Other
            // negative bytes are not remapped, so only 0 to 127 and -1 pack without touching the
            // neighbouring byte.
            convert = configFrame.word13Low;
            if (convert == -1) convert = 0;
            convertHigh = configFrame.word13High;
            if (convertHigh == -1) convertHigh = 0;
            // The high byte goes in bits 8–15 and the low byte in bits 0–7, so high 0x12 and low
            // 0x34 give 0x1234.
            workspace[13] = (short) ((convertHigh << 8) | convert);
            
            convert = configFrame.word14Low;
            if (convert == -1) convert = 0;
            convertHigh = configFrame.word14High;
            if (convertHigh == -1) convertHigh = 0;
            workspace[14] = (short) ((convertHigh << 8) | convert);

            convert = configFrame.word15Low;
            if (convert == -1) convert = 0;
            convertHigh = configFrame.word15High;
            if (convertHigh == -1) convertHigh = 0;
            workspace[15] = (short) ((convertHigh << 8) | convert);
            
            // Word 16 carries only a low byte; its high byte is stored as 0.
            convert = configFrame.word16Low;
            if (convert == -1) convert = 0;
            workspace[16] = (short) (convert);
                
            // words 1 and 2 must be set

            if (workspace[1] == 0) return 2;
            if (workspace[2] == 0) return 2;
			
            // checksum and write

            writeChecksum(workspace, wordCount -1);

            // Reached only after writeChecksum has written the image; the return 2 cases above
            // leave the EEPROM untouched.
            return 0;
    	}
    	
    	catch (Exception ex) {
    		// An exception is printed and 3 is returned: the write failed.
    		ex.printStackTrace();
    	}
    	
    	// If the exception comes from writeWord inside writeChecksum, the words before it have
    	// already been written.
    	return 3;
    }

    /**
     * Writes frame[0..17] and frame[64..position-1] to the EEPROM, then writes the checksum of
     * those same words at position. Both callers pass wordCount - 1, so words 64 to 126 are
     * covered and the checksum goes into word 127.
     */
    boolean writeChecksum(int[] frame, int position) {
    	
    	// The checksum starts at 0xaaaa; each word is XORed in and the 16-bit result is rotated
    	// left by one. For word 0 = 0x0001: 0xaaaa ^ 0x0001 = 0xaaab, shifting gives 0x5556, and
    	// bit 15 was set, so the result is 0x5557.
    	int addition = 0xaaaa, index = 0;
    	int mask = 0x8000;
    	
    	
    	do {
    		// Only the low 16 bits of each workspace entry are written and folded.
    		int data = frame[index] & 0xffff;    				
    		
    		// Each word is written before it is folded, so the image on the EEPROM and the
    		// checksum cover exactly the same words.
    		writeWord((short) index, (short) data);
    		
    		addition = addition ^ data;
    		addition &= 0xffff;
    		
    		// shift drops bit 15 and recirculate moves it to bit 0, which completes the rotate.
    		int shift = (addition << 1) & 0xffff;
    		int recirculate = (addition & mask) > 0 ? 1 : 0;
    		
    		addition = shift | recirculate;
    		
    		index++;
    		
    		// words 18 to 63 are skipped
    		
    		if (index == 18) index = 64;
    		
    		// This is tested after the jump from 18 to 64, so index never equals 18 here; with
    		// position wordCount - 1, the last folded word is 126.
    		if (index == position)
        		break;
    	}
    	while (true);
    	
    	// write the checksum value
    	
    	writeWord((short) position, (short) addition);
        	
        // Always returns true, and both callers ignore the result.
        return true;
    }
    
    //
    //  Read the EEPROM words and unpack them into a new frame.  Returns null
    //  on failure.
    //
    @Override
    final EepromConfig decode() {
    	
    	// The frame is filled field by field; on any exception the partly filled frame is dropped
    	// and null is returned.
    	ConfigFrame result = new ConfigFrame();
    			
    	int[] workspace = new int[wordCount];

    	try {
    	
    		// All words are read before any is unpacked, so a read failure returns null before any
    		// field is set.
    		for (short position = 0; position < wordCount; position++)
    			workspace[position] = readWord(position);
 
            // word 0 flags ------------------------------------------------------------

            if ((workspace[0] & 0x0001) > 0)
                 result.word0Bit0 = true;
            else result.word0Bit0 = false;

            if ((workspace[0] & 0x0002) > 0)
                 result.word0Bit1 = true;
            else result.word0Bit1 = false;

            if ((workspace[0] & 0x0004) > 0)
                 result.word0Bit2 = true;
            else result.word0Bit2 = false;         

            if ((workspace[0] & 0x0008) > 0)
                 result.word0Bit3 = true;
            else result.word0Bit3 = false;          
            
            if ((workspace[0] & 0x0040) > 0)
                 result.word0Bit6 = true;
            else result.word0Bit6 = false;                  
                  
            // word0Bit7Clear is always set to the opposite of word0Bit7.
            if ((workspace[0] & 0x0080) > 0) {
                 result.word0Bit7 = true;
                 result.word0Bit7Clear = false;
            }
            else {
            	result.word0Bit7 = false;
            	result.word0Bit7Clear = true;
            }

            // ids in words 1 and 2

            result.vendorId = (short) workspace[1];
            // The cast to short keeps the low 16 bits, so a word of 0xFFFF gives -1.
            result.productId = (short) workspace[2];

            // word 4

            loadFields(result, workspace[4]);

            // word 5 flags ------------------------------------------------------------

            loadExtraFields(result, workspace[5]);

            // loadExtraFields receives all of word 5; bits 4 to 15 are then decoded here one by
            // one.
            if ((workspace[5] & 0x0010) > 0)
                 result.word5Bit4 = true;
            else result.word5Bit4 = false;

            if ((workspace[5] & 0x0020) > 0)
                 result.word5Bit5 = true;
            else result.word5Bit5 = false;

            if ((workspace[5] & 0x0040) > 0)
                 result.word5Bit6 = true;
            else result.word5Bit6 = false;

            if ((workspace[5] & 0x0080) > 0)
                 result.word5Bit7 = true;
            else result.word5Bit7 = false;

            // Comparing with the mask gives the same result for a single bit as the > 0 tests
            // above.
            if ((workspace[5] & 0x0100) == 0x0100)
                 result.word5Bit8 = true;
            else result.word5Bit8 = false;

            if ((workspace[5] & 0x0200) == 0x0200)
                 result.word5Bit9 = true;
            else result.word5Bit9 = false;

            if ((workspace[5] & 0x0400) == 0x0400)
                 result.word5Bit10 = true;
            else result.word5Bit10 = false;

            if ((workspace[5] & 0x0800) == 0x0800)
                 result.word5Bit11 = true;
            else result.word5Bit11 = false;

            if ((workspace[5] & 0x1000) == 0x1000)
                 result.word5Bit12 = true;
            else result.word5Bit12 = false;

            if ((workspace[5] & 0x2000) == 0x2000)
                 result.word5Bit13 = true;
            else result.word5Bit13 = false;

            if ((workspace[5] & 0x4000) == 0x4000)
                 result.word5Bit14 = true;
            else result.word5Bit14 = false;

            if ((workspace[5] & 0x8000) == 0x8000)
                 result.word5Bit15 = true;
            else result.word5Bit15 = false;

            // word 6

            switch ((workspace[6] & 0x0003)) {

            // The two-bit value has exactly four cases, so every path sets word6LowMode. A -1
            // given to encode comes back as modeOff.
            case 0:         result.word6LowMode = modeOff;   break;
            case 1:         result.word6LowMode = modeOn;    break;
            case 2:         result.word6LowMode = modeFast;  break;
            case 3:         result.word6LowMode = modeSlow;  break;
            }

            if ((workspace[6] & 0x0004) == 0x0004)        result.word6Bit2 = true;
            else                                        result.word6Bit2 = false;

            if ((workspace[6] & 0x0008) == 0x0008)        result.word6Bit3 = true;
            else                                        result.word6Bit3 = false;
            	
            // Bits 4–5 are shifted down before the switch, so 0x0030 decodes as modeSlow.
            switch ((workspace[6] & 0x0030) >> 4) {

            case 0:         result.word6HighMode = modeOff;   break;
            case 1:         result.word6HighMode = modeOn;    break;
            case 2:         result.word6HighMode = modeFast;  break;
            case 3:         result.word6HighMode = modeSlow;  break;
            }

            if ((workspace[6] & 0x0040) == 0x0040)        result.word6Bit6 = true;
            else                                        result.word6Bit6 = false;

            if ((workspace[6] & 0x0080) == 0x0080)        result.word6Bit7 = true;
            else                                        result.word6Bit7 = false;
 
            // words 10 to 12

            result.word10 = workspace[10];

            result.words11And12 = workspace[11];
            // Only the low byte of word 12 is used, placed in bits 16–23: word 11 = 0x3456 and
            // word 12 = 0x12 give 0x123456.
            result.words11And12 |= ((workspace[12] & 0x000000FF) << 16);

            // id bytes

            result.word13Low = (byte) (workspace[13] & 0x00FF);
            // Each byte is masked and then cast, so 0xFF comes back as -1. A 0 comes back as 0,
            // including a 0 that encode wrote for a -1.
            result.word13High = (byte) ((workspace[13] >> 8) & 0x00FF);
            
            result.word14Low = (byte) (workspace[14] & 0x00FF);
            result.word14High = (byte) ((workspace[14] >> 8) & 0x00FF);
            
            result.word15Low = (byte) (workspace[15] & 0x00FF);
            result.word15High = (byte) ((workspace[15] >> 8) & 0x00FF);
            
            // Only the low byte of word 16 is read. After this, the high byte of word 73 is saved
            // in the inherited mode field.
            result.word16Low = (byte) (workspace[16] & 0x00FF);

            // store off the mode for use later
            
            mode = (short) (workspace[73] >> 8);
          
            // unpack the fields through their pointers in words 7 to 9
            
            result.manufacturer = readField((workspace[7] & 0x0ff) / 2, workspace);

            // The low byte of each pointer word 7 to 9 is halved to a word index, so a low byte of
            // 0xA0 reads from word 80. Word 9 is unpacked whether or not encode wrote a serial
            // field.
            result.product = readField((workspace[8] & 0x0ff) / 2, workspace);

            result.serialNumber = readField((workspace[9] & 0x0ff) / 2, workspace);
    		
            // success
            
            return result;
    	}
    	
    	catch (Exception ex) {
    		
    	}
    	
        // failure
        
    	return null;
    }
    
    //
    //  This function returns the available capacity of the codec data pool.
    //  The number returned is in bytes.
    //
    @Override
    final int payloadCapacity() {

        // size of the used area from word 9

        int word = readWord((short)9);

        // Word 9 is the third field's pointer word; its low and high bytes are each halved and
        // added. For word 9 = 0x12A4: 164/2 + 18/2 = 82 + 9 = 91.
        int count = ((word & 0x00ff)/2) + ((word & 0xff00)>>8)/2;
        
        // One more word gives the first word of the payload area, 92 in the example, which
        // fillFrom and toBytes recompute from the capacity.
        count++;

        // derive the number of available bytes
        
        count = (wordCount - 1 - 1 - count) * 2;

        // Two top words are excluded, among them the checksum word at wordCount - 1: (128 - 2 -
        // 92) * 2 = 68 bytes, so the result is always even.
        return count;
    }

    //
    //  Store the buffer to the associated EEPROM block, overwriting any
    //  previous contents.  Returns the number of bytes stored, 0 on failure.
    //
    @Override
    final int fillFrom(byte[] buffer) {

    	// Oversized buffers are rejected before any read. An empty buffer passes and rewrites the
    	// image unchanged with a fresh checksum.
    	if (buffer.length > payloadCapacity())
    		return 0;
    	
    	int word, index = 0;
    	
    	int[] workspace = new int[wordCount];
    	
    	for (short value = 0; value < wordCount; value++)
    		workspace[value] = readWord(value);
    	
        // wordCount - capacity/2 - 2 gives back the first payload word derived in payloadCapacity,
        // word 92 for 68 bytes of capacity.
        short address = (short)(wordCount - payloadCapacity()/2 - 1 - 1);

        while (index < buffer.length) {
        	
        	// Bytes are packed little-endian, two per word: {0x34, 0x12} gives 0x1234, and an odd
        	// final byte gets a zero high byte.
        	if (index + 1 < buffer.length)
        		word = (buffer[index+1] & 0xff) << 8;
        	else
        		word = 0;
        	
        	word |= buffer[index] & 0xff;
        	
            // Because the buffer is at most the capacity, the last word written is at most
            // wordCount - 3, which leaves word 126 and the checksum word untouched.
            workspace[address++] = word;
            
            index += 2;
        }

        // Same rule as encode: with word 1 or 2 zero, 0 is returned and nothing is written.
        if (workspace[1] == 0) return 0;
        if (workspace[2] == 0) return 0;
			
        // checksum and write

        writeChecksum(workspace, wordCount -1);

        // Returns the byte count, including an odd final byte.
        return buffer.length;
    }

    //
    //  Read the requested number of bytes from the EEPROM block.  Returns
    //  null if the count is zero or larger than the capacity.
    //
    @Override
    final byte[] toBytes(int byteCount) {

        // A zero count returns null. A negative count passes this check and then throws when the
        // array is allocated.
        if (byteCount == 0 || byteCount > payloadCapacity()) 
        	return null;

        byte[] result = new byte[byteCount];
        
        // Same start word as fillFrom; payloadCapacity reads word 9 again here.
        short address = (short) (wordCount - payloadCapacity()/2 - 1 - 1);

        // Each iteration uses one word for two result bytes; for an odd count, the last word's
        // high byte is dropped.
        for (int i = 0; i < byteCount; i += 2) {
            int data = readWord(address++);
            
            if (i + 1 < result.length)
            	result[i + 1] = (byte) ((data & 0xff00) >> 8);
            
            // The low byte goes to the even index and the high byte to the odd one, the order
            // fillFrom uses.
            result[i] = (byte) (data & 0xff);
        }
        return result;
    }
};
