/*
 * Handles a broadcast by logging its action and data, then scheduling the survey check alarm.
 * After a package replacement, and only once the EULA is accepted, it also clears two stored SDK
 * credentials.
 */
package com.almeren.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.services.SurveyCheckService;
import com.almeren.client.util.AccountManager;

public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = BootReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = (intent != null) ? intent.getAction() : null;
		String data = (intent != null) ? intent.getDataString() : null;
		// For a package-replaced broadcast about another package, the data is masked before it is
		// logged.
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) && data != null && !data.contains("com.almeren.client.charity")) {
			data = "(not this app)";
		}

		Crashlytics.log(Log.DEBUG, TAG, "BootReceiver.onReceive starting: action = " + action + ", data = " + data);

		if (AccountManager.isEulaAccepted(context)) {
			final AccountManager clientAuthMgr = AccountManager.getInstance(context);
			// Removes sdk_identifier and sdk_password from global_preferences, and apply writes
			// the change asynchronously.
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
				clientAuthMgr.appContext.getSharedPreferences("global_preferences", Context.MODE_PRIVATE).edit()
						.remove("sdk_identifier")
						.remove("sdk_password")
						.apply();
			}
		}

		// Runs whatever the EULA state. Passing false lets the first alarm fall in today's window
		// if that window is still open.
		SurveyCheckService.scheduleCheck(context, false);

		Crashlytics.log(Log.DEBUG, TAG, "BootReceiver.onReceive finished");
	}
}
