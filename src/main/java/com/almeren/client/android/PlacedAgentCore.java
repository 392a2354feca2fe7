package com.almeren.client.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.almeren.client.android.persistent.LocationStopper;
import com.almeren.client.android.persistent.PlacedAgent;
import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The agent core, one per process: it owns the agent store, the API client and the event handler
 * with its worker thread, and is the entry behind the public PlacedAgent and PlacedSdkHelper calls.
 */
public final class PlacedAgentCore {

    private static final String TAG = "PlacedAgent";

    private static PlacedAgentCore instance;

    public final Context appContext;
    public AgentStore agentStore;
    public PlacedApiClient apiClient;
    public EventHandler eventHandler;
    public boolean initialized;
    public final ActiveLocationCollector activeLocationCollector = new ActiveLocationCollector();

    /**
     * Whether the active location collection started through startActiveLocationCollection is running.
     */
    public static final class ActiveLocationCollector {
        public boolean started;
    }

    private PlacedAgentCore(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Creates and initializes the core on first use, so the core the init provider creates at
     * process start is initialized before the application runs.
     */
    public static synchronized PlacedAgentCore getInstance(Context context) {
        // One core per application: a new process (under Robolectric, each test) gets its own.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            // Initialized right after creation. If initialization fails, initialized stays false
            // and later initialize calls retry.
            instance = new PlacedAgentCore(context);
            instance.initialize();
        }
        return instance;
    }

