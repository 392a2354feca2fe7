/*
 * Returns one PackageManager per process, fetched on the first call and reused afterwards.
 */
package com.almeren.client.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.DeadObjectException;

import com.almeren.client.android.persistent.logging.PlacedLogger;

/**
 * Caches the {@link PackageManager}, tolerating a {@link DeadObjectException} raised by
 * {@link android.content.Context#getPackageManager()} when it is first fetched.
 */
class PackageManagerHolder {
  private final static String TAG = "au";

  private static PackageManager packageManager;

  static PackageManager getPackageManager(Context context) {
    if (packageManager == null) {
      try {
        packageManager = context.getPackageManager();
      } catch (RuntimeException e) {
        // A failure caused by a DeadObjectException is logged and swallowed, leaving the cache
        // null, so this call returns null and the next call tries again. Any other exception
        // propagates.
        if (e.getCause() != null && e.getCause() instanceof DeadObjectException) {
          PlacedLogger.error(TAG, "Failed to get package manager due to DeadObjectException", e);
        } else {
          throw e;
        }
      }
    }

    return packageManager;
  }
}
