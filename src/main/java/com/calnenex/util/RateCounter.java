/*
 * Counts events in windows of periodSec seconds, where a window starts at the first add after
 * construction or reset. An add that comes a full period or more after its window began moves the
 * window's count to lastCount and starts a new window at that moment. add, reset and toString
 * synchronize on the instance, while enabled and setPeriod do not.
 */
package com.calnenex.util;

/**
 * Counts events per period of seconds; toString gives the total of the last full period and of the
 * running one.
 */
public final class RateCounter {
    public boolean enabled = true;
    final String name;
    int periodSec = 1;
    long periodStart = 0;
    long count = 0;
    long lastCount = 0;

    public RateCounter(String name) {
        this.name = name;
    }

    public final void setPeriod(int seconds) {
        this.periodSec = seconds;
    }

    public final synchronized void add(int n) {
        if (!this.enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        // A periodStart of 0 means no window is open yet, and reset restores that state.
        if (this.periodStart == 0) {
            this.periodStart = now;
        } else if (now - this.periodStart >= this.periodSec * 1000L) {
            // After a long idle gap, lastCount keeps the stale window's count rather than zero:
            // with 1 s periods, 5 adds followed by 10 s of silence give lastCount 5.
            this.lastCount = this.count;
            this.count = 0;
            this.periodStart = now;
        }
        this.count += n;
    }

    public final synchronized void reset() {
        this.periodStart = 0;
        this.count = 0;
        this.lastCount = 0;
    }

    @Override
    public final synchronized String toString() {
        return this.name + " " + this.lastCount + "/" + this.periodSec + "s (" + this.count + ")";
    }
}
