package com.velraria.protocol;

/**
 * Declares a device session's operations: lifecycle calls from open and connect to pause, end and
 * close, sends of short-array config, key, data and indexed blocks, status reads and a timestamp.
 */
public interface DeviceCommands {
    void abort();
    void begin();
    void clear();
    void close();
    void connect();
    void disconnect();
    void end();
    void flush();
    long getTimestamp();
    void open();
    void pause();
    void readStatus();
    void reset();
    void resume();
    void retry();
    void sendBlock(int index, short[] data);
    void sendConfig(short[] data);
    void sendData(short[] data);
    void sendKey(short[] data);
    void setEnabled(boolean enabled);
    void setLabel(String label);
    void skip();
}
