/*
 * Callback contract for accepting a block of bytes and its length.
 */
package com.velraria.link.stream;

public interface ByteReceiver {
    public abstract void receive(byte[] data, int len);
}
