package com.velraria.protocol;

/**
 * Turns raw bytes into status values; len gives how many bytes of raw to read.
 */
public interface Decoder {
    short[] parseStatus(byte[] raw, int len);
}
