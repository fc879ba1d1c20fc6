/*
 * Extends EepromConfig with separate channel A and B flags, four drive bytes and a short, as plain
 * fields with no methods.
 */
package com.velraria.codec;

class Ft2232Settings extends EepromConfig {
    boolean uartModeA, fifoModeA, cbusModeA, mpsseModeA, uartModeB, fifoModeB, cbusModeB, mpsseModeB, powerSaveEnabled;
    boolean rs485A, rs485B, rs485ADisabled, rs485BDisabled, schmittA, schmittB, slowSlewA, slowSlewB, sleepA, sleepB, gatedClockA, gatedClockB;
    byte driveA, driveB, driveC, driveD;
    short controlDrive;
}
