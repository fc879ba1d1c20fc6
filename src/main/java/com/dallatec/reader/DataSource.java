/*
 * Identifies where a recording's bytes come from, either a file name or a byte array, and builds a
 * new SourceReader on request. Equality decides whether EcgReader treats a load as a new source
 * and parses it again.
 */
package com.dallatec.reader;

import java.io.IOException;
import java.io.InputStream;

public final class DataSource {

	enum SourceType {
		fileName, byteArray, stream /* InputStream */
	};

	SourceType sourceType = null;
	Object data;

	/**
	 * Null is rejected at once, so after either constructor both data and sourceType are set.
	 */
	public DataSource(final String fileName) { // File

		super();

		if (fileName == null) {
			throw new NullPointerException();
		}

		this.data = fileName;
		this.sourceType = SourceType.fileName;

	}

	public DataSource(final byte[] bytes) {

		super();

		if (bytes == null) {
			throw new NullPointerException();
		}
		this.data = bytes;
		this.sourceType = SourceType.byteArray;
	}

	/**
	 * Every call opens a separate reader, for files a new RandomAccessFile, which the caller must
	 * close.
	 */
	public final SourceReader createReader() throws IOException {
		if ((this.data == null) || (this.sourceType == null)) {
			return null;
		}
		SourceReader reader = null;

		switch (this.sourceType) {
		case fileName: {
			reader = new SourceReader((String) this.data);
			break;
		}
		case byteArray: {
			reader = new SourceReader((byte[]) this.data);
			break;
		}
		case stream: {
			reader = new SourceReader((InputStream) this.data);
			break;
		}
		}
		return reader;
	}

	@Override
	public final boolean equals(Object other) {

		if (other == null) {
			return false;
		}

		if (!(other instanceof DataSource)) {
			return false;
		}
		if (this.sourceType != ((DataSource) other).sourceType) {
			return false;
		}

		// File names match ignoring case, while array sources use Object.equals, so only the very
		// same array instance matches.
		switch (this.sourceType) {
		case fileName: {
			if (((String) ((DataSource) other).data).equalsIgnoreCase((String) this.data)) {
				return true;
			}
			break;
		}
		case byteArray: {
			if (((DataSource) other).data.equals(this.data)) {
				return true;
			}
			break;
		}
		case stream: {
			if (((DataSource) other).data.equals(this.data)) {
				return true;
			}
			break;
		}
		}
		return false;
	}
}
