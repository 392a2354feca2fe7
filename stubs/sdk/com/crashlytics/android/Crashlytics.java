// Stand-in for Crashlytics (com.crashlytics.android), a crash-reporting service no registry serves:
// what the app reports goes to android.util.Log under the tag "Crashlytics".
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	private static final String TAG = "Crashlytics";

	@Override
	protected void onStart(Context context) {
		Log.i(TAG, "started for " + context.getPackageName());
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void log(int priority, String tag, String message) {
		Log.println(priority, tag == null || tag.isEmpty() ? TAG : tag, String.valueOf(message));
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "non-fatal", throwable);
	}

	public static void setUserIdentifier(String identifier) {
		Log.i(TAG, "user " + identifier);
	}
}
