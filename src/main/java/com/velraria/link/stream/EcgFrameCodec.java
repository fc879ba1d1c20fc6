/*
 * Builds and reads the framed byte protocol of an ECG device. Outgoing commands go through
 * buildFrame, which writes a 0xFF header, a length byte, the command byte, the payload and a
 * checksum. Incoming frames go to parseFrame, which starts at the length byte, switches on the
 * command byte and returns the payload decoded as a short array. Waveform samples use
 * sign-magnitude bytes (bit 6 is the sign, the low six bits the magnitude) and a 14-bit value
 * split into two 7-bit bytes; toSignedByte and encodeMilli write these and parseWaveformFrame
 * reads them back. Clock fields travel as six bytes, with the year stored relative to BASE_YEAR
 * and converted through android.text.format.Time in both directions; every member is static and
 * the only fields are constants.
 */
package com.velraria.link.stream;

import android.text.format.Time;

/**
 * ECG 设备帧编解码协议实现。
 *
 * <p>帧格式：{@code 0xFF | 长度 | 命令 | 负载 | 校验和}。
 * <p>校验和 = 从长度字节到最后一个负载字节的无符号字节累加和，若等于 {@code 0xFF} 则修正为 {@code 0xFE}。
 */
public final class EcgFrameCodec {

    // ==================================================================================
    // region 命令码
    // ==================================================================================

    public static final byte CMD_PROBE = 0x10;

    public static final byte CMD_ACK = 0x11;

    public static final byte CMD_HEARTBEAT = 0x12;

    public static final byte CMD_CONFIG_READ = 0x13;

    public static final byte CMD_CONFIG_WRITE = 0x14;

    public static final byte CMD_DEVICE_INFO = 0x15;

    public static final byte CMD_SETTINGS = 0x16;

    public static final byte CMD_RESET = 0x17;

    public static final byte CMD_STATE = 0x18;

    public static final byte CMD_WAVEFORM = 0x19;

    public static final byte CMD_MEASURE = 0x1A;

    /** 与 {@link #CMD_WAVEFORM} 取值相同 */
    public static final byte CMD_WAVEFORM_REPLY = 0x19;

    public static final byte CMD_CLOCK_GET = 0x1B;

    public static final byte CMD_CLOCK_SET = 0x1C;

    public static final byte CMD_RECORD = 0x1D;

    /** 与 {@link #CMD_RECORD} 取值相同 */
    public static final byte CMD_RECORD_REPLY = 0x1D;

    public static final byte CMD_ERROR = 0x1F;

    // endregion

    // ==================================================================================
    // region 参数常量
    // ==================================================================================

    /** 基准年：设备时间起始年。 */
    public static final short BASE_YEAR = 2000;

    /**
     * PARAM_ONE is the waveform payload type that buildWaveformFrame encodes and the type
     * parseWaveformFrame reads as case 1.
     */
    public static final byte PARAM_ZERO = 0x00;
    public static final byte PARAM_ONE = 0x01;
    public static final byte PARAM_TWO = 0x02;
    public static final byte PARAM_THREE = 0x03;
    public static final byte PARAM_FOUR = 0x04;
    public static final byte PARAM_FIVE = 0x05;

    public static final byte FLAG_CLEAR = 0x00;

    public static final byte MODE_ZERO = 0x00;
    public static final byte MODE_ONE = 0x01;

    public static final byte LEAD_ZERO = 0x00;
    public static final byte LEAD_ONE = 0x01;

    public static final byte GAIN_ZERO = 0x00;
    public static final byte GAIN_ONE = 0x01;
    public static final byte GAIN_TWO = 0x02;

    // endregion

    // ==================================================================================
    // region 构建帧（发送）
    // ==================================================================================

    private static byte[] buildAckFrame() {
        // One zero payload byte gives the length byte 3 and the checksum 3 + 0x11 + 0 = 0x14, so
        // the frame is FF 03 11 00 14.
        return buildFrame(CMD_ACK, new byte[]{0});
    }

