package com.velraria.codec;

/**
 * EEPROM access of one chip family: words are read with vendor request 0x90 and written with
 * 0x91; strings are USB string descriptors (0x03 | byte length, then one character a word) whose
 * byte address and length sit in a pointer word.
 */
abstract class Codec {

    final CodecConfig device;
    /** EEPROM words. */
    int wordCount = 64;
    /** EEPROM chip: 0x46 (93C46), 0x56 or 0x66. */
    short eepromType = 0x56;
    /** True for a blank EEPROM, whose settings read as the defaults. */
    boolean blank;
    short mode;

    Codec(CodecConfig device) {
        this.device = device;
    }

    abstract short encode(EepromConfig config);

    abstract EepromConfig decode();

    abstract int payloadCapacity();

    abstract int fillFrom(byte[] data);

    abstract byte[] toBytes(int length);

    /** Reads the EEPROM chip type kept at the given word, which sets the word count. */
    final void readEepromType(byte word) throws UsbErrors.CodecException {
        int value = readWord(word);
        if (value < 0) throw new UsbErrors.CodecException("EEPROM cannot be read");
        blank = value == 0xffff;
        if (!blank) eepromType = (short) (value & 0xff);
        wordCount = eepromType == 0x46 ? 64 : eepromType == 0x56 ? 128 : 256;
    }

    /** The word at address, or -1 when it cannot be read. */
    int readWord(short address) {
        byte[] data = new byte[2];
        if (device.connection.controlTransfer(0xc0, 0x90, 0, address & 0xffff, data, 2, 0) != 2) return -1;
        return (data[1] & 0xff) << 8 | data[0] & 0xff;
    }

    boolean writeWord(short address, short data) {
        return device.connection.controlTransfer(0x40, 0x91, data & 0xffff, address & 0xffff, null, 0, 0) == 0;
    }

    /** Writes words 0 to last - 1 and their checksum (from 0xaaaa: XOR, rotate left) at last. */
    boolean writeChecksum(int[] words, int last) {
        int sum = 0xaaaa;
        for (int i = 0; i < last; i++) {
            if (!writeWord((short) i, (short) words[i])) return false;
            sum ^= words[i] & 0xffff;
            sum = (sum << 1 | sum >> 15) & 0xffff;
        }
        return writeWord((short) last, (short) sum);
    }

    /** Puts text as a descriptor at word index and its pointer in word pointer; returns the next free word. */
    final int writeField(String text, int[] words, int index, int pointer, boolean biased) {
        int length = text.length() * 2 + 2;
        words[pointer] = length << 8 | index * 2 | (biased ? 0x80 : 0);
        words[index++] = 0x0300 | length;
        for (int i = 0; i < text.length(); i++) words[index++] = text.charAt(i);
        return index;
    }

    /** The descriptor text at word index. */
    final String readField(int index, int[] words) {
        char[] text = new char[(words[index] & 0xff) / 2 - 1];
        for (int i = 0; i < text.length; i++) text[i] = (char) words[index + 1 + i];
        return new String(text);
    }

    /** Word 4: bus-power attributes in the low byte, the maximum current in 2 mA units in the high byte. */
    final int powerWordOf(EepromConfig config) {
        return 0x80 | (config.selfPowered ? 0x40 : 0) | (config.remoteWakeup ? 0x20 : 0) | (config.maxPower / 2) << 8;
    }

    /** Word 5 bits 2 (pull-down in suspend) and 3 (serial number used). */
    final int optionBitsOf(EepromConfig config) {
        return (config.pullDownEnable ? 0x04 : 0) | (config.serialNumberEnabled ? 0x08 : 0);
    }

    final void loadFields(EepromConfig config, int word) {
        config.selfPowered = (word & 0x40) != 0;
        config.remoteWakeup = (word & 0x20) != 0;
        config.maxPower = (short) ((word >> 8 & 0xff) * 2);
    }

    final void loadExtraFields(EepromConfig config, int word) {
        config.pullDownEnable = (word & 0x04) != 0;
        config.serialNumberEnabled = (word & 0x08) != 0;
    }
}
