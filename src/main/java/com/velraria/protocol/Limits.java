/*
 * Holds one shared constant, a maximum length of 2048, typed as short.
 */
package com.velraria.protocol;

public final class Limits {
    public static final short maxLength = 2048;
}
