/*
 * Feeds DeviceController one byte stream spread over three receive calls, holding junk, a frame
 * with a wrong checksum, a sync byte in the middle of a frame and a frame split across calls. A
 * proxy of DeviceCommands records which decoded frames reach deviceInput.
 */
package com.dallatec.control2;

import static org.junit.Assert.assertEquals;
import static com.velraria.link.stream.PacketDecoderTest.bytes;

import com.velraria.protocol.DeviceCommands;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {
    @Test
    public void reassemblesFramesAndResyncsPastJunk() {
        final List<String> calls = new ArrayList<>();
        // The anonymous subclass stubs the abstract members so the controller only parses.
        DeviceController controller = new DeviceController(RuntimeEnvironment.getApplication()) {
            public boolean isConnected() { return false; }
            public boolean isReady() { return false; }
            public void onDeviceData(byte[] data) { }
            public void onReset() { }
        };
        // Records each call as its method name and arguments, printing short arrays by content so
        // they can be compared as strings.
        InvocationHandler record = (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                call.append(' ').append(arg instanceof short[] ? java.util.Arrays.toString((short[]) arg) : arg);
            }
            calls.add(call.toString());
            return null;
        };
        controller.deviceInput = (DeviceCommands) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DeviceCommands.class}, record);
        // The checksum is the sum of length, command and payload: 04+00+0F+1C = 2F; the value
        // 0x0F,0x1C decodes as 1948-2048 = -100.
        byte[] ecg = bytes(0xFF, 0x04, 0x00, 0x0F, 0x1C, 0x2F);
        // 01 02 is junk, the first frame is valid, the second ends in 30 and is dropped, and the
        // third restarts at its second FF and is valid; FF 05 04 01 is completed by the next call.
        byte[] first = bytes(0x01, 0x02,
                0xFF, 0x04, 0x00, 0x0F, 0x1C, 0x2F,
                0xFF, 0x04, 0x00, 0x0F, 0x1C, 0x30,
                0xFF, 0x04, 0xFF, 0x04, 0x00, 0x0F, 0x1C, 0x2F,
                0xFF, 0x05, 0x04, 0x01);
        controller.receive(first, first.length);
        // Completes the split frame: 05+04+01+02+6D = 79, and 02,6D decodes as 2*128+109 = 365,
        // giving sendBlock 4 [1, 365].
        controller.receive(bytes(0x02, 0x6D, 0x79), 3);
        controller.receive(ecg, ecg.length);
        assertEquals(4, calls.size());
        assertEquals("sendConfig [-100]", calls.get(0));
        assertEquals("sendConfig [-100]", calls.get(1));
        assertEquals("sendBlock 4 [1, 365]", calls.get(2));
        assertEquals("sendConfig [-100]", calls.get(3));
    }
}
