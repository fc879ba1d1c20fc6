/*
 * Replays stored recording data through a packet parser and hands the decoded packets back to
 * subclass callbacks. open() loads the file into the EcgReader store, builds a PacketDispatcher
 * and a PacketParser bound to it, and registers this object in each of the five listener slots it
 * sets on the dispatcher. writeRange then reads a span of seconds from the store and parses it,
 * which fires onTriple, onShort, onShorts or onSettings in the subclass. close() releases the
 * store and drops both protocol objects.
 */
package com.dallatec.reader;

import com.dallatec.reader.protocol.PacketDispatcher;
import com.dallatec.reader.protocol.PacketParser;
import com.dallatec.reader.protocol.ProfileListener;
import com.dallatec.reader.protocol.SettingsListener;
import com.dallatec.reader.protocol.ShortArrayListener;
import com.dallatec.reader.protocol.ShortListener;
import com.dallatec.reader.protocol.TripleListener;
import com.dallatec.reader.exception.UnknownFileException;
import com.dallatec.reader.exception.UnknownVersionException;

import java.io.IOException;

public abstract class AbstractRecorder implements SettingsListener, TripleListener, ProfileListener, ShortArrayListener, ShortListener {
    public EcgReader store = new EcgReader();
    public PacketDispatcher dispatcher;
    public PacketParser parser;

    private EcgReader getStore() {
        return store;
    }

    public void open(String prefix) throws IOException, UnknownFileException, UnknownVersionException {
        store.openFile(prefix);
        dispatcher = new PacketDispatcher();
        parser = new PacketParser(dispatcher);

        // adapters
        dispatcher.tripleListener = this;
        dispatcher.profileListener = this;
        dispatcher.shortArrayListener = this;
        dispatcher.shortListener = this;
        dispatcher.settingsListener = this;
    }

    public void close() throws IOException {
        store.release();
        dispatcher = null;
        parser = null;
    }

    /**
     * Only valid between open() and close(); after close() parser is null. Returns the number of
     * bytes parsed.
     */
    public final int writeRange(short start, short count) throws IOException {
        // The returned value is the length of the data the store produced for these seconds, not
        // the count argument.
        byte[] data = store.readSeconds(start, count);
        parser.parse(data);
        return data.length;
    }

    private int flushStore() throws IOException {
        byte[] data = store.readAll();
        parser.parse(data);
        return data.length;
    }

    private int writeSingle(short second) throws IOException {
        return writeRange(second, (short)1);
    }

    @Override
    public abstract void onTriple(short complexity, short hr, short mv2);
    @Override
    public abstract void onShort(short age);
    @Override
    public abstract void onShorts(short[] data);
    @Override
    public abstract void onSettings(int new_gain, int old_gain, int sampling, int f2, int channels);
}
