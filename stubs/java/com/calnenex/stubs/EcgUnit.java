package com.calnenex.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the USB ECG unit behind its FT-X USB serial chip (VID 0x0403, PID 0x6015), for
 * Robolectric only. The unit is a device and is not rebuilt: this plays it at the USB boundary.
 *
 * Use:
 * <pre>
 * &#64;Config(shadows = EcgUnit.Connection.class)         // on the test class
 * EcgUnit unit = EcgUnit.plugIn(context);  // attaches it to ShadowUsbManager, permission granted
 * unit.setHeartRate(72);                   // beats per minute of the synthetic ECG (default 60)
 * unit.setAcknowledging(false);            // stop sending ACKs (FF 03 1F 00 22); default true
 * unit.setLabel("X09BADLABEL1");           // calibration-page label (12 ASCII); default U09STANDIN01
 * unit.send(bytes);                        // queue raw bytes for the host, as the unit would send
 * unit.frames();                           // the frames the host wrote (bulk OUT), each FF LEN CMD .. CS
 * unit.controlTransfers();                 // {requestType, request, value, index} of each control transfer
 *                                          // (0x91 writes and 0x90 reads a word of its 256-word EEPROM, blank 0)
 * unit.isStreaming();                      // whether ECG_1 frames are being sent
 * unit.unplug();                           // detach: removed from UsbManager, DETACHED broadcast, transfers fail
 * unit.device                              // its UsbDevice (one interface, bulk IN 0x81 + bulk OUT 0x02, 64 bytes)
 * </pre>
 * A shadowed connection talks to the unit last plugged in when it first transfers, and stays with
 * it. UsbSerialController is a singleton: after each test close() it and clear its static field
 * "instance" by reflection (see UsbSerialControllerTest.tearDown).
 *
 * On the wire (115200 8N1, frames FF LEN CMD payload CS) it acknowledges every command with
 * FF 03 1F 00 22, sending any data reply first; it answers 0x12 with its name, 0x13 with
 * configuration type 3 (ECG_1) at rate code 4 (500 Hz), 0x1A with the calibration page (sub-type 1,
 * offsets 0, gain 1000, the label), 0x17 with the clock, 0x15/0x18/0x1B/0x1D with zeros. It streams
 * ECG_1 frames at 500 Hz from the moment its calibration page has been read or 0x1D 00 is received,
 * until 0x1D 02 or unplug. Bulk IN returns, like the chip, the two status bytes 01 60 at the start
 * of every 64-byte packet, and those two bytes alone after a 16 ms latency when it has nothing to
 * send.
 */
public final class EcgUnit {

    public static final String NAME = "ECG-STANDIN";
    private static final int RATE = 500;
    private static final int PACKET = 64;
    private static final byte[] STATUS = {0x01, 0x60};
    private static volatile EcgUnit current;

    public final UsbDevice device;
    private final Context context;
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private final List<byte[]> frames = new ArrayList<>();
    private final List<int[]> controls = new ArrayList<>();
    private final int[] eeprom = new int[256];
    private boolean acknowledging = true;
    private String label = "U09STANDIN01";
    private int heartRate = 60;
    private boolean plugged = true;
    private boolean streaming;
    private long streamStartNs;
    private long samplesSent;
    private double phase;

    private EcgUnit(Context context, UsbDevice device) {
        this.context = context.getApplicationContext();
        this.device = device;
    }

