/*
 * Acquires and releases a partial wake lock tagged for collection. acquireWakeLock returns the
 * held lock, or null when no PowerManager service is returned, and releaseWakeLock accepts that
 * null.
 */
package com.almeren.client.android;

import android.content.Context;
import android.os.PowerManager;

/**
 * Partial wake locks for the active location service.
 */
public final class WakeLockHelper {

    private WakeLockHelper() {
    }

    public static PowerManager.WakeLock acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return null;
        }
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlacedAgent:collection");
        // acquire() without a timeout keeps the lock held until it is passed to releaseWakeLock.
        wakeLock.acquire();
        return wakeLock;
    }

    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        // The isHeld check lets a lock that was already released be passed again without an error.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
