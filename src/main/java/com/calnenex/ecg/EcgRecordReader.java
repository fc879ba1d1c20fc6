/*
 * Opens an ECG record file, receives its beat profiles through dispatcher callbacks, and turns
 * them into heart-rate figures and time-axis labels. The constructor runs load, which reads the
 * record window by window, clears the per-window state after each window, and ends with
 * computeRates; buildTimeLabels runs next and reads the start time and size from the store.
 * onProfile is the only callback that keeps data: it appends each beat to intervals, samples and
 * chunk and keeps a running width sum over runs of flagged beats, which averageBeats turns into
 * one average per window. Results are read through getAverageHeartRate and the package-visible
 * lists.
 */
package com.calnenex.ecg;

import android.text.format.Time;

import com.dallatec.model.EcgResult;
import com.dallatec.reader.AbstractRecorder;
import com.dallatec.reader.RawHeader;
import com.dallatec.reader.SampleRecord;
import com.dallatec.reader.exception.UnknownFileException;
import com.dallatec.reader.exception.UnknownVersionException;
import com.dallatec.reader.protocol.EcgRecord;
import com.dallatec.reader.protocol.PacketDispatcher;
import com.dallatec.reader.protocol.PacketParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads an ECG record file and derives heart rates from the beats reported
 * while the record is read.
 */
public final class EcgRecordReader extends AbstractRecorder {
    private String filePath;
    private String[] timeLabels = new String[0];
    long startTime;
    short indexSize;
    short durationSeconds;
    /**
     * Chosen in load from the sample code of record id 23; ReportAnalyzer passes it on together
     * with samples and averages.
     */
    int bufferSize = 500;
    /**
     * Holds per-beat widths for records up to 600 s and per-minute beat counts for longer ones;
     * computeRates reads it.
     */
    List widths = new ArrayList();
    /**
     * Filled by computeRates; for records over 600 s it becomes the same list object as widths.
     */
    List heartRates = new ArrayList();
    /**
     * Divisor for the five-width mean in computeRates; the sum there adds exactly five terms, so
     * changing this alone changes the divisor but not the window.
     */
    private static int windowSize = 5;
    List intervals = new ArrayList();
    /**
     * Beats of the current window only; load clears it after each window together with chunkIndex,
     * validCount and validSum.
     */
    List chunk = new ArrayList();
    List samples = new ArrayList();
    /**
     * One average width per non-empty window, added by averageBeats.
     */
    List averages = new ArrayList();
    /**
     * Position of the next beat in chunk; it equals chunk.size() because both are reset together,
     * and for long records it is the window's beat count.
     */
    int chunkIndex = 0;
    /**
     * Count and sum of the widths taken from the middle beat of each run of three flagged beats in
     * onProfile; averageBeats falls back to raw widths when the count is zero.
     */
    int validCount = 0;
    int validSum = 0;

    /**
     * load must run first, because buildTimeLabels reads the start time and size from the store
     * that load opens; file and version errors from load reach the caller.
     */
    public EcgRecordReader(String filepath) throws UnknownFileException, UnknownVersionException, IOException {
        this.filePath = filepath;
        load();
        buildTimeLabels();
    }

    /**
     * 返回开始时间
     *
     * @return 开始时间（毫秒）
     */
    private long getStartTime() {
        return startTime;
    }

    /**
     * 读取开始时间并生成时间刻度
     */
    private void buildTimeLabels() {
        SampleRecord record = this.store.getRecord();
        this.startTime = record.recordTime;
        this.timeLabels = new String[7];
        // Snapshot of the size used for the tick step; getIndexSize reads the store each time
        // instead.
        this.indexSize = this.store.size;
        for (int i = 0; i < 7; i++) {
            // With a size of 600 the step is 100 s, giving labels at 0, 100, … 600 s after the
            // start in hours and minutes; sizes of 360 or less also show seconds.
            if (this.store.size > 360) {
                // Seven ticks at i × (indexSize/6) seconds cover the range in six equal steps;
                // the division is integer division.
                this.timeLabels[i] = EcgRecordReader.formatTime(this.startTime, ((long) i) * ((long) (this.indexSize / 6)), "%H:%M");
            } else {
                this.timeLabels[i] = EcgRecordReader.formatTime(this.startTime, ((long) i) * ((long) (this.indexSize / 6)), "%H:%M:%S");
            }
        }
    }

