/*
 * Wraps a runnable to log its name when it starts and its elapsed time in milliseconds when it
 * ends. The name is a NamedRunnable's name, otherwise the class name.
 */
package com.almeren.client.android;

import android.os.SystemClock;

import com.almeren.client.android.persistent.logging.PlacedLogger;

class TimedRunnable implements Runnable {
    private static final String TAG = "bh";
    final Runnable runnable;

    public TimedRunnable(Runnable r) {
        runnable = r;
    }

    @Override
    public void run() {
        String runnableName;

        if(runnable instanceof NamedRunnable) {
            runnableName = ((NamedRunnable) runnable).name;
        } else {
            runnableName = runnable.getClass().getName();
        }

        PlacedLogger.debug(TAG, "Starting runnable " + runnableName);
        // uptimeMillis ignores wall-clock changes but stops in deep sleep. If run throws, no end
        // line is logged.
        long startTime = SystemClock.uptimeMillis();
        runnable.run();
        long endTime = SystemClock.uptimeMillis();

        PlacedLogger.debug(TAG, runnableName + " ended in " + (endTime - startTime) + " ms");
    }
}
