/*
 * Supplies the six-step cycle 2,1,1,2,1,1 for cyclic step matching.
 */
package com.calnenex.rhythm;

public final class TriplePattern extends PatternCycler {
    private final int[] pattern = {2, 1, 1, 2, 1, 1};

    @Override
    public final int[] getPattern() {
        return pattern;
    }
}
