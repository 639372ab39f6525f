package com.mivorio.dev137436.app343890;

import android.os.Handler;
import android.os.Looper;

/**
 * A task run on the main thread every delayMillis while posted is set. Callers post runnable
 * through handler, set posted, and clear it (with removeCallbacks) to stop.
 */
public class DelayedRunnable {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long delayMillis = 500;
    public boolean posted;

    public DelayedRunnable(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposts itself until the caller clears posted.
                if (posted) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