    private String[] getTimeLabels() {
        return this.timeLabels;
    }

    private int getIndexSize() {
        return this.store.size;
    }

    /**
     * 获得时间表示
     *
     * @param t 刻度序号
     * @return 时间标识
     */
    private String formatTimeLabel(long t) {
        // Tick t lies t × (indexSize/6) seconds after the start, matching timeLabels[t]; indexSize
        // is only set once buildTimeLabels has run.
        if (this.store.size > 360) {
            return formatTime(this.startTime, ((long) (this.indexSize / 6)) * t, "%H:%M");
        }
        return formatTime(this.startTime, ((long) (this.indexSize / 6)) * t, "%H:%M:%S");
    }

    private static String formatTime(long startMillis, long seconds, String format) {
        // seconds is turned to milliseconds before it is added to the start time.
        long millis = (1000 * seconds) + startMillis;
        // A new Time uses the default time zone, so the labels show local wall-clock time.
        Time time = new Time();
        time.set(millis);
        return time.format(format);
    }

    /**
     * 读取文件中的全部数据并按每分钟统计心搏
     */
    private void load() throws IOException, UnknownFileException, UnknownVersionException {
        // When the file is missing, nothing is loaded and buildTimeLabels runs on whatever the store
        // holds.
        if (!new File(this.filePath).exists()) {
            return;
        }
        this.store.openFile(this.filePath);
        this.dispatcher = new PacketDispatcher();
        this.parser = new PacketParser(this.dispatcher);
        // This reader registers itself for every dispatcher callback, but only onProfile stores
        // anything.
        this.dispatcher.tripleListener = this;
        this.dispatcher.profileListener = this;
        this.dispatcher.shortArrayListener = this;
        this.dispatcher.shortListener = this;
        this.dispatcher.settingsListener = this;

        // sampleRate
        SampleRecord record = this.store.getRecord();
        // -1 means the record lists no entry with id 23, so no header is built and the default
        // switch case applies.
        int idIndex = record.indexOfId(23);
        RawHeader rateHeader = null;
        if (idIndex == -1) {
            rateHeader = null;
        } else {
            rateHeader = new RawHeader();
            rateHeader.headerByte0 = record.ids[idIndex];
            rateHeader.headerByte5 = record.gain[idIndex];
            rateHeader.headerByte1 = record.compress[idIndex];
            rateHeader.headerByte3 = record.precision[idIndex];
            rateHeader.headerByte4 = record.voltage[idIndex];
            rateHeader.headerByte2 = record.sample[idIndex];
        }
        // rateHeader is null when record id 23 is missing; the default buffer size of 500 is then
        // kept.
        switch (rateHeader == null ? -1 : rateHeader.headerByte2) {
            // Sample codes 0 to 5 map to 100, 128, 200, 256, 500 and 512, the same table as
            // mapBufferSize; e.g. code 3 gives 256.
            case 0:
                this.bufferSize = 100;
                break;
            case 1:
                this.bufferSize = 128;
                break;
            case 2:
                this.bufferSize = 200;
                break;
            case 3:
                this.bufferSize = 256;
                break;
            case 4:
                this.bufferSize = 500;
                break;
            case 5:
                this.bufferSize = 512;
                break;
            default:
                this.bufferSize = 500;
                break;
        }
        // The index holds an entry for the start of each second and one closing entry.
        this.durationSeconds = (short) (this.store.size - 1);
        // Records of up to one minute are read as a single window of durationSeconds; longer ones
        // are read in 60-second windows starting at j × 60.
        if (this.durationSeconds <= 60) {
            writeRange((short) 0, this.durationSeconds);
            for (int i = 0; i < this.chunk.size(); i++) {
                this.widths.add(Integer.valueOf(((EcgResult) this.chunk.get(i)).width));
            }
            if (this.chunk.size() > 0) {
                averageBeats(this.chunk);
            }
            // Clearing these after averageBeats starts the next window from zero; without it
            // chunkIndex would no longer match positions in chunk and run sums would carry over.
            this.chunkIndex = 0;
            this.validSum = 0;
            this.validCount = 0;
            this.chunk.clear();
        } else if (this.durationSeconds <= 600) {
            // The loop reads a final partial minute; e.g. 150 s reads windows at 0, 60 and 120,
            // and 120 s only those at 0 and 60.
            for (short j = 0; j * 60 < this.durationSeconds; j = (short) (j + 1)) {
                writeRange((short) (j * 60), (short) 60);
                for (int i = 0; i < this.chunk.size(); i++) {
                    this.widths.add(Integer.valueOf(((EcgResult) this.chunk.get(i)).width));
                }
                if (this.chunk.size() > 0) {
                    averageBeats(this.chunk);
                }
                this.chunkIndex = 0;
                this.validSum = 0;
                this.validCount = 0;
                this.chunk.clear();
            }
        } else {
            // E.g. 700 s reads windows j = 0 to 11 and skips j = 11 (700/60 = 11), keeping 11
            // per-minute counts; at 720 s the last window is j = 11 while 720/60 = 12, so all 12
            // minutes are kept.
            for (short j = 0; j * 60 < this.durationSeconds; j = (short) (j + 1)) {
                writeRange((short) (j * 60), (short) 60);
                // Long records skip the last partial minute and store the beat count per minute
                // (chunkIndex) rather than widths.
                if (j != this.durationSeconds / 60) {
                    if (this.chunk.size() > 0) {
                        averageBeats(this.chunk);
                    }
                    // The beat count of a full 60-second window is already a per-minute figure,
                    // which computeRates passes through unchanged.
                    this.widths.add(Integer.valueOf(this.chunkIndex));
                }
                this.chunkIndex = 0;
                this.validSum = 0;
                this.validCount = 0;
                this.chunk.clear();
            }
        }
        // Runs after every window so the rate rules see the complete widths list.
        computeRates();
    }

