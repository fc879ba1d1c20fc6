/*
 * Opens a recording from a file name or byte array, checks its header and then reads raw byte
 * ranges by second. load records the source and calls parseHeader, which reads the "MED"
 * signature, a type byte choosing the fixed (0) or variable (1) record layout, the count short
 * and, when the record flags an index, a 3600-slot table of frame offsets. readSeconds and readAll
 * turn seconds into byte offsets from that table and read through a fresh SourceReader each time,
 * so no reader stays open between calls. Header state is shared and guarded by synchronizing on
 * the instance.
 */
package com.dallatec.reader;

import com.dallatec.reader.exception.UnknownFileException;
import com.dallatec.reader.exception.UnknownVersionException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public final class EcgReader {

//	--- Control ---

	public DataSource source;
	public String path;

	/**
	 * Set to 0 whenever load switches to a different source, raised by every load and lowered by
	 * release.
	 */
	public AtomicInteger openCount = new AtomicInteger(0);
	/**
	 * Wall-clock milliseconds of the latest load call, updated even when parsing is skipped.
	 */
	public long openTime = 0;

//	--- index/offset ---

	short[] indexPoints;
	/**
	 * Byte offset of each second's frame, taken from the low 31 bits of the index entries; slot i
	 * belongs to second i.
	 */
	int[] framePositions;
	/**
	 * Entry count read right after the record header; every second passed to the read methods must
	 * lie in [0, size).
	 */
	public short size = 0;

	/**
	 * Stays -1 until a header is parsed; then it is the offset just after the count short, which
	 * readAll uses as the data start when there is no index.
	 */
	long startOffset = -1;
	/**
	 * Position right after the record header, which is where the count short starts.
	 */
	public int dataOffset = 0;

	int reserved;

	long fileLength = 0;

	/**
	 * Set only after a complete parse; while true, parseHeader returns at once, so loading an
	 * equal source does not re-read the header.
	 */
	boolean loaded = false;

	final public synchronized SampleRecord getRecord() {
		return record;
	}

	SampleRecord record;

	/**
	 * The type bytes isValidType accepts, matching the two cases of the switch in parseHeader.
	 */
	static final byte[] validTypes;

	final static int chunkSize = 4;

	static {
		validTypes = new byte[]{0, 1};
	}

	private String getPath() {
		return this.path;
	}

	private void setPath(String path) {
		this.path = path;
	}

	private boolean isLoaded() {
		synchronized (this) {
			return this.loaded;
		}
	}

	private DataSource getSource() {
		return this.source;
	}

	private AtomicInteger getOpenCount() {
		return this.openCount;
	}

	private long getOpenTime() {
		return this.openTime;
	}

	/**
	 * A null name reloads the current source; if none was set yet, load returns without doing
	 * anything.
	 */
	public final void openFile(final String fileName) throws IOException, UnknownFileException, UnknownVersionException {

		DataSource theSource;

		if (fileName != null) {
			theSource = new DataSource(fileName);
			load(theSource);
		} else {
			load(this.source);
		}

	}

	/**
	 * Same as openFile for a byte array; such sources count as equal only when they wrap the same
	 * array.
	 */
	private void openBytes(final byte[] bytes) throws IOException, UnknownFileException, UnknownVersionException {

		DataSource theSource;

		if (bytes != null) {
			theSource = new DataSource(bytes);
			load(theSource);
		} else {
			load(this.source);
		}

	}

	/**
	 * After a successful parse this only raises the open count and time, because loaded stays
	 * true.
	 */
	public final void reload() throws IOException, UnknownFileException, UnknownVersionException {
		load(this.source);

	}

	/**
	 * A null source is ignored. A source equal to the current one keeps the parsed state, but the
	 * open count and time still change on every call.
	 */
	public final void load(DataSource theSource) throws IOException, UnknownFileException, UnknownVersionException {

		if (theSource == null) {
			return;
		}

		synchronized (this) {

			if (this.source != null) {
				if (!this.source.equals(theSource)) { // not same file
					this.loaded = false;
					this.source = theSource;
					this.openCount.set(0);
				}
			} else {
				this.source = theSource;
				this.loaded = false;
				this.openCount.set(0);
			}

			this.openCount.getAndIncrement();
			this.openTime = System.currentTimeMillis();

			parseHeader();

		}
	}

	/**
	 * The header is read in strict file order, and each step relies on the one before consuming
	 * exactly its bytes. If any step throws, loaded stays false, so the next load parses again;
	 * the reader is closed either way.
	 */
	private synchronized void parseHeader() throws UnknownFileException, IOException, UnknownVersionException {

		if (this.isLoaded()) {
			return;
		}

		SourceReader theReader = this.source.createReader();
		try {
			this.fileLength = theReader.length;

			byte[] signature = new byte[SampleRecord.SIGNATURE_LENGTH];
			theReader.readInto(signature);
			if (!isValidSignature(signature)) {
				throw new UnknownFileException(theReader);
			}

			// The byte after the signature selects the layout; any value other than 0 or 1 is
			// rejected before a record field is read.
			final byte type = theReader.readByte();

			if (!isValidType(type)) {
				throw new UnknownVersionException(type);
			}

			switch (type) {
			case 0: {
				this.record = readFixedRecord(theReader, type);
				break;
			}
			case 1: {
				this.record = readVariableRecord(theReader, type);
				break;
			}
			default: {
				this.record = null;
				break;
			}
			}

			this.dataOffset = (int) theReader.getPosition(); // end of header

			this.size = theReader.readShort();

			this.startOffset = theReader.getPosition(); // start of index

			if (this.hasIndex()) {

				this.readIndex(theReader);

			}
		} finally {
			theReader.close();
		}

		this.loaded = true;
	}

	/**
	 * Compares byte by byte with the bytes of "MED"; a buffer of another length fails at once.
	 */
	private static boolean isValidSignature(final byte[] signature) {

		byte[] theSignature = "MED".getBytes();
		if (signature.length != theSignature.length) {
			return false;
		}
		for (int i = 0; i < signature.length; i++) {
			if (theSignature[i] != signature[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Scans the whole table without stopping early; the result is true if any entry matches.
	 */
	private static boolean isValidType(final byte type) {
		boolean yes = false;
		for (int i = 0; i < validTypes.length; i++) {
			if (type == validTypes[i]) {
				yes = true;
			}
		}
		return yes;
	}

	private static byte[] getValidTypes() {
		return validTypes;
	}

	/**
	 * Only lowers the counter, which can drop below zero if release is called more often than
	 * load. No reader is kept open between calls, so nothing is closed here.
	 */
	public final synchronized void release() throws IOException {

		this.openCount.getAndDecrement();

	}

	private short getSize() {
		return this.size;
	}

	private int getDataOffset() {
		return this.dataOffset;
	}

	/**
	 * Only an indexExist value of exactly 1 counts; any other byte, or no record, means there is
	 * no index.
	 */
	private boolean hasIndex() {
		if (this.record != null) {
			return (this.record.indexExist == 1);
		}
		return false;
	}

	/**
	 * Dispatches on the type byte to the same two layouts as readFixedRecord and
	 * readVariableRecord, and returns null for any other type.
	 */
	private static SampleRecord readRecord(final SourceReader theReader, final byte type) throws IOException {

		SampleRecord record = null;
		switch (type) {
		case 0: {
			byte[] key = new byte[12];
			theReader.readInto(key);

			long recordTime = theReader.readLong();

			byte bChCount = theReader.readByte();
			byte[] bChId = new byte[bChCount];
			theReader.readInto(bChId);

			byte[] bChCompress = new byte[bChCount];
			theReader.readInto(bChCompress);

			byte[] bSmpRate = new byte[bChCount];
			theReader.readInto(bSmpRate);

			byte[] bSmpPrecision = new byte[bChCount];
			theReader.readInto(bSmpPrecision);

			byte[] bSmpV = new byte[bChCount];
			theReader.readInto(bSmpV);

			byte[] bChGain = new byte[bChCount];
			theReader.readInto(bChGain);

			long uiUserCode = theReader.readLong();

			byte ucIndexExists = theReader.readByte();

			byte bExtLen = theReader.readByte();
			byte[] reserved = new byte[bExtLen & 0xFF];
			theReader.readInto(reserved);// Not used

			record = new SampleRecord();
			record.init("MED".getBytes(), type, key, recordTime, bChCount, bChId, bChCompress,
			            bSmpRate, bSmpPrecision, bSmpV, bChGain, uiUserCode, ucIndexExists, bExtLen);

			break;
		}
		case 1: {
			byte[] key = new byte[12];
			theReader.readInto(key);

			long recordTime = theReader.readLong();

			byte bChCount = theReader.readByte();
			byte[] bChId = new byte[bChCount];
			theReader.readInto(bChId);

			byte[] bChCompress = new byte[bChCount];
			theReader.readInto(bChCompress);

			byte[] bSmpRate = new byte[bChCount];
			theReader.readInto(bSmpRate);

			byte[] bSmpPrecision = new byte[bChCount];
			theReader.readInto(bSmpPrecision);

			byte[] bSmpV = new byte[bChCount];
			theReader.readInto(bSmpV);

			byte[] bChGain = new byte[bChCount];
			theReader.readInto(bChGain);

			long uiUserCode = theReader.readLong();

			byte ucIndexExists = theReader.readByte();

			short sExtLen = theReader.readShort();
			byte[] extension = new byte[sExtLen & 65535];
			theReader.readInto(extension);

			record = new SampleRecord();
			record.init("MED".getBytes(), type, key, recordTime, bChCount, bChId, bChCompress,
			            bSmpRate, bSmpPrecision, bSmpV, bChGain, uiUserCode, ucIndexExists, sExtLen);
			record.setExtension(extension);
			break;
		}
		}
		return record;
	}

	/**
	 * Layout: 12-byte key, 8-byte time, channel count n, six n-byte per-channel arrays, 8-byte
	 * user code, index flag byte, then a one-byte length and that many bytes that are skipped.
	 * With n = 2 the fixed part is 12+8+1+12+8+1+1 = 43 bytes.
	 */
	private static SampleRecord readFixedRecord(final SourceReader theReader, final byte type) throws IOException {
		byte[] key = new byte[12];
		theReader.readInto(key);

		long recordTime = theReader.readLong();

		// A count byte of 0x80 or more is negative in Java, so the array allocation throws
		// NegativeArraySizeException.
		byte bChCount = theReader.readByte();
		byte[] bChId = new byte[bChCount];
		theReader.readInto(bChId);

		byte[] bChCompress = new byte[bChCount];
		theReader.readInto(bChCompress);

		byte[] bSmpRate = new byte[bChCount];
		theReader.readInto(bSmpRate);

		byte[] bSmpPrecision = new byte[bChCount];
		theReader.readInto(bSmpPrecision);

		byte[] bSmpV = new byte[bChCount];
		theReader.readInto(bSmpV);

		byte[] bChGain = new byte[bChCount];
		theReader.readInto(bChGain);

		long uiUserCode = theReader.readLong();

		byte ucIndexExists = theReader.readByte();

		byte bExtLen = theReader.readByte();
		// The mask reads the length as unsigned (0 to 255), while init receives the signed byte.
		byte[] reserved = new byte[bExtLen & 0xFF];
		theReader.readInto(reserved);// Not used

		SampleRecord record = new SampleRecord();
		record.init("MED".getBytes(), type, key, recordTime, bChCount, bChId, bChCompress, bSmpRate,
		            bSmpPrecision, bSmpV, bChGain, uiUserCode, ucIndexExists, bExtLen);

		return record;
	}

	/**
	 * Same fields as readFixedRecord, except that the extension length is a short and the
	 * extension bytes are kept on the record; with n = 2 the fixed part is 44 bytes.
	 */
	private static SampleRecord readVariableRecord(final SourceReader theReader, final byte type) throws IOException {
		byte[] key = new byte[12];
		theReader.readInto(key);

		long recordTime = theReader.readLong();

		byte bChCount = theReader.readByte();
		byte[] bChId = new byte[bChCount];
		theReader.readInto(bChId);

		byte[] bChCompress = new byte[bChCount];
		theReader.readInto(bChCompress);

		byte[] bSmpRate = new byte[bChCount];
		theReader.readInto(bSmpRate);

		byte[] bSmpPrecision = new byte[bChCount];
		theReader.readInto(bSmpPrecision);

		byte[] bSmpV = new byte[bChCount];
		theReader.readInto(bSmpV);

		byte[] bChGain = new byte[bChCount];
		theReader.readInto(bChGain);

		long uiUserCode = theReader.readLong();

		byte ucIndexExists = theReader.readByte();

		short sExtLen = theReader.readShort();
		// The mask reads the short as unsigned, so 0xFFFF gives a 65535-byte extension instead of
		// a negative size.
		byte[] extension = new byte[sExtLen & 65535];
		theReader.readInto(extension);

		SampleRecord record = new SampleRecord();

		record.init("MED".getBytes(), type, key, recordTime, bChCount, bChId, bChCompress, bSmpRate,
		            bSmpPrecision, bSmpV, bChGain, uiUserCode, ucIndexExists, sExtLen);
		record.setExtension(extension);

		return record;
	}

	/**
	 * Each entry is a 4-byte int. The top bit marks an index point and the low 31 bits hold the
	 * offset. The table always takes up 3600 slots.
	 */
	private void readIndex(final SourceReader theReader) throws IOException {

		// The loop reads size entries and the remainder of the table is skipped afterwards; with
		// size 10 it reads 40 bytes and skips 3590 entries, i.e. 14360 bytes.
		if (this.size < 0 || this.size > 3600) {
			throw new IOException(new StringBuilder("Reader err --- readIndex(): size=").append(this.size)
			                                                                           .append(" not in [0,3600]").toString());
		}

		short[] theIndexPoints = new short[this.size];
		this.framePositions = new int[this.size];

		// j counts flagged entries, and theIndexPoints keeps their seconds in file order; only its
		// first j slots are copied out below.
		int j = 0; // count

		short i = 0;
		while (i < size) {
			int position = theReader.readInt();

			if (isIndexFlagSet(position)) {
				theIndexPoints[j] = i;
				j++;
			}
			// Bit 31 is the flag, so an offset can be at most 0x7FFFFFFF, as RecordFile writes it.
			this.framePositions[i] = position & 0x7fffffff; // low 31 bits hold the position
			i++;
		}

		// Skip the rest of the 3600-entry table
		theReader.skipBytes((short) (3600 - i) * 4);

		// indexPoints is replaced only when at least one flagged entry was found.
		if (j > 0) {
			this.indexPoints = new short[j];
			System.arraycopy(theIndexPoints, 0, this.indexPoints, 0, j);
		}
	}

	private short[] getIndexPoints() {
		return this.indexPoints;
	}

	/**
	 * Linear scan over the flagged seconds; false when none were recorded.
	 */
	private boolean isIndexPoint(final short second) {
		if (this.indexPoints == null) {
			return false;
		}
		boolean yes = false;
		for (int i = 0; i < this.indexPoints.length; i++) {
			if (this.indexPoints[i] == second) {
				yes = true;
			}
		}
		return yes;
	}

	/**
	 * Prints a message instead of throwing, so callers just see false for an unloaded reader or a
	 * second outside [0, size).
	 */
	private boolean isSecondInRange(final short second) {
		boolean valid = false;
		synchronized (this) {
			if (!this.isLoaded()) {
				System.out.println("Reader err --- isExistIndexPoint() --- isOpen=false");
			} else if (second < 0 || second >= this.size) {
				System.out.println(new StringBuilder("Reader err --- isExistIndexPoint() --- second:").append(second)
				                                                                                       .append(",size:").append(this.size)
				                                                                                       .toString());
			} else {
				valid = true;
			}
		}

		return valid;
	}

	/**
	 * Returns -1 for an unloaded reader or a recording without index, but throws
	 * IllegalArgumentException for a second outside [0, size), so callers must handle both.
	 */
	private int getFramePosition(final short second) throws IOException {

		if (!this.isLoaded()) {
			System.out.println("Reader err --- getFramePosition() --- isOpen=false");
			return -1;
		}

		if (second < 0 || second >= this.size) {
			throw new IllegalArgumentException(new StringBuilder("second:").append(second).append("  not in [0,").append(this.size)
			                                                               .append(")").toString());
		}

		if (!this.hasIndex()) {
			System.out.println("Reader err --- getFramePosition() --- isIndexExist=false");
			return -1;
		}

		return this.framePositions[second];

	}

	private int framePositionAt(final int index) throws IOException {

		return this.framePositions[index];
	}

	/**
	 * Without an index this falls back to startOffset, which is -1 until a header is parsed.
	 */
	private int getFirstFramePosition() throws IllegalArgumentException, IOException {
		if (this.hasIndex()) {
			return this.getFramePosition((short) 0);
		} else {
			return (int) this.startOffset;
		}
	}

	/**
	 * Gives -1 until a header has been parsed.
	 */
	public final long getFileLength() {
		if (!this.isLoaded()) {
			return -1;
		}
		return this.fileLength;
	}

	/**
	 * The start second must be in range and indexed, or an IOException is thrown. The end is the
	 * frame of startSecond + len, or the file end when that second is outside the table; with size
	 * 60, start 58 and len 2 the stop second 60 is out of range, so bytes from framePositions[58]
	 * to the file end are returned.
	 */
	public final byte[] readSeconds(final short startSecond, final short len) throws IOException {

		int indexOfStart = -1;
		if (this.isSecondInRange(startSecond)) {
			indexOfStart = this.getFramePosition(startSecond);
		}
		if (indexOfStart == -1) {
			throw new IOException(new StringBuilder("Reader err --- read():startSecond=").append(startSecond)
			                                                                                               .append(",len=").append(len)
			                                                                                               .append(" did not get start")
			                                                                                               .toString());
		}

		// The sum is cast to short, so a large len wraps to a negative second, which is out of
		// range and also leads to reading up to the file end.
		final short stopSecond = (short) (startSecond + len);

		int indexOfStop = -1;
		if (this.isSecondInRange(stopSecond)) {
			indexOfStop = this.getFramePosition(stopSecond);
		}
		if (indexOfStop == -1) {
			indexOfStop = (int) this.getFileLength();
		}
		// An end offset not beyond the start, such as a later frame stored before an earlier one,
		// gives an IOException instead of an empty or negative buffer.
		if (indexOfStop - indexOfStart <= 0) {
			throw new IOException(new StringBuilder("Reader err --- read():startSecond=").append(startSecond).append(",len=").append(len)
			                                                                                 .append(",start>=end  (").append(indexOfStart)
			                                                                                 .append(",").append(indexOfStop).append(")")
			                                                                                 .toString());
		}

		// The span stops just before the stop frame, so exactly len seconds are read when that
		// frame exists.
		byte[] bytes = new byte[indexOfStop - indexOfStart];
		this.readFrom(indexOfStart, bytes);

		return bytes;
	}

	/**
	 * Returns everything from the first frame, or from just after the count short when there is no
	 * index, to the end of the file; with startOffset 50 and a 1000-byte file that is 950 bytes.
	 */
	public final byte[] readAll() throws IOException {

		int indexOfStart = -1;
		if (this.hasIndex()) {
			indexOfStart = this.getFramePosition((short) 0);
		} else {
			indexOfStart = (int) this.startOffset;
		}
		// This catches an unparsed header, where startOffset is still -1 or getFramePosition gives
		// -1.
		if (indexOfStart < 0) {
			throw new IOException(new StringBuilder("Reader err --- readAll(): get no start").toString());
		}

		int indexOfStop = (int) this.getFileLength();

		if (indexOfStop - indexOfStart <= 0) {
			throw new IOException(new StringBuilder("Reader err --- readAll(): start>=end  (").append(indexOfStart).append(",")
			                                                                                 .append(indexOfStop).append(")").toString());
		}

		byte[] bytes = new byte[indexOfStop - indexOfStart];
		this.readFrom(indexOfStart, bytes);

		return bytes;
	}

	/**
	 * One second spans from its frame to the next one, or to the file end for the last second.
	 */
	private byte[] readSecond(final short second) throws IOException {

		return this.readSeconds(second, (short) 1);
	}

	/**
	 * Opens a fresh reader for each call and closes it afterwards. Returns -1 when not loaded or
	 * buf is null, 0 for an empty buffer, and otherwise the count readInto reports, which is
	 * smaller than buf.length near the end of the data.
	 */
	private int readAt(final int position, final byte[] buf) throws IOException {

		if (!this.isLoaded() || buf == null) {
			return -1;
		}
		if (buf.length == 0) {
			return 0;
		}

		SourceReader theReader = this.source.createReader();

		long offset = position;
		if (theReader.fromFile) {
			if (theReader.randomAccessFile != null) {
				theReader.randomAccessFile.seek(offset);
			}
		} else if (theReader.stream != null) {
			theReader.stream.reset();
			theReader.stream.skip(offset);
		}

		int len = theReader.readInto(buf);
		theReader.close();

		return len;

	}

	/**
	 * Same seek-and-read steps as readAt; it backs readSeconds and readAll, whose buffers hold the
	 * whole requested span.
	 */
	private int readFrom(final int position, final byte[] buf) throws IOException {

		if (!this.isLoaded()) {
			return -1;
		}

		if (buf.length == 0) {
			return 0;
		}

		SourceReader theReader = this.source.createReader();

		long offset = position;
		if (theReader.fromFile) {
			if (theReader.randomAccessFile != null) {
				theReader.randomAccessFile.seek(offset);
			}
		} else if (theReader.stream != null) {
			// A fresh ByteArrayInputStream has its mark at the start, so reset followed by skip
			// lands on the absolute offset.
			theReader.stream.reset();
			theReader.stream.skip(offset);
		}
		int len = theReader.readInto(buf);
		theReader.close();

		return len;

	}

//	--- Static Methods

	private static boolean isIndexFlagSet(final int val) {
		// True when every bit of RecordFile.FLAG_HIGH_BIT is present in val.
		boolean isSet = false;
		if ((val & RecordFile.FLAG_HIGH_BIT) == RecordFile.FLAG_HIGH_BIT) {
			isSet = true;
		}

		return isSet;

	}

}
