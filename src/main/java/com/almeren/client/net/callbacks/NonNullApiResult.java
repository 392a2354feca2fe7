/*
 * Narrows BaseApiResult so that subclasses only ever receive non-null results: onSuccess is final
 * and passes each value on to handleValue.
 */
package com.almeren.client.net.callbacks;

import com.almeren.client.activities.BaseActivity;

import java.net.HttpURLConnection;

public abstract class NonNullApiResult<T> extends BaseApiResult<T> {

    protected NonNullApiResult(BaseActivity activity) {
        super(activity);
    }

    @Override public final void onSuccess(T result) {
        // A null result goes to onError as a 404 with no cause, and since BaseApiResult skips 404,
        // it is not reported to Crashlytics.
        if (result != null)
            handleValue(result);
        else
            onError(HttpURLConnection.HTTP_NOT_FOUND, "Null object returned from server", null);
    }

    public abstract void handleValue(T result);
}