    private int getBufferSize() {
        return this.bufferSize;
    }

    /**
     * 根据参数装换位bufferSize
     *
     * @param samplingRate 采样率
     * @return 缓存大小
     */
    private static int mapBufferSize(int samplingRate) {
        // Same table as the switch in load; any code outside 0 to 5 gives 500.
        switch (samplingRate) {
            case 0:
                return 100;
            case 1:
                return 128;
            case 2:
                return 200;
            case 3:
                return 256;
            case 4:
                return 500;
            case 5:
                return 512;
            default:
                return 500;
        }
    }

    /**
     * Adds one average width for the window. If onProfile found no run of three flagged beats
     * (validCount 0), it averages raw widths instead, dropping five beats at each end when there
     * are more than ten; e.g. 12 beats average only positions 5 and 6. Callers pass only non-empty
     * lists, which keeps validCount above zero at each division.
     */
    private void averageBeats(List list) {
        if (this.validCount == 0) {
            if (list.size() > 10) {
                for (int i = 5; i < list.size() - 5; i++) {
                    this.validCount++;
                    this.validSum += ((EcgResult) list.get(i)).width;
                }
                this.averages.add(Integer.valueOf(this.validSum / this.validCount));
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                this.validCount++;
                this.validSum += ((EcgResult) list.get(i)).width;
            }
            this.averages.add(Integer.valueOf(this.validSum / this.validCount));
            return;
        }
        this.averages.add(Integer.valueOf(this.validSum / this.validCount));
    }

    private List getHeartRates() {
        return this.heartRates;
    }

