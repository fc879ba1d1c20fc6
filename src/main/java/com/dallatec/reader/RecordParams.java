/*
 * A plain holder of four public settings, without behaviour.
 */
package com.dallatec.reader;

public final class RecordParams {
	public String deviceSerial;
	public byte[] clientInfo;
	public long userId;
	public String storageDir;

}
