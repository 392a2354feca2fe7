/*
 * Runs agent work on a task queue: starting and stopping location collection, and storing events,
 * each post a named runnable rather than running on the caller's thread. Starting collection stops
 * any earlier run and may open a new high frequency window. It then starts the scheduler's
 * lifecycle manager with the time left in that window. The synchronized methods handle
 * registration: storing credentials, wiping them on reset, and creating the user behind a EULA
 * check and a failure-based backoff kept in shared preferences. Both paths share one settings
 * store.
 */
package com.almeren.client.android;

import android.content.Context;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.util.List;
import java.util.UUID;

public final class EventHandler {

    public enum EventRole {
        CUSTOM_EVENT,
        SYSTEM_EVENT
    }
    /**
     * Requires a non-null context. The scheduler, handler thread and task queue are not set here,
     * and must be assigned before any method that posts to the queue is called.
     */
    EventHandler(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        settings = new AgentStore(context);
        eulaManager = EulaManager.getInstance(context);
        PlacedLogger.verbose("PlacedAgent", "the event handler has been initialized");
    }

    public AgentStore settings;

    EventScheduler daemonController;

    EulaManager eulaManager;

    /**
     * In the shown code this is set and cleared only inside runnables on the task queue.
     */
    public boolean locationCollectionActive = false;

    /**
     * Elapsed-realtime start of the current high frequency window. Because it starts at 0, the
     * first start opens a window once uptime exceeds the window interval.
     */
    long highFrequencyWindowStartMs = 0;

    HandlerThread handlerThread;

    /**
     * Every posting method hands its work to this queue instead of running it directly.
     */
    CallbackPoster taskQueue;

    final void startActiveLocationCollection(final ReadyCallback callback) {
        taskQueue.post(new NamedRunnable("EventHandler.startActiveLocationCollection() -> handleStartActiveLocationCollection") {
            @Override
            public final void run() {
                // A previous collection is stopped before a new one starts.
                if (locationCollectionActive) {
                    deactivateLocationCollection();
                }

                // This is set before the check below, so a scheduler wired to this handler sees
                // collection as active.
                locationCollectionActive = true;
                EventScheduler controller = daemonController;
                DebugTrace.record("daemon_controller", "start");
                // If the scheduler's handler has the flag off, the callback still fires and the
                // scheduler is stopped instead of started.
                if (!controller.eventHandler.locationCollectionActive) {
                    DebugTrace.record("daemon_controller", "active location collection not started");
                    PlacedLogger.debugQuiet("PlacedAgent",
                            "attempted to start daemon without starting active location collection. stopping and returning.");
                    callback.onReady();
                    controller.stop();
                    return;
                }
                PlacedLogger.verbose(EventScheduler.TAG, "DaemonController Start(): current config params");
                ConfigRetriever.logAllParams(controller.context);
                EventHandler owner = controller.eventHandler;
                Context context = controller.context;
                long now = SystemClock.elapsedRealtime();
                // Open a new high frequency window once the previous one is old enough.
                if (now - owner.highFrequencyWindowStartMs > SdkSettings.getHfwInterval(context)) {
                    PlacedLogger.verbose("PlacedAgent",
                            "new battery model - resetting high frequency window start timestamp from ",
                            owner.highFrequencyWindowStartMs + " to " + now);
                    // Resetting the window start also drops the location interval to 2000 ms for
                    // the new window.
                    owner.highFrequencyWindowStartMs = now;
                    SdkSettings.locationIntervalMillis = 2000L;
                }
                // Only the first start after the scheduler stops reaches the lifecycle code. The
                // window reset above still applies on repeated starts.
                if (EventScheduler.running) {
                    DebugTrace.record("daemon_controller", "already active, returning");
                    PlacedLogger.debugQuiet("PlacedAgent",
                            "attempting to start daemons. daemons are already running");
                    return;
                }
                try {
                    DebugTrace.record("daemon_controller", "starting lifecycle");
                    if (controller.lifecycleManager == null) {
                        // The manager is created once and then reused, so it keeps the callback
                        // given on the first start that created it.
                        controller.lifecycleManager = LifecycleManager.create(controller.context, callback);
                    }
                    EventHandler windowOwner = controller.eventHandler;
                    Context windowContext = controller.context;
                    boolean newBatteryModel = SdkSettings.newBatteryModel;
                    // This stays 0 when the new battery model is off, so the lifecycle manager
                    // starts with no high frequency time.
                    long hfwTimeMs = 0L;
                    if (newBatteryModel) {
                        long currentTime = SystemClock.elapsedRealtime();
                        // Example: a window of 600000 ms, 100000 ms since the window start and a
                        // precise cap of 300000 ms give a remaining time of 500000 and a hfwTimeMs
                        // of 300000. Past the window end the remaining time is negative and clamps
                        // to 0.
                        long timeRemaining = SdkSettings.getHighFreqWindow(windowContext)
                                - (currentTime - windowOwner.highFrequencyWindowStartMs);
                        PlacedLogger.verbose("PlacedAgent",
                                "[new battery model] HFW time remaining = ", Math.max(0L, timeRemaining));
                        PlacedLogger.verbose("PlacedAgent", " timeRemaining = ", timeRemaining);
                        PlacedLogger.verbose("PlacedAgent", " HFStartTS = ", windowOwner.highFrequencyWindowStartMs);
                        PlacedLogger.verbose("PlacedAgent", " current time = ", currentTime);
                        hfwTimeMs = Math.max(0L, Math.min(timeRemaining, SdkSettings.getHfwPrecise(windowContext)));
                    }
                    PlacedLogger.debug(EventScheduler.TAG, "String LifecycleManager with HFW Time: ",
                            hfwTimeMs);
                    controller.lifecycleManager.start(hfwTimeMs);
                    DebugTrace.record("daemon_controller", "started life cycle manager");
                } finally {
                    // The flag is set even when creating or starting the lifecycle manager throws,
                    // so later starts return early until something clears it.
                    EventScheduler.running = true;
                }
            }
        });
    }

