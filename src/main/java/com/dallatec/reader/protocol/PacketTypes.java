/*
 * Type bytes written after the packet header; PacketDispatcher routes on them and has no case for
 * TYPE_RESERVED.
 */
package com.dallatec.reader.protocol;

public interface PacketTypes {

	byte TYPE_ARRAY_3 = 0x01;
	byte TYPE_ARRAY_1 = 0x00;
	byte TYPE_ARRAY_8 = 0x02;
	byte TYPE_SETTINGS = 0x19;
	byte TYPE_SHORT = 0x15;
	byte TYPE_TRIPLE = 0x16;
	byte TYPE_PROFILE = 0x17;
	byte TYPE_RESERVED = 0x18;

}
