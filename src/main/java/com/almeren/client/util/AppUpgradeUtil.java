package com.almeren.client.util;

import android.content.Context;

import com.almeren.client.android.OptInMigrator;

/**
 * Migrates data stored by older versions of the app, on every start.
 */
public final class AppUpgradeUtil {

    /**
     * Synchronous; runs before the receivers and alarms are set up. Moves the SDK's legacy opt-in
     * state and credentials to the current store.
     */
    public static void ensureMigrated(Context context) {
        OptInMigrator.migrate(context);
    }
}
