/*
 * Decides, one sample at a time, whether recent samples alternate high and low during a stretch of
 * low amplitude. processSample stores an average amplitude in a five-slot ring and a raw sample in
 * an eight-slot ring. It turns active when the amplitude has stayed below lowThreshold for more
 * than three calls in a row, or when the five-slot average falls below it. While active, detected
 * is set only if the four slot pairs all change in the same direction by at least noiseRatio and
 * the even-slot and odd-slot sums differ by more than ratioThreshold. reset empties both rings and
 * clears the flags and the streak.
 */
package test.com;

public final class PeakDetector {

    boolean active = false;
    boolean detected = false; // Should be False if active is false

    float lowThreshold = 0.6f;
    int lowCount = 0;

    float ratioThreshold = 1.5f;

    int sampleIndex = 0;
    int sampleCount = 0;
    short[] samples;

    float noiseRatio = 0.3f;

    int amplitudeCount = 0;
    int amplitudeIndex = 0;
    float[] amplitudes;

    /**
     * Calling reset here allocates both rings, so processSample can index them at once.
     */
    PeakDetector() {
        reset();
    }

    private boolean isActive() {
        return this.active;
    }

    private boolean isDetected() {
        return this.detected;
    }

    public final void reset() {
        this.active = false;
        this.detected = false;
        this.amplitudes = new float[5];
        this.amplitudeCount = 0;
        this.amplitudeIndex = 0;
        this.sampleIndex = 0;
        this.sampleCount = 0;
        this.samples = new short[8];
        this.lowCount = 0;
    }

    private void processSample(float avgAmplitude, short sample) {
        // Counts stop growing at the ring length, so a count equal to the length means the ring is
        // full; each index wraps to 0 after the last slot.
        if (this.amplitudeCount >= this.amplitudes.length) {
            this.amplitudeCount = this.amplitudes.length;
        } else {
            ++this.amplitudeCount;
        }
        this.amplitudes[this.amplitudeIndex] = avgAmplitude;
        ++this.amplitudeIndex;
        if (this.amplitudeIndex > this.amplitudes.length - 1) {
            this.amplitudeIndex = 0;
        }
        if (sampleCount >= this.samples.length) {
            this.sampleCount = this.samples.length;
        } else {
            ++this.sampleCount;
        }
        this.samples[this.sampleIndex] = sample;
        ++this.sampleIndex;
        if (this.sampleIndex > this.samples.length - 1) {
            this.sampleIndex = 0;
        }
        // Check whether the amplitude stays below the low threshold.
        boolean isLowThreshold = false;
        // lowCount counts consecutive low amplitudes, and one value at or above lowThreshold
        // resets it. With 0.6, inputs 0.5, 0.4, 0.5, 0.3 make it 4, so only the fourth call passes
        // the > 3 test.
        if (avgAmplitude < this.lowThreshold) {
            ++this.lowCount;
        } else {
            this.lowCount = 0;
        }
        if (this.lowCount > 3) {
            isLowThreshold = true;
        } else {
            isLowThreshold = false;
        }
        if (!isLowThreshold) {
            boolean averageLow = false;
            // The average is used only once all five slots are filled, e.g. 0.7, 0.5, 0.6, 0.4,
            // 0.5 average 0.54 and activate; before that only the streak rule can activate.
            if (this.amplitudeCount >= this.amplitudes.length) {
                float[] array;
                float avg;
                if ((array = this.amplitudes) != null) {
                    float sum = 0.0F;
                    for (int i = 0; i < array.length; i++) {
                        sum += array[i];
                    }
                    avg = sum / array.length;
                } else {
                    avg = 0.0F;
                }
                if (avg < this.lowThreshold) {
                    averageLow = true;
                } else {
                    averageLow = false;
                }
            } else {
                averageLow = false;
            }
            if (!averageLow) {
                this.active = false;
            } else {
                this.active = true;
            }
        } else {
            this.active = true;
        }
        if (this.active) {

            boolean signsUniform = false;
            // All sample pairs must change in the same direction.
            {
                // Pairs are fixed slots (0,1), (2,3), (4,5), (6,7). Each pair holds two samples
                // written one after the other, except the pair whose odd slot is next to be
                // overwritten, where the newest sample is compared with the oldest.
                if (this.sampleCount >= this.samples.length) {
                    int narrowCount = this.samples.length / 2;
                    int narrowMask[] = new int[narrowCount];
                    int i;
                    for (i = 0; i < narrowCount; ++i) {
                        // E.g. 100 then 60 changes by 40/100 = 0.4 >= 0.3 and gives 1, while 100
                        // then 80 gives 0.2 and 0, which fails the whole test.
                        int dir = this.compareSign(this.samples[2 * i], this.samples[2 * i + 1]);
                        narrowMask[i] = dir;
                        if (narrowMask[i] == 0) {
                            break;
                        }
                    }
                    // i reaches narrowCount only if no pair returned 0.
                    if (i >= narrowCount) { // After for(i...)
                        for (i = 1; i < narrowCount; ++i) {
                            if (narrowMask[i] != narrowMask[0]) {
                                break;
                            }
                        }
                        if (i >= narrowCount) { // After for(i = 1...)
                            signsUniform = true;
                        } else {
                            signsUniform = false;
                        }
                    } else {
                        signsUniform = false;
                    }
                } else {
                    signsUniform = false;
                }
            }

            boolean ratioExceeded = false;
            if (signsUniform) {
                int i;
                float wideSum = 0;
                float narrowSum = 0;
                // E.g. even slots of 100 and odd slots of 60 sum to 400 and 240; 400/240 ≈ 1.67 >
                // 1.5, so a peak is detected.
                for (i = 0; i < this.samples.length / 2; ++i) {
                    wideSum += this.samples[2 * i];
                    narrowSum += this.samples[2 * i + 1];
                }
                // Equal sums fail both tests. The division is in float, so a smaller sum of 0
                // gives Infinity, which counts as exceeded.
                if ((wideSum < narrowSum && (narrowSum / wideSum) > this.ratioThreshold)
                        || (wideSum > narrowSum && (wideSum / narrowSum) > this.ratioThreshold)) {
                    ratioExceeded = true;
                }
                else {
                    ratioExceeded = false;
                }
            } else {
                ratioExceeded = false;
            }
            if (ratioExceeded) {
                this.detected = true;
            } else {
                this.detected = false;
            }
        } else {
            this.detected = false;
        }
    }