    private static byte[] buildHeartbeatFrame() {
        // new byte[1] holds a single zero, so this frame is FF 03 12 00 15.
        return buildFrame(CMD_HEARTBEAT, new byte[1]);
    }

    private static byte[] buildRecordModeTwoFrame() {
        // The three record builders differ only in the single payload byte they send: 0, 1 or 2.
        return buildFrame(CMD_RECORD, new byte[]{2});
    }

    private static byte[] buildRecordModeZeroFrame() {
        return buildFrame(CMD_RECORD, new byte[1]);
    }

    private static byte[] buildRecordModeOneFrame() {
        return buildFrame(CMD_RECORD, new byte[]{1});
    }

    private static byte[] buildProbeZeroFrame() {
        return buildFrame(CMD_PROBE, new byte[1]);
    }

    private static byte[] buildProbeOneFrame() {
        return buildFrame(CMD_PROBE, new byte[]{1});
    }

    private static byte[] buildConfigReadFrame() {
        return buildFrame(CMD_CONFIG_READ, new byte[1]);
    }

    private static byte[] buildConfigWriteFrame() {
        return buildFrame(CMD_CONFIG_WRITE, new byte[1]);
    }

    private static byte[] buildDeviceInfoFrame() {
        return buildFrame(CMD_DEVICE_INFO, new byte[1]);
    }

    private static byte[] buildSettingsFrame(byte first, byte second, byte third, byte fourth, byte fifth, byte sixth) {
        // Six payload bytes give a length byte of 8 and a ten-byte frame.
        return buildFrame(CMD_SETTINGS, new byte[]{first, second, third, fourth, fifth, sixth});
    }

    private static byte[] buildResetFrame() {
        return buildFrame(CMD_RESET, new byte[1]);
    }

    private static byte[] buildStateFrame() {
        return buildFrame(CMD_STATE, new byte[1]);
    }

    private static byte[] buildWaveform(byte[] payload) {
        // The payload is framed as given; buildWaveformFrame passes a 35-byte payload with its
        // type byte first, so the length byte is 37.
        return buildFrame(CMD_WAVEFORM, payload);
    }

    private static byte[] buildMeasureFrame() {
        return buildFrame(CMD_MEASURE, new byte[1]);
    }

    private static byte[] buildClockGetFrame() {
        return buildFrame(CMD_CLOCK_GET, new byte[1]);
    }

    private static byte[] buildClockSetFrame(byte[] payload) {
        // toTimeBytes yields six bytes in the order year offset, month, day, hour, minute, second,
        // the same order that the clock case of parseFrame and toEpochMillis read.
        return buildFrame(CMD_CLOCK_SET, payload);
    }

    private static byte[] buildErrorFrame(byte code) {
        return buildFrame(CMD_ERROR, new byte[]{code});
    }

    private static byte[] buildErrorAckFrame(byte code) {
        // This produces exactly the same bytes as buildErrorFrame for the same code.
        return buildFrame(CMD_ERROR, new byte[]{code});
    }

    // endregion

    // ==================================================================================
    // region 解析帧（接收）
    // ==================================================================================

