/*
 * Declares four numbered state constants and callbacks for start, ack waiting, success, failure,
 * timeout and finish.
 */
package com.velraria.protocol;

public interface ProtocolState {

    // State constants
    int STATE_ONE = 1;
    int STATE_TWO = 2;
    int STATE_THREE = 3;
    int STATE_FOUR = 4;

    void success();
    void failure();
    void waitAck();
    void start();
    void finish();
    void timeout();
}
