/*
 * Holds one protocol flag constant, FLAG_ONE, equal to 1.
 */
package com.dallatec.reader.protocol;

public interface ProtocolFlags {

	byte FLAG_ONE = 0x1;

}
