/*
 * Maps between Ft2232Settings and the word image of a two-interface device EEPROM, and manages a
 * free user byte area inside the same image. encode builds a wordCount-long array from the
 * settings and passes it to writeChecksum, while decode reads every word with readWord and
 * rebuilds the settings. Both follow one layout: word 0 interface modes, 1 and 2 the IDs, 6 pin
 * options, 7 to 9 string locators, 11 control drive, 12 the type. payloadCapacity, fillFrom and
 * toBytes all find the user area through word 9 read live, and the constructor loads eepromType
 * before any of them run.
 */
package com.velraria.codec;

final class Ft2232Eeprom extends Codec {
    
    /**
     * Word 12, the same word encode fills with eepromType.
     */
    private static final byte EEPROM_TYPE_WORD = 0x0c;
    private static final String PRODUCT_ID_NAME = "6010";
    
    /**
     * Two-bit drive fields of word 6 sit at bits 0-1, 4-5, 8-9 and 12-13, with single-bit options
     * between them.
     */
    private static final int MASK_3 = 0x0003;
    private static final int MASK_48 = 0x0030;
    private static final int MASK_768 = 0x0300;
    private static final int MASK_12288 = 0x3000;
    
    private static final int FLAG_4 = 0x0004;
    private static final int FLAG_8 = 0x0008;
    private static final int FLAG_64 = 0x0040;
    private static final int FLAG_128 = 0x0080;
    private static final int FLAG_1024 = 0x0400;
    private static final int FLAG_2048 = 0x0800;
    private static final int FLAG_16384 = 0x4000;
    private static final int FLAG_32768 = 0x8000;
    
    private static final int FIELD_SHIFT_24 = 0x0018;
    
    /**
     * Values of the three-bit interface mode fields in word 0.
     */
    private static final int MODE_0 = 0x0000;
    private static final int MODE_1 = 0x0001;
    private static final int MODE_2 = 0x0002;
    private static final int MODE_4 = 0x0004;
    private static final int MODE_8 = 0x0008;
    
    private static final int FLAG_256 = 0x0100;
    private static final int FLAG_512 = 0x0200;
    private static final int FLAG_1024_ALT = 0x0400;
    private static final int FLAG_2048_ALT = 0x0800;
    
    private static final int FLAG_4096 = 0x1000;
    private static final int FLAG_8192 = 0x2000;
    private static final int FLAG_16384_ALT = 0x4000;
    private static final int FLAG_32768_ALT = 0x8000;

    
    /**
     * eepromType must be known before encode or decode, since both choose the string layout from
     * it.
     */
    Ft2232Eeprom(final CodecConfig codecConfig) throws UsbErrors.CodecException {
        super(codecConfig);
        readEepromType(EEPROM_TYPE_WORD);
    }
    
