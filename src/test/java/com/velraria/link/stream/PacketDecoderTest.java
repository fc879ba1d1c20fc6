/*
 * Tests the stream layer: the frame layout and checksum from EcgFrameCodec.buildFrame,
 * PacketDecoder.parseStatus on each value encoding, the ranges LeadConfig.parseConfig accepts, and
 * ThreadedChunkBuffer ending its old consumer on restart. The bytes helper is public and static
 * and is reused by DeviceControllerTest.
 */
package com.velraria.link.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class PacketDecoderTest {
    /**
     * Keeps the low 8 bits of each int so hex literals above 0x7F can be written without casts.
     */
    public static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    /** Decodes from the length byte of a frame built by the host's own framing. */
    static short[] decode(int cmd, byte[] payload) {
        // Offset 1 skips the FF sync byte.
        return new PacketDecoder().parseStatus(EcgFrameCodec.buildFrame((byte) cmd, payload), 1);
    }

    @Test
    public void framesCarryTheirChecksumAndAvoidTheSyncByte() {
        // Layout is FF, length, command, payload, checksum: 03+13+00 = 16.
        assertArrayEquals(bytes(0xFF, 0x03, 0x13, 0x00, 0x16), EcgFrameCodec.buildFrame((byte) 0x13, new byte[1]));
        // 03 + 10 + EC sums to FF, which is sent as FE.
        assertArrayEquals(bytes(0xFF, 0x03, 0x10, 0xEC, 0xFE), EcgFrameCodec.buildFrame((byte) 0x10, bytes(0xEC)));
        // The checksum should be 04+00+0F+1C = 2F, so 30 makes the frame null.
        byte[] bad = bytes(0xFF, 0x04, 0x00, 0x0F, 0x1C, 0x30);
        assertNull(new PacketDecoder().parseStatus(bad, 1));
        // A length that does not match the type's size is refused.
        assertNull(new PacketDecoder().parseStatus(bytes(0xFF, 0x05, 0x00, 0x0F, 0x1C, 0x00, 0x30), 1));
    }

    @Test
    public void decodesTheValueEncodings() {
        // v12: value + 2048 in 5 + 7 bits.
        assertArrayEquals(new short[]{-100, 2047, -2048}, decode(1, bytes(0x0F, 0x1C, 0x1F, 0x7F, 0x00, 0x00)));
        // status, v14 temperature code, three u10 accelerometer values.
        assertArrayEquals(new short[]{-3, 3650, 1023, 0, 130}, decode(6, bytes(0xFD, 0x1C, 0x42, 0x07, 0x7F, 0x00, 0x00, 0x01, 0x02)));
        // Calibration page: bit 6 is the sign of a 6-bit offset, the gain is v14 (else 1000), then the label.
        byte[] page = new byte[35];
        // Byte 0 selects the page kind: 1 here for calibration, 2 below for a wave page.
        page[0] = 1;
        // 0x45 has bit 6 set and 5 below it, so it reads -5, while 0x05 reads 5.
        page[1] = 0x45;
        page[2] = 0x05;
        page[3] = 0x55;
        // 0x07,0x68 is 7*128+104 = 1000; setting the first byte to 0x01 gives 232, which also
        // decodes as 1000.
        page[21] = 0x07;
        page[22] = 0x68;
        for (int i = 0; i < 12; i++) {
            page[23 + i] = (byte) "U09ABCDEFGHI".charAt(i);
        }
        short[] values = decode(0x19, page);
        // 20 values, the gain and one short for each of the 12 label characters make 33.
        assertEquals(33, values.length);
        assertEquals(-5, values[0]);
        assertEquals(5, values[1]);
        assertEquals(0, values[2]);
        assertEquals(1000, values[20]);
        assertEquals('U', values[21]);
        page[21] = 0x01;
        assertEquals(1000, decode(0x19, page)[20]);
        byte[] wave = new byte[51];
        wave[0] = 2;
        wave[1] = 0x45;
        wave[2] = 0x05;
        short[] samples = decode(0x19, wave);
        assertEquals(-5, samples[0]);
        assertEquals(5, samples[1]);
        // Configuration: four bytes, then model in bits 0-1 and sequence in bits 4-6 of the fifth.
        assertArrayEquals(new short[]{3, 4, 0, 0, 2, 5}, decode(0x13, bytes(3, 4, 0, 0, 0x56)));
    }

    @Test
    public void parsesTheLeadConfiguration() {
        LeadConfig config = new LeadConfig();
        // Lead code 3, rate 4 and gain code 0 give one lead at 500 Hz and gain 200, with 8 MB and
        // 256-byte pages.
        assertTrue(config.parseConfig(new short[]{3, 4, 0, 0, 2, 0}));
        assertEquals(1, config.leadCount);
        assertEquals(500, config.sampleRate);
        assertEquals(200, config.gain);
        assertEquals(8, config.storageMb);
        assertEquals(256, config.pageBytes);
        assertFalse(config.filtered);
        assertTrue(config.parseConfig(new short[]{2, 4, 0, 0, 0, 0}));
        assertEquals(8, config.leadCount);
        assertTrue(config.filtered);
        // Each refusal changes one field from an accepted set: lead code 11, rate code 6 and gain
        // code 4.
        assertFalse(config.parseConfig(new short[]{11, 4, 0, 0, 0, 0}));
        assertFalse(config.parseConfig(new short[]{3, 6, 0, 0, 0, 0}));
        assertFalse(config.parseConfig(new short[]{3, 4, 4, 0, 0, 0}));
    }

    @Test
    public void aRestartWhileTheReceiverRunsEndsTheOldConsumer() throws Exception {
        // The constructor is private, so it is reached by reflection with a capacity of 4 and a
        // name.
        Constructor<ThreadedChunkBuffer> constructor = ThreadedChunkBuffer.class.getDeclaredConstructor(int.class, String.class);
        constructor.setAccessible(true);
        ThreadedChunkBuffer buffer = constructor.newInstance(4, "test");
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread[] first = new Thread[1];
        // Only the first delivery blocks, recording the consumer thread and holding it inside the
        // receiver until released.
        buffer.setReceiver((data, len) -> {
            if (first[0] == null) {
                first[0] = Thread.currentThread();
                inside.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        buffer.start();
        buffer.write(bytes(1), 1);
        inside.await();
        // Stop and start happen while the old consumer is still inside the receiver; once released
        // it must exit within 2 s.
        buffer.stop();
        buffer.start();
        release.countDown();
        first[0].join(2000);
        // Liveness is read before the final stop so that stop cannot end the old thread and hide a
        // failure.
        boolean oldStillRuns = first[0].isAlive();
        buffer.stop();
        assertFalse(oldStillRuns);
    }
}
