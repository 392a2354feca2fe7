/*
 * Sets up process-wide services once when the app process starts. Crash logging comes first, then
 * date/time support, Facebook, Tune, Zendesk, the SDK flags, the object cache, demographic data,
 * migration, a local sync-completed receiver and the survey check schedule. It then resolves a
 * user id for crash reports through one callback, taken from a cache, a network fetch, or null.
 * clearAppData is a separate static reset that wipes the saved account, the SDK data, the panel
 * user, the cache and the global preferences.
 */
package com.almeren.client;

import android.content.Context;
import android.content.IntentFilter;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.almeren.client.android.EventHandler;
import com.almeren.client.android.AgentStore;
import com.almeren.client.android.PlacedAgentCore;
import com.almeren.client.android.PlacedApiClient;
import com.almeren.client.android.ResultCallback;
import com.almeren.client.android.SdkSettings;
import com.almeren.client.android.UserIdCallback;
import com.almeren.client.android.persistent.PlacedSdkHelper;
import com.almeren.client.android.persistent.logging.PlacedLogger;
import com.almeren.client.charity.R;
import com.almeren.client.model.DemographicValues;
import com.almeren.client.receivers.SyncCompletedReceiver;
import com.almeren.client.services.SurveyCheckService;
import com.almeren.client.util.AccountManager;
import com.almeren.client.util.AppUpgradeUtil;
import com.almeren.client.util.CrashlyticsLogWriter;
import com.almeren.client.util.DeviceIdentity;
import com.almeren.client.util.ObjectCache;
import com.tune.Tune;
import com.tune.ma.application.TuneActivityLifecycleCallbacks;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import io.fabric.sdk.android.Fabric;

public class MainApplication extends MultiDexApplication {

	private static final String TAG = "MainApplication";

	@Override
	public void onCreate() {
		super.onCreate();

		// PlacedLogger output goes through a CrashlyticsLogWriter and Fabric starts before
		// anything else, so failures in every later step, such as the demographic error below, can
		// be logged.
		PlacedLogger.setListener(new CrashlyticsLogWriter());
		Fabric.with(this, new Crashlytics());
		Crashlytics.log(Log.DEBUG, TAG, "MainApplication.onCreate starting");

		com.jakewharton.threetenabp.AndroidThreeTen.init(this);

		com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());

		AppEventsLogger.activateApp(this);

        // The advertiser id, conversion key and push sender id all come from string resources. The
        // lifecycle callbacks registered next pass Android activity lifecycle events to Tune.
        Tune.init(this, getString(R.string.tune_advertiser_id), getString(R.string.tune_conversion_key), true).setPushNotificationSenderId(getString(R.string.google_project_number));
        this.registerActivityLifecycleCallbacks(new TuneActivityLifecycleCallbacks());

        ZendeskConfig.INSTANCE.init(getApplicationContext(), getString(R.string.zendesk_sdk_url), getString(R.string.zendesk_sdk_identifier), getString(R.string.zendesk_sdk_clientIdentifier));
        // Support sessions start with an anonymous identity built with no fields set.
        ZendeskConfig.INSTANCE.setIdentity(new AnonymousIdentity.Builder().build());

        SdkSettings.testMode = true;
        SdkSettings.debugMode = true;

		ObjectCache.init(this);

		// A failure to load demographic data is only logged, and startup continues without it.
		try {
			DemographicValues.initialize(this);
		} catch (DemographicValues.DemographicException e) {
			Crashlytics.log(Log.ERROR, TAG, "Unable to initialize demographic data.");
			Crashlytics.logException(e);
		}

		AppUpgradeUtil.ensureMigrated(this);

        SyncCompletedReceiver receiver = SyncCompletedReceiver.getInstance();
		// The receiver is a shared singleton registered with the local broadcast manager for the
		// life of the process. It receives only broadcasts with the SYNC_COMPLETED action sent
		// inside this app.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.almeren.client.android.action.SYNC_COMPLETED"));

		SurveyCheckService.scheduleCheck(this, false);

        Context applicationContext = getApplicationContext();
        // One callback handles every outcome below: a cached id, a fetched id, or null when the
        // agent is off or not registered. Only a non-null id becomes the Crashlytics user
        // identifier.
        ResultCallback<Long> userIdCallback = new ResultCallback<Long>() {

            @Override
            public void onSuccess(Long userId) {
                // The SDK reports a missing user id as null
                if (userId != null) {
                    Crashlytics.setUserIdentifier(userId.toString());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Crashlytics.log("Error retrieving user id from SDK");
            }
        };

        PlacedAgentCore agentCore = PlacedAgentCore.getInstance(applicationContext);
        if (agentCore.isEnabled()) {
            // An agent that is enabled but not initialized counts as a startup error, and onCreate
            // fails with IllegalStateException.
            if (!agentCore.initialized) {
                throw new IllegalStateException("Placed agent not initialized. You must call initialize() first.");
            }
            EventHandler eventHandler = agentCore.eventHandler;
            // The cached id avoids a network call. Without it, a registered agent fetches the user
            // asynchronously, and UserIdCallback is handed userIdCallback for the result.
            Long userId = eventHandler.settings.getCachedUserId();
            if (userId != null) {
                userIdCallback.onSuccess(userId);
            } else {
                AgentStore agent = eventHandler.settings;
                if (agent.isRegistered()) {
                    PlacedApiClient apiClient = new PlacedApiClient(agent);
                    UserIdCallback userCallback = new UserIdCallback(agent, userIdCallback);
                    apiClient.api.getUser().enqueue(new PlacedApiClient.GetUserCallback(apiClient, userCallback));
                } else {
                    PlacedLogger.info(AgentStore.TAG, new Object[]{"Can't fetchUserId: appuser is not registered"});
                    userIdCallback.onSuccess(null);
                }
            }
        } else {
            userIdCallback.onSuccess(null);
        }

		Crashlytics.log(Log.DEBUG, TAG, "MainApplication.onCreate finished");
	}

	/**
	 * Resets local user state: the saved account, the agent SDK data reached through the manager's
	 * appContext, the panel user, the object cache and the global_preferences file.
	 */
	public static void clearAppData(Context context) {

		AccountManager userManager = AccountManager.getInstance(context);

		userManager.saveUser(null);
		PlacedSdkHelper.clear(userManager.appContext);
		DeviceIdentity.setPanelUser(null);
		ObjectCache.clear();
		// apply() writes to disk asynchronously, so the file may still
		// hold old values briefly.
		context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE).edit().clear().apply();
	}
}
