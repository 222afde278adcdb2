package com.ea.nimble;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread after a delay, once or repeating. A new schedule replaces the
 * pending one.
 */
public class Timer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private Runnable pending;

    public Timer(Runnable task) {
        this.task = task;
    }

    public synchronized void schedule(double seconds, final boolean repeating) {
        // Cancelling first keeps at most one run pending per timer.
        cancel();
        // For example, 1.5 seconds gives 1500 ms. Fractions of a millisecond are dropped.
        final long delayMillis = (long) (seconds * 1000);
        pending = new Runnable() {
            @Override
            public void run() {
                // Reposting before the task runs lets a cancel inside the task remove the next run
                // too.
                if (repeating) {
                    handler.postDelayed(this, delayMillis);
                }
                task.run();
            }
        };
        handler.postDelayed(pending, delayMillis);
    }

    public synchronized void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
