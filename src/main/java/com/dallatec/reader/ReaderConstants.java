/*
 * Shared constants: a file extension, a magic string, a Short.MIN_VALUE sentinel and a version
 * number.
 */
package com.dallatec.reader;

public interface ReaderConstants {

	public final static String EXTENSION = ".rr";
	public final static String MAGIC = "RR";
	public final static short NO_INDEX = Short.MIN_VALUE;
	public final static int VERSION = 2;
}
