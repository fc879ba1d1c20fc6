/*
 * Static helpers that check and unpack small packets whose first byte holds their size, and
 * convert the decoded fields to numbers. Each parser calls hasHeader with its fixed size, then
 * verifyChecksum, and returns null if either fails; only then does it read payload bytes from
 * start + 2 onward. Fields carry 7 data bits per byte, so decode7, decode14 and similar helpers
 * rebuild values from byte pairs, while encodeIds and combine21 split and join 21-bit ids.
 */
package com.velraria.link.stream;

import android.util.FloatMath;

public class PacketCodec {
    /**
     * Midpoint of the 12-bit range that a 5-bit plus 7-bit pair can hold; subtracting it gives
     * values from -2048 to 2047.
     */
    public static final short BIAS = 2048;
    public static final int CHANNEL_COUNT = 16;
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    public static final byte MODE_5 = 5;
    public static final byte MODE_6 = 6;
    public static final byte MODE_7 = 7;
    public static final byte TYPE_0 = 0;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_10 = 10;
    public static final byte TYPE_11 = 11;
    public static final byte TYPE_14 = 14;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    public static final byte TYPE_6 = 6;
    public static final byte TYPE_7 = 7;
    public static final byte TYPE_8 = 8;
    public static final byte TYPE_9 = 9;
    public static final float VOLTAGE_SCALE = 0.0039f;
    /**
     * Low 21 bits, which is three 7-bit groups as laid out by encodeIds.
     */
    static final int ID_MASK = 2097151;

    /**
     * Splits each id, cut to 21 bits, into three 7-bit bytes, most significant first: transmitter
     * in bytes 0..2, receiver in 3..5, so transmitterId 16384 gives 1, 0, 0 and combine21 on bytes
     * 0..2 rebuilds it.
     */
    private static byte[] encodeIds(int transmitterId, int receiverId) {
        int tx = ID_MASK & transmitterId;
        int rx = ID_MASK & receiverId;
        byte[] result = {(byte) ((tx >> 14) & 127), (byte) ((tx >> 7) & 127), (byte) (tx & 127), (byte) ((rx >> 14) & 127), (byte) ((rx >> 7) & 127), (byte) (rx & 127)};
        StringBuffer idString = new StringBuffer();
        idString.append("ids:");
        for (int i = 0; i < 6; i++) {
            idString.append(String.valueOf(i) + "," + result[i] + ";");
        }
        return result;
    }

    /**
     * Expects channelCount * 2 + 2 bytes (size byte, one more byte, then one pair per channel)
     * plus the checksum after them; each pair gives 5 high and 7 low bits less BIAS, so pair 16, 0
     * gives 0 and pair 0, 0 gives -2048.
     */
    protected static short[] parseSeries(byte[] packet, int start, int channelCount) {
        if (!hasHeader(packet, start, (channelCount * 2) + 2)) {
            return null;
        }
        if (!verifyChecksum(packet, start)) {
            return null;
        }
        short[] lastResult = new short[channelCount];
        int payloadStartIndex = start + 1;
        for (int ix = 0; ix < lastResult.length; ix++) {
            // The + 1 skips the byte after the size, so channel ix reads bytes start + 2 + 2 * ix
            // and start + 3 + 2 * ix.
            lastResult[ix] = (short) ((((packet[payloadStartIndex + (ix * 2) + 1]) & 31) << 7 | (packet[payloadStartIndex + (ix * 2) + 2] & Byte.MAX_VALUE)) - BIAS);
        }
        return lastResult;
    }

    /**
     * A valid 3-byte packet yields the single value 1; its payload byte is not read.
     */
    private static short[] parseStatus(byte[] packet, int start) {
        if (!hasHeader(packet, start, 3)) {
            return null;
        }
        if (!verifyChecksum(packet, start)) {
            return null;
        }
        short[] result = new short[1];
        result[0] = 1;
        return result;
    }

