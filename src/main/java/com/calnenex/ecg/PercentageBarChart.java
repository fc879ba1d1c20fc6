package com.calnenex.ecg;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Histogram that counts samples falling into a set of {@link RangeBucket}s and
 * exposes the per-bucket share of the total sample count.
 */
public final class PercentageBarChart {
    int total = 0;
    LinkedList entries = new LinkedList();

    /**
     * add range data
     *
     * @param be add a new range into barChart
     */
    public void addEntry(RangeBucket be) {
        entries.add(be);
    }

    /**
     * add a number,and then at entries find whether it belong to a range
     *
     * @param number for data
     */
    public void addSample(float number) {
        // Total grows even when a sample matches no bucket, so the percentages can sum to less
        // than 1.
        total++;
        if (this.entries.isEmpty()) {
            return;
        }

        for (ListIterator li = this.entries.listIterator(0); li.hasNext(); ) {
            RangeBucket be = (RangeBucket) li.next();
            float lower = be.lower;
            float upper = be.upper;
            // A sample can be counted in more than one bucket if their ranges overlap.
            boolean b = number >= lower && number <= upper;
            if (b) be.count++;
        }

        // Percentages are recomputed after every sample, which costs O(samples × buckets) in all.
        computePercentages();
    }

    private int getTotal() {
        return total;
    }

    public boolean isEmpty() {
        return total == 0;
    }

    private void computePercentages() {
        if (this.entries.isEmpty()) {
            return;
        }
        float t = total;
        for (ListIterator li = this.entries.listIterator(0); li.hasNext(); ) {
            RangeBucket be = (RangeBucket) li.next();
            // Total is at least 1 here, so the division never runs on zero.
            be.percent = be.count / t;
        }
    }

    /**
     * 获得PercentageBarChart的参数
     *
     * @return 参数 list，为空时返回 null
     */
    public LinkedList getEntries() {
        // Callers that index into the result get a NullPointerException when no bucket has been
        // added.
        if (entries.isEmpty()) return null;
        else return entries;
    }

    private void reset() {
        total = 0;
        entries.clear();
    }


    @Override
    public String toString() {
        // This returns null rather than an empty string when no buckets exist.
        if (this.entries.isEmpty()) {
            return null;
        }
        StringBuffer result = new StringBuffer();

        result.append("PercentageBarChart:");
        result.append("(total:" + total + ")");

        for (ListIterator li = entries.listIterator(0); li.hasNext(); ) {
            RangeBucket be = (RangeBucket) li.next();
            result.append(be.toString());
        }
        return result.toString();
    }
}