    final void endActiveLocation() {
        taskQueue.post(new NamedRunnable("EventHandler.endActiveLocation() -> handleEndActiveLocation") {
            @Override
            public final void run() {
                // Read on the task queue, after a start posted before this stop has run.
                if (locationCollectionActive) {
                    deactivateLocationCollection();
                }
            }
        });
    }

    public final void storeSystemEvent(final String eventType, final List<DomainAttribute> attributes) {
        storeEvent(EventRole.SYSTEM_EVENT, eventType, attributes);
    }

    public final void storeEvent(final EventRole eventRole, final String eventType, final List<DomainAttribute> attributes) {
        taskQueue.post(new NamedRunnable("EventHandler.event() -> handleEvent") {
            @Override
            public final void run() {
                AgentEvent event = new AgentEvent();
                event.appKey = settings.getAppKey();
                event.eventRole = eventRole.toString();
                event.eventType = eventType;
                // The timestamp and the app key are read when the runnable runs, not when
                // storeEvent is called. The attributes list is assigned to the event by reference.
                event.timeInMillis = System.currentTimeMillis();
                event.attributes = attributes;
                settings.storeEvent(event);
            }
        });
    }

    /**
     * Marks the user registered with the given credentials and drops any cached token and refresh
     * token.
     */
    final synchronized void setUserCredentials(String subjectKey, String subjectPassword) {
        settings.setRegistered(true);
        settings.setCachedSubjectKey(subjectKey);
        settings.setCachedSubjectPassword(subjectPassword);
        settings.setCachedRefreshToken(null);
        settings.setCachedToken(null);
    }