    /**
     * The same ring write as in processSample, with no detection run.
     */
    private void pushSample(short downSample) {
        if (this.sampleCount >= this.samples.length) {
            this.sampleCount = this.samples.length;
        } else {
            ++this.sampleCount;
        }
        this.samples[this.sampleIndex] = downSample;
        ++this.sampleIndex;
        if (this.sampleIndex > this.samples.length - 1) {
            this.sampleIndex = 0;
        }
    }

    /**
     * 脉冲特征
     */
    private boolean isPeriodic() {
        // Runs the same pair-direction and sum-ratio tests as the active branch of processSample,
        // but ignores active and returns the result instead of setting detected.
        boolean signsUniform;
        int i;
        // All sample pairs must change in the same direction.
        {
            if (this.sampleCount >= this.samples.length) {
                int narrowCount = this.samples.length / 2;
                int narrowMask[] = new int[narrowCount];
                for (i = 0; i < narrowCount; ++i) {
                    int dir = this.compareSign(this.samples[2 * i], this.samples[2 * i + 1]);
                    narrowMask[i] = dir;
                    if (narrowMask[i] == 0) {
                        break;
                    }
                }
                if (i >= narrowCount) { // After for(i...)
                    for (i = 1; i < narrowCount; ++i) {
                        if (narrowMask[i] != narrowMask[0]) {
                            break;
                        }
                    }
                    if (i >= narrowCount) { // After for(i = 1...)
                        signsUniform = true;
                    } else {
                        signsUniform = false;
                    }
                } else {
                    signsUniform = false;
                }
            } else {
                signsUniform = false;
            }
        }
        if (signsUniform) {
            float wideSum = 0;
            float narrowSum = 0;
            for (i = 0; i < this.samples.length / 2; ++i) {
                wideSum += this.samples[2 * i];
                narrowSum += this.samples[2 * i + 1];
            }
            if (wideSum < narrowSum) {
                if ((narrowSum / wideSum) > this.ratioThreshold) {
                    return true;
                } else {
                    return false;
                }
            } else if (wideSum > narrowSum) {
                if ((wideSum / narrowSum) > this.ratioThreshold) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only the sum-ratio test, without checking that the ring is full; slots not yet written hold
     * 0 from reset and count in the sums.
     */
    @SuppressWarnings("unused")
    private boolean hasRatioExceeded() {
        int i;
        float wideSum = 0;
        float narrowSum = 0;
        for (i = 0; i < this.samples.length / 2; ++i) {
            wideSum += this.samples[2 * i];
            narrowSum += this.samples[2 * i + 1];
        }
        if (wideSum < narrowSum) {
            if ((narrowSum / wideSum) > this.ratioThreshold) {
                return true;
            } else {
                return false;
            }
        } else if (wideSum > narrowSum) {
            if ((wideSum / narrowSum) > this.ratioThreshold) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Early-return form of the pair-direction test, giving the same result as the flag logic in
     * processSample.
     */
    @SuppressWarnings("unused")
    private boolean isUniformSign() {
        // All sample pairs must change in the same direction.
        {
            if (this.sampleCount >= this.samples.length) {
                int narrowCount = this.samples.length / 2;
                int narrowMask[] = new int[narrowCount];
                int i;
                for (i = 0; i < narrowCount; ++i) {
                    narrowMask[i] = this.compareSign(this.samples[2 * i], this.samples[2 * i + 1]);
                    if (narrowMask[i] == 0) {
                        return false;
                    }
                }
                for (i = 1; i < narrowCount; ++i) {
                    if (narrowMask[i] != narrowMask[0]) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 相邻两点属于递增还是递减
     */
    private int compareSign(int m, int n) {
        // Returns 1 for a fall and -1 for a rise, measured against the larger of the two values.
        // For two negative values the quotient is negative, so such pairs always give 0.
        if (m > n) {
            if ((float) (m - n) / m >= this.noiseRatio) {
                return 1;
            }
        } else if (m < n) {
            if ((float) (n - m) / n >= this.noiseRatio) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * The same five-slot average test as in processSample, as a standalone check.
     */
    private boolean isAverageBelowThreshold() {
        if (this.amplitudeCount >= this.amplitudes.length) {
            float[] array;
            float avg;
            if ((array = this.amplitudes) != null) {
                float sum = 0.0F;
                for (int i = 0; i < array.length; i++) {
                    sum += array[i];
                }
                avg = sum / array.length;
            } else {
                avg = 0.0F;
            }

            if (avg < this.lowThreshold) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The same amplitude ring write as in processSample.
     */
    private void addAmplitude(float avgAmplitude) {
        if (this.amplitudeCount >= this.amplitudes.length) {
            this.amplitudeCount = this.amplitudes.length;
        } else {
            ++this.amplitudeCount;
        }
        this.amplitudes[this.amplitudeIndex] = avgAmplitude;
        this.amplitudeIndex++;
        if (this.amplitudeIndex > this.amplitudes.length - 1) {
            this.amplitudeIndex = 0;
        }
    }

    /**
     * A null array gives 0; an empty one gives NaN from 0/0, which compares false against any
     * threshold.
     */
    private static float average(float values[]) {
        if (values == null) {
            return 0.0f;
        }
        float sum = 0.0f;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
        }
        return sum / values.length;
    }

    /**
     * Updates lowCount as a side effect, exactly as the streak step in processSample does.
     */
    private boolean updateLowStreak(float avgAmplitude) {

        if (avgAmplitude < this.lowThreshold) {
            ++this.lowCount;
        } else {
            this.lowCount = 0;
        }
        if (this.lowCount > 3) {
            return true;
        } else {
            return false;
        }
    }

}
