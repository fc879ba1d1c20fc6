package com.dallatec.usb;

/**
 * Version of the USB serial driver that getLibsVersion reports: the Java driver in com.b.usb
 * (its release on the "usb" line), as there is no native d2xx library to ask.
 */
public final class UsbHelper {
	public static String jniversion = "2.0";
}