    final synchronized void reset(Context context) {
        // This only posts the stop. Collection ends on the task queue, after the settings below
        // have already been cleared.
        endActiveLocation();

        settings.setRegistered(false);
        settings.setCachedSubjectKey(null);
        settings.setCachedSubjectPassword(null);
        settings.setCachedRefreshToken(null);
        settings.setCachedToken(null);
        settings.setCachedUserId(0L);

        // Reset opt in status
        eulaManager.setOptInStatus(EulaManager.OptInStatus.DECLINED);

        // Reset all of our cached values
        SdkSettings.clearConfig(context);

        AgentCleanupService.enqueueCleanup(context);
    }

    final synchronized void flushSettings() {
        settings.clearAllRecords();
    }

    /*
     * forgetPrevious is a flag that when true ignores how long the last attempt to create a user was made relative to
     * the back off frequency.
     */
    final synchronized void createUser(final boolean forgetPrevious) {
        // Does nothing when the user is already registered.
        if (!settings.isRegistered()) {
            //The server requires a subject key and password in the payload, just generate a random string if
            //null
            String subjectKey = settings.getCachedSubjectKey();
            String subjectPassword = settings.getCachedSubjectPassword();

            if (subjectKey == null) {
                subjectKey = UUID.randomUUID().toString();
            }
            if (subjectPassword == null) {
                subjectPassword = UUID.randomUUID().toString();
            }

            boolean success = false;
            // The user is only created once the EULA has been accepted.
            if (eulaManager.isAccepted()) {
                // get the current timestamp so we can set the last create user time.
                long now = System.currentTimeMillis();

                boolean allowedTime;
                if (forgetPrevious) {
                    // Skips the backoff check, but the attempt time and failure count are still
                    // updated below.
                    allowedTime = true;
                } else {
                    // if the existing last create time is later than the current time we reset it.
                    long lastUserCreationTimeMs = settings.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                            .getLong("LAST_CREATE_APPUSER_TIME_MS", -1);
                    // After a backward clock change the stored time is pulled back to now. That
                    // gives 0 elapsed, so this call is held back by the comparison below.
                    if (now < lastUserCreationTimeMs) {
                        settings.setLastCreateAppUserTime(now);
                        lastUserCreationTimeMs = now;
                    }

                    // The basic backoff delay of 5 mins multiplied by the current failure count, not to exceed a day.
                    int backoffDelay = settings.getCreateAppUserFailureCount() * 300000;
                    // One day in milliseconds. This caps the failure-based delay.
                    int maxBackoffDelay = 86400000;

                    // The amount of backoff delay to use is whichever value is smaller.
                    allowedTime = -1 == lastUserCreationTimeMs
                            || ((now - lastUserCreationTimeMs) > Math.min(maxBackoffDelay, backoffDelay));
                }
                if (allowedTime) {
                    String appKey = settings.getAppKey();
                    success = settings.createPanelist(appKey, subjectKey, subjectPassword);
                    // store the current timestamp as the last time the user was created
                    settings.setLastCreateAppUserTime(now);
                    // The count resets to 0 on success and grows by one on failure. apply writes
                    // it without waiting for the disk.
                    settings.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                            .putInt("CREATE_APPUSER_FAILURE_COUNT",
                                    success ? 0 : settings.getCreateAppUserFailureCount() + 1)
                            .apply();
                }
            }

            if (success) {
                PlacedLogger.verbose("PlacedAgent", "Successfully created user.");
                settings.setRegistered(true);

                settings.setCachedSubjectKey(subjectKey);
                settings.setCachedSubjectPassword(subjectPassword);
                // Runs only after a successful creation, using the credentials just stored.
                settings.fetchUserId();
            } else {
                // Reached on every path without a successful call, including a EULA not yet
                // accepted and an attempt held back by backoff. Clearing the cached credentials
                // means the next attempt generates fresh ones.
                PlacedLogger.debugQuiet("PlacedAgent", "Failed to create user.");
                settings.setRegistered(false);
                settings.setCachedSubjectKey(null);
                settings.setCachedSubjectPassword(null);
            }
        }
    }

    final void deactivateLocationCollection()
    {
        locationCollectionActive = false;

        daemonController.stop();
    }
}