    /**
     * 解析整帧数据。
     *
     * @param data   原始帧字节
     * @param offset 长度字节所在的偏移
     * @return short[] 数组，或 {@code null} 表示解析失败
     */
    private static short[] parseFrame(byte[] data, int offset) {
        // values stays null for an unknown command or a failed length check, so null is the only
        // failure signal callers get.
        short[] values = null;
        int payloadLen;
        // offset points at the length byte, so offset + 1 (the command) must exist; the payload
        // starts at offset + 2.
        if (data == null || offset < 0 || offset + 2 > data.length) {
            return null;
        }
        switch (data[offset + 1]) {
            case CMD_DEVICE_INFO:
                // 产品信息
                if (!PacketCodec.hasHeader(data, offset, 5)) {
                    break;
                }
                values = new short[1];
                // Three 7-bit bytes are packed high first; for example 0x00 0x01 0x02 gives (1 <<
                // 7) | 2 = 130. The short cast keeps only the low 16 bits of the 21-bit result.
                values[0] = (short) (((data[offset + 2] & 0x7F) << 14)
                        | ((data[offset + 3] & 0x7F) << 7)
                        | (data[offset + 4] & 0x7F));
                break;
            case CMD_STATE:
                // 设备状态
                if (!PacketCodec.hasHeader(data, offset, 3)) {
                    break;
                }
                values = new short[1];
                // The byte widens with sign extension, so a payload byte of 0x80 becomes -128.
                values[0] = data[offset + 2];
                break;
            case CMD_WAVEFORM:
                // 心电波形帧
                values = parseWaveformFrame(data, offset);
                break;
            case CMD_HEARTBEAT:
                // 心跳：负载按无符号字节展开
                payloadLen = (data[offset] & 0xFF) - 2;
                if (payloadLen > 0 && offset + 2 + payloadLen <= data.length) {
                    values = new short[payloadLen];
                    for (int i = 0; i < payloadLen; i++) {
                        values[i] = (short) (data[offset + 2 + i] & 0xFF);
                    }
                }
                break;
            case CMD_RECORD:
                // 录制控制
                if (!PacketCodec.hasHeader(data, offset, 3)) {
                    break;
                }
                values = new short[1];
                values[0] = data[offset + 2];
                break;
            case CMD_CONFIG_READ:
                // 读取配置
                if (!PacketCodec.hasHeader(data, offset, 7)) {
                    break;
                }
                values = new short[6];
                values[0] = data[offset + 2];
                values[1] = data[offset + 3];
                values[2] = data[offset + 4];
                values[3] = data[offset + 5];
                // The fifth payload byte packs two fields; for 0x35, the low two bits give 1 and
                // bits 4 to 6 give 3.
                values[4] = (short) (data[offset + 6] & 0x03);
                values[5] = (short) ((data[offset + 6] >> 4) & 0x07);
                break;
            case CMD_ERROR:
                // 上报错误
                if (!PacketCodec.hasHeader(data, offset, 3)) {
                    break;
                }
                values = new short[1];
                values[0] = data[offset + 2];
                break;
            case CMD_RESET:
                // 重置通知
                if (!PacketCodec.hasHeader(data, offset, 8)) {
                    break;
                }
                values = new short[6];
                values[0] = data[offset + 2];
                values[1] = data[offset + 3];
                values[2] = data[offset + 4];
                values[3] = data[offset + 5];
                values[4] = data[offset + 6];
                values[5] = data[offset + 7];
                break;
            case CMD_CLOCK_GET:
                // 时钟：每字节取低 7 位
                if (!PacketCodec.hasHeader(data, offset, 8)) {
                    break;
                }
                values = new short[6];
                // Each clock byte keeps only its low 7 bits, in the order year offset, month, day,
                // hour, minute, second that toEpochMillis expects.
                values[0] = (short) (data[offset + 2] & 0x7F);
                values[1] = (short) (data[offset + 3] & 0x7F);
                values[2] = (short) (data[offset + 4] & 0x7F);
                values[3] = (short) (data[offset + 5] & 0x7F);
                values[4] = (short) (data[offset + 6] & 0x7F);
                values[5] = (short) (data[offset + 7] & 0x7F);
                break;
            default:
                break;
        }
        return values;
    }

    // endregion

    // ==================================================================================
    // region 内部校验 / 编解码辅助
    // ==================================================================================