    /**
     * 计算出心率
     */
    private void computeRates() {
        // Up to 600 s each width becomes 60000 / width; e.g. a width of 750 gives 80. A zero width
        // stays 0 so nothing is divided by zero.
        if (this.durationSeconds <= 600) {
            if (this.widths.size() < 7) {
                for (int i = 0; i < this.widths.size(); i++) {
                    if (((Integer) this.widths.get(i)).intValue() == 0) {
                        this.heartRates.add((Integer) this.widths.get(i));
                    } else {
                        this.heartRates.add(Integer.valueOf(60000 / ((Integer) this.widths.get(i)).intValue()));
                    }
                }
                return;
            }
            // With seven or more widths, each rate comes from the mean of five consecutive widths;
            // the test i + 5 <= size - 2 leaves two widths out at each end, e.g. 10 widths give
            // windows starting at 2 and 3 only.
            for (int i = 2; i < this.widths.size(); i++) {
                if (i + windowSize <= this.widths.size() - 2) {
                    int sum = ((Integer) this.widths.get(i)).intValue() + ((Integer) this.widths.get(i + 1)).intValue() + ((Integer) this.widths.get(i + 2)).intValue() + ((Integer) this.widths.get(i + 3)).intValue() + ((Integer) this.widths.get(i + 4)).intValue();
                    int avg = sum / windowSize;
                    if (avg == 0) {
                        this.heartRates.add(Integer.valueOf(avg));
                    } else {
                        this.heartRates.add(Integer.valueOf(60000 / avg));
                    }
                }
            }
            return;
        }
        // Longer records already hold per-minute counts, so the list is shared rather than
        // converted.
        this.heartRates = this.widths;
    }

    private List getIntervals() {
        return this.intervals;
    }

    private List getSamples() {
        return this.samples;
    }

    private List getAverages() {
        return this.averages;
    }

    /**
     * 获得最终结果
     *
     * @return 返回平均心率(int)
     */
    public int getAverageHeartRate() {
        // Integer mean of heartRates, truncated; e.g. 72, 75 and 80 give 227 / 3 = 75. An empty
        // list, as after a missing file, gives 0.
        int size = this.heartRates.size();
        if (size == 0) {
            return 0;
        }

        int sum = 0;
        for (int i = 0; i < size; i++) {

            sum = sum + ((Integer) this.heartRates.get(i)).intValue();
        }

        return sum / size;
    }

    /**
     * Registered in load but ignored; only beat profiles feed the statistics.
     */
    @Override
    public void onShorts(short[] data) {
    }

    @Override
    public void onTriple(short complexity, short hr, short mv2) {
    }

    @Override
    public void onShort(short age) {
    }

    @Override
    public void onProfile(EcgRecord ecgRecord) {
        // Each profile becomes one beat: its width goes to intervals, and the beat goes to samples
        // for the whole record and to chunk for the current window.
        EcgResult ecgResult = new EcgResult(ecgRecord.param0, ecgRecord.param1, ecgRecord.param2, ecgRecord.param6);
        this.intervals.add(Integer.valueOf(ecgResult.width));
        this.samples.add(ecgResult);
        this.chunk.add(ecgResult);
        // chunkIndex is the new beat's position in chunk, so the test checks it and the two
        // before; when all three have interval 1, the middle width counts. E.g. four flagged beats
        // in a row add the widths of beats 1 and 2.
        if (this.chunkIndex >= 2 && ((EcgResult) this.chunk.get(this.chunkIndex - 2)).interval == 1 && ((EcgResult) this.chunk.get(this.chunkIndex - 1)).interval == 1 && ((EcgResult) this.chunk.get(this.chunkIndex)).interval == 1) {
            this.validCount++;
            this.validSum += ((EcgResult) this.chunk.get(this.chunkIndex - 1)).width;
        }
        this.chunkIndex++;
    }

    @Override
    public void onSettings(int newGain, int oldGain, int sampling, int f2, int channels) {
    }
}
