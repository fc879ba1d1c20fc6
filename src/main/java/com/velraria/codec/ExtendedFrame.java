/*
 * Extends EepromConfig with fifteen boolean flags and twelve byte fields, all package-private and
 * set directly by callers.
 */
package com.velraria.codec;

class ExtendedFrame extends EepromConfig {
    boolean typeZero, typeOne, typeTwo, typeFour, typeEight, flagG, flagH, flagI, flagJ, flagK, flagNotK, flagBit4, flagBit8, flagBit400, flagBit800;
    byte levelLow, levelHigh, nibbleA, nibbleB, nibbleC, nibbleD, nibbleE, nibbleF, nibbleG, nibbleH, nibbleI, nibbleJ;
}
