/*
 * Checked base type for the reader's storage errors, carrying only a message.
 */
package com.dallatec.reader.exception;

public class StorageException extends Exception {

	public StorageException(String string) {
		super(string);
	}

}
