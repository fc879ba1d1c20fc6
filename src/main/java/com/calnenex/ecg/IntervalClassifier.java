package com.calnenex.ecg;

import com.calnenex.rhythm.AlternatingPattern;
import com.calnenex.rhythm.Marker;
import com.calnenex.rhythm.PatternCycler;
import com.calnenex.rhythm.TriplePattern;
import com.calnenex.rhythm.UniformPattern;
import com.dallatec.model.EcgResult;

import java.util.List;

/**
 * Buckets the beats of a record by rhythm: isolated premature beats, normal beats, and beats
 * inside a pattern episode (bigeminy, trigeminy or a run of premature beats), and exposes the
 * percentages of each.
 */
public final class IntervalClassifier {
    private RangeBucket premature;
    private RangeBucket normal;
    private RangeBucket episode;

    PercentageBarChart classifier;

    /**
     * A beat is premature (step 2) when the analysis does not mark it valid (interval != 1) or
     * its RR width is under 3/4 of its minute's average width; otherwise it is normal (step 1).
     *
     * @param samples    beats of the record (EcgResult, timestamp in samples)
     * @param averages   average RR width of each minute
     * @param sampleRate samples per second
     */
    public IntervalClassifier(List samples, List averages, int sampleRate) {
        classifier = new PercentageBarChart();

        // The add order fixes the indices that ReportAnalyzer reads.
        premature = new RangeBucket();
        premature.upper = 0;
        premature.lower = 0;
        premature.label = "premature";

        normal = new RangeBucket();
        normal.upper = 1;
        normal.lower = 1;
        normal.label = "normal";

        episode = new RangeBucket();
        episode.upper = 2;
        episode.lower = 2;
        episode.label = "episode";

        classifier.addEntry(premature);
        classifier.addEntry(normal);
        classifier.addEntry(episode);

        int n = samples.size();
        int[] steps = new int[n];
        for (int i = 0; i < n; i++) {
            EcgResult beat = (EcgResult) samples.get(i);
            int minute = (int) (beat.timestamp / sampleRate / 60);
            int average = averages.isEmpty() ? 0 : (Integer) averages.get(Math.min(minute, averages.size() - 1));
            steps[i] = beat.interval != 1 || beat.width * 4 < average * 3 ? 2 : 1;
        }
        boolean[] inEpisode = new boolean[n];
        PatternCycler[] patterns = {new AlternatingPattern(), new TriplePattern(), new UniformPattern()};
        for (PatternCycler pattern : patterns) {
            // Positions are 1-based, since the cycler takes a start of 0 as unset; the final step 0
            // closes an episode that lasts to the end.
            for (int i = 0; i <= n; i++) {
                Marker span = pattern.advance(i < n ? steps[i] : 0, i + 1);
                if (span == null) continue;
                for (long p = span.start; p < span.end; p++) {
                    inEpisode[(int) p - 1] = true;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            classifier.addSample(inEpisode[i] ? 2 : steps[i] == 2 ? 0 : 1);
        }
    }
}
