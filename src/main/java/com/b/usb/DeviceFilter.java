/*
 * Recognises a single USB device model by a fixed vendor and product ID pair. isSupported is true
 * only for a non-null device whose IDs both equal these constants.
 */
package com.b.usb;

import android.hardware.usb.UsbDevice;

public final class DeviceFilter {
    public static final int VENDOR_ID  = 0x0403;
    public static final int PRODUCT_ID = 0x6015;

    private static boolean matchesIds(int vendorId, int productId) {
        if (vendorId != VENDOR_ID || productId != PRODUCT_ID) {
            return false;
        }
        return true;
    }

    public static boolean isSupported(UsbDevice device) {
        if (device == null) {
            return false;
        }
        if (device.getVendorId() != VENDOR_ID || device.getProductId() != PRODUCT_ID) {
            return false;
        }
        return true;
    }
}
