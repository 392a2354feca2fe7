/*
 * Adapts a Retrofit callback for a single data transfer object into an ApiCallback for its model.
 * On 200, 201 or 204 the body is converted with toModel and onSuccess is called, possibly with
 * null. Other statuses are mapped to a message and passed to onError with a null throwable.
 * onFailure reports transport errors, using 401 for an UnauthorizedException and -1 for anything
 * else.
 */
package com.almeren.client.libs.net.callback;

import com.almeren.client.libs.net.UnauthorizedException;
import com.almeren.client.libs.net.dto.DTOModel;

import java.net.HttpURLConnection;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ModelCallback<MODEL, API extends DTOModel<MODEL>> implements Callback<API> {

    private final ApiCallback<MODEL> callback;



    public ModelCallback(ApiCallback<MODEL> callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(Call<API> call, Response<API> response) {
        // Starts as null so a missing or unconvertible body still reaches onSuccess.
        MODEL model = null;

        // Null after the success branch, which keeps onError from also firing for the same
        // response.
        String errorSource;

        // Only 200, 201 and 204 count as success. Every other code is reported once through
        // onError.
        switch (response.code()) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_NO_CONTENT:
                try {
                    // If response.body() is null, onSuccess still runs, with a null model.
                    if (response.body() != null)
                        model = response.body().toModel();
                } catch (Exception ignore) {
                    // a body that fails to convert is passed on as null
                }

                callback.onSuccess(model);
                errorSource = null;
                break;

            // Fixed messages for four statuses; a 520 response, for example, leads to onError(520,
            // "520 Unknown Error", null).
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
                // Locale.US keeps the digits ASCII. For example, code 403 becomes "403 " followed
                // by response.message().
                errorSource = String.format(Locale.US, "%d %s", response.code(), response.message());
                break;
        }

        if (errorSource != null) {
            callback.onError(response.code(), errorSource, null);
        }
    }


    @Override
    public final void onFailure(Call<API> call, Throwable throwable) {

        // -1 stands for a failure without an HTTP status; only an UnauthorizedException is treated
        // as 401.
        int code = -1;
        if (throwable instanceof UnauthorizedException)
            code = HttpURLConnection.HTTP_UNAUTHORIZED;

        callback.onError(code, "Failed to call " + call.request().url().toString(), throwable);
    }

}
