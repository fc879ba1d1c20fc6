/*
 * Receives decoded packets through listener callbacks and records them into two RecordFiles, a
 * main file and a trend file. A session start builds both headers and opens both files. Until then
 * the sinks and files are null, so callbacks must come after it. Sample, triple and short
 * callbacks only feed their packet sinks, which writeKeys later serializes, while profile and
 * settings callbacks write straight to both files. onReset sets pendingFlush so that the next pair
 * of index entries is marked.
 */
package com.dallatec.reader;

import com.dallatec.reader.protocol.EcgRecord;
import com.dallatec.reader.protocol.ProfileListener;
import com.dallatec.reader.protocol.ProfilePacket;
import com.dallatec.reader.protocol.ResetListener;
import com.dallatec.reader.protocol.SettingsListener;
import com.dallatec.reader.protocol.SettingsPacket;
import com.dallatec.reader.protocol.ShortArrayListener;
import com.dallatec.reader.protocol.ShortArrayPacket;
import com.dallatec.reader.protocol.ShortListener;
import com.dallatec.reader.protocol.ShortPacket;
import com.dallatec.reader.protocol.TripleListener;
import com.dallatec.reader.protocol.TriplePacket;

import java.io.IOException;

public final class MedRecorder implements ResetListener, SettingsListener, TripleListener, ProfileListener, ShortArrayListener, ShortListener
{
    // ecg record file
    RecordFile primaryRecord;
    // trend record file
    RecordFile trendRecord;

    // receive data shorts
    ShortArrayPacket rawSink;
    // receives short triples
    TriplePacket hashSink;
    // receives single short values
    ShortPacket ageSink;
    // signal profile
    ProfilePacket signalSink;
    /**
     * Settings sink; it is serialized both when onSettings fires and on each writeKeys call.
     */
    SettingsPacket eventSink;

    // input
    private long startTime;
    private byte[] key;
    private String prefix;
    private String appName;
    private long userId;
    // set by onReset, consumed when index entries are written
    private boolean pendingFlush = false;


    /**
     * Throws IllegalArgumentException, leaving every field untouched, when key is null or not
     * exactly 12 bytes. Both headers share one timestamp read at entry, along with key and userId.
     */
    private void startSession(String path, String name, long userId, byte[] key, byte mode) throws IOException, IllegalArgumentException {
        long currentTimeMillis = System.currentTimeMillis();
        if (key != null && key.length == 12) {
            this.appName = name;
            this.prefix = path;
            this.key = key;
            this.startTime = currentTimeMillis;
            this.userId = userId;
            rawSink = new ShortArrayPacket(mode);
            hashSink = new TriplePacket();
            ageSink = new ShortPacket();

            signalSink = new ProfilePacket();
            eventSink = new SettingsPacket();

            // Paths are path + name + suffix with no separator inserted. RecordFile.open then adds
            // .MED and, when indexing is on, .index.
            primaryRecord = new RecordFile(buildRecord(userId, key, currentTimeMillis, mode));
            primaryRecord.label = "main";
            primaryRecord.open(path + name + "_main");

            trendRecord = new RecordFile(buildTrendRecord(userId, key, currentTimeMillis));
            trendRecord.label = "trend";
            trendRecord.open(path + name + "_trend");
            return;
        }
        throw new IllegalArgumentException("USER_ID_EXCEPTION");
    }

    /**
     * Builds the headers from supplied RawHeaders instead of the fixed layouts. The main record
     * gets header0, header1, header3, header2 and the extension; the trend record gets the same
     * without header0. The key, startTime and userId fields are left as they were.
     */
    private void startSessionWith(String prefix, String name, long userId, byte[] key, byte indexExist, RawHeader header0, RawHeader header1,
                                  RawHeader header2, RawHeader header3, byte[] extension) throws IOException, IllegalArgumentException {
        long currentTimeMillis = System.currentTimeMillis();
        this.appName = name;
        this.prefix = prefix;
        rawSink = new ShortArrayPacket(header0.headerByte0);
        hashSink = new TriplePacket();
        ageSink = new ShortPacket();

        signalSink = new ProfilePacket();
        eventSink = new SettingsPacket();

        SampleRecord newRecord = new SampleRecord("MED".getBytes(), (byte) 1, key, currentTimeMillis, userId, indexExist);
        RecordBuilder.addRecord(newRecord, header0);
        RecordBuilder.addRecord(newRecord, header1);
        RecordBuilder.addRecord(newRecord, header3);
        RecordBuilder.addRecord(newRecord, header2);
        RecordBuilder.setExtension(newRecord, extension);
        primaryRecord = new RecordFile(newRecord);
        primaryRecord.label = "main";
        primaryRecord.open(prefix + name + "_main");

        SampleRecord newRecord2 = new SampleRecord("MED".getBytes(), (byte) 1, key, currentTimeMillis, userId, indexExist);
        RecordBuilder.addRecord(newRecord2, header1);
        RecordBuilder.addRecord(newRecord2, header3);
        RecordBuilder.addRecord(newRecord2, header2);
        RecordBuilder.setExtension(newRecord2, extension);
        trendRecord = new RecordFile(newRecord2);
        trendRecord.label = "trend";
        trendRecord.open(prefix + name + "_trend");
    }

