/*
 * Summarizes one record file into a RecordInfo: it loads the file with EcgRecordReader, sorts the
 * reader's heart rates into bpm zones with ZoneClassifier, passes its beats, per-window averages
 * and buffer size to IntervalClassifier, and writes the results back as strings.
 */
package com.calnenex.ecg;

import com.dallatec.reader.exception.UnknownFileException;
import com.dallatec.reader.exception.UnknownVersionException;
import com.calnenex.database.RecordInfo;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Reads the record file and fills in summary fields on the supplied
 * {@link RecordInfo}: average heart rate, the share of rates in the normal
 * zone, and a suspected-risk percentage.
 */
public final class ReportAnalyzer {

    public static void analyze(RecordInfo rec, String fileDir) throws UnknownFileException, UnknownVersionException, IOException {
        DecimalFormat dp = new DecimalFormat("0");

        EcgRecordReader reader = new EcgRecordReader(rec.medFilePath(fileDir));

        // Entry indices follow ZoneClassifier's add order: 0 is 120-500, 1 is 0-49, 2 is 60-100, 3
        // is 101-119 and 4 is 50-59.
        ZoneClassifier hrClassifier = new ZoneClassifier(reader.heartRates);
        // [0]=normal zone, [1]=faster zones, [2]=fast zones
        float[] rateStats = {
                ((RangeBucket) hrClassifier.classifier.getEntries().get(2)).percent,
                ((RangeBucket) hrClassifier.classifier.getEntries().get(3)).percent
                        + ((RangeBucket) hrClassifier.classifier.getEntries().get(4)).percent,
                ((RangeBucket) hrClassifier.classifier.getEntries().get(0)).percent
                        + ((RangeBucket) hrClassifier.classifier.getEntries().get(1)).percent};
        IntervalClassifier rhythmClassifier = new IntervalClassifier(reader.samples, reader.averages, reader.bufferSize);
        float[] rhythmStats = {
                ((RangeBucket) rhythmClassifier.classifier.getEntries().get(1)).percent,
                ((RangeBucket) rhythmClassifier.classifier.getEntries().get(0)).percent,
                ((RangeBucket) rhythmClassifier.classifier.getEntries().get(2)).percent};

        rec.heartRate = reader.getAverageHeartRate() + "";
        rec.normalRange = dp.format(rateStats[0] * 100) + "";
        // Entries 0 and 2 of the rhythm chart are summed and shown as a whole percent; the "0"
        // pattern rounds, e.g. 0.1234 gives 12.
        rec.suspectedRisk = dp.format(rhythmStats[1] * 100 + rhythmStats[2] * 100) + "";
        rec.fileStatus = 22;
    }
}
