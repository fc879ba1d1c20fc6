/*
 * Counts each heart rate into five inclusive bpm ranges through a PercentageBarChart and reads
 * back the shares of the normal, moderately off and far off ranges. The constructor builds the
 * buckets, adds them in a fixed order that ReportAnalyzer and getPercentages index by position,
 * and classifies the whole list at once.
 */
package com.calnenex.ecg;

import java.util.ArrayList;
import java.util.List;

/**
 * Buckets heart-rate samples into five bpm zones and exposes the
 * percentages of each zone.
 */
public final class ZoneClassifier {
    private RangeBucket fastOne;
    private RangeBucket fastTwo;
    private RangeBucket normal;
    private RangeBucket fasterOne;
    private RangeBucket fasterTwo;

    PercentageBarChart classifier;

    /**
     * After construction this is the caller's list itself, not a copy.
     */
    List heartRates = new ArrayList();

    public ZoneClassifier(List heartRates) {
        this.heartRates = heartRates;
        classifier = new PercentageBarChart();

        fastOne = new RangeBucket();
        fastOne.upper = 500;
        fastOne.lower = 120;
        fastOne.label = "fast_one";

        fastTwo = new RangeBucket();
        fastTwo.upper = 49;
        fastTwo.lower = 0;
        fastTwo.label = "fast_two";

        normal = new RangeBucket();
        normal.upper = 100;
        normal.lower = 60;
        normal.label = "normal";

        fasterOne = new RangeBucket();
        fasterOne.upper = 119;
        fasterOne.lower = 101;
        fasterOne.label = "faster_one";

        fasterTwo = new RangeBucket();
        fasterTwo.upper = 59;
        fasterTwo.lower = 50;
        fasterTwo.label = "faster_two";

        // This order fixes the indices used elsewhere; the ranges cover each integer from 0 to 500
        // without overlap, and a rate outside them still counts toward the total, lowering every
        // share.
        classifier.addEntry(fastOne);
        classifier.addEntry(fastTwo);
        classifier.addEntry(normal);
        classifier.addEntry(fasterOne);
        classifier.addEntry(fasterTwo);
        classifyAll();
    }

    /**
     * 根据当前 PercentageBarChart 计算出百分比
     *
     * @return 百分比情况
     */
    private float[] getPercentages() {
        float[] percentages = new float[3];
        // E.g. rates 70, 80, 110 and 130 give 0.5 for normal, 0.25 for 101-119 plus 50-59, and
        // 0.25 for 120-500 plus 0-49.
        percentages[0] = ((RangeBucket) classifier.getEntries().get(2)).percent;
        percentages[1] = ((RangeBucket) classifier.getEntries().get(3)).percent + ((RangeBucket) classifier.getEntries().get(4)).percent;
        percentages[2] = ((RangeBucket) classifier.getEntries().get(0)).percent + ((RangeBucket) classifier.getEntries().get(1)).percent;
        return percentages;
    }

    private boolean isEmpty() {
        return classifier.isEmpty();
    }

    /**
     * Rebuilds empty buckets in the same order but does not re-add heartRates, so every share
     * stays zero until samples are added again.
     */
    private void reset() {
        classifier = new PercentageBarChart();

        fastOne = new RangeBucket();
        fastOne.upper = 500;
        fastOne.lower = 120;
        fastOne.label = "fast_one";

        fastTwo = new RangeBucket();
        fastTwo.upper = 49;
        fastTwo.lower = 0;
        fastTwo.label = "fast_two";

        normal = new RangeBucket();
        normal.upper = 100;
        normal.lower = 60;
        normal.label = "normal";

        fasterOne = new RangeBucket();
        fasterOne.upper = 119;
        fasterOne.lower = 101;
        fasterOne.label = "faster_one";

        fasterTwo = new RangeBucket();
        fasterTwo.upper = 59;
        fasterTwo.lower = 50;
        fasterTwo.label = "faster_two";

        classifier.addEntry(fastOne);
        classifier.addEntry(fastTwo);
        classifier.addEntry(normal);
        classifier.addEntry(fasterOne);
        classifier.addEntry(fasterTwo);
    }

    /**
     * 将全部心率值加入统计
     */
    private void classifyAll() {
        for (int i = 0; i < heartRates.size(); i++) {
            // Each element must be an Integer; it is unboxed and widened to float, and every
            // sample recomputes all percentages.
            classifier.addSample((Integer) heartRates.get(i));
        }
    }


}
