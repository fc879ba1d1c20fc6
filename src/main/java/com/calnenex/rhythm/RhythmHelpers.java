/*
 * Holds private static initialize and release methods whose bodies are empty.
 */
package com.calnenex.rhythm;

public final class RhythmHelpers {

    private static void initialize() {
    }

    private static void release() {
    }
}
