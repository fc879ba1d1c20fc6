package com.velraria.codec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One interface of a USB serial chip. open() claims it and starts the bulk-IN worker paused, so
 * the caller's first resume starts the reading; read() and available() serve the bytes the worker
 * put in the pipe, without the chip's status bytes.
 */
public class CodecConfig {

    public static final class DeviceInfo {
        /** Chip type: 0 BM, 1 AM, 6 2232H, 7 4232H, 8 232H, 9 X series. */
        public int type;
        /** The last line-configuration word sent (data bits, parity, stop bits). */
        public short lineConfig;
        /** The chip's release number, kept in EEPROM word 3. */
        public short releaseNumber;
    }

    static final class Timing {
        int bufferCount = 16;
        int chunkSize = 16384;
        int ringSize = 65536;
        int timeoutMs = 5000;
    }

    static final class Status {
        short modemStatus;
        short lineStatus;
    }

    public UsbDeviceConnection connection;
    public int interfaceId;
    public final DeviceInfo deviceInfo = new DeviceInfo();
    public BulkInThread bulkIn;
    final Timing timing = new Timing();
    final Status status = new Status();

    private final Context context;
    private final UsbManager manager;
    private final UsbDevice usbDevice;
    private final UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private BulkPipe pipe;
    private Thread bulkInWorker;
    private Thread processorThread;
    private boolean stopped;

    /** Closes this device when its unit is detached, so it stays closed if the unit comes back. */
    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (usbDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) close();
        }
    };

    public CodecConfig(Context context, UsbManager manager, UsbDevice usbDevice, UsbInterface usbInterface) {
        this.context = context;
        this.manager = manager;
        this.usbDevice = usbDevice;
        this.usbInterface = usbInterface;
        interfaceId = usbInterface.getId();
        switch (usbDevice.getProductId()) {
            case 0x6015: deviceInfo.type = 9; deviceInfo.releaseNumber = 0x1000; break;
            case 0x6014: deviceInfo.type = 8; deviceInfo.releaseNumber = 0x0900; break;
            case 0x6011: deviceInfo.type = 7; deviceInfo.releaseNumber = 0x0800; break;
            case 0x6010: deviceInfo.type = 6; deviceInfo.releaseNumber = 0x0700; break;
            default: deviceInfo.type = 0; deviceInfo.releaseNumber = 0x0400; break;
        }
    }

    /** Opens and claims the interface, resets the chip and starts the bulk-IN threads paused. */
    final boolean open() {
        UsbEndpoint inEndpoint = null;
        for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(e);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) inEndpoint = endpoint;
            else outEndpoint = endpoint;
        }
        if (inEndpoint == null || outEndpoint == null) return false;
        connection = manager.openDevice(usbDevice);
        if (connection == null) return false;
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            connection = null;
            return false;
        }
        context.registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // reset the chip and purge both directions
        connection.controlTransfer(0x40, 0, 0, interfaceId, null, 0, 0);
        connection.controlTransfer(0x40, 0, 1, interfaceId, null, 0, 0);
        connection.controlTransfer(0x40, 0, 2, interfaceId, null, 0, 0);
        try {
            pipe = new BulkPipe(this, inEndpoint.getMaxPacketSize());
        } catch (IOException e) {
            close();
            return false;
        }
        bulkIn = new BulkInThread(this, pipe, connection, inEndpoint);
        bulkIn.pauseSemaphore.acquireUninterruptibly();
        bulkIn.paused = true;
        stopped = true;
        bulkInWorker = new Thread(bulkIn, "BulkIn");
        processorThread = new Thread(new BulkInProcessor(pipe), "BulkInProcessor");
        bulkInWorker.start();
        processorThread.start();
        return true;
    }

    /** True while the connection is open and the device is still attached. */
    public final boolean isOpen() {
        return connection != null && manager.getDeviceList().containsKey(usbDevice.getDeviceName());
    }

    public final boolean hasFractions() {
        return deviceInfo.type != 1;
    }

    public final boolean is2232H() {
        return deviceInfo.type == 6;
    }

    public final boolean is4232H() {
        return deviceInfo.type == 7;
    }

    public final boolean is232H() {
        return deviceInfo.type == 8;
    }

    public final boolean isBM() {
        return deviceInfo.type == 0;
    }

    public final boolean isXSeries() {
        return deviceInfo.type == 9;
    }

    public final void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /** Bytes received and not read yet. */
    public final int available() {
        return stopped || pipe == null ? 0 : pipe.getDataLength();
    }

    /** Reads length bytes that available() reported into data; returns the count read. */
    public final int read(byte[] data, int length) {
        ByteBuffer target = ByteBuffer.wrap(data, 0, length);
        try {
            while (target.hasRemaining() && pipe.source.read(target) > 0) ;
        } catch (IOException e) {
            e.printStackTrace();
        }
        int n = target.position();
        pipe.onDataRead(n);
        return n;
    }

    /** Sends length bytes on the bulk-OUT endpoint; returns the count sent or a negative error. */
    public final int write(byte[] data, int length) {
        return connection.bulkTransfer(outEndpoint, data, length, timing.timeoutMs);
    }

    public final synchronized void close() {
        stopped = true;
        if (bulkInWorker != null) {
            bulkInWorker.interrupt();
            processorThread.interrupt();
        }
        if (connection != null) {
            context.unregisterReceiver(detachReceiver);
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    /** Latency timer in ms. */
    public final byte getLatencyTimer() {
        byte[] value = new byte[1];
        connection.controlTransfer(0xc0, 0x0a, 0, interfaceId, value, 1, 0);
        return value[0];
    }

    public final void setLatencyTimer(byte latency) {
        connection.controlTransfer(0x40, 0x09, latency & 0xff, interfaceId, null, 0, 0);
    }
}
