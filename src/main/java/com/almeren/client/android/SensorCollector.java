/*
 * Fetches the client configuration from the server on a schedule and applies it, but only for a
 * registered user. shouldExecute allows a run once more than the configured interval has passed
 * since the last successful sync. performAction fetches and applies the configuration and records
 * the sync time only on success.
 */
package com.almeren.client.android;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import retrofit2.Response;

import com.almeren.client.android.persistent.logging.PlacedLogger;

public class SensorCollector extends ContextTask {
    private static final String TAG = "i";
    private AgentStore settings;
    private PlacedApiClient configApi;

    SensorCollector(Context context, AgentStore settings, PlacedApiClient configApi) {
        super(context);
        this.settings = settings;
        this.configApi = configApi;
    }

    @Override
    public final boolean executeNow() {
        // Checked before delegating, so an unregistered user gets false without the base task
        // running.
        if (!settings.isRegistered()) {
            PlacedLogger.warn(TAG, "User not created, skipping client config update");
            return false;
        }

        return super.executeNow();
    }

    @Override
    protected final boolean shouldExecute(Context context) {
        if (!settings.isRegistered()) {
            PlacedLogger.warn(TAG, "User not created, skipping client config update");
            return false;
        }

        long last = SdkSettings.getLastConfigSync(context);
        long interval = SdkSettings.getConfigSyncInterval(context);
        // Example: a last sync at T with an interval of 3600000 runs from T+3600001 on; exactly
        // one interval later does not, since the test is strict.
        long timePassed = System.currentTimeMillis() - last;
        return timePassed > interval;
    }

    @Override
    protected final boolean performAction(Context context) {
        PlacedLogger.info(TAG, "Updating client config");
        boolean updated = true;
        ClientConfig config = null;

        try {
            // Runs synchronously on the calling thread.
            Response<ClientConfigDto> response = configApi.api.getClientConfig().execute();
            // A 204 applies an empty config. Any other code, or a 200 without a body, is a failure.
            if (response.raw().code() == HttpURLConnection.HTTP_NO_CONTENT) {
                // The empty config has a null attribute list and zero ids.
                config = new ClientConfig();
            } else if (response.raw().code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                config = response.body().toClientConfig();
            } else {
                updated = false;
            }
        } catch (IOException e) {
            PlacedLogger.error(TAG, "Error retrieving client config", e);
            updated = false;
        }

        // A failure leaves the sync time unchanged, so the fetch is retried on the next check.
        if (updated) {
            // config is non-null whenever updated is still true.
            ConfigRetriever.applyConfig(context, config);
            SdkSettings.setLastConfigSync(context, System.currentTimeMillis());
        }

        return updated;
    }
}
