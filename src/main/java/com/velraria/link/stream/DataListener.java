package com.velraria.link.stream;

/**
 * Receives decoded packet values along with their type code.
 */
public interface DataListener {
    /**
     * @param packetType Packet type code
     * @param values Array of data values
     */
    void onData(int packetType, short[] values);
    
    void onEnd();
}
