package com.dallatec.reader;

/**
 * Plain holder with public fields and no behaviour.
 */
public final class RecordParams {
	public String name;
	public byte[] payload;
	public long size;
	public String label;

}
