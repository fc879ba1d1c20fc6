package com.dallatec.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.b.usb.UsbSerialController;
import com.calnenex.stubs.EcgUnit;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgUnit.Connection.class)
public class UsbEcgDeviceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private UsbEcgDevice device;

    @After
    public void tearDown() throws Exception {
        device.onReset();
        Field instance = UsbSerialController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void commandsAreResentUntilAcknowledgedOrTimedOut() {
        EcgUnit unit = EcgUnit.plugIn(context);
        device = new UsbEcgDevice(context);
        assertFalse(device.sendCommand16());
        device.transport.connectAnyDevice();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(device.sendCommand16());
        assertArrayEquals(new byte[]{(byte) 0xFF, 3, 0x10, 0, 0x13}, unit.frames().get(0));

        unit.setAcknowledging(false);
        int sent = unit.frames().size();
        long start = System.currentTimeMillis();
        assertFalse(device.sendCommand16());
        assertTrue(System.currentTimeMillis() - start >= UsbEcgDevice.ACK_TIMEOUT_MS);
        // Resent every RETRY_DELAY_MS within the window.
        assertTrue(unit.frames().size() - sent >= 2);
    }
}
