/*
 * Adds thirteen boolean fields to EepromConfig and no behaviour of its own.
 */
package com.velraria.codec;

class DataFrame extends EepromConfig {
    boolean typeZero, typeOne, typeTwo, typeFour, variantZero, variantOne, variantTwo, variantFour, flagN, flagO, flagV, flagW, flagY;
}
