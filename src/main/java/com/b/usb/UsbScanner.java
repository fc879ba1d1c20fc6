package com.b.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.velraria.codec.CodecConfig;
import com.velraria.codec.UsbErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Enumerates supported USB devices and builds {@link UsbLink} handles for them.
 * Permission is requested as needed via the
 * {@code <app package>.USB_PERMISSION} broadcast.
 */
public final class UsbScanner {

    /**
     * Any CodecException from the support check or the scan is printed and swallowed, so
     * construction never fails on it.
     */
    private UsbScanner(Context context) {
        try {
            UsbErrors.check(context);
            ArrayList<UsbLink> links = collectDeviceHandles(context);
            logDeviceHandles(links);
        } catch (UsbErrors.CodecException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a link for the first interface of a supported device that could be
     * claimed, or null when there is none. The claimed connection is left open in the link, and
     * a connection whose claim fails is closed.
     */
    private static UsbLink findClaimedLink(Context context) {
        if (context == null) {
            return null;
        }
        // The "usb" service name is the value behind Context.USB_SERVICE.
        UsbManager manager = (UsbManager) context.getApplicationContext()
                .getSystemService("usb");

        for (UsbDevice usbDevice : manager.getDeviceList().values()) {

            if (!UsbErrors.isSupported(usbDevice)) {
                continue;
            }

            int numInterfaces = usbDevice.getInterfaceCount();

            for (int i = 0; i < numInterfaces; i++) {

                // Permission is checked per interface, so a device with several interfaces may be
                // asked for it several times.
                if (!ensurePermission(usbDevice, manager, context)) {
                    continue;
                }

                CodecConfig driver = new CodecConfig(context, manager, usbDevice, usbDevice.getInterface(i));

                UsbLink link = new UsbLink();

                link.transport = driver;
                link.device = usbDevice;
                link.usbInterface = usbDevice.getInterface(i);

                // The claim is forced with false, so it fails rather than detaching a kernel
                // driver that owns the interface.
                link.connection = manager.openDevice(usbDevice);
                boolean claimed = link.connection.claimInterface(link.usbInterface, false);

                if (claimed) {
                    // Remnants of stripped debug logging
                    new StringBuilder("---usbDevice---").append(usbDevice.toString());
                    new StringBuilder("---numInterfaces---").append(usbDevice.getInterfaceCount());
                }

                // Unlike collectDeviceHandles, active here means the claim succeeded, and the
                // connection is kept open for the caller.
                link.active = claimed;
                if (link.active) {
                    return link;
                }
                link.connection.close();
            }
        }
        return null;
    }

    /**
     * Returns true when the given device is supported by the active driver.
     */
    private static boolean isSupportedDevice(UsbDevice device) {
        return UsbErrors.isSupported(device);
    }

    /** Returns {@code <app package>.USB_PERMISSION} broadcast action. */
    public static String getPermissionAction(Context context) {
        // Example: a package "a.b" yields the action "a.b.USB_PERMISSION".
        return context.getPackageName() + ".USB_PERMISSION";
    }

    /**
     * Builds a {@link UsbLink} for every interface of each supported device
     * that has permission. A link is marked active when its interface could
     * not be claimed, i.e. it appears to be in use already.
     *
     * @return List of links for all matching devices.
     */
    private static ArrayList<UsbLink> collectDeviceHandles(Context context) {
        // The device map is keyed by device name and its iteration order is not defined, so list
        // order can vary between scans.
        UsbManager manager = (UsbManager) context.getApplicationContext()
                .getSystemService("usb");
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        Iterator<UsbDevice> iterator = deviceList.values().iterator();

        ArrayList<UsbLink> serialDevices = new ArrayList<>();
        UsbDevice usbDevice = null;

        while (iterator.hasNext()) {

            usbDevice = iterator.next();

            if (!isSupportedDevice(usbDevice)) {
                continue;
            }

            int numInterfaces = usbDevice.getInterfaceCount();

            for (int i = 0; i < numInterfaces; i++) {

                if (ensurePermission(usbDevice, manager, context)) {
                    usbDevice.toString();
                } else {
                    continue;
                }

                UsbInterface iface = usbDevice.getInterface(i);
                CodecConfig driver = new CodecConfig(context, manager, usbDevice, iface);

                UsbLink link = new UsbLink();

                link.transport = driver;
                link.device = usbDevice;
                link.usbInterface = usbDevice.getInterface(i);

                // Try to claim the interface to see whether it is already in use
                UsbDeviceConnection usbConnection = manager.openDevice(usbDevice);

                // A successful claim means nothing else holds the interface, so it is released;
                // the connection is closed either way to leave the device untouched.
                boolean ok = usbConnection.claimInterface(link.usbInterface, false);

                if (ok) {
                    usbConnection.releaseInterface(link.usbInterface);
                }
                usbConnection.close();

                // Active is the inverse of the claim result: true means the interface was busy.
                link.active = !ok;
                serialDevices.add(link);
            }
        }

        return serialDevices;
    }

    private static void logDeviceHandles(ArrayList<UsbLink> links) {
        for (UsbLink link : links) {
            UsbDevice device = link.device;

            if (link.active) {
                device.toString();
            } else {
                device.toString();
            }
        }
    }

    static boolean ensurePermission(UsbDevice usbDevice, UsbManager manager, Context context) {
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent for every device.
        PendingIntent intent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(
                getPermissionAction(context)), PendingIntent.FLAG_UPDATE_CURRENT);
        boolean ok = false;
        // requestPermission only shows a dialog and returns at once, so the second hasPermission
        // is false until the user grants it and a later scan runs.
        if (!manager.hasPermission(usbDevice)) {
            manager.requestPermission(usbDevice, intent);
        }
        if (manager.hasPermission(usbDevice)) {
            ok = true;
        }
        return ok;
    }
}
