/*
 * Collects writes in an in-memory byte buffer and copies them into a random-access file on flush,
 * while seek, getPosition, getLength, read, writeShort and writeInt act on the file directly. A
 * target is chosen with createFile or openFile, open creates the file handle and the buffer, and
 * close flushes before releasing both. Buffered bytes reach the file at whatever file pointer is
 * current at flush time, so a writeShort issued before flush ends up ahead of bytes written
 * earlier through write. Most calls made while closed do nothing or return -1.
 */
package com.dallatec.reader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BufferedFile {
	public static final int bufferSize = 8192;
	String tag = BufferedFile.class.getSimpleName();
	File targetFile;
	RandomAccessFile file;
	DataOutputStream output;
	private ByteArrayOutputStream buffer;
	private Closeable listener;

	private void setListener(Closeable closeable) {
		this.listener = closeable;
	}

	private void setTag(String str) {
		tag = str;
	}

	private String getFilePath() {
		return targetFile.getAbsolutePath();
	}

	/**
	 * Sets targetFile in every case, so open can follow; returns true only when a new empty file
	 * was created, false when it already existed.
	 */
	final boolean createFile(String absPath) throws IOException {
		targetFile = new File(absPath);

		if (targetFile.createNewFile())
			return true;
		else {

			return false;
		}
	}

	/**
	 * Needs targetFile set first; a call while already open keeps the existing handle and buffer,
	 * so pending bytes survive.
	 */
	final synchronized void open() throws FileNotFoundException {
		if (!isOpen()) {
			file = new RandomAccessFile(targetFile, "rw");
			// 8192 is only the starting capacity; the array grows as writes pile up until flush
			// empties it.
			buffer = new ByteArrayOutputStream(8192);
			output = new DataOutputStream(buffer);
		}
	}

	public final synchronized void openFile(File target)
			throws FileNotFoundException {
		this.targetFile = target;
		open();
	}

	final synchronized boolean isOpen() {
		return (file != null) && (buffer != null);
	}

	public final synchronized void close() throws IOException {
		if (isOpen()) {
			// Pending buffered bytes are written before the handle is closed; without this they
			// would be dropped.
			flush();
			file.close();
			file = null;
			output.close();
			output = null;
			buffer.close();
			buffer = null;
		}
	}

	public final void write(byte[] buf) throws IOException {
		if (buf == null)
			return;
		writeBytes(buf, buf.length);
	}

	/**
	 * Appends the first count bytes of buf to the buffer, not the file.
	 */
	public final synchronized void writeBytes(byte[] buf, int count) throws IOException {
		if (isOpen()) {
			synchronized (buffer) {
				output.write(buf, 0, count);
			}
		}
	}

	/**
	 * Adds four zero bytes to the buffer without the isOpen check, so output must already exist.
	 */
	private void writeZeroInt() throws IOException {
		output.writeInt(0);
	}

	private void writeZeroShort() throws IOException {
		output.writeShort(0);
	}

	private synchronized void writeByte(byte value) throws IOException {
		if (isOpen()) {
			synchronized (buffer) {
				output.write(value);
			}
		}
	}

	public final void seek(long pos) throws IOException {
		if (isOpen()) {
			synchronized (file) {
				file.seek(pos);
			}
		}
	}

	public final void flush() throws IOException {
		if (isOpen()) {
			byte[] buf;
			synchronized (buffer) {
				// Snapshot and reset happen together under the buffer lock, so writes arriving
				// during the file write go into the next flush.
				buf = buffer.toByteArray();
				buffer.reset();
			}
			if (buf != null)
				synchronized (file) {
					file.write(buf);
				}
		}
	}

	/**
	 * Counts only bytes already in the file; anything still buffered is not included.
	 */
	public final long getPosition() throws IOException {
		if (isOpen()) {
			synchronized (file) {
				return file.getFilePointer();
			}
		} else {
			return -1L;
		}
	}

	public final boolean delete() throws IOException {
		if (isOpen())
			close();
		return targetFile.delete();
	}

	private long getFileSize() {
		return targetFile.length();
	}

	private void writeInt(int value) throws IOException {
		if (isOpen()) {
			synchronized (file) {
				file.writeInt(value);
			}
		}
	}

	public final void writeShort(short value) throws IOException {
		if (isOpen()) {
			synchronized (file) {
				file.writeShort(value);
			}
		}
	}

	public final long getLength() throws IOException {
		if (isOpen()) {
			synchronized (file) {
				return file.length();
			}
		} else {
			return -1L;
		}
	}

	/**
	 * Reads from the current file pointer, so unflushed bytes are not visible; -1 when closed
	 * looks the same as end of file.
	 */
	public final int read(byte[] buffer) throws IOException {
		if (isOpen()) {
			synchronized (file) {
				return file.read(buffer);
			}
		} else {
			return -1;
		}
	}
}