    /* Encodes the configuration into EEPROM words and stores them.
     * Returns 1 for a wrong configuration type, 2 for a zero vendor or product ID, 3 when the
     * write fails.
     */
    @Override
    final short encode(final EepromConfig config) {
        short result = 0;
        int i = 0;
        // Word count comes from the codec. The last word is not passed to writeChecksum.
        int[] b = new int[wordCount];
        int slot = 0;
        
        Ft2232Settings settings;
        // Only an exact Ft2232Settings passes; a subclass also fails this check and yields 1.
        if (config.getClass() != Ft2232Settings.class) {
            result = 1;
        } else {
            settings = (Ft2232Settings)config;
        
            try {
                // Word 0, interface A: mode 1 for FIFO, 2 for CBUS, 4 for any other non-UART
                // setting (read back as MPSSE), and 0 for UART; bit 3 is RS485. Interface B
                // repeats this layout at bits 8 to 11, and bit 15 is power save.
                if (!settings.uartModeA) {
                    if (settings.fifoModeA) 
                        b[0] |= 0x1;
                    else if (settings.cbusModeA) 
                        b[0] |= 0x2;
                    else 
                        b[0] |= 0x4;
                }
                if (settings.rs485A) 
                    b[0] |= 0x8;
                if (!settings.uartModeB) {
                    if (settings.fifoModeB) 
                        b[0] |= 0x100;
                    else if (settings.cbusModeB) 
                        b[0] |= 0x200;
                    else 
                        b[0] |= 0x400;
                }
                if (settings.rs485B) 
                    b[0] |= 0x800;
                if (settings.powerSaveEnabled) 
                    b[0] |= 0x8000;

                b[1] = settings.vendorId;
                b[2] = settings.productId;
                b[3] = 0x0700;
                // Words 4 and 5 come from inherited helpers and are handed to loadFields and
                // loadExtraFields in decode.
                b[4] = powerWordOf(config);
                b[5] = optionBitsOf(config);

                i = 0;
                b[6] = 0;
                // A drive of -1 is stored as 0; driveD goes into bits 12 and 13.
                if ((i = settings.driveA) == -1) 
                    i = 0x0;
                // Each drive field is two bits wide and decode keeps only those bits, so only
                // drive values 0 to 3 round-trip.
                b[6] |= i;
                if (settings.schmittA) 
                    b[6] |= FLAG_4;
                if (settings.schmittB) 
                    b[6] |= FLAG_8;
                if ((i = settings.driveB) == -1) 
                    i = 0x0;
                b[6] |= (short) (i << 4);
                if (settings.slowSlewA) 
                    b[6] |= 0x40;
                if (settings.slowSlewB) 
                    b[6] |= 0x80;
                if ((i = settings.driveC) == -1) 
                    i = 0x0;
                b[6] |= (short) (i << 8);
                if (settings.sleepA) 
                    b[6] |= 0x400;
                if (settings.sleepB) 
                    b[6] |= 0x800;
                if ((i = settings.driveD) == -1) 
                    i = 0x0;
                b[6] |= (short) (i << 12);
                if (settings.gatedClockA) 
                    b[6] |= 0x4000;
                if (settings.gatedClockB) 
                    b[6] |= 0x8000;
                                
                boolean isH = false;
                // The string area starts at word 77, or at word 13 when the EEPROM type is 70. isH
                // changes how writeField stores the string pointers.
                slot = 77;
                if (eepromType == 70) {
                    slot = 13;
                    isH = true;
                }
                
                i = slot;
                // Each writeField call returns the next free word, so the three strings are
                // packed back to back.
                i = writeField(settings.manufacturer, b, i, 7, isH);
                i = writeField(settings.product, b, i, 8, isH);
                // Nothing is placed after the serial string, so its returned position is not kept.
                if (settings.serialNumberEnabled) 
                    writeField(settings.serialNumber, b, i, 9, isH);
                
                /* ctrl pin drives */
                switch (settings.controlDrive) {
                case 0:
                    b[11] = 0x00;
                    break;
                
                case 1:
                    b[11] = 0x08;
                    break;
                
                case 2:
                    b[11] = 0x10;
                    break;
                
                case 3:
                    b[11] = 0x18;
                    break;
                
                default:
                    b[11] = 0x00;
                    break;
                }
                
                // Word 12 keeps the type read in the constructor, so re-encoding preserves it.
                b[12] = eepromType;
                
                // The ID check runs after the whole image is built, and a zero ID skips
                // writeChecksum entirely.
                if ((b[1] == 0) || (b[2] == 0)) 
                    result = 2; //Error - Invalid VendorID or Device ID
                else {
                    if (!writeChecksum(b, wordCount - 1))
                        result = 3;
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while encoding is reported as 3, the write failed.
                result = 3;
            }
        }
        
        return result;
    }

    /* Reads the EEPROM words and decodes them into a configuration.
     * Returns null if decoding fails.
     */
    @Override
    final EepromConfig decode() {
        // config is created before the blank check so a blank EEPROM returns fresh defaults and
        // the catch can replace the result with null.
        EepromConfig config = new Ft2232Settings();
        Ft2232Settings settings = null;
        int[] b = new int[wordCount];
        int w = 0;
        int j = 0;

        // For a blank EEPROM, default settings are returned without touching the EEPROM.
        if (blank) 
            return config;
                
        try {
            for (short i = 0; i < wordCount; i++) {
                // All words are read up front; an exception from any read ends in a null result.
                b[i] = readWord(i);
            }
            
            settings = (Ft2232Settings)config;

            /*
             *     0                         -> UART mode
             *     1                         -> FIFO mode
             *     2                         -> CBUS Bit Bang mode
             *     4                         -> MPSSE mode
             */
            w = b[0];
            // Only 0, 1, 2 and 4 name a mode; any other value of the low three bits falls back to
            // UART.
            switch ((short)(w & 7)) {
                case MODE_0:
                    settings.uartModeA = true;
                    break;

                case MODE_1:
                    settings.fifoModeA = true;
                    break;

                case MODE_2:
                    settings.cbusModeA = true;
                    break;

                case MODE_4:
                    settings.mpsseModeA = true;
                    break;

                default:
                    settings.uartModeA = true;
                    break;
            }
            // Each RSS485 disabled flag is always set to the opposite of its enable flag.
            if ((short)((w & FLAG_8) >> 3) == 1) {
                settings.rs485A = true;
                settings.rs485ADisabled = false;
            } else {
                settings.rs485A = false;
                settings.rs485ADisabled = true;
            }
            //Interface B
            switch ((short)((w & 0x700) >> 8)) {
                case MODE_0:
                    settings.uartModeB = true;
                break;

                case MODE_1:
                    settings.fifoModeB = true;
                break;

                case MODE_2:
                    settings.cbusModeB = true;
                break;

                case MODE_4:
                    settings.mpsseModeB = true;
                break;

                default:
                    settings.uartModeB = true;
                break;
            }
            if ((short)((w & FLAG_2048) >> 11) == 1) {
                settings.rs485B = true;
                settings.rs485BDisabled = false;
            } else {
                settings.rs485B = false;
                settings.rs485BDisabled = true;
            }
            if ((short)((w & FLAG_32768) >> 15) == 1) 
                settings.powerSaveEnabled = true;
            else 
                settings.powerSaveEnabled = false;

            settings.vendorId = (short)b[1];
            settings.productId = (short)b[2];
            // Words 4 and 5, which encode fills from powerWordOf and optionBitsOf, are decoded by
            // loadFields and loadExtraFields.
            loadFields(settings, b[4]);
            loadExtraFields(settings, b[5]);

            // Word 6 is unpacked at the bit positions encode packs it to: drives from bits 0-1,
            // 4-5, 8-9 and 12-13, and flags from bits 2, 3, 6, 7, 10, 11, 14 and 15.
            w = b[6];
            j = (MASK_3 & w);
            switch ((short) j) {
            case 0:
                settings.driveA = 0;
                break;
        
            case 1:
                settings.driveA = 1;
                break;
        
            case 2:
                settings.driveA = 2;
                break;
        
            case 3:
                settings.driveA = 3;
                break;
        
            default:
                break;
            }
        
            j = FLAG_4 & w;
            if ((short) j == FLAG_4) 
                settings.schmittA = true;
            else 
                settings.schmittA = false;
        
            j = (FLAG_8 & w);
            if ((short) j == FLAG_8) 
                settings.schmittB = true;
            else 
                settings.schmittB = false;
            
            j = MASK_48 & w;
            switch ((short)(j >> 4)) {
                case 0:
                    settings.driveB = 0;
                break;

                case 1:
                    settings.driveB = 1;
                break;

                case 2:
                    settings.driveB = 2;
                break;

                case 3:
                    settings.driveB = 3;
                break;
            }
        
            j = FLAG_64 & w;
            if ((short) j == FLAG_64) 
                settings.slowSlewA = true;
            else 
                settings.slowSlewA = false;
            
            j = FLAG_128 & w;
            if ((short) j == FLAG_128) 
                settings.slowSlewB = true;
            else 
                settings.slowSlewB = false;
            
            j = MASK_768 & w;
            switch ((short)(j >> 8)) {
                case 0:
                    settings.driveC = 0;
                break;

                case 1:
                    settings.driveC = 1;
                break;

                case 2:
                    settings.driveC = 2;
                break;

                case 3:
                    settings.driveC = 3;
                break;
            }
            
            j = FLAG_1024  & w;
            if ((short) j == FLAG_1024) 
                settings.sleepA = true;
            else 
                settings.sleepA = false;
            
            j = FLAG_2048 & w;
            if ((short)j == FLAG_2048) 
                settings.sleepB = true;
            else 
                settings.sleepB = false;
            
            j = MASK_12288 & w;
            switch ((short)(j >> 12)) {
                case 0:
                    settings.driveD = 0;
                break;

                case 1:
                    settings.driveD = 1;
                break;

                case 2:
                    settings.driveD = 2;
                break;

                case 3:
                    settings.driveD = 3;
                break;
            }
            
            j = (FLAG_16384 & w);
            if ((short)j == FLAG_16384) 
                settings.gatedClockA = true;
            else 
                settings.gatedClockA = false;
        
            j = (FLAG_32768 & w);
            if (j == FLAG_32768) 
                settings.gatedClockB = true;
            else 
                settings.gatedClockB = false;

            // control pin drive is held in bits 3 and 4 of word 11
            j = (FIELD_SHIFT_24 & b[11]);
            w = (short)(j >> 3);

            if ((short) w < 4) 
                settings.controlDrive = (short) w;
            else 
                settings.controlDrive = 0;

            // The low bytes of words 7 to 9 are halved into the word index passed to readField.
            // For type 70, 128 is subtracted first, so a low byte of 154 gives word 13, while
            // other types read the same 154 as word 77. These match the slots encode starts its
            // strings from.
            j = b[7] & 0xFF;

            if (eepromType == 70) {
                w = j - 128;
                //*******************************************
                // Copy out Manufacturer String
                //*******************************************
                w = w / 2;
                settings.manufacturer = readField(w, b);
                j = b[8] & 0xFF;
                j = j - 128;
                w = j / 2;
                settings.product = readField(w, b);
                j = b[9] & 0xFF;
                j = j - 128;
                w = j / 2;
                settings.serialNumber = readField(w, b);
            } else {
                //*******************************//
                // Copy out Manufacturer String //
                //*******************************//
                w = j / 2;
                settings.manufacturer = readField(w, b);
                w = (b[8] & 0xFF) / 2;
                settings.product = readField(w, b);
                w = (b[9] & 0xFF) / 2;
                settings.serialNumber = readField(w, b);
            }
        } catch (Exception e) {
            config = null;
        }
        return config;
    }


    /**
     * Size of the user area in bytes. Word 9 is fetched with readWord on every call, and p = low
     * byte / 2 + high byte / 2 + 1 words are excluded along with the last two words. With
     * wordCount 128 and word 9 of 0x129A, p = 77 + 9 + 1 = 87 and the capacity is (128 - 2 - 87) *
     * 2 = 78 bytes.
     */
    @Override
    final int payloadCapacity(){
        int p = 0;
        int w = 0;
        int word = 0;
        word = readWord((short)9);  // word 9 describes the serial number string
        p = (word) & 0xFF;
        p = p / 2;
        w = (word & 0xFF00) >> 8;
        w = w / 2;
        p += w;
        p += 1;

        return (wordCount - 1 - 1 - p) * 2;
    }

    @Override
    final int fillFrom(final byte[] data) {
        int index = 0;
        int w = 0;
        int x = 0;
        int[] b = new int[wordCount];
        // Oversized data returns 0 before any word is read.
        int areaSize = payloadCapacity();
        if (data.length > areaSize) 
            return 0;
        // The whole current image is read so words outside the user area keep their values in the
        // array handed to writeChecksum. The start index that follows, wordCount - capacity / 2 -
        // 2, equals p from payloadCapacity: 128 - 39 - 2 = 87 in its example.
        for (short word = 0; word < wordCount; word++) {
            b[word] = readWord(word);
        }
        
        /* User area starts right before the last word */
        index = (short)(wordCount - payloadCapacity() / 2 - 1 - 1);
        /* Pack byte pairs into words, low byte first */
        for (w = 0; w < data.length; w += 2) {
            // An odd final byte gets a zero high byte, so {0x41, 0x42, 0x43} packs as 0x4241 then
            // 0x0043.
            if ((w + 1) < data.length) 
                x = data[w + 1] & 255;
            else 
                x = 0;
            x = (x << 8);
            x |= (data[w] & 255);
            b[index++] = x;
        }
        // The byte count is returned only when words 1 and 2 are non-zero; otherwise the result is
        // 0 and writeChecksum is not called. Empty data passes the size check and returns 0 in
        // both cases.
        if ((b[1] == 0) || (b[2] == 0)) 
            w = 0; /* cannot have VID, PID zero. */
        else {
            w = data.length;
            writeChecksum(b, wordCount - 1);
        }
        
        return w;
    }

    /**
     * Reads length bytes back from the user area, starting at the same word fillFrom uses. It
     * returns null for zero length or for more than payloadCapacity.
     */
    @Override
    final byte[] toBytes(final int length) {
        byte[] data = new byte[length];
        /* User area string*/
        short index = 0;
        int i = 0;
        int b = 0;
        if ((length == 0) || (length > payloadCapacity())) 
            return null;

        /* User area starts right before the last word */
        index = (short)(wordCount - payloadCapacity() / 2 - 1 - 1);
        // For an odd length the high byte of the last word is skipped, so length 3 reads two words
        // and keeps only the low byte of the second.
        for (i = 0; i < length; i += 2) {
            b = readWord(index++);
            // The low byte of each word goes to the even index, as fillFrom packs it.
            if ((i + 1) < data.length) 
                data[i + 1] = (byte)((b & 0xFF00) >> 8);

            data[i] = (byte)((b) & 0xFF);
        }
        
        return data;
    }

}
