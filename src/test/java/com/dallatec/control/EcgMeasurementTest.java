/*
 * Runs EcgMeasurement against a simulated unit plugged in under Robolectric. It checks the handler
 * messages posted while the unit is identified, the configuration derived from a configuration
 * frame, how temperature codes are corrected, and how a unit that never acknowledges or carries
 * another label is reported. connect makes an EcgProcessor the engine, installs a handler that
 * records every message, and pumps the main looper until a 1003 message arrives. tearDown releases
 * the measurement, restores the acknowledgement timeout and nulls three singleton instance fields,
 * so each test starts with nothing left from the previous one.
 */
package com.dallatec.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.b.usb.UsbSerialController;
import com.calnenex.osdk.EcgManager;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.calnenex.stubs.EcgUnit;
import com.dallatec.control2.DeviceController;
import com.dallatec.model.Leads;
import com.monitor.ecg.DeviceConfig;
import com.velraria.link.stream.EcgFrameCodec;
import com.velraria.session.EcgProcessor;
import com.velraria.session.Listeners;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgUnit.Connection.class)
public class EcgMeasurementTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each handler message is recorded as "what:arg1:arg2", so whole sequences can be compared as
     * one string.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Only messages that carry an object are collected here; the first is read as the
     * DeviceConfig.
     */
    private final List<Object> configs = new ArrayList<>();
    private EcgMeasurement measurement;

    /** Wired as the SDK wires it: the processor as engine, a handler for the 100x messages. */
    private EcgProcessor connect(EcgUnit unit) throws Exception {
        measurement = newMeasurement();
        EcgProcessor processor = new EcgProcessor();
        // The processor is installed before connecting, and the first test later reads its buffer
        // to count the samples that arrived.
        measurement.engine = processor;
        measurement.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what + ":" + msg.arg1 + ":" + msg.arg2);
                if (msg.obj != null) configs.add(msg.obj);
            }
        });
        measurement.registerUsbReceivers();
        measurement.connectUsb();
        // Messages reach handleMessage only when the main looper is idled, so the loop idles and
        // sleeps for up to 200 rounds of 50 ms, about 10 s, stopping once any "1003:" entry is
        // present.
        for (int i = 0; i < 200 && !messages.toString().contains("1003:"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
        return processor;
    }

    /** EcgMeasurement takes the context the SDK was started with. */
    private EcgMeasurement newMeasurement() throws Exception {
        // Both fields are private, so reflection is used; this engine field belongs to the
        // EcgOpenApiHelper singleton and is unrelated to measurement.engine.
        Field engine = EcgOpenApiHelper.class.getDeclaredField("engine");
        engine.setAccessible(true);
        Object manager = engine.get(EcgOpenApiHelper.getInstance());
        Field appContext = manager.getClass().getDeclaredField("context");
        appContext.setAccessible(true);
        appContext.set(manager, context);
        return new EcgMeasurement();
    }

    /**
     * Wraps InterruptedException in a RuntimeException so callers need not declare it.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void tearDown() throws Exception {
        measurement.release();
        // Tests raise this static timeout, so it is put back to 300 ms before the next test runs.
        DeviceController.ACK_TIMEOUT_MS = 300;
        // Drains messages posted during release before the singletons are cleared.
        shadowOf(Looper.getMainLooper()).idle();
        // A new process for the next test: no singletons left.
        for (Class<?> type : new Class<?>[]{UsbSerialController.class, EcgOpenApiHelper.class, EcgManager.class}) {
            // Each of the three classes must declare a static field named instance; otherwise
            // getDeclaredField throws and the teardown fails.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void identifiesTheUnitAndFeedsItsEcgToTheEngine() throws Exception {
        EcgUnit unit = EcgUnit.plugIn(context);
        // A wider window than the 300 ms default, for a loaded test machine.
        DeviceController.ACK_TIMEOUT_MS = 2000;
        EcgProcessor processor = connect(unit);
        // The full sequence is pinned: 1002 with 1, 1001 with 2, 1004, then 1003 with arg1 1 for a
        // unit that became ready.
        assertEquals("[1002:1:0, 1001:2:0, 1004:0:0, 1003:1:0]", messages.toString());
        DeviceConfig config = (DeviceConfig) configs.get(0);
        assertEquals(Leads.EcgType.ECG_1, config.ecgType);
        assertEquals(500, config.sampleRate);
        assertEquals("U09STANDIN01", measurement.getName());
        // The checkpoint timestamp advances with the samples received, so its change over 2 s
        // counts samples: about 1000 at 500 Hz, with 800 to 1200 allowed for timing jitter.
        long before = processor.buffer.nextCheckpoint().timestamp;
        sleep(2000);
        long samples = processor.buffer.nextCheckpoint().timestamp - before;
        assertTrue("samples in 2 s: " + samples, samples > 800 && samples < 1200);
    }

    @Test
    public void mapsTheConfigurationAndCorrectsTemperatureCodes() throws Exception {
        measurement = newMeasurement();
        final List<Short> temperatures = new ArrayList<>();
        measurement.engine = new Listeners.CombinedListener() {
            public void onShort(short value) { temperatures.add(value); }
            public void onTriple(short a, short b, short c) { }
            public void onIntEvent(int value) { }
            public void onSamples(short[] samples) { }
            public void onReset() { }
        };
        // 8 leads, rate code 4, gain code 0, flash code 1, model 0, sequence 1
        receive(0x13, 2, 4, 0, 1, 0x10);
        // deviceInfo is asserted straight after receive, so the frame is handled synchronously on
        // the calling thread.
        DeviceConfig config = measurement.deviceInfo;
        assertEquals(Leads.EcgType.ECG_8, config.ecgType);
        assertEquals(500, config.sampleRate);
        // Flash code 1 gives 16 MB, where code 0 gives 8 MB in PacketDecoderTest.
        assertEquals(16, config.storageMb);
        assertEquals(1, config.recordCount);
        // The temperature correction reads these arrays, so they are seeded with the values the
        // expected outputs below depend on.
        measurement.processor.header = new short[20];
        measurement.processor.header[0] = -2;
        measurement.processor.header[5] = 3;
        measurement.processor.pageData = new short[30];
        measurement.processor.pageData[22] = -4;
        for (int code : new int[]{300, 249, 451, 3725, 3801, 100, 501}) {
            // Each code goes out as command 4 with 0, the high bits and the low 7 bits, e.g. 300
            // is sent as 0, 2, 44.
            receive(4, 0, code >> 7, code & 0x7F);
        }
        // Outputs come in send order: 300 becomes 303 and 3725 becomes 3721, while 100 and 501
        // both come out as 501.
        assertEquals("[303, 248, 450, 3721, 3800, 501, 501]", temperatures.toString());
    }

    private void receive(int cmd, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) payload[i];
        // Payload ints are cut to their low byte, then framed by the host's own codec and handed
        // whole to the device's receive.
        byte[] frame = EcgFrameCodec.buildFrame((byte) cmd, bytes);
        measurement.device.receive(frame, frame.length);
    }

    @Test
    public void reportsAUnitThatDoesNotAcknowledgeOrHasAnotherLabel() throws Exception {
        EcgUnit unit = EcgUnit.plugIn(context);
        // With acknowledgement off, every command the measurement sends waits out ACK_TIMEOUT_MS.
        unit.setAcknowledging(false);
        connect(unit);
        // Without ACKs every command times out, resent meanwhile, and the unit is not ready: error 0
        // when its configuration reply got through all the same, -1 when not.
        assertEquals(3, messages.size());
        assertTrue(messages.toString(), messages.toString().startsWith("[1002:1:0, 1001:2:0, 1003:0:"));
        int probes = 0;
        // Index 2 of a frame is the command byte after the FF sync and the length byte, so this
        // counts the 0x10 frames the host sent; more than three shows they were resent.
        for (byte[] frame : unit.frames()) if (frame[2] == 0x10) probes++;
        assertTrue("probes sent: " + probes, probes > 3);
        // Resets the state in the middle of the test before a second unit is connected; the @After
        // method runs it again at the end.
        tearDown();
        messages.clear();
        unit = EcgUnit.plugIn(context);
        unit.setLabel("X09BADLABEL1");
        // tearDown put the timeout back to 300 ms, so it is widened again for this connection.
        DeviceController.ACK_TIMEOUT_MS = 2000;
        connect(unit);
        // With a label the measurement does not accept, the unit is configured (1004) but ends as
        // not ready with arg2 -2.
        assertEquals("[1002:1:0, 1001:2:0, 1004:0:0, 1003:0:-2]", messages.toString());
    }
}
