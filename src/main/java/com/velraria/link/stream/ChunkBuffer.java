/*
 * Contract for a startable, stoppable byte sink that forwards written bytes to a ByteReceiver.
 */
package com.velraria.link.stream;

public interface ChunkBuffer {
    public abstract void start();

    public abstract void stop();

    public abstract void setReceiver(ByteReceiver byteReceiver);

    public abstract void write(byte[] buffer, int len);
}
