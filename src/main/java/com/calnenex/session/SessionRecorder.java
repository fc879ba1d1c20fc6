/*
 * Writes a session to a main RecordFile and, unless disabled, to a trend RecordFile. startSession
 * must run first. It stores the session values, builds a header for each stream from the given
 * RawHeaders and extension bytes, opens the files, and writes an initial index entry. Later calls
 * flush buffered data, write index entries carrying the pendingFlush flag, and sync or close the
 * streams. The trend stream is touched only while trendEnabled is true.
 */
package com.calnenex.session;

import com.dallatec.reader.RawHeader;
import com.dallatec.reader.RecordBuilder;
import com.dallatec.reader.RecordFile;
import com.dallatec.reader.SampleRecord;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Records ECG session data to file streams.
 */
public final class SessionRecorder {
    private byte[] data;
    public long timestamp;
    private long startOffset;
    public String nameSuffix;
    private String namePrefix;

    public RecordFile mainStream;
    public RecordFile trendStream;

    /**
     * Must keep its value once startSession has run, since every stream method checks it to decide
     * whether trendStream is used.
     */
    public boolean trendEnabled = true;
    /**
     * Passed to the next index entry written by flushStreams or flushPending and then cleared;
     * markPending sets it.
     */
    public boolean pendingFlush = false;

    public SessionRecorder() {}

    /**
     * This constructor disables the trend stream, so a recorder built with it writes only the main
     * file.
     */
    public SessionRecorder(byte mode) {
        setTrendEnabled(false);
    }

    private void setTrendEnabled(boolean enabled) {
        this.trendEnabled = enabled;
    }

    private byte[] getData() {
        return data;
    }

    private void setData(byte[] bytes) {
        this.data = bytes;
    }

    private long getTimestamp() {
        return timestamp;
    }

    private void setTimestamp(long ts) {
        this.timestamp = ts;
    }

    private long getStartOffset() {
        return startOffset;
    }

    private void setStartOffset(long offset) {
        this.startOffset = offset;
    }

    private String getNameSuffix() {
        return nameSuffix;
    }

    private void setNameSuffix(String suffix) {
        this.nameSuffix = suffix;
    }

    /**
     * Returns null until startSession has opened the main stream.
     */
    public final String getMainName() {
        if (mainStream == null) return null;
        return mainStream.getPath();
    }

    private String getTrendName() {
        if (trendStream == null) return null;
        return trendStream.getPath();
    }

    private void setNamePrefix(String prefix) {
        this.namePrefix = prefix;
    }

    private String getNamePrefix() {
        return namePrefix;
    }

    /**
     * Every element of headers must be a RawHeader, or the cast throws ClassCastException.
     * trendEnabled must already hold its final value.
     */
    public final void startSession(long ts, String prefix, String suffix, long offset,
                                   byte[] sessionData, byte sampleMode,
                                   LinkedList headers, byte[] extInfo) throws IOException, IllegalArgumentException {
        this.data = sessionData;
        this.timestamp = ts;
        this.startOffset = offset;
        this.nameSuffix = suffix;
        this.namePrefix = prefix;

        // Main stream
        SampleRecord mainHeader = new SampleRecord("MED".getBytes(), (byte) 1, sessionData, ts, offset, sampleMode);
        // Every header goes into the main stream, in list order.
        for (Object h : headers) {
            RecordBuilder.addRecord(mainHeader, (RawHeader) h);
        }
        RecordBuilder.setExtension(mainHeader, extInfo);
        mainStream = new RecordFile(mainHeader);
        mainStream.label = "main";
        // File names join prefix, suffix and a channel tag, so prefix "s" and suffix "01" give
        // "s01_main" and "s01_trend".
        mainStream.open(prefix + suffix + "_main");

        // Trend stream
        if (trendEnabled) {
            SampleRecord trendHeader = new SampleRecord("MED".getBytes(), (byte) 1, sessionData, ts, offset, sampleMode);
            for (Object h : headers) {
                RawHeader rh = (RawHeader) h;
                // The trend stream receives only headers whose headerByte0 is above 20, so a
                // header with 20 is left out.
                if (rh.headerByte0 > 20) {
                    RecordBuilder.addRecord(trendHeader, rh);
                }
            }
            RecordBuilder.setExtension(trendHeader, extInfo);
            trendStream = new RecordFile(trendHeader);
            trendStream.label = "trend";
            trendStream.open(prefix + suffix + "_trend");
        }

        // Writes the first index entry right after the files open, using whatever pendingFlush
        // currently holds.
        flushStreams();
    }

    private void startSessionWithParts(long ts, String prefix, String suffix, long offset,
                                       byte[] sessionData, byte sampleMode,
                                       RawHeader h0, RawHeader h1, RawHeader h2, RawHeader h3,
                                       byte[] extInfo) throws IOException, IllegalArgumentException {
        // Headers are queued as h0, h3, h2, h1, so the main stream receives them in that order and
        // not in parameter order.
        LinkedList headers = new LinkedList();
        headers.add(h0);
        headers.add(h3);
        headers.add(h2);
        headers.add(h1);
        startSession(ts, prefix, suffix, offset, sessionData, sampleMode, headers, extInfo);
    }

    public final long getTotalLength() {
        if (trendEnabled) {
            // Sums both file sizes when trend is enabled; needs startSession first, because
            // mainStream stays null until then.
            return mainStream.getSize() + trendStream.getSize();
        }
        return mainStream.getSize();
    }

    public final void flushStreams() throws IOException {
        // Buffered data is flushed first, so it reaches each file ahead of that file's index
        // entry.
        prepareStreams();
        mainStream.writeIndexEntry(pendingFlush);
        if (trendEnabled) {
            trendStream.writeIndexEntry(pendingFlush);
        }
        // Cleared after both entries have used it, so one markPending affects only the next index
        // write.
        pendingFlush = false;
    }

    public final void prepareStreams() throws IOException {
        mainStream.flushData();
        if (trendEnabled) {
            trendStream.flushData();
        }
    }

    /**
     * Closes both streams.
     */
    private void closeStreams() throws IOException {
        // Flushing first hands any buffered data to each file before the file is closed.
        prepareStreams();
        mainStream.close();
        if (trendEnabled) {
            trendStream.close();
        }
    }

    /**
     * Syncs both streams rather than closing them.
     */
    private void syncStreams() throws IOException {
        prepareStreams();
        mainStream.sync();
        if (trendEnabled) {
            trendStream.sync();
        }
    }

    /**
     * Works like flushStreams but skips flushing buffered data first.
     */
    private void flushPending() throws IOException {
        mainStream.writeIndexEntry(pendingFlush);
        if (trendEnabled) {
            trendStream.writeIndexEntry(pendingFlush);
        }
        pendingFlush = false;
    }

    private void writeRecord(int tag, byte[] recordData) throws IOException {
        // The tag is cast to a byte, so values outside -128..127 wrap (300 becomes 44). Each
        // stream writes the record only if it carries that tag.
        if (mainStream.hasTag((byte) tag)) {
            mainStream.writeData(recordData);
        }
        if (trendEnabled && trendStream.hasTag((byte) tag)) {
            trendStream.writeData(recordData);
        }
    }

    private void markPending() {
        // Makes the next index entry carry the pending flag.
        pendingFlush = true;
    }
}
