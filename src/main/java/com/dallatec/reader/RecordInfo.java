/*
 * Holds a recording's summary in public fields and a list of ReadState entries; lastEntry returns
 * the newest entry, or null when the list is empty.
 */
package com.dallatec.reader;

import com.velraria.session.ReadState;
import com.dallatec.reader.exception.UnknownFileException;
import com.dallatec.reader.exception.UnknownVersionException;
import com.calnenex.database.DateUtils;

import java.io.IOException;
import java.util.ArrayList;

public final class RecordInfo {
    public long timestamp;
    public long startTime;
    public long endTime;
    public String name;
    public int index;

    public int level;
    public boolean trend;
    public boolean primary;
    public boolean dirty;
    public boolean hidden;

    public ArrayList entries = new ArrayList();

    public RecordInfo(long timestamp, String name) {
        this.timestamp = timestamp;
        this.name = name;
    }

    private ReadState lastEntry() {
        int size = entries.size();
        if (size > 0) {
            return (ReadState) entries.get(size - 1);
        }
        return null;
    }
    /**
     * Opens the file with EcgReader and copies its user id, the start time formatted from
     * recordTime, the packet count and the file length into the given record as strings. It then
     * sets fileStatus to 12 and releases the reader.
     */
    private static void fillInfo(String path, com.calnenex.database.RecordInfo info) throws UnknownFileException, UnknownVersionException, IOException {
        EcgReader store = new EcgReader();
        store.openFile(path);
        SampleRecord record = store.getRecord();
        info.patientName = record.userId + "";
        info.startTime = DateUtils.formatMillis(record.recordTime + "");
        short packets = store.size;
        long size = store.getFileLength();
        info.createdAt = String.valueOf(packets);
        info.sourceType = String.valueOf(size);
        info.fileStatus = 12;
        store.release();
    }

}
