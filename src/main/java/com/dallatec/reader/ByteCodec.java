/*
 * Static helpers that convert long, int and short values to and from little-endian byte arrays,
 * where byte 0 holds the lowest eight bits.
 */
package com.dallatec.reader;

public final class ByteCodec {
    private static byte[] longToBytes(long n) {
        return new byte[]{
                new Long((n >> 0) & 0xff).byteValue(),
                new Long((n >> 8) & 0xff).byteValue(),
                new Long((n >> 16) & 0xff).byteValue(),
                new Long((n >> 24) & 0xff).byteValue(),
                new Long((n >> 32) & 0xff).byteValue(),
                new Long((n >> 40) & 0xff).byteValue(),
                new Long((n >> 48) & 0xff).byteValue(),
                new Long((n >> 56) & 0xff).byteValue(),
        };
    }

    private static long bytesToLong(byte[] bytes) {
        // Each byte is masked with 0xffL before shifting, so a negative byte cannot sign-extend
        // into the higher bits; {0xFF, 0x01, 0, 0, 0, 0, 0, 0} gives 511. The array must hold at
        // least eight bytes.
        return (0xffL & (long) bytes[0]) |
                (0xffL & (long) bytes[1]) << 8 |
                (0xffL & (long) bytes[2]) << 16 |
                (0xffL & (long) bytes[3]) << 24 |
                (0xffL & (long) bytes[4]) << 32 |
                (0xffL & (long) bytes[5]) << 40 |
                (0xffL & (long) bytes[6]) << 48 |
                (0xffL & (long) bytes[7]) << 56;
    }

    private static byte[] intToBytes(int n) {
        return new byte[]{
                new Integer((n >> 0) & 0xff).byteValue(),
                new Integer((n >> 8) & 0xff).byteValue(),
                new Integer((n >> 16) & 0xff).byteValue(),
                new Integer((n >> 24) & 0xff).byteValue()
        };
    }

    private static int bytesToInt(byte[] bytes) {
        return 0xff & bytes[0] |
                (0xff & bytes[1]) << 8 |
                (0xff & bytes[2]) << 16 |
                (0xff & bytes[3]) << 24;
    }

    /**
     * Only the low 16 bits are encoded, so 0x1234 gives {0x34, 0x12}.
     */
    private static byte[] shortToBytes(short n) {
        return new byte[] {
                new Integer((n >> 0) & 0xff).byteValue(),
                new Integer((n >> 8) & 0xff).byteValue() };
    }

    private static short bytesToShort(byte[] bytes) {
        // The final cast keeps the sign: {0x00, 0x80} gives -32768, while {0x34, 0x12} gives
        // 0x1234.
        return (short) (0xff & bytes[0] | (0xff & (short) bytes[1]) << 8 );
    }
}