    /** 解析 7 字节帧：4 个原始字节 + 末字节拆出的两个位段。 */
    private static short[] parseStatusFrame(byte[] data, int offset) {
        // This decodes the same layout as the CONFIG_READ case of parseFrame, using extractMode
        // and extractLevel on the last byte.
        if (!PacketCodec.hasHeader(data, offset, 7)) return null;
        short[] values = new short[6];
        values[0] = data[offset + 2];
        values[1] = data[offset + 3];
        values[2] = data[offset + 4];
        values[3] = data[offset + 5];
        values[4] = (short) extractMode(data[offset + 6]);
        values[5] = (short) extractLevel(data[offset + 6]);
        return values;
    }

    /** 取低 2 位。 */
    private static int extractMode(int data) {
        return 0x03 & data;
    }

    /** 取第 4 位。 */
    private static int extractFlag(int data) {
        // Returns bit 4 alone; 0x35 gives 1 and 0x25 gives 0.
        return 0x01 & (data >> 4);
    }

    /** 取低 4 位。 */
    private static int extractHigh(int data) {
        // Returns the low four bits, so 0xA7 gives 7.
        return 0x0F & data;
    }

    /** 取第 4~6 位。 */
    private static int extractLevel(int data) {
        // Bits 4 to 6 shifted down; 0xF0 gives 7, because bit 7 is masked off.
        return 0x07 & (data >> 4);
    }

    /**
     * 将负载按无符号字节展开为 short 数组。
     *
     * @param data   帧数据
     * @param offset 起始偏移
     */
    private static short[] parseShortArray(byte[] data, int offset) {
        if (data == null || offset < 0 || offset >= data.length) return null;
        // This is the same unsigned expansion as the HEARTBEAT case, with an extra check that
        // offset lies inside the array.
        int payloadLen = (data[offset] & 0xFF) - 2;
        if (payloadLen <= 0) return null;
        if (offset + 2 + payloadLen > data.length) return null;

        short[] values = new short[payloadLen];
        for (int i = 0; i < payloadLen; i++) {
            values[i] = (short) (data[offset + 2 + i] & 0xFF);
        }
        return values;
    }

    private static short[] parseCountFrame(byte[] data, int offset) {
        // Decodes the same single signed byte as parseSingleFrame.
        if (!PacketCodec.hasHeader(data, offset, 3)) return null;
        short[] values = new short[1];
        values[0] = data[offset + 2];
        return values;
    }

    /** 解析由三个 7 位字节拼成的单个值，返回 1 项。 */
    private static short[] parseValueFrame(byte[] data, int offset) {
        if (!PacketCodec.hasHeader(data, offset, 5)) return null;
        short[] values = new short[1];
        values[0] = (short) (((data[offset + 2] & 0x7F) << 14)
                | ((data[offset + 3] & 0x7F) << 7)
                | (data[offset + 4] & 0x7F));
        return values;
    }

    /** 解析内容为 6 个原始字节的帧。 */
    private static short[] parseRawFrame(byte[] data, int offset) {
        if (!PacketCodec.hasHeader(data, offset, 8)) return null;
        short[] values = new short[6];
        values[0] = data[offset + 2];
        values[1] = data[offset + 3];
        values[2] = data[offset + 4];
        values[3] = data[offset + 5];
        values[4] = data[offset + 6];
        values[5] = data[offset + 7];
        return values;
    }

    /** 解析内容为单字节的帧。 */
    private static short[] parseSingleFrame(byte[] data, int offset) {
        if (!PacketCodec.hasHeader(data, offset, 3)) return null;
        short[] values = new short[1];
        values[0] = data[offset + 2];
        return values;
    }

    /** 解析 6 个字节并各取低 7 位。 */
    private static short[] parseMaskedFrame(byte[] data, int offset) {
        if (!PacketCodec.hasHeader(data, offset, 8)) return null;
        short[] values = new short[6];
        values[0] = (short) (data[offset + 2] & 0x7F);
        values[1] = (short) (data[offset + 3] & 0x7F);
        values[2] = (short) (data[offset + 4] & 0x7F);
        values[3] = (short) (data[offset + 5] & 0x7F);
        values[4] = (short) (data[offset + 6] & 0x7F);
        values[5] = (short) (data[offset + 7] & 0x7F);
        return values;
    }

