/*
 * Binds the DeviceController protocol layer to a UsbSerialController. Bytes read from USB are fed
 * to receive, packets from onDeviceData are written to the transport, and readiness follows
 * whether the transport is open.
 */
package com.dallatec.control;

import android.content.Context;

import com.velraria.codec.CodecConfig;
import com.dallatec.control2.DeviceController;
import com.b.usb.DataListener;
import com.b.usb.UsbSerialController;

public final class UsbEcgDevice extends DeviceController {
    UsbSerialController transport;

    DataListener dataCallback = new DataListener() {
        @Override
        public final void onData(byte[] packet, int size) {
            UsbEcgDevice.this.receive(packet, size);
        }
    };

    public UsbEcgDevice(Context context) {
        super(context);
        this.transport = UsbSerialController.getInstance(context);
        this.transport.dataListener = this.dataCallback;
        this.transport.handler = this.handler;
    }

    private void setStatusListener(UsbSerialController.ConnectionListener callback) {
        this.transport.connectionListener = callback;
    }

    private UsbSerialController getTransport() {
        return this.transport;
    }

    private CodecConfig getCodecConfig() {
        return this.transport.device;
    }

    @Override
    public final void onReset() {
        transport.close();
    }

    @Override
    public final boolean isReady() {
        return transport.isOpen();
    }

    @Override
    public final boolean isConnected() {
        // Being connected needs both an open transport and a pendingFlag equal to 16.
        return pendingFlag == 16 && transport.isOpen();
    }

    @Override
    public final void onDeviceData(byte[] packet) {
        this.transport.write(packet);
    }
}
