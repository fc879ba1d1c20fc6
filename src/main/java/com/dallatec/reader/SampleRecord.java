package com.dallatec.reader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The record header: signature, type, key, start time, one entry per channel in each of the six
 * channel arrays, user id, index flag and extension, in the order EcgReader reads them.
 */
public final class SampleRecord {

	public static final int SIGNATURE_LENGTH = 3;

	public byte[] signature;
	public byte type;
	public byte[] key;
	public long recordTime;
	public byte dataTypeNum;
	public byte[] ids;
	public byte[] compress;
	public byte[] sample;
	public byte[] precision;
	public byte[] voltage;
	public byte[] gain;
	public long userId;
	public byte indexExist;
	public short extLen;
	public byte[] extension;

	public SampleRecord() {
	}

	/**
	 * A header with no channels yet; RecordBuilder.addRecord appends them.
	 */
	public SampleRecord(byte[] signature, byte type, byte[] key, long time, long userId, byte indexExist) {
		init(signature, type, key, time, (byte) 0, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
		     new byte[0], userId, indexExist, (short) 0);
	}

	public SampleRecord(byte[] signature, byte type, byte[] key, long time, byte count, byte[] ids, byte[] compress,
	                    byte[] sample, byte[] precision, byte[] voltage, byte[] gain, long userId, byte indexExist,
	                    short extLen) {
		init(signature, type, key, time, count, ids, compress, sample, precision, voltage, gain, userId, indexExist,
		     extLen);
	}

	public final void init(byte[] signature, byte type, byte[] key, long time, byte count, byte[] ids, byte[] compress,
	                       byte[] sample, byte[] precision, byte[] voltage, byte[] gain, long userId, byte indexExist,
	                       short extLen) {
		this.signature = signature;
		this.type = type;
		this.key = key;
		this.recordTime = time;
		this.dataTypeNum = count;
		this.ids = ids;
		this.compress = compress;
		this.sample = sample;
		this.precision = precision;
		this.voltage = voltage;
		this.gain = gain;
		this.userId = userId;
		this.indexExist = indexExist;
		this.extLen = extLen;
	}

	public final void setExtension(byte[] extension) {
		this.extension = extension;
		this.extLen = (short) (extension == null ? 0 : extension.length);
	}

	/**
	 * Position of the channel with this id, or -1.
	 */
	public final int indexOfId(int id) {
		for (int i = 0; i < dataTypeNum; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Type 0 stores a one-byte extension length, type 1 a two-byte one; extLen bytes follow, taken
	 * from the extension and padded with zeros.
	 */
	public final byte[] toBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(signature, 0, SIGNATURE_LENGTH);
		out.writeByte(type);
		out.write(key, 0, 12);
		out.writeLong(recordTime);
		out.writeByte(dataTypeNum);
		out.write(ids, 0, dataTypeNum);
		out.write(compress, 0, dataTypeNum);
		out.write(sample, 0, dataTypeNum);
		out.write(precision, 0, dataTypeNum);
		out.write(voltage, 0, dataTypeNum);
		out.write(gain, 0, dataTypeNum);
		out.writeLong(userId);
		out.writeByte(indexExist);
		byte[] ext = new byte[type == 0 ? extLen & 0xFF : extLen & 0xFFFF];
		if (type == 0) {
			out.writeByte(ext.length);
		} else {
			out.writeShort(ext.length);
		}
		if (extension != null) {
			System.arraycopy(extension, 0, ext, 0, Math.min(extension.length, ext.length));
		}
		out.write(ext);
		out.flush();
		return bytes.toByteArray();
	}
}
