/*
 * Supplies the repeating cycle 2,1,2,1 that the cycler matches steps against.
 */
package com.calnenex.rhythm;

/**
 * Concrete pattern selector.
 */
public final class AlternatingPattern extends PatternCycler {
    private final int[] pattern = {2, 1, 2, 1};

    @Override
    public final int[] getPattern() {
        return pattern;
    }
}
