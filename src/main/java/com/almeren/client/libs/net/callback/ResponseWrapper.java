/*
 * Adapts a Retrofit callback whose body is ignored into an ApiCallback that only reports success
 * or failure. onResponse calls onSuccess(null) for 200, 201 or 204, and otherwise calls onError
 * with the status code and a message. onFailure reports transport errors with code -1 and the
 * request URL.
 */
package com.almeren.client.libs.net.callback;

import java.net.HttpURLConnection;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ResponseWrapper<T> implements Callback<Void> {

    private final ApiCallback<T> callback;
    /**
     * Reset at the start of each onResponse and read by the check after the switch.
     */
    private boolean success;

    public ResponseWrapper(ApiCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(Call<Void> call, Response<Void> response) {


        String errorSource;


        // Preset so that the default case keeps it; a 403, for example, gives "403 " followed by
        // response.message().
        errorSource = String.format(Locale.US, "%d %s", response.code(), response.message());
        success = false;

        switch (response.code()) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                success = true;
                callback.onSuccess(null);
                break;
            case HttpURLConnection.HTTP_NO_CONTENT:
                success = true;
                callback.onSuccess(null);
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                errorSource = "401 Unauthorized";
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                errorSource = "404 Page Not Found.";
                break;
            case 520:
                errorSource = "520 Unknown Error";
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                errorSource = "500 Internal Server Error";
                break;
            default:
                break;
        }

        if (!success)
            callback.onError(response.code(), errorSource, null);
    }


    @Override
    public final void onFailure(Call<Void> call, Throwable throwable) {
        // Unlike the list and model callbacks, an UnauthorizedException is not mapped to 401 here.
        callback.onError(-1, "Failed to call " + call.request().url().toString(), throwable);
    }

}
