package com.almeren.client.android;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Anonymous

final class PlacedApiClient$3 implements Callback<Void> {
    final PlacedApiClient client;
    final Lifecycle lifecycle;

    PlacedApiClient$3(PlacedApiClient apiClient, Lifecycle lifecycle2) {
        client = apiClient;
        lifecycle = lifecycle2;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        // Any response, including an error status, counts as success; only a thrown failure
        // reaches onFailure.
        lifecycle.onSuccess();
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        PlacedLogger.error(PlacedApiClient.TAG, "Call to ServerApi::createEulaOptIn threw an exception.", t);
        lifecycle.onFailure();
    }
}
