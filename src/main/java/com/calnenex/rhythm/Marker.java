package com.calnenex.rhythm;

/**
 * Tracks start/end positions of a detected pattern segment.
 */
public final class Marker {
    /**
     * A start of 0 means no start position has been recorded yet.
     */
    public long start = 0;
    public long end = 0;

    private void reset() {
        this.start = 0;
        this.end = 0;
    }
}