    /**
     * Returns byte start + 2 unsigned, 0..255.
     */
    protected static short[] parseSingle(byte[] packet, int start) {
        if (!hasHeader(packet, start, 3)) {
            return null;
        }
        if (!verifyChecksum(packet, start)) {
            return null;
        }
        short[] result = new short[1];
        result[0] = (short) (packet[start + 2] & 255);
        return result;
    }

    /**
     * Reads bytes start + 2 to start + 4 of a 5-byte packet as 7-bit values 0..127.
     */
    private static short[] parseTriple(byte[] packet, int start) {
        if (!hasHeader(packet, start, 5)) {
            return null;
        }
        if (!verifyChecksum(packet, start)) {
            return null;
        }
        short[] result = new short[3];
        result[0] = (short) (packet[start + 2] & Byte.MAX_VALUE);
        result[1] = (short) (packet[start + 3] & Byte.MAX_VALUE);
        result[2] = (short) (packet[start + 4] & Byte.MAX_VALUE);
        return result;
    }

    /**
     * Decodes bytes start + 2 to start + 7 as three decode7 pairs, each 0..1023.
     */
    private static short[] parseThree(byte[] packet, int start) {
        if (!hasHeader(packet, start, 8)) {
            return null;
        }
        if (!verifyChecksum(packet, start)) {
            return null;
        }
        int payloadStartIndex = start + 2;
        short[] lastResult = new short[3];
        int pairStart = payloadStartIndex;
        for (int ix = 0; ix < lastResult.length; ix++) {
            lastResult[ix] = (short) decode7(packet[pairStart + (ix * 2)], packet[pairStart + (ix * 2) + 1]);
        }
        return lastResult;
    }

    /**
     * In the 11-byte packet, byte start + 2 is copied signed, bytes 3 and 4 form a decode14 value
     * 0..8191, and bytes 5 to 10 hold three decode7 pairs, all offsets from start.
     */
    private static short[] parseFive(byte[] packet, int start) {
        if (!hasHeader(packet, start, 11)) {
            return null;
        }
        if (!verifyChecksum(packet, start)) {
            return null;
        }
        int payloadStartIndex = start + 2;
        short[] lastResult = new short[5];
        lastResult[0] = packet[payloadStartIndex];
        lastResult[1] = (short) decode14(packet[payloadStartIndex + 1], packet[payloadStartIndex + 2]);
        int pairStart = payloadStartIndex + 3;
        for (int ix = 0; ix < 3; ix++) {
            lastResult[ix + 2] = (short) decode7(packet[pairStart + (ix * 2)], packet[pairStart + (ix * 2) + 1]);
        }
        return lastResult;
    }

    /**
     * Bytes are copied without masking, so one with its top bit set becomes a negative short.
     */
    private static short[] parseSix(byte[] packet, int start) {
        if (!hasHeader(packet, start, 8)) {
            return null;
        }
        if (!verifyChecksum(packet, start)) {
            return null;
        }
        int payloadStartIndex = start + 2;
        short[] lastResult = new short[6];
        for (int ix = 0; ix < 6; ix++) {
            lastResult[ix] = packet[ix + payloadStartIndex];
        }
        return lastResult;
    }

    /**
     * Same first two fields as parseFive, from a 5-byte packet.
     */
    private static short[] parseMixed5(byte[] packet, int start) {
        if (!hasHeader(packet, start, 5)) {
            return null;
        }
        if (!verifyChecksum(packet, start)) {
            return null;
        }
        int payloadStartIndex = start + 2;
        short[] lastResult = new short[2];
        lastResult[0] = packet[payloadStartIndex];
        lastResult[1] = (short) decode14(packet[payloadStartIndex + 1], packet[payloadStartIndex + 2]);
        return lastResult;
    }

    /**
     * The size byte is read unsigned so sizes above 127 compare correctly; the array must still
     * reach start + totalSize, where the checksum is read.
     */
    public static boolean hasHeader(byte[] dataBuffer, int start, int totalSize) {
        return (dataBuffer[start] & 255) == totalSize;
    }

