/*
 * Writes one record stream to a .MED data file and, when the header's indexExist is 1, collects
 * 4-byte position entries in a side .index file. open() writes the serialized header and a 2-byte
 * count placeholder, plus 3600 zero ints reserved for the index when indexing is on. writeData
 * appends packets and writeIndexEntry logs the current data position. close() writes the entry
 * count into the placeholder, copies the index bytes right after it and deletes the index file.
 */
package com.dallatec.reader;

import com.dallatec.reader.exception.MissingIndexException;
import com.dallatec.reader.exception.UnknownFileException;
import com.dallatec.reader.exception.UnknownVersionException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public final class RecordFile {
    SampleRecord source;
    /**
     * Holds Byte objects from the header ids; hasTag's byte argument also boxes to Byte, so
     * contains finds equal values.
     */
    HashSet tags = new HashSet();

    BufferedFile dataFile;
    BufferedFile indexFile;
    // writing state
    long dataLength;
    /**
     * After N index entries the count written on close is N, the number of entries EcgReader reads.
     */
    short count = 0;

    /**
     * Prefixes the BufferedFile tags, so it must be set before open().
     */
    public String label;

    public RecordFile(SampleRecord header) {
        source = header;
        loadTags();
    }

    private void loadTags() {
        byte[] array = source.ids;
        for (int i = 0; i < array.length; i++) {
            tags.add(array[i]);
        }
    }

    public final boolean hasTag(byte tag) {
        return tags.contains(tag);
    }

    private void setLabel(String s) {
        label = s;
    }

    public synchronized final void open(String prefix) throws IOException {
        dataFile = new BufferedFile();
        dataFile.tag = label + " main ";
        dataFile.createFile(prefix + ".MED");
        dataFile.open();

        byte[] bytes = source.toBytes();
        dataFile.write(bytes);
        // dataLength is the offset of the count placeholder that close() seeks back to.
        dataLength = bytes.length;
        dataFile.output.writeShort(0);

        if (source.indexExist == 1) {
            // 3600 ints (14400 bytes) are reserved after the count; close() writes the index
            // entries into this area.
            for(int i=0; i<3600; i++) {
                dataFile.output.writeInt(0);
            }
            indexFile = new BufferedFile();
            indexFile.tag = label + " index ";
            indexFile.createFile(prefix + ".index");
            indexFile.open();
        }
        dataFile.flush();
    }

    public final String getPath() {
        return dataFile.targetFile.getAbsolutePath();
    }

    /**
     * Only the low 32 bits of the data position are kept. When high is set, bit 31 is ORed in, so
     * position 1000 is stored as 0x800003E8.
     */
    public synchronized final void writeIndexEntry(boolean high) throws IOException {
        if (indexFile != null) {
            long position = dataFile.getPosition();
            int n = (int) position;
            if (high) {
                n |= FLAG_HIGH_BIT;
            }
            if (indexFile.isOpen()) {
                synchronized (indexFile.output) {
                    indexFile.output.writeInt(n);
                }
            }
        }
        // Counted even without an index file, so the count that close() writes equals the number
        // of calls.
        count++;
    }

    public synchronized final void writeData(byte[] data) throws IOException {
        dataFile.write(data);
    }

    public synchronized final void flushData() throws IOException {
        dataFile.flush();
    }

    /**
     * Reopens the data file to patch the count at dataLength. The index is then copied in
     * 1024-byte chunks until its length is reached or a read returns -1. indexFile is set to null,
     * so later entries are only counted.
     */
    public synchronized final void close() throws IOException {
        dataFile.close();
        dataFile.open();
        dataFile.seek(dataLength);
        dataFile.writeShort(count);

        if (indexFile != null) {
            indexFile.close();
            indexFile.open();
            indexFile.seek(0);
            long bytes_left = indexFile.getLength();

            long offset = 0;
            while (offset < bytes_left) {
                byte[] buffer = new byte[1024];
                int read = -1;
                if ((read = indexFile.read(buffer)) != -1) {
                    offset += read;
                    dataFile.writeBytes(buffer, read);
                    dataFile.flush();
                } else {
                    break;
                }
            }
            indexFile.close();
            indexFile.delete();
            indexFile = null;
        }

        dataFile.close();
    }

    public final long getSize() {
        return dataFile.targetFile.length();
    }

    public synchronized final void sync() throws IOException {
        // Writes the buffered data and index entries to their files, which stay open.
        dataFile.flush();
        if (indexFile != null) {
            indexFile.flush();
        }
    }

    /**
     * Bit 31 of an index entry; the offset uses the lower 31 bits.
     */
    static final int FLAG_HIGH_BIT = 0x80000000;

    /**
     * Reattaches a leftover .index file, found from the same path up to the last dot, which must
     * be present. The count is the index length / 4 (40 bytes give 10). It is written at the
     * reader's dataOffset and followed by the index bytes. MissingIndexException names whichever
     * file is absent.
     */
    private static void validateFiles(String file) throws UnknownFileException, UnknownVersionException, IOException, MissingIndexException {
        File first = new File(file);
        if (!first.exists()) {
            throw new MissingIndexException(first);
        }
        int dotIndex = file.lastIndexOf('.');
        String indexPath = file.subSequence(0, dotIndex) + ".index";
        File indexFile = new File(indexPath);
        if (!indexFile.exists()) {
            throw new MissingIndexException(indexFile);
        }
        EcgReader reader = new EcgReader();
        reader.openFile(file);
        int dataOffset = reader.dataOffset;
        reader.release();

        long size = indexFile.length();

        short count = (short) (size / 4);
        BufferedFile buffFile = new BufferedFile();
        buffFile.openFile(first);
        buffFile.seek(dataOffset);
        buffFile.writeShort(count);

        BufferedFile input = new BufferedFile();
        input.openFile(indexFile);
        long bytes_left = input.getLength();
        long offset = 0;
        while (offset < bytes_left) {
            byte[] buf = new byte[1024];
            int r;
            if ((r = input.read(buf)) != -1) {
                offset += r;
                buffFile.writeBytes(buf, r);
                buffFile.flush();
            } else {
                break;
            }
        }
        input.close();
        input.delete();
        buffFile.close();
    }
}