    /** 解析心电波形帧。 */
    private static short[] parseWaveformFrame(byte[] data, int offset) {
        short[] values = null;
        if (data == null || offset < 0 || offset + 3 > data.length) {
            return null;
        }
        // The subtype is the first payload byte; only 0, 1 and 2 are decoded, and any other
        // subtype returns null.
        switch (data[offset + 2]) {
            case 0:
                // 20 个采样，低 6 位为幅值，bit 6 为符号位
                if (offset + 3 + 20 > data.length) {
                    break;
                }
                values = new short[20];
                for (int i = 0; i < 20; i++) {
                    // Only negative samples are range-checked: 0x45 gives -5, 0x7F gives -63 and
                    // is then replaced by 0, while a positive magnitude up to 63 passes unchanged.
                    values[i] = (short) (data[offset+3+i] & 0x3F);
                    if (isSignBitSet(data[offset+3+i])) {
                        values[i] = (short) -values[i];
                        if (values[i] < -20 || values[i] > 20) {
                            values[i] = 0;
                        }
                    }
                }
                break;
            case 1:
                // 20 个采样 + 一个 14 位数值 + 其余原始字节
                int size = (data[offset] & 0xFF) - 3;
                if ((size != 34 && size != 22) || offset + 3 + size > data.length) {
                    break;
                }
                if (size == 34) {
                    values = new short[33];
                } else if (size == 22) {
                    values = new short[21];
                }
                for (int i = 0; i < 20; i++) {
                    values[i] = (short) (data[offset+3+i] & 0x3F);
                    if (isSignBitSet(data[offset+3+i])) {
                        values[i] = (short) -values[i];
                        if (values[i] < -20 || values[i] > 20) {
                            values[i] = 0;
                        }
                    }
                }
                // The value's high 7 bits are at offset + 23 and its low 7 bits at offset + 24, so
                // 0x07 0x68 gives 7 * 128 + 104 = 1000.
                values[20] = (short) (((data[offset + 3+20] & 0x7F) << 7) | (data[offset + 3 + 22 - 1] & 0x7F));
                // 超出 800~1200 时回落为 1000
                if (values[20] < 800 || values[20] > 1200) {
                    values[20] = 1000;
                }
                int offsetId = offset + 3+20 + 2;
                for (int i = 21; i < values.length; i++) {
                    // The remaining bytes are copied as signed values starting at offset + 25;
                    // when size is 22, values has 21 entries and this loop does not run.
                    values[i] = (short) data[offsetId];
                    offsetId++;
                }
                break;
            case 2:
                // 50 个采样
                if (offset + 3 + 50 > data.length) {
                    break;
                }
                values = new short[50];
                for (int i = 0; i < 50; i++) {
                    values[i] = (short) (data[offset+3+i] & 0x3F);
                    if (isSignBitSet(data[offset+3+i])) {
                        values[i] = (short) -values[i];
                        if (values[i] < -20 || values[i] > 20) {
                            values[i] = 0;
                        }
                    }
                }
                break;
        }
        return values;
    }

    private static byte[] buildWaveformFrame(byte type, short[] data) {
        // Only type PARAM_ONE builds a frame, and any other type returns null. data needs at least
        // 33 entries: 20 samples, the value at index 20 and 12 identifier entries at 21 to 32.
        byte[] frame = null;
        switch (type) {
            case PARAM_ONE:
                // 负载布局：类型(1) | 采样(20) | 数值(2) | 标识(12)
                byte[] payload = new byte[35];
                payload[0] = type;
                // Sample
                for (int i = 0; i < 20; i++) {
                    payload[i + 1] = toSignedByte(data[i]);
                }
                // Dividing by 1000 here and multiplying by 1000 inside encodeMilli round-trips
                // the value. For example, 1000 becomes 1.0, which becomes 1000 again and is sent
                // as 0x07 0x68.
                byte[] valueBytes = encodeMilli(data[20] / 1000f);
                int pos = 21;
                payload[pos++] = valueBytes[0];
                payload[pos++] = valueBytes[1];
                for (int i = 0; i < 12; i++) {
                    // The byte cast keeps only the low 8 bits of each identifier entry.
                    payload[i + 23] = (byte) data[21 + i];
                }
                // logSamples decodes this payload back into samples, the value and the identifier
                // text before it is framed.
                logSamples(payload);
                frame = buildWaveform(payload);
                break;
            default:
                break;
        }
        return frame;
    }

