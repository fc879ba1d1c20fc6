package com.dallatec.reader;

/**
 * Fills a SampleRecord one channel at a time.
 */
public final class RecordBuilder {

	/**
	 * Appends the channel described by header: byte 0 id, 1 compress, 2 rate code, 3 precision,
	 * 4 voltage, 5 gain.
	 */
	public static void addRecord(SampleRecord record, RawHeader header) {
		int n = record.dataTypeNum;
		record.ids = append(record.ids, n, header.headerByte0);
		record.compress = append(record.compress, n, header.headerByte1);
		record.sample = append(record.sample, n, header.headerByte2);
		record.precision = append(record.precision, n, header.headerByte3);
		record.voltage = append(record.voltage, n, header.headerByte4);
		record.gain = append(record.gain, n, header.headerByte5);
		record.dataTypeNum++;
	}

	public static void setExtension(SampleRecord record, byte[] extension) {
		record.setExtension(extension);
	}

	private static byte[] append(byte[] array, int n, byte value) {
		byte[] grown = new byte[n + 1];
		System.arraycopy(array, 0, grown, 0, n);
		grown[n] = value;
		return grown;
	}
}
