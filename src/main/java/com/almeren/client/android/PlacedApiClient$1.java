package com.almeren.client.android;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Anonymous

public final class PlacedApiClient$1 implements Callback<UserDto> {
    final PlacedApiClient client;
    final ResultCallback callback;

    /**
     * Async user fetch callback. A missing body (an error status) is reported as a failure; a
     * failure is logged, then passed on.
     */
    public PlacedApiClient$1(PlacedApiClient apiClient, ResultCallback resultCallback) {
        client = apiClient;
        callback = resultCallback;
    }

    @Override
    public final void onResponse(Call<UserDto> call, Response<UserDto> response) {
        UserDto u = response.body();

        if(u == null) {
            callback.onFailure(new IOException("No user, HTTP " + response.code()));
        } else {
            callback.onSuccess(u.toRecord());
        }
    }

    @Override
    public final void onFailure(Call<UserDto> call, Throwable t) {
        PlacedLogger.error(PlacedApiClient.TAG, "Call to ServerApi::getUser threw an exception.", t);
        callback.onFailure(t);
    }
}
