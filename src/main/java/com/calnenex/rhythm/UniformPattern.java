/*
 * Supplies a constant cycle of 2s, so every step must equal 2.
 */
package com.calnenex.rhythm;

public final class UniformPattern extends PatternCycler {
    private final int[] pattern = {2, 2, 2, 2};

    @Override
    public final int[] getPattern() {
        return pattern;
    }
}
