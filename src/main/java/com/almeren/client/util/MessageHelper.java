package com.almeren.client.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Analytics front that the screens call: screen views, category/action/label events, and the
 * retention events sent after each SDK sync. The analytics service behind it is an
 * ad/measurement service that is not available here, so its back end is a plain stand-in that
 * records what it is sent in the log.
 */
public final class MessageHelper {

    private static final String TAG = "Analytics";
    private static MessageHelper instance;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized MessageHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MessageHelper();
        }
        return instance;
    }

    public void trackScreen(Activity activity, String screenName) {
        // A null activity is logged as "null" instead of throwing.
        Log.i(TAG, "screen " + screenName + " in " + (activity == null ? null : activity.getClass().getSimpleName()));
    }

    /**
     * The label may be null.
     */
    public void trackEvent(String category, String action, String label) {
        // String concatenation prints a null label as "null".
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    /**
     * Sent after each completed SDK sync, so the service can count the days the app stays active.
     */
    public static void sendRetentionEvents(Context context) {
        // Static so sync code can call it with only a Context.
        getInstance(context).trackEvent("retention", "sync_completed", null);
    }
}
