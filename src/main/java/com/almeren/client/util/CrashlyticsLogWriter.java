/*
 * Passes each SDK log record's level, tag and message to the Crashlytics log, and also records the
 * throwable as a non-fatal exception when one is given.
 */
package com.almeren.client.util;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.android.persistent.logging.LogListener;

/**
 * Forwards the SDK's log records to Crashlytics.
 */
public final class CrashlyticsLogWriter implements LogListener {

    @Override
    public void onLog(final int level, final String tag, final String message, final Throwable t) {
        Crashlytics.log(level, tag, message);
        if (t != null) {
            Crashlytics.logException(t);
        }
    }
}
