/*
 * Pairs a timestamp with a count, both zero by default; copying from null leaves both zero.
 */
package com.velraria.session;

public final class Checkpoint {
    public long timestamp = 0;
    public int count = 0;

    public Checkpoint() {
    }

    public Checkpoint(Checkpoint other) {
        if (other == null) {
            return;
        }
        this.timestamp = other.timestamp;
        this.count = other.count;
    }
}
