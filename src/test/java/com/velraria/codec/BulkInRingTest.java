/*
 * Checks that bulk reads drop the two status bytes at the head of each USB packet, keep them in
 * device.status and return the 150 payload bytes unchanged and in order.
 */
package com.velraria.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.calnenex.stubs.EcgUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgUnit.Connection.class)
public class BulkInRingTest {

    @Test
    public void statusBytesOfEveryPacketAreDroppedAndKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EcgUnit unit = EcgUnit.plugIn(context);
        CodecConfig device = UsbErrors.check(context).open(context, unit.device);
        // Reading needs the device unstopped, the flag cleared and a semaphore permit released.
        device.setStopped(false);
        device.bulkIn.paused = false;
        device.bulkIn.pauseSemaphore.release();
        // 150 bytes arrive as three packets of 2 status bytes + 62, 62 and 26 bytes
        byte[] sent = new byte[150];
        // Each byte holds its own index, so any loss, duplicate or reordering shows in the
        // comparison.
        for (int i = 0; i < sent.length; i++) sent[i] = (byte) i;
        unit.send(sent);
        // Polls for up to about 2 s until all 150 bytes are buffered.
        for (int i = 0; i < 100 && device.available() < sent.length; i++) Thread.sleep(20);
        assertEquals(sent.length, device.available());
        byte[] got = new byte[sent.length];
        // One read drains everything, after which nothing is left available.
        assertEquals(sent.length, device.read(got, got.length));
        assertArrayEquals(sent, got);
        assertEquals(0, device.available());
        // The status bytes are kept rather than lost, and lineStatus is expected as 0x60.
        assertEquals(0x60, device.status.lineStatus);
        device.close();
    }
}