    /**
     * 设备约定 bit 6 为符号位。
     * 负数：{@code 绝对值 | 0x40}。
     */
    private static byte toSignedByte(int value) {
        // A negative value becomes its magnitude with bit 6 set, so -5 becomes 0x45, and a
        // non-negative value is cast unchanged; this is the inverse of the sample decoding in
        // parseWaveformFrame.
        return (byte) (value < 0 ? (byte) (Math.abs(value) | 0x40) : value);
    }

    /**
     * 对 {@code number} 做 3 位小数舍入并取 {@code *1000} 后的高 7 位/低 7 位。
     *
     * @return 高 7 位 + 低 7 位
     */
    private static byte[] encodeMilli(float number) {
        // This rounds to three decimals and scales by 1000; for example 1.2 gives 1200, sent as
        // 0x09 (1200 >> 7) and 0x30 (1200 & 0x7F).
        long scale = (long) Math.pow(10, 3);
        float rounded = Float.valueOf((float) Math.round(number * scale) / scale);
        int milli = (int) (1000f * rounded);
        short shortMilli = (short) milli;
        byte[] t = new byte[2];
        t[0] = (byte) ((shortMilli >> 7) & 0x7F);
        t[1] = (byte) (shortMilli & 0x7F);
        return t;
    }

    private static float roundMilli(float number) {
        // This applies the same three-decimal rounding as encodeMilli without scaling: 1.23456
        // gives Math.round(1234.56) = 1235, then 1.235.
        long scale = (long) Math.pow(10, 3);
        float rounded = Float.valueOf((float) Math.round(number * scale) / scale);
        return rounded;
    }

    /** data 长度应为 35 字节 */
    private static void logSamples(byte[] data) {
        // Twenty samples plus the value make 21 entries. Indexes sit one lower than in
        // parseWaveformFrame because payload[0] here is the type byte, not a byte at frame offset
        // + 2.
        int[] waveData = new int[21];
        for (int i = 0; i < 20; i++) {
            waveData[i] = 0x3F & data[1+i];
            if (isSignBitSet(data[1+i])) {
                waveData[i] = -waveData[i];
                if (waveData[i] < -20 || waveData[i] > 20) {
                    waveData[i] = 0;
                }
            }
            new StringBuilder("temp:").append(waveData[i]).append(",bin:")
                    .append(Integer.toBinaryString(data[1 + i])).append(",data:").append(data[1 + i]);
        }
        // data[21] and data[22] are the high and low 7-bit halves written from encodeMilli, and
        // the same 800 to 1200 fallback as the parser applies.
        waveData[20] = ((data[23 -2] & 0x7F) << 7) | (data[23 - 1] & 0x7F);
        int ecg = waveData[20];
        if (ecg < 800 || ecg > 1200) {
            waveData[20] = 1000;
        }
        float ecgData = waveData[20] / 1000f;
        new StringBuilder("ecgdata:").append(ecgData).append(",ecg:").append(ecg);
        // The 12 identifier bytes at indexes 23 to 34 are decoded with the platform default
        // charset.
        new StringBuilder("id:").append(new String(data, 23, 12));
    }

    private static byte[] toTimeBytes(long timeStampMs) {
        // Time interprets the timestamp in the default time zone. Its month is zero-based, hence
        // the + 1, and a year of BASE_YEAR + 24 is sent as 24.
        Time t = new Time();
        t.set(timeStampMs);
        return new byte[]{(byte) (t.year - BASE_YEAR), (byte) (t.month + 1), (byte) t.monthDay, (byte) t.hour, (byte) t.minute, (byte) t.second};
    }

