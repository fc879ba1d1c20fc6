/*
 * Checked error that carries the File whose index is missing; its message is a fixed prefix
 * followed by the file's path.
 */
package com.dallatec.reader.exception;

import java.io.File;

public final class MissingIndexException extends StorageException {
	private static final long serialVersionUID = -400553013378165085L;
	File file;

	public MissingIndexException(File file) {
		super("NoIndexFileException " + file.toString());
		this.file = file;
	}

	private File getFile() {
		return file;
	}
}
