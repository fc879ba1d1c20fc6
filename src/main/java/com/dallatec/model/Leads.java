/*
 * Gives each of the twelve leads a byte index, describes the three ECG device types and their lead
 * name lists, and builds a twelve-lead array from eight recorded channels. Both builders copy
 * channels 0 and 1 into indices 0 and 1 and channels 2 to 7 into indices 6 to 11. They then derive
 * indices 2 to 5 from the first two channels, so their layout matches the LEAD_ constants and the
 * third LEAD_GROUPS row.
 */
package com.dallatec.model;

public final class Leads {

    public static final byte LEAD_I = 0;       // I    导联
    public static final byte LEAD_II = 1;       // II   导联
    public static final byte LEAD_III = 2;      // III  导联
    public static final byte LEAD_AVR = 3;      // aVR  导联
    public static final byte LEAD_AVL = 4;      // aVL  导联
    public static final byte LEAD_AVF = 5;      // aVF  导联
    public static final byte LEAD_V1 = 6;       // V1  导联
    public static final byte LEAD_V2 = 7;       // V2  导联
    public static final byte LEAD_V3 = 8;       // V3  导联
    public static final byte LEAD_V4 = 9;       // V4  导联
    public static final byte LEAD_V5 = 10;      // V5  导联
    public static final byte LEAD_V6 = 11;      // V6  导联
    public static final int BUFFER_SIZE = 16;

    /**
     * ECG 类型
     */
    public enum EcgType {

        /**
         * 单导联
         */
        ECG_1(0),

        /**
         * 三导联
         */
        ECG_3(1),

        /**
         * 八通道，计算为十二导联
         */
        ECG_8(2);

        /**
         * This value also indexes LEAD_GROUPS, so the declared order of the constants and the rows
         * of that table must stay aligned.
         */
        final int channel;

        EcgType(int channels) {
            this.channel = channels;
        }

        /**
         * 返回ecg数据传输channel值，类型为 {@link #ECG_1 }, {@link #ECG_3}, {@link #ECG_8}.
         */
        private int getValue() {
            return channel;
        }

        /**
         * 返回ecg的导联数
         */
        private static int channelCount(EcgType type) {
            // Starts at -1, which is returned only for a type the switch does not list; ECG_8
            // reports 12, the length of its name row.
            int count = -1;
            switch (type) {
                case ECG_1:
                    count = 1;
                    break;
                case ECG_3:
                    count = 3;
                    break;
                case ECG_8:
                    count = 12;
                    break;
            }
            return count;
        }

        /**
         * 返回ecg的导联名字
         */
        private static String[] leadNames(EcgType type) {
            return LEAD_GROUPS[type.getValue()];
        }
    }

    /**
     * Battery type
     */
    public enum BatteryStatus {
        NO(-1),
        BAT(3),
        BAT_TEMP(4),
        BAT_ACC(5),
        BAT_TEMP_ACC(6);

        public final int code;

        BatteryStatus(int code) {
            this.code = code;
        }
    }

    public static final String[][] LEAD_GROUPS = {
            {"ECG"},
            {"II", "V1", "V5"},
            {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6"}
    };
    public static final short FULL_SCALE = 0x800;

    /**
     * 计算增强导联值
     */
    private static short[] computeAugmentedLeads(short[] rawEcg) {
        short[] result = new short[12];
        short ch1 = rawEcg[0];
        short ch2 = rawEcg[1];
        result[0] = rawEcg[0];
        result[1] = rawEcg[1];
        result[6] = rawEcg[2];
        result[7] = rawEcg[3];
        result[8] = rawEcg[4];
        result[9] = rawEcg[5];
        result[10] = rawEcg[6];
        result[11] = rawEcg[7];
        // The halvings use integer division, which truncates toward zero, and results are narrowed
        // to short without a range check; for example, ch1 = 3 and ch2 = 4 give result[3] = -7 / 2
        // = -3.
        result[2] = (short)(ch2 - ch1);
        result[3] = (short)(-(ch1 + ch2) / 0x2);
        result[4] = (short)(ch1 - ch2 / 0x2);
        result[5] = (short)(ch2 - ch1 / 0x2);
        return result;
    }

    /**
     * 按基线偏移计算增强导联值
     */
    private static short[] recenterLeads(short[] rawEcg, short offset) {
        short[] result = new short[12];
        // Derived leads are computed from values with the baseline removed and then shifted back
        // by it, while copied channels keep their offset. Example: raw 1100 and 1300 with offset
        // 1000 give ch1 = 100 and ch2 = 300, so results 2 to 5 are 1200, 800, 950 and 1250.
        int ch1 = rawEcg[0] - offset;
        int ch2 = rawEcg[1] - offset;
        result[0] = rawEcg[0];
        result[1] = rawEcg[1];
        result[6] = rawEcg[2];
        result[7] = rawEcg[3];
        result[8] = rawEcg[4];
        result[9] = rawEcg[5];
        result[10] = rawEcg[6];
        result[11] = rawEcg[7];
        result[2] = (short)(ch2 - ch1 + offset);
        result[3] = (short)(-(ch1 + ch2) / 0x2 + offset);
        result[4] = (short)(ch1 - ch2 / 0x2 + offset);
        result[5] = (short)(ch2 - ch1 / 0x2 + offset);
        return result;
    }

}
