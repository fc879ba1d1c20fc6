/*
 * Holds one decoded ECG sample with its rate, RR and baseline values, and can wrap it in an
 * EcgRecord packet. Fields are public and written directly. The constructors store ecg in
 * amplitude, rate in width, rr in interval and baseline in offset.
 */
package com.dallatec.model;

import com.dallatec.reader.protocol.EcgRecord;

public final class EcgResult {
    public long timestamp = 0;                  // 时间戳
    public long duration = 0;
    public short amplitude = 0;                 // ecg值
    public short width = 0;                     // 该点心率值
    public short interval = 0;                  // rr 间期
    public String label = "";                   // 标注，默认为空字符串
    public short offset = 0;                    // 基线值
    public boolean valid;
    public boolean complete;
    public short[] rawData = null;
    public EcgRecord packet = null;

    public EcgResult(long time, short ecg, short rate, short rr) {
        timestamp = time;
        amplitude = ecg;
        width = rate;
        interval = rr;
    }

    private EcgResult(long time, short ecg, short rate, short rr, short baseline) {
        timestamp = time;
        amplitude = ecg;
        width = rate;
        interval = rr;
        offset = baseline;
    }

    /**
     * Keeps an attached packet's width in step, since buildRecord does not copy width into the
     * record.
     */
    public final void setWidth(short rate) {
        width = rate;
        if (packet != null) {
            packet.param2 = width;
        }
    }
    
    public EcgResult(long time, long duration, short ecg, short rate, short rr, short baseline) {
        timestamp = time;
        this.duration = duration;
        amplitude = ecg;
        width = rate;
        interval = rr;
        offset = baseline;
    }
    
    private EcgResult(short ecg) {
        amplitude = ecg;
    }

    public void buildRecord(short[] rawData) {
        // A null array leaves rawData and any existing packet unchanged.
        if (rawData == null) {
            return;
        }
        this.rawData = rawData;
        packet = new EcgRecord();
        packet.param8 = offset;
        packet.param6 = interval;
        // The cast keeps only the low 32 bits of the long timestamp.
        packet.param0 = (int)timestamp;
        packet.param1 = amplitude;
    }

    @Override
    public String toString() {
        // Prints, for example, result:1000,512,75,800 for timestamp, amplitude, width and
        // interval; duration, offset and label are left out.
        return "result:" + timestamp + "," + amplitude
                + "," + width + "," + interval;
    }
}