    /** Attaches a new unit to ShadowUsbManager with permission granted and makes it current. */
    public static EcgUnit plugIn(Context context) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xff, 0xff, 0xff);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 45);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6015, 0, 0, 0,
                "FTDI", "FT230X Basic UART", "10.00", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "STANDIN1";
                    }
                });
        EcgUnit unit = new EcgUnit(context, device);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        current = unit;
        return unit;
    }

    /** Detaches the unit: transfers fail from now on and ACTION_USB_DEVICE_DETACHED is sent. */
    public void unplug() {
        synchronized (this) {
            plugged = false;
            streaming = false;
        }
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public synchronized void setHeartRate(int beatsPerMinute) {
        heartRate = beatsPerMinute;
    }

    public synchronized void setAcknowledging(boolean acknowledging) {
        this.acknowledging = acknowledging;
    }

    public synchronized void setLabel(String label) {
        this.label = label;
    }

    public synchronized void send(byte[] bytes) {
        toHost.write(bytes, 0, bytes.length);
    }

    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    public synchronized List<int[]> controlTransfers() {
        return new ArrayList<>(controls);
    }

    public synchronized boolean isStreaming() {
        return streaming;
    }

    private synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (!plugged) return -1;
        controls.add(new int[]{requestType, request, value, index});
        if (request == 0x91) eeprom[index & 0xff] = value & 0xffff; // EEPROM word write
        if ((requestType & UsbConstants.USB_DIR_IN) != 0 && buffer != null && length > 0) {
            if (request == 0x90 && length >= 2) { // EEPROM word read, low byte first
                buffer[0] = (byte) eeprom[index & 0xff];
                buffer[1] = (byte) (eeprom[index & 0xff] >> 8);
            } else {
                buffer[0] = 16; // the other IN request the host makes reads the latency timer
            }
        }
        return length;
    }

    private int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return receive(buffer, offset, length);
        }
        long until = System.currentTimeMillis() + 16;
        while (true) {
            synchronized (this) {
                // Unplugged, it fails after the same latency, so a reader left on it does not spin.
                boolean due = System.currentTimeMillis() >= until;
                if (!plugged) {
                    if (due) return -1;
                } else {
                    addSamples();
                    if (toHost.size() > 0 || due) return packets(buffer, offset, length);
                }
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }

    /** Moves queued bytes into FT-X packets: 2 status bytes and up to 62 data bytes each. */
    private int packets(byte[] buffer, int offset, int length) {
        byte[] queued = toHost.toByteArray();
        int used = 0;
        int n = 0;
        do {
            System.arraycopy(STATUS, 0, buffer, offset + n, 2);
            int chunk = Math.min(Math.min(PACKET - 2, length - n - 2), queued.length - used);
            System.arraycopy(queued, used, buffer, offset + n + 2, chunk);
            used += chunk;
            n += 2 + chunk;
        } while (used < queued.length && length - n >= PACKET);
        toHost.reset();
        toHost.write(queued, used, queued.length - used);
        return n;
    }

    private synchronized int receive(byte[] buffer, int offset, int length) {
        if (!plugged) return -1;
        fromHost.write(buffer, offset, length);
        byte[] in = fromHost.toByteArray();
        int start = 0;
        while (start < in.length) {
            if ((in[start] & 0xff) != 0xff) {
                start++;
                continue;
            }
            if (start + 2 > in.length || start + (in[start + 1] & 0xff) + 2 > in.length) break;
            int end = start + (in[start + 1] & 0xff) + 2;
            byte[] frame = java.util.Arrays.copyOfRange(in, start, end);
            frames.add(frame);
            answer(frame);
            start = end;
        }
        fromHost.reset();
        fromHost.write(in, start, in.length - start);
        return length;
    }

    private void answer(byte[] frame) {
        if (frame.length < 4) return;
        int sub = frame.length > 4 ? frame[3] & 0xff : 0;
        switch (frame[2] & 0xff) {
            case 0x12:
                reply(0x12, label(NAME));
                break;
            case 0x13:
                reply(0x13, 3, 4, 0, 0, 0x12);
                break;
            case 0x15:
                reply(0x15, 0, 0, 0);
                return;
            case 0x17:
                Calendar now = Calendar.getInstance();
                reply(0x17, now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1,
                        now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                return;
            case 0x18:
                reply(0x18, 0);
                return;
            case 0x1A:
                int[] page = new int[35];
                page[0] = 1;
                page[21] = 1000 >> 7;
                page[22] = 1000 & 0x7f;
                int[] text = label(label);
                System.arraycopy(text, 0, page, 23, Math.min(12, text.length));
                reply(0x19, page);
                startStreaming();
                break;
            case 0x1B:
                reply(0x1B, 0, 0, 0, 0, 0, 0);
                return;
            case 0x1D:
                reply(0x1D, 0);
                if (sub == 0) startStreaming();
                if (sub == 2) streaming = false;
                break;
            case 0x10:
            case 0x16:
            case 0x19:
            case 0x1C:
                break;
            default:
                return;
        }
        if (acknowledging) reply(0x1F, 0);
    }

    private static int[] label(String text) {
        int[] bytes = new int[text.length()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = text.charAt(i) & 0x7f;
        return bytes;
    }

    /** Queues FF LEN CMD payload CS, LEN = payload + 2, CS = sum from LEN on, 0xFF sent as 0xFE. */
    private void reply(int command, int... payload) {
        int length = payload.length + 2;
        int sum = length + command;
        toHost.write(0xff);
        toHost.write(length);
        toHost.write(command);
        for (int b : payload) {
            toHost.write(b);
            sum += b;
        }
        toHost.write((sum & 0xff) == 0xff ? 0xfe : sum & 0xff);
    }

    private void startStreaming() {
        if (streaming) return;
        streaming = true;
        streamStartNs = System.nanoTime();
        samplesSent = 0;
    }

    /** Queues one ECG_1 frame for each 1/500 s passed since streaming began. */
    private void addSamples() {
        if (!streaming) return;
        long due = (System.nanoTime() - streamStartNs) * RATE / 1_000_000_000L;
        for (; samplesSent < due; samplesSent++) {
            int x = sample() + 2048;
            reply(0x00, (x >> 7) & 0x1f, x & 0x7f);
        }
    }

    /** Next sample of a synthetic lead-I ECG (P, QRS, T waves) at the set heart rate. */
    private int sample() {
        double rr = 60.0 / heartRate;
        phase += 1.0 / (RATE * rr);
        if (phase >= 1) phase -= 1;
        double t = phase * rr / Math.min(1, rr / 0.8);
        double v = wave(t, 0.10, 0.025, 50) + wave(t, 0.19, 0.008, -60) + wave(t, 0.21, 0.01, 500)
                + wave(t, 0.23, 0.01, -100) + wave(t, 0.45, 0.05, 120);
        return (int) Math.round(v);
    }

    private static double wave(double t, double at, double width, double height) {
        double d = (t - at) / width;
        return height * Math.exp(-d * d / 2);
    }

    /**
     * Shadow of every UsbDeviceConnection: its transfers go to the unit that was current at its
     * first transfer, so a connection left open on an unplugged unit never reads the next one.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private EcgUnit unit;

        private EcgUnit unit() {
            if (unit == null) unit = current;
            return unit;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                      int length, int timeout) {
            return unit().control(requestType, request, value, index, buffer, length);
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                      int offset, int length, int timeout) {
            return unit().control(requestType, request, value, index, buffer, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return unit().bulk(endpoint, buffer, 0, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            return unit().bulk(endpoint, buffer, offset, length);
        }
    }
}
