package com.velraria.codec;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.b.usb.DeviceFilter;

/**
 * Finds and opens the supported USB serial devices.
 */
public class UsbErrors {

    /** A device or its EEPROM cannot be used. */
    public static class CodecException extends Exception {
        public CodecException(String message) {
            super(message);
        }
    }

    private static UsbErrors instance;

    public static synchronized UsbErrors check(Context context) throws CodecException {
        if (context == null) {
            throw new CodecException("no context");
        }
        if (instance == null) {
            instance = new UsbErrors();
        }
        return instance;
    }

    public static boolean isSupported(UsbDevice device) {
        return DeviceFilter.isSupported(device);
    }

    /** Number of interfaces of the attached supported devices. */
    public int getDeviceCount(Context context) {
        int count = 0;
        for (UsbDevice device : manager(context).getDeviceList().values()) {
            if (isSupported(device)) {
                count += device.getInterfaceCount();
            }
        }
        return count;
    }

    /** Opens the index-th interface counted as getDeviceCount does; null when there is none. */
    public CodecConfig open(Context context, int index) {
        for (UsbDevice device : manager(context).getDeviceList().values()) {
            if (isSupported(device)) {
                if (index < device.getInterfaceCount()) {
                    return open(context, device, index);
                }
                index -= device.getInterfaceCount();
            }
        }
        return null;
    }

    /** Opens the device's first interface; null without permission, unopened when it fails. */
    public CodecConfig open(Context context, UsbDevice device) {
        return open(context, device, 0);
    }

    private CodecConfig open(Context context, UsbDevice device, int index) {
        UsbManager manager = manager(context);
        if (!isSupported(device) || !manager.hasPermission(device)) {
            return null;
        }
        CodecConfig config = new CodecConfig(context, manager, device, device.getInterface(index));
        config.open();
        return config;
    }

    private static UsbManager manager(Context context) {
        return (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
    }
}
