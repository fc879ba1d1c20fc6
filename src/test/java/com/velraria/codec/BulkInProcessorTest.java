/*
 * Opens a simulated unit and checks that the "BulkInProcessor" thread started for it ends in two
 * situations. One is when the device is closed while the thread waits for ring space; the other is
 * when writing to the pipe's sink fails, without the write being flagged in the pipe's events.
 */
package com.velraria.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.calnenex.stubs.EcgUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgUnit.Connection.class)
public class BulkInProcessorTest {

    private EcgUnit unit;
    private CodecConfig device;
    private Thread processor;

    /** Opens the unit, keeps its new processor thread and starts reading. */
    @Before
    public void open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        unit = EcgUnit.plugIn(context);
        // Threads are listed before and after open so the new processor thread can be found by
        // name; if none matches, processor stays null.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        device = UsbErrors.check(context).open(context, unit.device);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("BulkInProcessor") && !before.contains(thread)) processor = thread;
        }
        // Reading needs both the flag cleared and a permit on the semaphore the processor waits
        // on.
        device.bulkIn.paused = false;
        device.bulkIn.pauseSemaphore.release();
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void closeEndsTheProcessorWhileItWaitsForRingSpace() throws Exception {
        // A 100-byte ring with 300 bytes sent forces the processor to wait for space; the loop
        // polls for up to about 2 s until it does.
        device.timing.ringSize = 100;
        unit.send(new byte[300]);
        BulkPipe pipe = device.bulkIn.pipe;
        for (int i = 0; i < 100 && !pipe.waitingForSpace; i++) Thread.sleep(20);
        device.close();
        processor.join(2000);
        assertFalse(processor.isAlive());
    }

    @Test
    public void failedSinkWriteIsNotReportedAsDataWritten() throws Exception {
        BulkPipe pipe = device.bulkIn.pipe;
        // The sink is closed before data arrives, so the processor's first write to it fails.
        pipe.sink.close();
        unit.send(new byte[10]);
        processor.join(2000);
        assertFalse(processor.isAlive());
        // Bit 0 of events must stay clear after the failed write.
        assertEquals(0, pipe.events & 1);
    }
}
