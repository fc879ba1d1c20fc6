/*
 * Decodes one packet at a given offset into a short array, choosing the layout from the command
 * byte that follows the length byte. Most commands first pass the inherited length and checksum
 * checks, then read fixed positions as raw signed bytes, 7-bit fields, or pairs combined by
 * decode7 and decode14. Commands 0 to 3, 8 and 10 are handed to the inherited parseSeries and
 * parseSingle. Commands 16 to 31 share one checksum check and are dispatched on the same byte
 * again, with withinInput bounding the variable-length forms. Null is returned for commands or
 * sub-types with no layout and for failed checks.
 */
package com.velraria.link.stream;

import com.velraria.protocol.Decoder;

public final class PacketDecoder extends PacketCodec implements Decoder {
    /**
     * Parse a status packet
     * <p>
     * Format: B[length] B[cmd] B[data...]
     * </p>
     *
     * @param input  Byte array containing the packet
     * @param offset Offset of packet start (at length byte)
     * @return Parsed info array or null if invalid
     */
    @Override
    public final short[] parseStatus(byte[] input, int offset) {
        // The command is read before any bounds check, so offset + 1 must already lie inside
        // input.
        byte cmd = input[offset + 1];
        short[] result;

        switch (cmd) {
            case 0:
                result = parseSeries(input, offset, 1);
                break;

            case 1:
                result = parseSeries(input, offset, 3);
                break;

            case 2:
                result = parseSeries(input, offset, 8);
                break;

            case 3:
                result = parseSingle(input, offset);
                break;

            case 4:
            {
                // After both checks, command 4 yields the raw signed byte at offset+2 and decode14
                // of the bytes at offset+3 and offset+4.
                if (!hasHeader(input, offset, 5) || !verifyChecksum(input, offset))
                    return null;
                int p = offset + 2;

                result = new short[2];
                result[0] = input[p];

                result[1] = (short) decode14(input[p + 1], input[p + 2]);

            }
            break;

            case 5:
                return null;

            case 6:
            {

                // The command 6 layout spans 11 bytes: offset+2 is a raw byte, offset+3 and
                // offset+4 go through decode14, and three decode7 pairs follow at offset+5/+6,
                // +7/+8 and +9/+10.
                if (!hasHeader(input, offset, 11) || !verifyChecksum(input, offset))
                    return null;

                int p = offset + 2;
                result = new short[5];

                result[0] = input[p];
                result[1] = (short) decode14(input[p + 1], input[p + 2]);
                // p now points at offset+5, the first decode7 pair.
                p += 3;

                // three 2-byte values
                for (int i = 0; i < 3; i++) {
                    result[2 + i] = (short) decode7(input[p + i * 2], input[p + i * 2 + 1]);
                }
            }
            break;

            case 7:
            {
                // Command 7 copies the six bytes at offset+2 to offset+7 as signed values, so
                // bytes of 0x80 and above come out negative.
                if (!hasHeader(input, offset, 8) || !verifyChecksum(input, offset))
                    return null;

                int p = offset + 2;
                result = new short[6];

                for (int i = 0; i < 6; i++) {
                    result[i] = input[p + i];
                }
            }
            break;

            case 8:
            {
                // 0x0064 is 100, the count passed to parseSeries for command 8, alongside 1, 3 and
                // 8 for commands 0 to 2.
                result = parseSeries(input, offset, 0x0064);
                break;
            }

            case 9:
            {
                // Command 9 carries no decoded value; a packet that passes both checks yields the
                // single value 1.
                if (!hasHeader(input, offset, 3) || !verifyChecksum(input, offset))
                    return null;
                result = new short[1];

                result[0] = 0x01;
            }
            break;

            case 10:
                result = parseSingle(input, offset);
                break;

            case 11:
            {
                // Each of the three bytes keeps only its low 7 bits, so every result is 0 to 127.
                if (!hasHeader(input, offset, 5) || !verifyChecksum(input, offset))
                    return null;
                result = new short[3];
                result[0] = (short) (input[offset + 2] & 0x7F);
                result[1] = (short) (input[offset + 3] & 0x7F);
                result[2] = (short) (input[offset + 4] & 0x7F);
            }
            break;

            case 14:
            {
                // Command 14 is three decode7 pairs at offset+2/+3, +4/+5 and +6/+7.
                if (!hasHeader(input, offset, 8) || !verifyChecksum(input, offset))
                    return null;
                result = new short[3];

                int p = offset + 2;

                for (int i = 0; i < 3; i++) {
                    result[i] = (short) decode7(input[p + i * 2],
                            input[p + i * 2 + 1]);
                }
            }
            break;

            default:
                // Commands 12, 13 and 15, negative codes and anything above 31 fall through to the
                // null return. For 16 to 31 the checksum is verified once here for every sub-case,
                // and types with no case below, such as 16 or 20, leave result null.
                if (cmd >= 16 && cmd <= 31 && verifyChecksum(input, offset)) {
                    // packetType is the same byte as cmd, read again.
                    byte packetType = input[offset + 1];
                    result = null;

                    switch (packetType) {
                        case 18: {
                            result = null;

                            final int pos = offset;

                            // len counts the payload bytes after the length and command bytes.
                            // Example: a length byte of 6 gives len 4 and copies offset+2 to
                            // offset+5; a length byte of 2 or less yields null without a bounds
                            // check.
                            int len = (input[pos] & 0xFF) - 2;
                            short[] buff;
                            if (len > 0) {
                                if (!withinInput(input, pos, len + 2))
                                    return null;

                                buff = new short[len];
                                for (int i = 0; i < len; i++) {
                                    // Masking with 0xFF makes each value unsigned, 0 to 255.
                                    buff[i] = (short) (input[pos + 2 + i] & 0xFF);
                                }
                            } else buff = null;
                            result = buff;
                            break;
                        }

                        case 19:
                            if (!hasHeader(input, offset, 7))
                                return null;
                            result = new short[6];
                            result[0] = input[offset + 2];
                            result[1] = input[offset + 3];
                            result[2] = input[offset + 4];
                            result[3] = input[offset + 5];
                            // Byte offset+6 holds two fields, bits 0-1 and bits 4-6. Example: 0x53
                            // gives 3 and 5.
                            result[4] = (short) (input[offset + 6] & 0x3);
                            result[5] = (short) ((input[offset + 6] >> 4) & 0x7);

                            break;
                        case 21:
                            if (!hasHeader(input, offset, 5))
                                return null;
                            result = new short[1];
                            // Three 7-bit groups form one value, high group first. Example: 0x01,
                            // 0x02, 0x03 give 16384 + 256 + 3 = 16643. The cast to short keeps
                            // only the low 16 bits of the up-to-21-bit sum, so sums from 32768 up
                            // wrap.
                            result[0] = (short) ((input[offset + 2] & 0x7F) << 14 | (input[offset + 3] & 0x7F) << 7 | (input[offset + 4] & 0x7F));

                            break;
                        case 23:
                            if (!hasHeader(input, offset, 8))
                                return null;
                            result = new short[6];
                            result[0] = input[offset + 2];
                            result[1] = input[offset + 3];
                            result[2] = input[offset + 4];
                            result[3] = input[offset + 5];
                            result[4] = input[offset + 6];
                            result[5] = input[offset + 7];
                            break;
                        case 24:
                            if (!hasHeader(input, offset, 3))
                                return null;
                            result = new short[1];
                            result[0] = input[offset + 2];
                            break;
                        case 25: {
                            // Only the sub-type byte at offset+2 is bounds-checked here; each
                            // sub-type then checks its own full span, and sub-types other than 0,
                            // 1 and 2 leave result null.
                            if (!withinInput(input, offset, 3))
                                return null;
                            int subType = input[offset + 2];
                            switch (subType) {
                                case 0: {
                                    if (!withinInput(input, offset, 23))
                                        return null;
                                    result = new short[20];
                                    for (int i = 0; i < 20; i++) {
                                        // Each sample keeps its low 6 bits (0 to 63) and is
                                        // negated when EcgFrameCodec.isSignBitSet reports the
                                        // byte. Only negated samples are range-tested, so one
                                        // below -20 becomes 0 while positive values up to 63 pass.
                                        // Example: magnitude 37 with the sign bit gives 0, and
                                        // magnitude 12 gives -12.
                                        result[i] = (short) (input[offset + 3 + i] & 0x3F);
                                        if (EcgFrameCodec.isSignBitSet(input[offset + 3 + i])) {
                                            result[i] = (short) -result[i];
                                            if (result[i] < -20 || result[i] > 20)
                                                result[i] = 0;
                                        }


                                    }
                                    break;
                                }
                                case 1:
                                    // The sub-type 1 size is the length byte minus 3: 34 means 33
                                    // values and 22 means 21, and any other size returns null. The
                                    // span 4 + values reaches the last byte read, e.g. offset+36
                                    // for 33 values.
                                    int packetSize = (input[offset] & 0xFF) - 3;
                                    result = null;
                                    if (packetSize == 34)
                                        result = new short[33];
                                    else if (packetSize == 22)
                                        result = new short[21];
                                    if (result == null || !withinInput(input, offset, 4 + result.length))
                                        return null;

                                    for (int i = 0; i < 20; i++) {
                                        result[i] = (short) (input[offset + 3 + i] & 0x3F);
                                        if (EcgFrameCodec.isSignBitSet(input[offset + 3 + i])) {
                                            result[i] = (short) -result[i];
                                            if (result[i] < -20 || result[i] > 20)
                                                result[i] = 0;

                                        }

                                    }
                                    // Value 20 is a 14-bit number from the bytes at offset+23 and
                                    // offset+24, high 7 bits first; anything outside 800..1200
                                    // becomes 1000. Example: 0x07, 0x68 give 896 + 104 = 1000,
                                    // while 0x08, 0x00 give 1024 and stay.
                                    result[20] = (short) ((input[offset + 3 + 20] & 0x7f) << 7 | (input[offset + 3 + 21] & 0x7f));
                                    if (result[20] < 800 || result[20] > 1200)
                                        result[20] = 1000;
                                    // For the 33-value form, values 21 to 32 are raw signed bytes
                                    // from offset+25 to offset+36; the 21-value form skips the
                                    // loop.
                                    int index = 21;
                                    int pos = 22;
                                    while (index < result.length) {
                                        result[index++] = (short) input[offset + 3 + pos++];
                                    }
                                    break;
                                case 2: {
                                    // Sub-type 2 reads 50 samples at offset+3 to offset+52 with
                                    // the same sign and range rule as sub-type 0.
                                    if (!withinInput(input, offset, 53))
                                        return null;
                                    result = new short[50];

                                    for (int i = 0; i < 50; i++) {
                                        result[i] = (short) (input[offset + 3 + i] & 0x3F);
                                        if (EcgFrameCodec.isSignBitSet(input[offset + 3 + i])) {
                                            result[i] = (short) -result[i];
                                            if (result[i] < -20 || result[i] > 20)
                                                result[i] = 0;
                                        }
                                    }
                                    break;
                                }

                            }
                            break;
                        }
                        case 27:
                            if (!hasHeader(input, offset, 8))
                                return null;
                            result = new short[6];
                            // Command 27 keeps the low 7 bits of the six bytes at offset+2 to
                            // offset+7.
                            result[0] = (short) (input[offset + 2] & 0x7F);
                            result[1] = (short) (input[offset + 3] & 0x7F);
                            result[2] = (short) (input[offset + 4] & 0x7F);
                            result[3] = (short) (input[offset + 5] & 0x7F);
                            result[4] = (short) (input[offset + 6] & 0x7F);
                            result[5] = (short) (input[offset + 7] & 0x7F);
                            break;
                        case 29:
                            // Commands 24, 29 and 31 each return the one signed byte at offset+2.
                            if (!hasHeader(input, offset, 3))
                                return null;
                            result = new short[1];
                            result[0] = input[offset + 2];
                            break;
                        case 31:
                            if (!hasHeader(input, offset, 3))
                                return null;
                            result = new short[1];
                            result[0] = input[offset + 2];
                            break;

                    }
                    break;
                }
                // Reached only by commands outside 16..31 or a failed checksum; the break above
                // returns the 16..31 result.
                return null;
        }
        return result;
    }

    /**
     * True when count bytes starting at offset fit in input. Writing offset <= length - count
     * avoids the int overflow that offset + count could hit. Example: length 10, offset 4, count 6
     * passes and covers indices 4 to 9, while count 7 fails.
     */
    private static boolean withinInput(byte[] input, int offset, int count) {
        return offset >= 0 && count >= 0 && offset <= input.length - count;
    }

}