    /** 按设备上报的年/月/日/时/分/秒（下标 0~5）还原毫秒时间戳。 */
    public static long toEpochMillis(short[] time) {
        Time t = new Time();
        // Time.set takes second, minute, hour, day, month, year, so the array is read in reverse.
        // The month has 1 subtracted to undo the + 1 from toTimeBytes; an array shorter than six
        // entries throws ArrayIndexOutOfBoundsException.
        t.set(time[5], time[4], time[3], time[2], time[1] - 1, time[0] + BASE_YEAR);
        // Passing true makes Time work out daylight saving itself instead of using its isDst
        // field.
        return t.toMillis(true);
    }

    /** bit 6 为符号位。 */
    static boolean isSignBitSet(byte data) {
        // Tests bit 6 only: 0x45 gives true and 0x05 gives false, whatever bit 7 holds.
        byte masked = (byte) (0x40 & data);
        return ((byte) (0x40 & masked)) == (byte) 0x40;
    }

    /**
     * 构建完整协议帧。
     *
     * <p>格式：0xFF | 长度 | 命令 | 负载 | 校验和
     * <p>校验和 = SUM(长度字节 ~ 最后一个负载字节) 的无符号字节累加，为 0xFF 时修正为 0xFE。
     *
     * @param cmd    命令码
     * @param params 负载字节数组
     */
    public static byte[] buildFrame(byte cmd, byte[] params) {
        // The length byte is the payload size plus 2, so a one-byte payload gives 3, and
        // parseFrame subtracts the 2 again.
        byte dataLen = (byte) (2 + params.length);

        byte[] frameData = new byte[4 + params.length];
        frameData[0] = (byte) 0xFF;
        frameData[1] = dataLen;
        frameData[2] = cmd;
        System.arraycopy(params, 0, frameData, 3, params.length);

        byte checkSum = 0;
        // The sum covers indexes 1 up to the byte before the checksum slot, that is, the length,
        // the command and the payload. The compound += narrows to byte, so the total wraps modulo
        // 256.
        for (int i = 1; i < frameData.length - 1; i++) {
            checkSum += frameData[i] & 0xFF;
        }
        // A checksum of 0xFF is stored as 0xFE, so the checksum byte never equals the header
        // value.
        if (checkSum == (byte) 0xFF) checkSum = (byte) 0xFE;
        frameData[frameData.length - 1] = checkSum;
        return frameData;
    }

    private static void debugDumpFrame() {
        // This frame gets length byte 8 and checksum 8 + 1 + 0x12 + 4 + 0x10 + 0x6E + 0x11 + 7 =
        // 0xB5. Integer.toHexString sign-extends negative bytes, so the 0xFF header prints as
        // ffffffff.
        byte[] out = EcgFrameCodec.buildFrame((byte) 0x01,
                new byte[]{
                        0x12, 0x04, 0x10, 0x6e, 0x11, 0x07
                });
        for (int i = 0; i < out.length; i++) {
            new StringBuilder("get:").append(i).append(",").append(Integer.toHexString(out[i]));
        }
    }


    private static void debugChecksum() {
        byte[] dataArr = new byte[]{(byte) 0xff, 0x03, (byte) 0xc8, 0x32, 0x1e};
        int sum = 0;
        // This sum starts after the header and includes the last byte too: 3 + 200 + 50 + 30 =
        // 283, and 283 & 0xFF = 27.
        for (int i = 1; i < dataArr.length; i++) {
            sum += dataArr[i] & 0xFF;
            new StringBuilder("checkSum:").append(i).append(",").append(sum);
        }
        new StringBuilder("checkSum:283=").append(sum & 0xFF).append(",byte(283)=27");
    }

    // endregion
}
