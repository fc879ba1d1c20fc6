/*
 * Checked error holding the version byte that was not understood; the message prints it signed, so
 * 0xFF shows as -1.
 */
package com.dallatec.reader.exception;

public final class UnknownVersionException extends StorageException {
	private static final long serialVersionUID = 3424188114916532337L;
	byte version;
	
	public UnknownVersionException(byte b) {
		super("UnknowFileException ver=" + b);
		this.version = b;
	}

	private byte getVersion() {
		return version;
	}
}