    /** The byte after the packet holds the byte sum of the packet; a sum of 0xFF is sent as 0xFE. */
    public static boolean verifyChecksum(byte[] dataBuffer, int start) {
        byte checkSum = 0;
        // The size byte counts itself and is summed too: for bytes 3, 5, 7 the byte at start + 3
        // must be 15. Byte arithmetic wraps modulo 256, so 200 + 100 stores 44.
        int totalSize = dataBuffer[start] & 255;
        byte inputSum = dataBuffer[start + totalSize];
        for (int ix = 0; ix < totalSize; ix++) {
            // Any 0xFF inside the packet fails at once; StreamParser uses that value as SYNC_BYTE.
            if (dataBuffer[start + ix] == -1) {
                String syncError = "checkSum data[" + (start + ix) + "]=" + (dataBuffer[start + ix] & 255);
                return false;
            }
            checkSum = (byte) (checkSum + (dataBuffer[start + ix] & 255));
        }
        if (checkSum == -1) {
            checkSum = -2;
        }
        if (checkSum == inputSum) {
            return true;
        }
        String sumError = "checkSum checkSum=" + (checkSum & 255) + ",inputSum=" + (inputSum & 255);
        for (int ix = 0; ix < totalSize; ix++) {
            String byteError = "checkSum data[" + ix + "]=" + (dataBuffer[start + ix] & 255);
        }
        return false;
    }

    /**
     * 6 high bits and 7 low bits give 0..8191; h 1, l 2 gives 130.
     */
    static int decode14(byte h, byte l) {
        return ((h & 63) << 7) | (l & Byte.MAX_VALUE);
    }

    /**
     * Reads 10 bits as two's complement: when bit 2 of h is set the value is negated within 10
     * bits, so h 7, l 127 (1023) gives -1 and h 4, l 0 (512) gives -512.
     */
    private static int decodeNegated10(byte h, byte l) {
        int result = ((h & 7) << 7) | (l & Byte.MAX_VALUE);
        if ((h & 4) == 4) {
            result = -(1023 & (~(result - 1)));
        }
        return result;
    }

    /**
     * 3 high bits and 7 low bits give 0..1023; the other bits of h are ignored.
     */
    static int decode7(byte h, byte l) {
        return (l & Byte.MAX_VALUE) | ((h & 7) << 7);
    }

    /**
     * Same 10-bit magnitude as decode7, with bit 6 of h as the sign: h 65, l 2 gives -130.
     */
    private static int decodeSignMagnitude(byte h, byte l) {
        int result = ((h & 7) << 7) | (l & Byte.MAX_VALUE);
        if ((h & 64) == 64) {
            result = -result;
        }
        return result;
    }

    /**
     * Same formula as each channel in parseSeries: 0, 0 gives -2048 and 31, 127 gives 2047.
     */
    private static int decodeSigned11(byte h, byte l) {
        return (((h & 31) << 7) | (l & Byte.MAX_VALUE)) - BIAS;
    }

    /**
     * mid fills bits 14..20, high bits 7..13 and low bits 0..6, each masked to 7 bits.
     */
    private static int combine21(short mid, short high, short low) {
        return ((mid & Byte.MAX_VALUE) << 14) | ((high & Byte.MAX_VALUE) << 7) | (low & Byte.MAX_VALUE);
    }

    /**
     * Codes below 1000 carry one decimal and 1000..5010 two, so 250 gives 25.0 and 3650 gives
     * 36.5; anything else, negatives included, gives 0.
     */
    private static float toReading(int codeAt) {
        float reading = 0.0f;
        if (codeAt >= 0 && codeAt < 1000) {
            reading = codeAt / 10.0f;
        } else if (codeAt >= 1000 && codeAt <= 5010) {
            reading = codeAt / 100.0f;
        }
        return reading;
    }

