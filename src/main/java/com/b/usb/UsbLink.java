/*
 * Holds one USB session: codec config, open connection, device, claimed interface, and debug and
 * active flags.
 */
package com.b.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import com.velraria.codec.CodecConfig;

public final class UsbLink {

    CodecConfig transport;
    UsbDeviceConnection connection;
    UsbDevice device;
    UsbInterface usbInterface;
    boolean debug = false;
    boolean active = false;

    /**
     * Acts only when active with both connection and interface set; it releases the interface
     * before closing, then clears connection and active but keeps device and usbInterface.
     */
    private void release() {
        if (!active || connection == null || usbInterface == null) {
            return;
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
        active = false;
    }
}
