/*
 * Extends EepromConfig with eleven boolean flags and five byte fields, set and read directly.
 */
package com.velraria.codec;

class StandardProfile extends EepromConfig {
    boolean checksum, extendedCommands, multiNav, navFlag8, navFlag9, navFlag10, navFlag11, navFlag12, navFlag13, navFlag14, navFlag15;
    byte scrollStep1, scrollStep2, scrollStep3, scrollStep4, sensitivity;
}
