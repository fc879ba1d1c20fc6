/*
 * Signals input that could not be recognised, built either from a File, whose path goes into the
 * message, or from a SourceReader.
 */
package com.dallatec.reader.exception;

import com.dallatec.reader.SourceReader;

import java.io.File;

public final class UnknownFileException  extends StorageException {
	private static final long serialVersionUID = -4427570958671835843L;
	File file;
	
	private UnknownFileException(File file) {
		super("UnknowFileException " + file.toString());
	}
	
	public UnknownFileException(SourceReader reader) {
		// Identifies the reader by its hashCode rather than by a path.
		super("UnknowFileException " + reader.hashCode());
	}

	private File getFile() {
		return file;
	}
}
