package com.almeren.client.android.persistent;

import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;

import com.almeren.client.android.persistent.logging.PlacedLogger;

public class ServiceControl {

    private static final String TAG = "c";

    /**
     * Start a service, logging instead of throwing when the failure is caused by a {@link DeadObjectException} and
     * rethrowing any other exception.
     *
     * @param context - The context to start the services from.
     * @param intent  - The Intent to start the service with.
     */
    static void startSafely(final Context context, final Intent intent) {

        // Only a RuntimeException whose direct cause is DeadObjectException is logged and dropped.
        // Any other exception is rethrown unchanged.
        try {
            context.startService(intent);
        } catch (RuntimeException e) {

            final Throwable cause = e.getCause();
            if (cause != null && cause instanceof DeadObjectException) {

                PlacedLogger.error(TAG, "Failed to stop Placed service due to DeadObjectException", e);
            } else {

                //noinspection ProhibitedExceptionThrown
                throw e;
            }
        }
    }

    /**
     * Stops a service. The failure handling is the same as in startSafely: a DeadObjectException
     * cause is logged, anything else is rethrown.
     */
    static void stopSafely(final Context context, final Intent intent) {

        try {
            context.stopService(intent);
        } catch (RuntimeException e) {

            final Throwable cause = e.getCause();
            if (cause != null && cause instanceof DeadObjectException) {

                PlacedLogger.error(TAG, "Failed to stop Placed service due to DeadObjectException", e);
            } else {

                //noinspection ProhibitedExceptionThrown
                throw e;
            }
        }
    }

}