    /**
     * Builds the store, the API client and the event handler once. Returns whether the core is
     * initialized.
     */
    public synchronized boolean initialize() {
        // Once it succeeds, this never runs again. A failed attempt can be retried because
        // initialized is only set at the end.
        if (initialized) {
            return true;
        }
        try {
            PlacedLogger.applySettings(appContext);
            OptInMigrator.migrate(appContext);

            EventHandler handler = new EventHandler(appContext);
            // The core and the handler share one store.
            agentStore = handler.settings;
            String appKey = agentStore.readAppKeyFromMetadata();
            // The metadata app key is stored only when it is alphanumeric; otherwise the stored
            // key is kept.
            if (AgentStore.isAlphanumeric(appKey)) {
                agentStore.setAppKey(appKey);
            }
            apiClient = new PlacedApiClient(agentStore);

            // The thread must be started first; getLooper waits until its looper is ready.
            handler.handlerThread = new HandlerThread("PlacedAgent");
            handler.handlerThread.start();
            handler.taskQueue = new CallbackPoster(handler.handlerThread.getLooper());
            handler.daemonController = EventScheduler.getInstance(appContext, handler);
            // eventHandler is assigned only once fully built. After a failure it stays null,
            // though agentStore and apiClient may already be set.
            eventHandler = handler;
            initialized = true;
        } catch (RuntimeException e) {
            PlacedLogger.error(TAG, "failed to initialize the agent", e);
        }
        return initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isEnabled() {
        return SdkSettings.runtimeEnabled;
    }

    /**
     * Creates the panelist for an accepted EULA (POST panelist, then the tokens and the user id)
     * and starts the agent. With wait false the registration runs on the agent's thread and the
     * result only tells whether the user was already registered.
     */
    public static RegisterUserResult registerUser(final Context context, String accessCode, final boolean wait) {
        final PlacedAgentCore core = getInstance(context);
        // getInstance already initializes the core; this call retries if that attempt failed.
        if (!core.initialize()) {
            return RegisterUserResult.SDK_FAILED_TO_INITIALIZE;
        }
        if (!EulaManager.isAcceptedFor(context)) {
            return RegisterUserResult.SDK_NOT_ALLOWED;
        }
        if (wait) {
            return core.register(true);
        }
        // Runs on the agent's worker thread. forgetPrevious is false on this path and true when
        // waiting.
        core.eventHandler.taskQueue.post(new NamedRunnable("PlacedAgentCore.registerUser()") {
            @Override
            public void run() {
                core.register(false);
            }
        });
        // Reflects the state before the posted registration has run.
        return core.agentStore.isRegistered() ? RegisterUserResult.SDK_STARTED : RegisterUserResult.USER_NOT_CREATED;
    }

    private RegisterUserResult register(boolean forgetPrevious) {
        eventHandler.createUser(forgetPrevious);
        if (!agentStore.isRegistered()) {
            return RegisterUserResult.USER_NOT_CREATED;
        }
        AgentLauncher.startAgent(appContext);
        return RegisterUserResult.SDK_STARTED;
    }

    /**
     * True once a user is registered, so no registration is needed.
     */
    public static boolean hasCachedConfig(Context context) {
        PlacedAgentCore core = getInstance(context);
        // The && skips the store when initialization failed.
        return core.initialize() && core.agentStore.isRegistered();
    }

    /**
     * The member's credentials become the agent's subject credentials, which the SDK and the app's
     * API client authenticate with.
     */
    public void logIn(String identifier, String password) {
        eventHandler.setUserCredentials(identifier, password);
    }

    /**
     * Logged in when the server accepts the credentials: tokens are fetched and the user id read.
     */
    public boolean isLoggedIn() {
        return agentStore.fetchUserId() != null;
    }

    /**
     * Shows a progress dialog while the EULA is fetched, then the opt-in dialog: the user's EULA
     * for a registered user, the EULA configuration otherwise.
     */
    public static void showOptInDialog(Context context, String accessCode, PlacedAgent.ShowOptInDialogCallback callback) {
        EulaManager manager = EulaManager.getInstance(context);
        // Not cancelable, so the user cannot dismiss the dialog; it is handed to the fetch
        // callbacks.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.show();
        if (manager.settings.isRegistered()) {
            manager.fetchUserEula(context, new EulaManager.UserEulaCallback(manager, dialog, context, callback));
        } else {
            manager.fetchEulaConfig(context, new EulaManager.EulaConfigCallback(manager, dialog, context, callback));
        }
    }

    public static void postOptInCallback(final PlacedAgent.ShowOptInDialogCallback callback) {
        // onComplete always runs on the main thread, whichever thread posts it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        });
    }

    /**
     * One agent cycle (on PlacedService's worker thread): registers the user if needed, updates
     * the client configuration when it is due, starts location collection (the active collection
     * service on the old battery model, the event handler otherwise) and uploads what is stored.
     */
    public void startAgent() {
        // The same EULA gate as registerUser. Nothing is started or uploaded without acceptance.
        if (!EulaManager.isAcceptedFor(appContext)) {
            return;
        }
        eventHandler.createUser(false);
        if (!agentStore.isRegistered()) {
            return;
        }
        new SensorCollector(appContext, agentStore, apiClient).execute();
        LocationServiceController controller = LocationServiceController.getInstance(appContext);
        controller.startLocationCollection();
        // On ALBATROSS no active collection starts here; passive requests were still made above.
        if (BatteryModel.getBatteryModel() != BatteryModel.ALBATROSS) {
            startActiveLocationCollection(new LocationStopper(appContext));
        }
        // Not forced, so the device state can skip the upload.
        controller.sync(false);
    }

    public void startActiveLocationCollection(ReadyCallback callback) {
        // The flag is set before collection starts and cleared before it ends.
        activeLocationCollector.started = true;
        eventHandler.startActiveLocationCollection(callback);
    }

    public void stopActiveLocationCollection() {
        activeLocationCollector.started = false;
        eventHandler.endActiveLocation();
    }

    public void logSystemEvent(String eventType, Map<String, String> data) {
        // A null value drops its key when serialized. An empty map stores an event with no
        // attributes.
        List<DomainAttribute> attributes = new ArrayList<>();
        for (Map.Entry<String, String> e : data.entrySet()) {
            attributes.add(new DomainAttribute(e.getKey(), e.getValue()));
        }
        eventHandler.storeSystemEvent(eventType, attributes);
    }

    /**
     * Forgets the member (logout or failed log-in): credentials, tokens and user id, so the next
     * registration creates a user again.
     */
    public void setUserContext(Context context) {
        // The app key set during initialize is not touched here.
        agentStore.setRegistered(false);
        agentStore.setCachedSubjectKey(null);
        agentStore.setCachedSubjectPassword(null);
        agentStore.setCachedRefreshToken(null);
        agentStore.setCachedToken(null);
        agentStore.setCachedUserId(0L);
    }

    /**
     * After the agent is stopped: resets the user, the opt-in and the configuration and empties
     * the local store.
     */
    public void clearUserContext(Context context) {
        eventHandler.reset(context);
    }

    /**
     * The app's member identifier, kept as the subject key.
     */
    public void setAppKey(String appKey) {
        // Stored as the subject key, separate from the store's app key set in initialize.
        agentStore.setCachedSubjectKey(appKey);
    }

    public String getAppKey() {
        return agentStore.getCachedSubjectKey();
    }

    /**
     * The app's member password, kept as the subject password.
     */
    public void setSessionKey(String sessionKey) {
        agentStore.setCachedSubjectPassword(sessionKey);
    }

    public String getSessionKey() {
        return agentStore.getCachedSubjectPassword();
    }

    /**
     * Gives the app's API client a fixed user agent.
     */
    public static final class FixedUserAgentProvider implements UserAgentProvider {
        final PlacedAgentCore core;
        final String userAgent;

        public FixedUserAgentProvider(PlacedAgentCore core, String userAgent) {
            this.core = core;
            this.userAgent = userAgent;
        }

        @Override
        public final String getUserAgent() {
            return userAgent;
        }
    }
}
