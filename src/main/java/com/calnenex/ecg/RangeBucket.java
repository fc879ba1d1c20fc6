package com.calnenex.ecg;

/**
 * Single-range histogram bucket: inclusive lower/upper bounds, a count, and
 * a derived percent (count / total) populated by {@link PercentageBarChart}.
 */
public final class RangeBucket {
    public float upper = 0;              // maximum
    public float lower = 0;              // minimum
    public int count = 0;
    public float percent = 0;
    public String label = "";            // Label

    public RangeBucket() {
    }

    /**
     * Copies the fields of another bucket; a null source leaves the defaults.
     */
    private RangeBucket(RangeBucket rb) {
        // A null source leaves every field at its default: zeros and an empty label.
        if (rb == null) {
            return;
        }
        this.upper = rb.upper;
        this.lower = rb.lower;
        this.count = rb.count;
        this.percent = rb.percent;
        this.label = rb.label;
    }

    private void countIfInRange(float number) {
        // Both bounds are inclusive, so a bucket with lower == upper still matches that exact
        // value.
        boolean b = number >= lower && number <= upper;

        if (b) {
            count++;
        }
    }

    private boolean inRange(float number) {
        return number >= lower && number <= upper;
    }

    /**
     * reset also clears the bounds, so the bucket matches only 0 until new bounds are set.
     */
    private void reset() {
        upper = 0;
        lower = 0;
        count = 0;
        label = "";
        percent = 0;
    }

    @Override
    public String toString() {
        StringBuffer bf = new StringBuffer();
        bf.append("(" +
                label + "：" +
                "[" + lower + "," + upper + "]" +
                count + "/" +
                percent +
                ")");
        return bf.toString();
    }
}