    /**
     * Clamps a code into one of two windows and adds a per-10-code correction from the matching
     * table; 501 passes through and is also returned for codes outside both windows, and a null
     * table leaves the clamped code unchanged.
     */
    private static int correctCode(int cellCode, short[] ctTable, short[] tvTable) {
        if (cellCode == 501) {
            return 501;
        }
        if (cellCode >= 3499 && cellCode <= 3801) {
            if (cellCode == 3499) {
                cellCode = 3500;
            }
            if (cellCode == 3801) {
                cellCode = 3800;
            }
            if (cellCode >= 3500 && cellCode < 3800) {
                // One table entry per 10 codes: 3500 uses index 0 and 3799 index 29; 3800 gets no
                // table lookup.
                int tvIndex = (cellCode / 10) - 350;
                if (tvTable != null) {
                    cellCode = (short) (cellCode + tvTable[tvIndex]);
                }
            }
        } else {
            if (cellCode < 249 || cellCode > 451) {
                return 501;
            }
            if (cellCode == 249) {
                cellCode = 250;
            }
            if (cellCode == 451) {
                cellCode = 450;
            }
            if (cellCode >= 250 && cellCode < 450) {
                // 250..449 gives index 0..19, so ctTable needs 20 entries; 372 becomes 372 +
                // ctTable[12], while 450 gets no lookup.
                int ctIndex = (cellCode / 10) - 25;
                if (ctTable != null) {
                    // The sum is narrowed to short before being stored back.
                    cellCode = (short) (cellCode + ctTable[ctIndex]);
                }
            }
        }
        return cellCode;
    }

    /**
     * A code of 1000 gives 3.9.
     */
    private static float scaleUnits(int codeValue) {
        return ((float) codeValue) * VOLTAGE_SCALE;
    }

    private static float shortToUnit(short value) {
        return ((float) value) / 1000.0f;
    }

    /**
     * 3, 4, 0 gives 5.
     */
    private static float magnitude3(float x, float y, float z) {
        return FloatMath.sqrt((x * x) + (y * y) + (z * z));
    }

    private static float celsiusToFahrenheit(float c) {
        return ((c * 9.0f) / 5.0f) + 32.0f;
    }

    private static void placeholder() {
    }

    /**
     * Needs at least eight biased inputs: slots 0 and 1 copy inputs 0 and 1, slots 6..11 copy
     * inputs 2..7, and slots 2..5 come from the first two with BIAS removed then added back; with
     * inputs 2148 and 2048, slots 2..5 become 1948, 1998, 2148 and 1998, division truncating
     * toward zero.
     */
    private static short[] transformForward(short[] source) {
        short[] destination = new short[12];
        int a = source[0] - BIAS;
        int b = source[1] - BIAS;
        destination[0] = source[0];
        destination[1] = source[1];
        destination[6] = source[2];
        destination[7] = source[3];
        destination[8] = source[4];
        destination[9] = source[5];
        destination[10] = source[6];
        destination[11] = source[7];
        destination[2] = (short) ((b - a) + BIAS);
        destination[3] = (short) (((-(a + b)) / 2) + BIAS);
        destination[4] = (short) ((a - (b / 2)) + BIAS);
        destination[5] = (short) ((b - (a / 2)) + BIAS);
        return destination;
    }

    /**
     * Same layout and same slot 2..5 formulas as transformForward.
     */
    private static short[] transformBackward(short[] source) {
        short[] destination = new short[12];
        int a = source[0] - BIAS;
        int b = source[1] - BIAS;
        destination[0] = source[0];
        destination[1] = source[1];
        destination[6] = source[2];
        destination[7] = source[3];
        destination[8] = source[4];
        destination[9] = source[5];
        destination[10] = source[6];
        destination[11] = source[7];
        destination[2] = (short) ((b - a) + BIAS);
        destination[3] = (short) (((-(a + b)) / 2) + BIAS);
        destination[4] = (short) ((a - (b / 2)) + BIAS);
        destination[5] = (short) ((b - (a / 2)) + BIAS);
        return destination;
    }

    /**
     * Each product is rounded half up, so 3 * 1.5 gives 5, then narrowed to short.
     */
    private static short[] scaleAll(short[] source, float factor) {
        short[] destination = new short[source.length];
        for (int ix = 0; ix < destination.length; ix++) {
            destination[ix] = (short) Math.round(((float) source[ix]) * factor);
        }
        return destination;
    }
}
