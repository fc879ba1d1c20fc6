/*
 * Writes a device's typed data frames into session files grouped by record, and reports segment
 * and record lifecycle events to a RecordListener. writeSessionInfo starts a record, or, if one is
 * already running, closes the current file and opens the next one an hour further on in the
 * record's time base. closeStream finishes the record and clears the recording flag. While
 * recording, writeFrame routes each frame to the SessionRecorder's main and trend streams, and
 * openStream flushes those streams and advances the segment counters. deviceConfig must be set
 * before a record starts, because opening a file reads its user id, serial and client info.
 */
package com.velraria.session;

import com.dallatec.reader.RawHeader;
import com.dallatec.reader.RecordInfo;
import com.dallatec.reader.RecordParams;
import com.monitor.ecg.DeviceConfig;
import com.monitor.ecg.RecordFormats;
import com.calnenex.session.SessionRecorder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

public final class FileRecorder implements Listeners.PacketChannel {
    RecordListener listener;
    public RecordParams deviceConfig;
    RecordInfo currentRecord;

    // 运行状态
    boolean recording = false;

    // 组件
    SessionRecorder fileWriter = null;

    /**
     * Counts openStream calls since the current file was opened; openFile resets it to zero, and
     * buildSegmentInfo reports it as frameCount.
     */
    int segmentIndex = 0;

    // 文件属性
    private int hourOffset = 0;

    private void setDeviceConfig(RecordParams info) {
        this.deviceConfig = info;
    }



    private void setListener(RecordListener listener) {
        this.listener = listener;
    }

    private String getFileName() {
        return this.fileWriter.getMainName();
    }

    /**
     * The listener gets onRecordEnd even when no record is running, with null in that case;
     * otherwise it gets the finished record before the state is cleared. fileWriter is not cleared
     * here.
     */
    @Override
    public synchronized void closeStream() throws IOException {
        if (!this.recording) {
            if (this.listener != null) {
                this.listener.onRecordEnd(null);
            }
            return;
        }
        // 结束记录
        this.finishRecord();
        if (this.currentRecord != null && this.listener != null) {
            this.listener.onRecordEnd(this.currentRecord);
        }
        // 重置状态
        this.recording = false;
        this.currentRecord = null;
    }

    private boolean isRecording() {
        return this.recording;
    }

    /**
     * When a record is already running, the argument is ignored and only the file rotates, so the
     * record keeps its name and index across files. A fresh record gets index 0 and endTime set to
     * now, and openFile uses that endTime as its time base.
     */
    @Override
    public synchronized void writeSessionInfo(RecordInfo info) throws IllegalArgumentException, IOException {
        if (this.recording) {
            // 已经处于记录状态，关闭旧文件打开新文件
            this.rotateFile();
            return;
        }

        this.recording = true;
        this.hourOffset = 0;
        this.segmentIndex = 0;

        // 创建新的RecordInfo
        long now = System.currentTimeMillis();
        if (info == null) {
            // With no info from the device, the record is named from the device config storageDir and
            // stamped now.
            this.currentRecord = new RecordInfo(now, this.deviceConfig.storageDir);
        } else {
            this.currentRecord = info;
        }
        this.currentRecord.index = 0;
        this.currentRecord.endTime = now;

        // 打开文件
        this.openFile();

        // 通知监听器
        if (this.listener != null) {
            this.listener.onRecordBegin(this.currentRecord);
        }
    }

