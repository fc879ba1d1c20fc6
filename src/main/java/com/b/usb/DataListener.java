/*
 * Callback interface that is handed a byte array together with an int length.
 */
package com.b.usb;

public interface DataListener {
    void onData(byte[] bytes, int length);
}
