/*
 * Holds package-private byte constants: type values built from the top three bits of a byte (0x00
 * to 0x80 in steps of 0x20) and mode values 0 to 3.
 */
package com.velraria.codec;

final class ByteConstants {

    final static byte typeNone			= (byte) 0x0;
    final static byte typeHigh			= (byte) 0x80;
    final static byte typeZero			= (byte) 0x00;
    final static byte typeA				= (byte) 0x20;
    final static byte typeB				= (byte) 0x40;
    final static byte typeC				= (byte) 0x60;

    final static byte modeNone			= (byte) 0x0;
    final static byte modeOne			= (byte) 0x1;
    final static byte modeTwo			= (byte) 0x2;
    final static byte modeThree			= (byte) 0x3;
	
}
