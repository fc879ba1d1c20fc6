package com.velraria.protocol;

/**
 * Turns raw bytes into status values; offset is the index of the packet's length byte in raw.
 */
public interface Decoder {
    short[] parseStatus(byte[] raw, int offset);
}
