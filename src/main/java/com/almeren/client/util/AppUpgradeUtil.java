package com.almeren.client.util;

import android.content.Context;

/**
 * Migrates data stored by older versions of the app, on every start.
 */
public final class AppUpgradeUtil {

    /**
     * Synchronous; runs before the receivers and alarms are set up. The one migration there is,
     * the SDK's legacy opt-in state and credentials (OptInMigrator), runs when the SDK core
     * initializes, which is before the application starts; the app keeps nothing else from older
     * versions.
     */
    public static void ensureMigrated(Context context) {
    }
}
