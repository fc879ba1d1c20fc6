package com.dallatec.reader.protocol;

/**
 * One beat's analysis profile, the payload of a TYPE_PROFILE packet. param0 and param34 carry 30
 * bits, param3 and param24 one byte, the rest a short. The analysis keeps the beat's timestamp in
 * param0, its amplitude in param1, width (RR) in param2, interval (beat class) in param6, baseline
 * offset in param8 and the sensor mode in param11.
 */
public final class EcgRecord {

	public int param0;
	public short param1;
	public short param2;
	public byte param3;
	public short param6;
	public short param8;
	public short param11;
	public short param12;
	public short param13;
	public short param14;
	public short param15;
	public short param16;
	public short param17;
	public short param18;
	public short param19;
	public short param20;
	public short param21;
	public short param22;
	public byte param24;
	public short param32;
	public short param33;
	public int param34;

}
