/*
 * A plain holder of six public bytes, with no methods.
 */
package com.dallatec.reader;

public final class RawHeader {

	public byte headerByte0;

	public byte headerByte1;

	public byte headerByte2;

	public byte headerByte3;

	public byte headerByte4;

	public byte headerByte5;

}
