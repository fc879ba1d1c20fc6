/*
 * Reads big-endian values either from a file, through a read-only RandomAccessFile, or from a byte
 * array or supplied stream, through a DataInputStream. All DataInput calls forward to input, which
 * points at whichever of the two was opened, and length is fixed at construction. getPosition and
 * readInto use that length to report the offset and to clip block reads at the end of the data.
 * close releases the underlying object and clears every field, so an instance serves a single
 * pass.
 */
package com.dallatec.reader;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public final class SourceReader implements Closeable, DataInput {

	/**
	 * Set only for stream-backed readers; file-backed readers use randomAccessFile instead.
	 */
	DataInputStream stream;

	RandomAccessFile randomAccessFile;

	DataInput input;

	File sourceFile;

	/**
	 * For streams this is available() at construction, which for a ByteArrayInputStream is the
	 * whole array.
	 */
	long length;
	boolean fromFile = false;
	boolean isOpen = false;

	public SourceReader(final String fileName) throws IOException {
		this(new File(fileName));
	}

	public SourceReader(final InputStream theStream) throws IOException {

		this.fromFile = false;

		this.stream = new DataInputStream(theStream);

		this.length = this.stream.available();

		this.input = this.stream;

		this.isOpen = true;

	}

	public SourceReader(final byte[] data) throws IOException {
		this(new ByteArrayInputStream(data));
	}

	/**
	 * Opens the file read-only, so a missing file fails here with an IOException before any field
	 * but fromFile and sourceFile is set.
	 */
	private SourceReader(final File sourceFile) throws IOException {
		this.fromFile = true;

		this.sourceFile = sourceFile;

		this.randomAccessFile = new RandomAccessFile(this.sourceFile, "r");

		this.input = this.randomAccessFile;

		this.length = this.randomAccessFile.length();

		this.isOpen = true;

	}

	/**
	 * For streams the position is inferred as length minus available(); 100 bytes with 97 still
	 * available gives 3. Returns -1 once closed, since fromFile is false and stream is null then.
	 */
	public final long getPosition() throws IOException {
		if (this.fromFile) {
			if (this.randomAccessFile != null) {
				return this.randomAccessFile.getFilePointer();
			}
		} else {
			if (this.stream != null) {
				return this.length - this.stream.available();
			}
		}
		return -1;
	}

	private long getLength() {
		return this.length;

	}

	/**
	 * For streams, reset returns to the mark before skipping, so position is absolute rather than
	 * relative to the current read point.
	 */
	private void seekTo(final long position) throws IOException {

		if (this.fromFile) {
			if (this.randomAccessFile != null) {
				this.randomAccessFile.seek(position);
			}

		} else {
			if (this.stream != null) {
				this.stream.reset();
				this.stream.skip(position);
			}
		}
	}

	/**
	 * Reads a full buffer when enough bytes remain, otherwise only the rest: with length 100,
	 * position 96 and a 10-byte buf, 4 bytes go to buf[0..3], the other slots keep their values,
	 * and 4 is returned. A null buf returns 0.
	 */
	public final int readInto(final byte[] buf) throws IOException {
		if (buf == null) {
			return 0;
		}
		final int len = buf.length;

		final int remaining = (int) (this.length - this.getPosition());
		if (remaining >= len) {
			this.readFully(buf);
			return len;
		}
		final byte[] buf2 = new byte[remaining];
		this.readFully(buf2);
		System.arraycopy(buf2, 0, buf, 0, remaining);
		return remaining;
	}

	private int remaining() throws IOException {

		return (int) (this.length - this.getPosition());

	}

	// --- DataInput

	@Override
	public final void readFully(byte[] aBuffer) throws IOException {
		// Throws EOFException if fewer bytes remain than the buffer needs, as DataInput requires.
		this.input.readFully(aBuffer);
	}

	@Override
	public final void readFully(byte[] aBuffer, int off, int len) throws IOException {
		this.input.readFully(aBuffer, off, len);
	}

	/**
	 * May skip fewer than n bytes; the count actually skipped is returned.
	 */
	@Override
	public final int skipBytes(int n) throws IOException {
		return this.input.skipBytes(n);

	}

	@Override
	public final boolean readBoolean() throws IOException {
		return this.input.readBoolean();
	}

	@Override
	public final byte readByte() throws IOException {
		return this.input.readByte();
	}

	@Override
	public final int readUnsignedByte() throws IOException {
		return this.input.readUnsignedByte();
	}

	@Override
	public final short readShort() throws IOException {
		return this.input.readShort();
	}

	@Override
	public final int readUnsignedShort() throws IOException {
		return this.input.readUnsignedShort();
	}

	@Override
	public final char readChar() throws IOException {
		return this.input.readChar();
	}

	@Override
	public final int readInt() throws IOException {
		return this.input.readInt();
	}

	@Override
	public final long readLong() throws IOException {
		return this.input.readLong();
	}

	@Override
	public final float readFloat() throws IOException {
		return this.input.readFloat();
	}

	@Override
	public final double readDouble() throws IOException {
		return this.input.readDouble();
	}

	@Override
	public final String readLine() throws IOException {
		return this.input.readLine();
	}

	@Override
	public final String readUTF() throws IOException {
		return this.input.readUTF();
	}

	// --- Closeable

	@Override
	public final void close() throws IOException {
		// After this, input is null, so any further read throws NullPointerException.
		if (this.randomAccessFile != null) {
			this.randomAccessFile.close();
		}
		if (this.stream != null) {
			this.stream.close();
		}

		this.fromFile = false;
		this.isOpen = false;
		this.randomAccessFile = null;
		this.sourceFile = null;
		this.input = null;
		this.length = 0;
		this.stream = null;

	}

	/**
	 * Performs the same release and clearing as close; it does not rewind the data.
	 */
	private void reset() throws IOException {
		if (this.randomAccessFile != null) {
			this.randomAccessFile.close();
		}
		if (this.stream != null) {
			this.stream.close();
		}

		this.fromFile = false;
		this.isOpen = false;
		this.randomAccessFile = null;
		this.sourceFile = null;
		this.input = null;
		this.length = 0;
		this.stream = null;

	}

}
