package com.almeren.client.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * App key and User-Agent for requests to the panel server, in the SDK's own format
 * "acme-agent-android/5.3.0/<app key>/<app version>".
 */
public final class UserAgents {

    /**
     * Stays "NA" until getAppKey has read a version name, so a User-Agent built before that call
     * carries "NA".
     */
    private static String appVersion = "NA";

    /**
     * Reads the "placed_app_key" meta-data of the app; null when it is absent. Also notes the app
     * version for buildUserAgent.
     */
    public static String getAppKey(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // The version is noted before the meta-data is read, so it is kept even when the app
            // key turns out to be absent.
            if (info.versionName != null) appVersion = info.versionName;
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData == null ? null : ai.metaData.getString("placed_app_key");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String buildUserAgent(String appKey) {
        return "acme-agent-android/5.3.0/" + appKey + "/" + appVersion;
    }
}
