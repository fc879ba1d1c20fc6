package com.b.usb;

/**
 * Defines common constants for the serial connection.
 */
public interface SerialConfig {

    int baudRate = 115200;

    /**
     * Values are plain codes for the driver, not counts; dataBits 3 is not a bit width.
     */
    int dataBits = 3;

    int timeoutMillis = 5000;

    int parityNone = 0;
    int parityOdd = 1;
    int parityEven = 2;
    int parityMark = 3;

    /**
     * Flow-control codes start at 1, while parity codes start at 0.
     */
    int flowControlNone = 1;
    int flowControlRtsCts = 2;
    int flowControlXonXoff = 3;

    /**
     * Connection mode flags.
     */
    int modeRead = 4;
    int modeWrite = 5;
    int modeReadWrite = 6;
    int modeIdle = 7;

}
