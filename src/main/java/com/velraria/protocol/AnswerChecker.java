/*
 * Waits for an answer by polling in a background thread. The constructor starts a thread that
 * reruns the task every DeviceController.RETRY_DELAY_MS until finish(), stop() or the timeout ends
 * it. finish() marks the wait answered and the timeout marks it unanswered, so callers use
 * isStopped() to see that it ended and isAnswered() to see how. The running and answered flags are
 * shared with that thread; finish, the two queries and the loop body take the object's monitor.
 */
package com.velraria.protocol;

import com.dallatec.control2.DeviceController;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AnswerChecker implements Finishable {
    AtomicBoolean running = new AtomicBoolean(true);
    AtomicBoolean answered = new AtomicBoolean(false);
    Runnable task = null;
    long timeoutMillis = 0;
    long startTime = 0;
    int id = 0;

    @Override
    public final void finish() {
        synchronized(this) {
            this.answered.set(true);
            this.running.set(false);
        }
    }

    /**
     * Ends the loop without touching answered, so isAnswered() stays false unless finish() has
     * already run.
     */
    public final void stop() {
        this.running.set(false);
    }

    public final boolean isStopped() {
        boolean stopped;
        synchronized (this) {
            stopped = !this.running.get();
        }
        return stopped;
    }

    public final boolean isAnswered() {
        boolean wasAnswered;
        synchronized (this) {
            wasAnswered = this.answered.get();
        }
        return wasAnswered;
    }

    /**
     * The thread starts at once, so the task may run before the caller has stored this object.
     */
    public AnswerChecker(Runnable task, int id, long timeoutMillis) {
        this.task = task;
        this.id = id;
        this.timeoutMillis = timeoutMillis;
        this.startTime = System.currentTimeMillis();
        // Runs the task repeatedly until finished or until the timeout elapses.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                while (AnswerChecker.this.running.get()) {
                    synchronized (AnswerChecker.this) {
                        // The timeout test and the task run share the monitor with finish(), so a
                        // finish during the task's run, or while this thread waits for the
                        // monitor, ends the loop before the next check.
                        if (!AnswerChecker.this.running.get()) {
                            break;
                        }
                        // Elapsed time counts from construction, so with timeoutMillis 0 the first
                        // check finds 0 >= 0 and ends the wait before the task ever runs.
                        if (System.currentTimeMillis() - AnswerChecker.this.startTime >= AnswerChecker.this.timeoutMillis) {
                            AnswerChecker.this.answered.set(false);
                            AnswerChecker.this.running.set(false);
                        } else {
                            AnswerChecker.this.task.run();
                        }
                    }
                    // An interrupt during the sleep is only printed; the loop goes on while
                    // running is still true.
                    try {
                        Thread.sleep(DeviceController.RETRY_DELAY_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new StringBuilder("CheckAnswer id:").append(id).toString()).start();
    }
}
