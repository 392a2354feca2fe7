package com.almeren.client.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.almeren.client.android.persistent.PlacedAgent;
import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class EulaManager {

    public enum OptinPipeline {
        @SerializedName("DIALOG") DIALOG,
        @SerializedName("AUTO") AUTO,
    }

    /**
     * Represents opt-in status for EULA.
     */
    public enum OptInStatus {
        /**
         * SerializedName keeps Gson's JSON names equal to the current constant names, so renaming
         * a constant does not change stored or sent values.
         */
        @SerializedName("PENDING") PENDING("PENDING"),
        @SerializedName("ACCEPTED") ACCEPTED("ACCEPTED"),
        @SerializedName("DECLINED") DECLINED("DECLINED");

        OptInStatus(String persistName) {
            this.persistName = persistName;
        }

        private String persistName;

        /**
         * Get status name to be used in persistent store.
         */
        public final String getPersistName() {
            return persistName;
        }
    }


    /**
     * Persistent storage for EULA configuration and Opt-In status
     */
    public interface EulaStorage {
        public long getLastConfigDownloadTime();

        public void setLastConfigDownloadTime(long time);

        public EulaConfig loadEulaConfig();

        public void saveEulaConfig(EulaConfig eulaConfig);

        public OptInRecord loadOptIn();

        public void saveOptIn(OptInRecord optIn);
    }

    static final class SharedPreferencesEulaStorage implements EulaStorage
    {
        private final SharedPreferences prefs;

        SharedPreferencesEulaStorage(Context context)
        {
            prefs = context.getSharedPreferences("com.almeren.client.android.EulaManager", Context.MODE_PRIVATE);
        }

        @Override
        public final long getLastConfigDownloadTime() {
            // -1 means no configuration has been downloaded yet.
            return prefs.getLong("LAST_EULA_CONFIG_DOWNLOAD_TIME", -1);
        }

        @Override
        public final void setLastConfigDownloadTime(long time) {
            // apply writes to disk asynchronously, but later reads of these preferences see the
            // new value at once.
            prefs.edit().putLong("LAST_EULA_CONFIG_DOWNLOAD_TIME", time).apply();
        }

        @Override
        public final EulaConfig loadEulaConfig() {
            return EulaConfig.fromJson(prefs.getString("EULA_CONFIG", null));
        }

        @Override
        public final void saveEulaConfig(EulaConfig eulaConfig) {
            prefs.edit().putString("EULA_CONFIG", new Gson().toJson(eulaConfig)).apply();
        }

        @Override
        public final OptInRecord loadOptIn() {

            return OptInRecord.fromJson(prefs.getString("EULA_OPT_IN", null));
        }

        @Override
        public final void saveOptIn(OptInRecord optIn) {
            // optIn must be non-null; its own toJson produces the stored text.
            prefs.edit().putString("EULA_OPT_IN", optIn.toJson()).apply();
        }
    }

    /**
     * Log Tag.
     */
    static String logTag = "EulaManager";

    /**
     * Supply or store EULA.
     */
    public EulaStorage storage;

    public Integer themeColor;
    public AgentStore settings;

    private PlacedApiClient api;
    /**
     * Created by the first getInstance call of an application. Later contexts of the same
     * application are ignored, and the first one's storage, settings and client are kept.
     */
    private static EulaManager instance;

    /**
     * Constructor.  Hidden to ensure singleton pattern.
     */
    private EulaManager(Context context) {
        this(new SharedPreferencesEulaStorage(context), new AgentStore(context), new PlacedApiClient(context));
    }

    /**
     * Constructor. Hidden to ensure singleton pattern.
     *
     * @param storage EULA storage
     * @param settings agent settings
     * @param api api client
     */
    private EulaManager(EulaStorage storage, AgentStore settings, PlacedApiClient api) {
        this.storage = storage;
        this.settings = settings;
        this.api = api;
    }

    /**
     * Get the instance for the Eula Manager.
     */
    public static synchronized EulaManager getInstance(Context context) {
        // A new application (a new process; under Robolectric, each test) gets a new manager.
        if (instance == null || instance.settings.context != context.getApplicationContext()) {
            instance = new EulaManager(context);
        }
        return instance;
    }

    /**
     * Get EULA opt-in status.
     *
     * @return EULA opt-in status
     */
    final OptInStatus getOptInStatus() {

        // Stays PENDING when no record has been stored.
        OptInStatus status = OptInStatus.PENDING;

        OptInRecord optIn = storage.loadOptIn();
        if (optIn != null) {
            status = optIn.state;
        }
        return status;
    }

    /**
     * Sets the EULA opt-in status.
     *
     * @param status the opt-in status
     */
    public final void setOptInStatus(OptInStatus status) {
        // An existing record keeps its EULA version and pipeline, and only its state changes. A
        // new record gets the fixed version string and the AUTO pipeline.
        OptInRecord optIn = getOptIn();
        if (optIn == null) {
            optIn = new OptInRecord();
            optIn.eulaVersion = "20170531";
            optIn.pipeline = OptinPipeline.AUTO;
        }

        optIn.state = status;
        storage.saveOptIn(optIn);
    }

    /**
     * Determine whether the EULA has been accepted.
     *
     * @return true if EULA has been accepted, otherwise false.
     */
    final boolean isAccepted() {
        return getOptInStatus() == OptInStatus.ACCEPTED;
    }

    /**
     * Get cached EULA configuration.
     */
    private EulaConfig getEulaConfig() {
        return storage.loadEulaConfig();
    }

    /**
     * Get cached EULA opt-in status.
     *
     * @return cached EULA opt-in status
     */
    public final OptInRecord getOptIn() {
        return storage.loadOptIn();
    }

    /**
     * Determine whether to show EULA dialog for user opt-in.
     *
     * @return true if EULA dialog should be shown, otherwise false.
     */
    public final boolean shouldShowEula(Context ctx) {

        boolean hasConnection = ConnectivityChecker.isConnected(ctx);

        OptInStatus status = getOptInStatus();
        OptInRecord optIn = getOptIn();
        EulaConfig eulaConfig = getEulaConfig();

        // eula is supported for this user if the user hasn't declined
        boolean eulaSupported = (status != OptInStatus.DECLINED);

        // show eula unless the latest version has already been accepted
        boolean updatedRequired = !(status == OptInStatus.ACCEPTED
                && (eulaConfig == null || optIn.eulaVersion.equals(eulaConfig.version)));

        // Never shown offline or after a decline. The version comparison runs only for ACCEPTED,
        // where optIn is the non-null record that status came from. Without a cached config no
        // newer version is known, so an accepted EULA is not shown again.
        boolean shouldShow = hasConnection && eulaSupported && updatedRequired;
        return shouldShow;
    }

    /**
     * Fetch user EULA details.  Fetches the EULA config along with the opt-in status.
     *
     * @param callback Async callback to receive result
     */
    public final void fetchUserEula(Context context, ResultCallback<EulaModel> callback) {

        // An unregistered user gets no callback at all, not even the timeout.
        if (!settings.isRegistered()) {
            return;
        }

        int timeout = SdkSettings.getEulaConfigDownloadTimeout(context);

        // Whichever comes first wins. The timeout delivers onFailure. A later response is still
        // cached but not passed on, because cancel() then returns false.
        final TimerTask task = new TimerTask() {
            @Override
            public final void run() {
                if (callback != null) {
                    callback.onFailure(new TimeoutException("EULA download timed out"));
                }
                cancel();
            }
        };

        final Timer timer = new Timer();
        timer.schedule(task, timeout);

        this.api.enqueueCall(this.api.api.getUserEula(), new ResultCallback<EulaDto>() {
            @Override
            public final void onSuccess(EulaDto result) {
                // True only when the timeout has not fired yet, so the callback is invoked at most
                // once.
                boolean canceled = task.cancel();
                timer.cancel();
                EulaModel record = result.toRecord();

                // cache the eula content and opt-in status
                storage.saveEulaConfig(record.eula);
                storage.saveOptIn(record.eulaOptIn);
                storage.setLastConfigDownloadTime(System.currentTimeMillis());

                if (canceled && callback != null) {
                    callback.onSuccess(record);
                }
            }

            @Override
            public final void onFailure(Throwable throwable) {
                boolean canceled = task.cancel();
                timer.cancel();

                PlacedLogger.error(logTag, "Error fetching UserEula", throwable);
                if (canceled && callback != null) {
                    callback.onFailure(throwable);
                }
            }
        });
    }

    /**
     * Downloads EULA configuration.
     *
     * @param context Android context; must not be null.
     * @param callback Async callback to receive result
     */
    public final void fetchEulaConfig(Context context, final ResultCallback<EulaConfig> callback) {

        int timeout = SdkSettings.getEulaConfigDownloadTimeout(context);

        // Same race as in fetchUserEula: a timeout yields onFailure, and a late response is only
        // cached.
        final TimerTask task = new TimerTask() {
            @Override
            public final void run() {
                if (callback != null) {
                    callback.onFailure(new TimeoutException("EULA config download timed out"));
                }
                cancel();
            }
        };

        final Timer timer = new Timer();
        timer.schedule(task, timeout);

        this.api.enqueueCall(this.api.api.getEulaConfig(), new ResultCallback<EulaConfigResponse>() {
            @Override
            public final void onSuccess(EulaConfigResponse result) {
                boolean canceled = task.cancel();
                timer.cancel();

                EulaConfig eulaConfig = result.toEulaContent();
                storage.saveEulaConfig(eulaConfig);
                storage.setLastConfigDownloadTime(System.currentTimeMillis());

                if (canceled && callback != null) {
                    callback.onSuccess(eulaConfig);
                }
            }

            @Override
            public final void onFailure(Throwable throwable) {
                boolean canceled = task.cancel();
                timer.cancel();

                PlacedLogger.error(logTag, "Error fetching EulaConfig", throwable);
                if (canceled && callback != null) {
                    callback.onFailure(throwable);
                }
            }
        });
    }

    /**
     * Set user opt-in status.
     *
     * @param status Opt-in status.  Not null
     * @param context Android context.  Not null.
     */
    public final void setOptIn(final Context context, final OptInStatus status) {
        final OptInRecord optIn = new OptInRecord();
        // Requires a cached EULA config, whose version the record carries.
        optIn.eulaVersion = getEulaConfig().version;
        optIn.state = status;
        optIn.pipeline = OptinPipeline.DIALOG;

        // save the opt-in record locally
        storage.saveOptIn(optIn);

        // if user isn't registered yet,just apply the record
        if (!settings.isRegistered()) {
            applyOptIn(context, optIn);
            return;
        }

        // Hooks for the backend request: onFailure deregisters on a decline, and onSuccess applies the
        // record.
        Lifecycle<Void> lifecycle = new Lifecycle<Void>() {
            @Override
            public final void onFailure() {
                // if opted out, deregister the user
                if (status == OptInStatus.DECLINED) {
                    PlacedAgent.deregisterUser(context);
                }
            }

            @Override
            public final void onSuccess() {
                applyOptIn(context, optIn);
            }
        };

        // user is registered, so update opt-in on backend
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), optIn.toJson());
        this.api.api.updateEulaOptIn(requestBody).enqueue(new PlacedApiClient.EulaOptInCallback(this.api, lifecycle));
    }

    /**
     * Apply opt-in state to the agent.
     */
    private static void applyOptIn(Context context, OptInRecord optIn) {
        // Only ACCEPTED starts the agent; PENDING and DECLINED both deregister.
        switch (optIn.state) {
            case ACCEPTED:
                PlacedAgentCore.getInstance(context);
                AgentLauncher.startAgent(context);
                break;

            default:
                // deregister user if not opt-in
                PlacedAgent.deregisterUser(context);
                break;
        }
    }

    /**
     * Determine whether the EULA has been accepted for the given context.
     */
    public static boolean isAcceptedFor(Context context) {
        // Goes through the singleton, so the context first given to getInstance decides which
        // storage is read.
        return getInstance(context).isAccepted();
    }

    /**
     * Determine whether user has declined EULA.
     *
     * @return true if EULA has been been declined, otherwise false
     */
    public static boolean isDeclinedFor(Context context) {
        return (getInstance(context).getOptInStatus() == OptInStatus.DECLINED);
    }

    /**
     * Handles a user EULA fetch. It closes the progress dialog first. It then deregisters a user whose
     * stored choice is DECLINED, or otherwise shows the opt-in dialog.
     */
    static final class UserEulaCallback implements ResultCallback {
        final EulaManager manager;
        final ProgressDialog dialog;
        final Context context;
        final PlacedAgent.ShowOptInDialogCallback callback;

        UserEulaCallback(EulaManager manager, ProgressDialog dialog, Context context, PlacedAgent.ShowOptInDialogCallback callback) {
            this.manager = manager;
            this.dialog = dialog;
            this.context = context;
            this.callback = callback;
        }

        @Override
        final public void onSuccess(Object result) {
            EulaModel model = (EulaModel)result;
            this.dialog.dismiss();
            if(model.eulaOptIn.state == EulaManager.OptInStatus.DECLINED) {
                PlacedAgent.deregisterUser(this.context);
                if(this.callback != null) {
                    PlacedAgentCore.postOptInCallback(this.callback);
                }
            } else {
                (new OptInDialog(this.context, model.eula, manager.themeColor, this.callback)).show();
            }
        }

        @Override
        final public void onFailure(Throwable throwable) {
            this.dialog.dismiss();
            PlacedLogger.error(EulaManager.logTag, "Error fetching UserEula", throwable);
            // The callback may be null. When present it is still posted, so the caller hears back even
            // though no dialog appears.
            if(this.callback != null) {
                PlacedAgentCore.postOptInCallback(this.callback);
            }
        }
    }

    /**
     * Handles a config fetch by showing the opt-in dialog with the fetched config and the manager's
     * theme color.
     */
    static final class EulaConfigCallback implements ResultCallback {
        final EulaManager manager;
        final ProgressDialog dialog;
        final Context context;
        final PlacedAgent.ShowOptInDialogCallback callback;

        EulaConfigCallback(EulaManager manager, ProgressDialog dialog, Context context, PlacedAgent.ShowOptInDialogCallback callback) {
            this.manager = manager;
            this.dialog = dialog;
            this.context = context;
            this.callback = callback;
        }

        @Override
        final public void onSuccess(Object result) {
            EulaConfig eulaConfig = (EulaConfig)result;
            this.dialog.dismiss();
            (new OptInDialog(this.context, eulaConfig, manager.themeColor, this.callback)).show();
        }

        @Override
        final public void onFailure(Throwable throwable) {
            this.dialog.dismiss();
            PlacedLogger.error(EulaManager.logTag, "Error fetching EulaConfig", throwable);
            // No dialog is shown on failure, so a non-null callback is posted directly.
            if(this.callback != null) {
                PlacedAgentCore.postOptInCallback(this.callback);
            }
        }
    }
}