    // =============================================================
    // 文件操作方法
    // =============================================================
    private void openFile() throws IllegalArgumentException, IOException {
        this.segmentIndex = 0;

        // Each rotation moves the file's start time one hour further from the record's endTime;
        // for example, hourOffset 2 gives endTime + 7,200,000 ms.
        long now = this.currentRecord.endTime + 3600 * this.hourOffset * 1000;
        RecordFormats.formatTime(now, RecordFormats.DATE_FORMAT);

        // Files go into a directory named after the record, which is created here if it is absent.
        String baseName = this.currentRecord.name + "/";
        File f = new File(baseName);
        if (!f.exists()) {
            f.mkdirs();
        }

        // The random UUID suffix keeps file names distinct even when two files share the same
        // formatted start time.
        String name = RecordFormats.formatTime(now, RecordFormats.TIME_FORMAT) + "-" + UUID.randomUUID().toString();
        // SensorRecorder builds its sinks from a type map made from the same default DeviceConfig.
        // Headers are added in a fixed order (ECG, ECG analysis, temperature, acceleration,
        // acceleration analysis), and a type the config lacks is skipped.
        HashMap<String, RawHeader> map = RecordFormats.buildTypeMap(DeviceConfig.getDefault());
        RawHeader accel = map.get(RecordFormats.KEY_ACCELERATE);
        RawHeader accelProfile = map.get(RecordFormats.KEY_ACCELERATE_ANALYSIS);
        RawHeader ecg = map.get(RecordFormats.KEY_ECG);
        RawHeader ecgProfile = map.get(RecordFormats.KEY_ECG_ANALYSIS);
        RawHeader temp = map.get(RecordFormats.KEY_TEMPERATURE);

        LinkedList<RawHeader> headers = new LinkedList<RawHeader>();
        if (ecg != null) {
            headers.add(ecg);
        }
        if (ecgProfile != null) {
            headers.add(ecgProfile);
        }
        if (temp != null) {
            headers.add(temp);
        }
        if (accel != null) {
            headers.add(accel);
        }
        if (accelProfile != null) {
            headers.add(accelProfile);
        }

        // A new SessionRecorder is built for each file, so stream state from the previous file is
        // not reused.
        this.fileWriter = new SessionRecorder((byte) 0);
        this.fileWriter.startSession(now, baseName, name, this.deviceConfig.userId, this.getFactoryIdBytes(), (byte)1, headers, this.deviceConfig.clientInfo);

        // The segment is reported only after startSession, so its names and length describe the
        // newly opened file.
        ReadState segmentInfo = this.buildSegmentInfo();
        if (segmentInfo != null && listener != null) {
            this.listener.onSegmentOpened(segmentInfo);
        }
    }

    /**
     * The old file is closed first, so its entry is added to the record before hourOffset moves
     * the next file's start time.
     */
    private void rotateFile() throws IOException {
        this.finishRecord();

        this.hourOffset++;
        this.openFile();
    }

    // =============================================================
    // 设备信息获取方法
    // =============================================================
    private String getModelName() {
        return this.deviceConfig.storageDir;
    }

    /**
     * Each character is narrowed to its low byte and copied into a fixed 12-byte array; ids must
     * have at most 12 characters, and a shorter id leaves trailing zero bytes.
     */
    private byte[] getFactoryIdBytes() throws IllegalArgumentException {
        String factoryId = this.deviceConfig.deviceSerial;
        // An empty factory id is swapped for a fixed default; a null name is left to the later
        // check.
        if ("".equals(factoryId)){
            factoryId="A07130601001";
        }
        if (factoryId == null || factoryId.equals("")) {
            throw new IllegalArgumentException("no factoryid!");
        }

        char[] chars=factoryId.toCharArray();
        byte[] idBytes=new byte[12];
        for (int i = 0; i < chars.length; i++) {
            idBytes[i]=(byte)chars[i];
        }
        return idBytes;
    }

    // =============================================================
    // 设备信息获取方法
    // =============================================================
    private long getDeviceId() {
        return this.deviceConfig.userId;
    }

    private byte[] getDeviceToken() {
        return this.deviceConfig.clientInfo;
    }

    /**
     * Refreshes the record's flags from the default DeviceConfig, appends this file's segment
     * entry and size, then closes the main stream and, when enabled, the trend stream.
     * onSegmentClosed fires whenever segment info can be built, whether or not a file was closed
     * here.
     */
    private void finishRecord() throws IOException {
        if (this.fileWriter != null && recording) {
            // 添加配置信息
            DeviceConfig cfg = DeviceConfig.getDefault();

            // 更新元信息
            this.currentRecord.startTime = this.deviceConfig.userId;
            this.currentRecord.trend = cfg.ecgType != null;
            this.currentRecord.primary = cfg.hasAccel;
            this.currentRecord.dirty = cfg.hasTemp;
            this.currentRecord.hidden = cfg.hasAccel;

            long length = this.fileWriter.getTotalLength();
            ReadState entry = this.buildSegmentInfo();
            this.currentRecord.entries.add(entry);

            // Gives the size in whole KiB: 5,000 bytes becomes 4.88 after the two-decimal
            // truncation, and the outer int cast makes it 4.
            this.currentRecord.level = (int)((int)(length / 1024f * 100) / 100f);

            // 关闭文件流
            this.fileWriter.prepareStreams();
            this.fileWriter.mainStream.close();
            if (this.fileWriter.trendEnabled) {
                this.fileWriter.trendStream.close();
            }
        }

        ReadState segmentInfo = this.buildSegmentInfo();
        if (segmentInfo != null && listener != null) {
            this.listener.onSegmentClosed(segmentInfo);
        }
    }

