/*
 * Holds bit flags, two ints and byte fields as package-private fields added to EepromConfig; it
 * has no methods, so callers set and read each field directly.
 */
package com.velraria.codec;

class ConfigFrame extends EepromConfig {
    boolean word0Bit0, word0Bit1, word0Bit2, word0Bit3, word0Bit6, word0Bit7, word0Bit7Clear, word6Bit2, word6Bit3, word6Bit6, word6Bit7;
    boolean word5Bit4, word5Bit5, word5Bit6, word5Bit7, word5Bit8, word5Bit9, word5Bit10, word5Bit11, word5Bit12, word5Bit13, word5Bit14, word5Bit15;
    int word10, words11And12;
    byte word6LowMode, word6HighMode, word13Low, word13High, word14Low, word14High, word15Low, word15High, word16Low;
}
