/*
 * Byte mode constants; MODE_ALT and MODE_1 both equal 1.
 */
package com.dallatec.reader.protocol;

public interface ModeCodes {

	byte MODE_ALT = 1;
	byte MODE_1 = 1;
	byte MODE_2 = 2;
	byte MODE_3 = 3;

}
