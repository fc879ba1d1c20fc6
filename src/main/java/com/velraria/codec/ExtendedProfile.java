/*
 * Extends EepromConfig with twenty boolean flags, four byte modes and one short, as plain fields
 * without methods.
 */
package com.velraria.codec;

class ExtendedProfile extends EepromConfig {
    boolean bit3On, bit3Off, bit7On, bit7Off, bit11On, bit11Off, bit15On, bit15Off, navFlag12, navFlag13, navFlag14, navFlag15;
    boolean option2, option3, option6, option7, option10, option11, option14, option15;
    byte mode0, mode4, mode8, mode12;
    short sensitivityMode;
}