    /**
     * Does the same metadata update and stream closing as finishRecord but fires no listener
     * callback.
     */
    private void flushRecord() throws IOException {
        if (this.fileWriter == null) {
            return;
        }


        if(!recording){
            return;
        }
        DeviceConfig cfg = DeviceConfig.getDefault();

        // 更新元信息
        this.currentRecord.startTime = this.deviceConfig.userId;
        this.currentRecord.trend = cfg.ecgType != null;
        this.currentRecord.primary = cfg.hasAccel;
        this.currentRecord.dirty = cfg.hasTemp;
        this.currentRecord.hidden = cfg.hasAccel;

        long length = this.fileWriter.getTotalLength();
        ReadState entry = this.buildSegmentInfo();
        this.currentRecord.entries.add(entry);

        this.currentRecord.level = (int)((int)(length / 1024f * 100) / 100f);


        // 关闭文件流
        this.fileWriter.prepareStreams();
        this.fileWriter.mainStream.close();
        if (this.fileWriter.trendEnabled) {
            this.fileWriter.trendStream.close();
        }
    }

    /**
     * Refreshes flags, segment entries and size without closing anything; fileWriter and
     * currentRecord must already be set.
     */
    private void updateRecord() {
        // 添加配置信息
        DeviceConfig cfg = DeviceConfig.getDefault();

        // 更新元信息
        this.currentRecord.startTime = this.deviceConfig.userId;
        this.currentRecord.trend = cfg.ecgType != null;
        this.currentRecord.primary = cfg.hasAccel;
        this.currentRecord.dirty = cfg.hasTemp;
        this.currentRecord.hidden = cfg.hasAccel;

        long length = this.fileWriter.getTotalLength();
        ReadState entry = this.buildSegmentInfo();
        this.currentRecord.entries.add(entry);

        this.currentRecord.level = (int)((int)(length / 1024f * 100) / 100f);
    }

    /**
     * Returns null until both a writer and a record exist; items holds the main file name, then
     * the trend path, or null when there is no trend stream.
     */
    private ReadState buildSegmentInfo() {
        if (this.fileWriter == null || this.currentRecord == null) {
            return null;
        }
        ReadState segment = new ReadState();
        segment.label = this.fileWriter.nameSuffix;
        segment.lastTimestamp = this.currentRecord.timestamp;
        segment.frameCount = this.segmentIndex;
        segment.timeBase = this.fileWriter.timestamp;
        segment.count = this.fileWriter.getTotalLength();
        segment.items.add(this.fileWriter.getMainName());
        segment.items.add(this.fileWriter.trendStream == null ? null : this.fileWriter.trendStream.getPath());
        return segment;
    }

    // =============================================================
    // PacketChannel
    // =============================================================
    @Override
    public void writeFrame(int type, byte[] data) throws IOException {
        // Frames that arrive outside a record are dropped. The type is narrowed to a byte tag, and
        // the frame goes to each stream that accepts that tag, so it may land in both streams, one
        // or neither.
        if (!this.recording) {
            return;
        }
        SessionRecorder writer = this.fileWriter;
        if (writer.mainStream.hasTag((byte) type)) {
            writer.mainStream.writeData(data);
        }
        if (writer.trendEnabled && writer.trendStream.hasTag((byte) type)) {
            writer.trendStream.writeData(data);
        }
    }

    /**
     * SensorRecorder calls this after each full batch of sink blocks, so the counters track
     * completed batches rather than single frames. The streams are flushed even when currentRecord
     * is null; only the counting is skipped.
     */
    @Override
    public void openStream() throws IOException {
        if (!this.recording) {
            return;
        }

        this.fileWriter.flushStreams();

        if (this.currentRecord == null) {
            return;
        }

        // Both counters go up together; segmentIndex resets per file, the record's index only per
        // record.
        this.segmentIndex++;
        this.currentRecord.index++;
    }

    /**
     * While recording, this only sets the writer's pendingFlush flag.
     */
    @Override
    public void onReset() {
        if (!this.recording) {
            return;
        }
        this.fileWriter.pendingFlush = true;
    }

    /**
     * Creates the directory and any missing parents, ignoring whether mkdirs succeeds.
     */
    private static void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
