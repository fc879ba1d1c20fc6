/*
 * Mutable holder for two package-visible int values, with no behavior.
 */
package com.calnenex.osdk;

public final class IntPair {
    int first;
    int second;
}
