/*
 * Drives UsbSerialController through the EcgUnit connection shadow under Robolectric. start()
 * wires the controller as the app does: a main-looper handler appends each message code to
 * messages, dataListener copies read bytes into received, and the test registers the controller's
 * detach and permission receivers. Tests then plug a unit in, connect, and check the open state,
 * the control transfers sent, the bytes returned and the messages posted. tearDown closes the
 * controller and nulls its singleton, so each test's getInstance builds a new one.
 */
package com.b.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnenex.stubs.EcgUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgUnit.Connection.class)
public class UsbSerialControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> messages = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private UsbSerialController controller;

    /** The controller as EcgMeasurement and UsbEcgDevice set it up. */
    private UsbSerialController start() {
        controller = UsbSerialController.getInstance(context);
        controller.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only the code is kept; tests assert the list in order, and codes appear only
                // after the main looper has been idled.
                messages.add(msg.what);
            }
        };
        controller.dataListener = (bytes, length) -> {
            // Bytes arrive while the test thread polls received.size(), so each write and the
            // final read lock received.
            synchronized (received) {
                received.write(bytes, 0, length);
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Unplug and permission broadcasts reach the controller only through these registrations.
        context.registerReceiver(controller.detachReceiver, filter);
        context.registerReceiver(controller.permissionReceiver,
                new IntentFilter(UsbScanner.getPermissionAction(context)));
        return controller;
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.close();
        Field instance = UsbSerialController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Without this, the next test's getInstance would hand back this closed controller instead
        // of a new one.
        instance.set(null, null);
    }

    @Test
    public void opensTheUnitMovesBytesBothWaysAndReportsUnplug() throws Exception {
        EcgUnit unit = EcgUnit.plugIn(context);
        start().connectAnyDevice();
        shadowOf(Looper.getMainLooper()).idle();
        // Connecting posts a single message, code 4, once the looper has run.
        assertEquals(Arrays.asList(4), messages);
        assertTrue(controller.isOpen());
        // 115200 baud (divisor 26), 8N1, no flow control
        List<String> sent = new ArrayList<>();
        // Each transfer is logged as its request in hex and its value in decimal; containsAll
        // ignores order and any further transfers.
        for (int[] c : unit.controlTransfers()) sent.add(Integer.toHexString(c[1]) + ":" + c[2]);
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("3:26", "4:8", "2:0")));

        byte[] getName = {(byte) 0xff, 3, 0x12, 0, 0x15};
        assertEquals(5, controller.write(getName));
        // The unit keeps each frame written to it; the first must be exactly the five bytes sent.
        assertArrayEquals(getName, unit.frames().get(0));
        byte[] expected = {(byte) 0xff, 13, 0x12, 'E', 'C', 'G', '-', 'S', 'T', 'A', 'N', 'D', 'I', 'N', 0x2c,
                (byte) 0xff, 3, 0x1f, 0, 0x22};
        // Waits at most 50 × 50 ms = 2.5 s and stops as soon as all 20 expected bytes are in.
        for (int i = 0; i < 50 && received.size() < expected.length; i++) Thread.sleep(50);
        synchronized (received) {
            assertArrayEquals(expected, received.toByteArray());
        }

        unit.unplug();
        // One second of looper time lets the detach broadcast run; it adds code 6 after 4 and
        // leaves the controller closed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(Arrays.asList(4, 6), messages);
        assertFalse(controller.isOpen());
    }

    @Test
    public void permissionBroadcastsGateConnecting() {
        EcgUnit.plugIn(context);
        start();
        Intent permission = new Intent(UsbScanner.getPermissionAction(context));
        // putExtra changes this same Intent, so the later broadcast carries granted = true in
        // place of false.
        context.sendBroadcast(permission.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        // After the refused grant connectAnyDevice opens nothing; it opens only once the granted
        // broadcast has been handled.
        controller.connectAnyDevice();
        assertFalse(controller.isOpen());
        context.sendBroadcast(permission.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        controller.connectAnyDevice();
        assertTrue(controller.isOpen());
    }

    /** The unit's interface held by another user: every claim fails. Counts the connections closed. */
    @Implements(UsbDeviceConnection.class)
    public static class HeldConnection extends EcgUnit.Connection {
        /**
         * Static, so it counts every close made under this shadow during the run.
         */
        static int closed;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return false;
        }

        @Implementation
        protected void close() {
            closed++;
        }
    }

    @Test
    @Config(shadows = HeldConnection.class)
    public void aScanThatCannotClaimTheInterfaceClosesItsConnection() {
        EcgUnit.plugIn(context);
        start().connectAnyDevice();
        controller.connectAnyDevice();
        assertFalse(controller.isOpen());
        // Each of the two scans opens a connection, fails the claim and closes it: two closes, and
        // nothing is left open.
        assertEquals(2, HeldConnection.closed);
    }
}
