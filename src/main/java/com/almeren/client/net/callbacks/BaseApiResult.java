/*
 * Base API callback that reports failures to Crashlytics and, when it was given a BaseActivity,
 * lets an authorization failure end that activity. Subclasses must supply onSuccess, and onError
 * can be kept as is or extended.
 */
package com.almeren.client.net.callbacks;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.activities.BaseActivity;
import com.almeren.client.libs.net.UnauthorizedException;
import com.almeren.client.libs.net.callback.ApiCallback;

import java.net.HttpURLConnection;
import java.util.Locale;

public abstract class BaseApiResult<T> implements ApiCallback<T> {

	private static final String TAG = "a";

	private final BaseActivity activity;
	/**
	 * True only when the no-argument constructor is used, because then there is no activity to
	 * notify.
	 */
	private final boolean detached;

	public BaseApiResult(BaseActivity activity) {
		if (activity == null)
			throw new IllegalArgumentException("BaseApiResult must have a non-null BaseActivity.");
		this.activity = activity;
		this.detached = false;
	}

	public BaseApiResult() {
		this.activity = null;
		this.detached = true;
	}

	@Override public abstract void onSuccess(T result);

	@Override public void onError(int statusCode, String userMsg, Throwable cause) {
		// An UnauthorizedException cause calls finishUnauthorized on the activity, but the method
		// then carries on, so the same failure can still be logged below.
		if (cause instanceof UnauthorizedException)
			if (!detached && activity != null)
				activity.finishUnauthorized();

		// Statuses 409 and 404 count as expected outcomes and are not reported. Any other status
		// is logged; for example, 500 with "Timeout" is logged as "API failure 500 - Timeout".
		if (statusCode != HttpURLConnection.HTTP_CONFLICT && statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
			String msg = String.format(Locale.US, "API failure %d - %s", statusCode, userMsg);
			Crashlytics.log(Log.ERROR, TAG, msg);
			// Builds an exception from the message so that logException always has something to
			// record.
			if (cause == null)
				cause = new Exception(msg);

			Crashlytics.log(msg);
			Crashlytics.logException(cause);
		}
	}
}
