/*
 * Shared int constants: four state codes 0 to 3, a link speed, a timeout in milliseconds, a retry
 * count and seven mode numbers 1 to 7.
 */
package com.dallatec.control2;

/**
 * 连接与数据传输的常量
 */
public interface DeviceConstants {
    int STATE_IDLE = 0;

    int STATE_BUSY = 1;

    int STATE_DONE = 2;

    int STATE_ERROR = 3;

    int BAUD_RATE = 115200;
    int TIMEOUT_MS = 5000;
    int RETRY_COUNT = 3;


    int MODE_ONE = 0x01;

    int MODE_TWO = 0x02;

    int MODE_THREE = 0x03;

    int MODE_FOUR = 0x04;

    int MODE_FIVE = 0x05;

    int MODE_SIX = 0x06;

    int MODE_SEVEN = 0x07;


}
