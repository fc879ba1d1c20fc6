/*
 * Abstract base for a recorder device: subclasses answer connection, readiness and recording
 * queries and implement reset, pause, flush, release and cancel, while the base holds an integer
 * state, the listener engine and an Android Handler.
 */
package com.monitor.ecg;

import android.os.Handler;

import com.velraria.session.Listeners;

public abstract class BaseRecorder {
    public static final int CODE_1002 = 1002;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public int state;
    public static final int DEFAULT_BAUD = 400000;
    public static final int CODE_1001 = 1001;
    /**
     * RecorderController.setRecorder writes the session's EcgProcessor straight into this public
     * field rather than through the private setter.
     */
    public Listeners.CombinedListener engine;
    public Handler handler;
    public static final int CODE_1004 = 1004;
    public static final int CODE_1003 = 1003;
    /**
     * These aliases share values with CODE_1, CODE_2 and CODE_3, so they cannot appear as separate
     * case labels in one switch.
     */
    public static final int CODE_1C = CODE_1;
    public static final int CODE_1B = CODE_1;
    public static final int CODE_2B = CODE_2;
    public static final int CODE_3B = CODE_3;
    public static final int CODE_0 = 0;

    private int getState() {
        return this.state;
    }

    public abstract boolean isConnected();

    public abstract boolean isReady();

    private void setEngine(Listeners.CombinedListener recorderEngine) {
        this.engine = recorderEngine;
    }

    public abstract String getName();

    public abstract void reset();

    public abstract void pause();

    public abstract void flush();

    public abstract void release();

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public abstract boolean isRecording();

    public abstract void cancel();
}