    /**
     * Keys are written before close because RecordFile.close patches the entry count, merges the
     * index and closes the data file.
     */
    private void flushAll() throws IOException {
        writeKeys();
        primaryRecord.close();
        trendRecord.close();
    }

    /**
     * Same as flushAll, but both files stay open and no index entry is added.
     */
    private void syncAll() throws IOException {
        writeKeys();
        primaryRecord.sync();
        trendRecord.sync();
    }

    private long totalSize() {
        return primaryRecord.getSize() + trendRecord.getSize();
    }

    // write keys, then index entries
    private void flushPending() throws IOException {
        writeKeys();

        primaryRecord.writeIndexEntry(pendingFlush);
        trendRecord.writeIndexEntry(pendingFlush);
        pendingFlush = false;
    }

    // write keys
    private void writeKeys() throws IOException {
        // Raw samples go only to the main file; the triple, short and settings packets go to both
        // files in this fixed order.
        byte[] bytes = rawSink.toPacket();
        primaryRecord.writeData(bytes);

        bytes = hashSink.toPacket();
        primaryRecord.writeData(bytes);
        trendRecord.writeData(bytes);

        bytes = ageSink.toPacket();
        primaryRecord.writeData(bytes);
        trendRecord.writeData(bytes);

        bytes = eventSink.toPacket();
        primaryRecord.writeData(bytes);
        trendRecord.writeData(bytes);

        primaryRecord.flushData();
        trendRecord.flushData();
    }

    // write index
    private void applyPending() throws IOException {
        primaryRecord.writeIndexEntry(pendingFlush);
        trendRecord.writeIndexEntry(pendingFlush);
        pendingFlush = false;
    }

    @Override
    public final void onShort(short age) {
        // Buffered only; the value reaches the files when writeKeys serializes ageSink.
        ageSink.sendShort(age);
    }

    @Override
    public final void onTriple(short p1, short p2, short p3) {
        TriplePacket sink = hashSink;
        // Locking the sink's buffer keeps the three writes of a triple together against other code
        // that locks it. An IOException is printed and the triple is otherwise dropped.
        synchronized (sink.buffer) {
            try {
                sink.output.writeShort(p1);
                sink.output.writeShort(p2);
                sink.output.writeShort(p3);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onShorts(short[] record) {
        rawSink.writeShorts(record);
    }

    @Override
    public final void onReset() {
        // Only marks the next index entries; nothing is written until flushPending or applyPending
        // runs.
        pendingFlush = true;
    }

    /**
     * The main header lists four entries, with mode first. buildTrendRecord's arrays are these
     * same arrays minus their first element, and both compress arrays are zero-filled.
     */
    private static SampleRecord buildRecord(long userId, byte[] key, long timestamp, byte mode) {
        final byte[] compress = new byte[4];
        return new SampleRecord("MED".getBytes(), (byte) 1, key, timestamp,
                (byte) 4, new byte[]{mode, 21, 22, 23}, compress, new byte[] { 4, 1, 1, 4 }, new byte[]{12, 0, 1, 0}, new byte[]{3, 0, 0, 0}, new byte[]{1, 0, 0, 0}, userId, (byte) 1, (byte) 10);
    }

    private static SampleRecord buildTrendRecord(long userId, byte[] key, long timestamp) {
        final byte[] compress = new byte[3];

        return new SampleRecord("MED".getBytes(), (byte) 1, key, timestamp,
                (byte) 3, new byte[]{21, 22, 23}, compress, new byte[] { 1, 1, 4}, new byte[]{0, 1, 0}, new byte[]{0, 0, 0}, new byte[]{0, 0, 0}, userId, (byte) 1, (byte) 10);
    }

    @Override
    public final void onProfile(EcgRecord signal) {
        // Profiles bypass buffering: each is serialized and written to both files at once, and
        // write errors are printed rather than thrown.
        signalSink.writeProfile(signal);
        byte[] bytes = signalSink.toPacket();
        try {
            primaryRecord.writeData(bytes);
            trendRecord.writeData(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onSettings(int newGain, int oldGain, int sampling, int f2, int channels) {
        // Written to both files immediately, even though writeKeys serializes eventSink again
        // later.
        eventSink.writeSettings(newGain, oldGain, sampling, f2, channels);
        byte[] bytes = eventSink.toPacket();
        try {
            primaryRecord.writeData(bytes);
            trendRecord.writeData(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
