package com.calnenex.rhythm;

/**
 * Base class for cyclical pattern matching.
 */
public abstract class PatternCycler {
    int index = 0;
    Marker marker = new Marker();

    public abstract int[] getPattern();

    /**
     * Advances when step equals the next value in the cyclic pattern. On a mismatch it
     * returns the span only if at least pattern.length steps matched, then resets. A start at
     * position 0 is overwritten by the next match.
     */
    public synchronized Marker advance(int step, int currentPos) {
        Marker result = null;
        int expected = currentStep();
        int[] pattern = getPattern();
        if (pattern == null) return null;

        if (step == expected) {
            index++;
            if (marker.start <= 0) {
                marker.start = currentPos;
            }
        } else {
            if (index >= pattern.length) {
                marker.end = currentPos;
                result = new Marker();
                result.end = marker.end;
                result.start = marker.start;
            }
            resetMarker();
        }
        return result;
    }

    private synchronized void resetMarker() {
        marker.start = 0;
        marker.end = 0;
        index = 0;
    }

    private synchronized int currentStep() {
        int[] pattern = getPattern();
        if (pattern == null) return -1;
        // The index wraps around, so runs longer than the pattern still match.
        return pattern[index % pattern.length];
    }
}
