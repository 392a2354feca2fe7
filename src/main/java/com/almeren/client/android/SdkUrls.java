/*
 * Resolves the server host and impression ping URLs from string resources, and falls back to a
 * built-in URL when the resource classes cannot be loaded.
 */
package com.almeren.client.android;

import android.content.Context;

import com.almeren.client.android.persistent.logging.PlacedLogger;

class SdkUrls {
    private final static String TAG = "az";

    static String getHostName(Context context) {
        try {
            return context.getString(SdkResources.Strings.host_name);
        } catch (NoClassDefFoundError e) {
            // Only NoClassDefFoundError is caught; it is logged and answered with the built-in
            // address.
            logMissingResource(e);
            return "https://panelist.acme.example/api/v2/";
        }
    }

    static String getImpressionPingUrl(Context context) {
        try {
            return context.getString(SdkResources.Strings.impression_ping_url);
        } catch (NoClassDefFoundError e) {
            logMissingResource(e);
            return "https://pixel.acme.example/api/v2/sync/impression";
        }
    }

    private static void logMissingResource(NoClassDefFoundError e) {
        PlacedLogger.error(TAG, "Unable to find SDK resource file. " + e.getMessage(), null);
    }
}
