/*
 * Adapts a Retrofit callback for a list of data transfer objects into an ApiCallback for a list of
 * models. On 200, 201 or 204, onResponse converts each body entry with toModel and passes the list
 * to onSuccess. Any other status is mapped to a fixed or formatted message and sent once to
 * onError with a null throwable. onFailure handles transport failures, reporting 401 when the
 * throwable is an UnauthorizedException and -1 otherwise, together with the request URL.
 */
package com.almeren.client.libs.net.callback;

import com.almeren.client.libs.net.UnauthorizedException;
import com.almeren.client.libs.net.dto.DTOModel;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ListCallback<MODEL, API extends DTOModel<MODEL>> implements Callback<List<API>> {

    private final ApiCallback<List<MODEL>> callback;

    public ListCallback(ApiCallback<List<MODEL>> callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(Call<List<API>> call, Response<List<API>> response) {


        // Set to null by the success branch so the check after the switch skips onError; every
        // error case assigns a message.
        String errorSource;

        switch (response.code()) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_NO_CONTENT:
                // The caller gets an empty list, never null, when response.body() is null or every
                // entry fails to convert.
                List<MODEL> models = new ArrayList<>();
                if (response.body() != null) {
                    for (API api : response.body()) {
                        try {
                            MODEL model = api.toModel();
                            models.add(model);
                        } catch (Exception ignore) {
                            // entries that fail to convert are skipped
                        }
                    }
                }

                // On success a list is always delivered. It may be shorter than response.body(),
                // because failed entries are dropped.
                callback.onSuccess(models);


                errorSource = null;
                break;

            // Four statuses get fixed messages; for example a 404 leads to onError(404, "404 Page
            // Not Found.", null).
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
                // Unlisted codes get the number and response.message(), formatted in Locale.US.
                errorSource = String.format(Locale.US, "%d %s", response.code(), response.message());

                break;
        }

        // onError receives the raw HTTP status from response.code().
        if (errorSource != null) {
            callback.onError(response.code(), errorSource, null);
        }
    }


    @Override
    public final void onFailure(Call<List<API>> call, Throwable throwable) {

        // -1 marks a failure with no HTTP status; only an UnauthorizedException is reported as
        // 401.
        int code = -1;
        if (throwable instanceof UnauthorizedException)
            code = HttpURLConnection.HTTP_UNAUTHORIZED;

        // The message names the request URL, and the throwable is passed through unchanged as the
        // cause.
        callback.onError(code, "Failed to call " + call.request().url().toString(), throwable);
    }

}
