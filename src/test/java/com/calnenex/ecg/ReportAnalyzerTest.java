package com.calnenex.ecg;

import static org.junit.Assert.assertEquals;

import com.calnenex.database.RecordInfo;
import com.dallatec.reader.RawHeader;
import com.dallatec.reader.RecordBuilder;
import com.dallatec.reader.RecordFile;
import com.dallatec.reader.SampleRecord;
import com.dallatec.reader.protocol.EcgRecord;
import com.dallatec.reader.protocol.ProfilePacket;
import com.dallatec.reader.protocol.ShortPacket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportAnalyzerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private RecordInfo writeRecord(int seconds, List<Integer> premature) throws Exception {
        return writeRecord(seconds, premature, -1, true);
    }

    /**
     * A record at 200 Hz with a beat every 750 ms (80 bpm); the beats at the given indices are
     * typed premature, none is detected in the given minute, and the header holds the rate entry
     * (id 23) only when asked.
     */
    private RecordInfo writeRecord(int seconds, List<Integer> premature, int silentMinute, boolean rateEntry) throws Exception {
        SampleRecord header = new SampleRecord("MED".getBytes(), (byte) 1, "SN0000000001".getBytes(), 0L, 7L, (byte) 1);
        RawHeader analysis = new RawHeader();
        analysis.headerByte0 = 23;
        analysis.headerByte2 = 2;
        if (rateEntry) {
            RecordBuilder.addRecord(header, analysis);
        }
        RecordInfo rec = new RecordInfo();
        rec.fileName = "10-00-00-test";
        RecordFile file = new RecordFile(header);
        file.open(dir.getRoot() + "/" + rec.fileName + "_main");
        int beat = 0;
        // As SessionRecorder does: an index entry when the file opens and one after each second.
        file.writeIndexEntry(false);
        for (int second = 0; second < seconds; second++) {
            for (; beat * 750 < (second + 1) * 1000; beat++) {
                EcgRecord r = new EcgRecord();
                r.param0 = beat * 150;
                r.param2 = 750;
                r.param6 = (short) (premature.contains(beat) ? 2 : 1);
                ProfilePacket packet = new ProfilePacket();
                packet.writeProfile(r);
                // In the silent minute only ECG samples are stored.
                ShortPacket ecg = new ShortPacket();
                ecg.sendShort((short) 0);
                file.writeData(second / 60 == silentMinute ? ecg.toPacket() : packet.toPacket());
            }
            file.flushData();
            file.writeIndexEntry(false);
        }
        file.close();
        return rec;
    }

    @Test
    public void analysesKnownRecord() throws Exception {
        // 160 beats: one isolated premature beat, and a bigeminy of four premature beats whose
        // episode spans beats 40 to 47: (1 + 8) / 160 = 5.6 %.
        RecordInfo rec = writeRecord(120, Arrays.asList(10, 40, 42, 44, 46));
        ReportAnalyzer.analyze(rec, dir.getRoot().getPath());
        assertEquals("80", rec.heartRate);
        assertEquals("100", rec.normalRange);
        assertEquals("6", rec.suspectedRisk);
        assertEquals(22, rec.fileStatus);
    }

    @Test
    public void analysesRecordEndingOnWholeMinute() throws Exception {
        RecordInfo rec = writeRecord(60, Arrays.<Integer>asList());
        ReportAnalyzer.analyze(rec, dir.getRoot().getPath());
        assertEquals("80", rec.heartRate);
        assertEquals(22, rec.fileStatus);
    }

    @Test
    public void readsTenMinutesAsRrWidths() throws Exception {
        RecordInfo rec = writeRecord(600, Arrays.<Integer>asList());
        ReportAnalyzer.analyze(rec, dir.getRoot().getPath());
        assertEquals("80", rec.heartRate);
        assertEquals("0", rec.suspectedRisk);
    }

    @Test
    public void readsLongRecordAsBeatsPerMinute() throws Exception {
        // Eleven minutes of 80 beats, but none in the fourth: (10 * 80 + 0) / 11 = 72.
        RecordInfo rec = writeRecord(660, Arrays.<Integer>asList(), 3, true);
        ReportAnalyzer.analyze(rec, dir.getRoot().getPath());
        assertEquals("72", rec.heartRate);
    }

    @Test
    public void analysesRecordWithoutRateEntry() throws Exception {
        RecordInfo rec = writeRecord(60, Arrays.<Integer>asList(), -1, false);
        ReportAnalyzer.analyze(rec, dir.getRoot().getPath());
        assertEquals("80", rec.heartRate);
        assertEquals(22, rec.fileStatus);
    }
}
