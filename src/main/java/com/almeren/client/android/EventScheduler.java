package com.almeren.client.android;

import android.content.Context;

/**
 * Process-wide holder of the event handler and the lifecycle manager.
 */
class EventScheduler {

    private static EventScheduler instance;
    static final String TAG = "l";

    Context context;
    EventHandler eventHandler;
    static boolean running;

    LifecycleManager lifecycleManager;

    /**
     * Creates a new instance of EventScheduler.
     * @param context app context
     * @param eventHandler event handler to be attached to this instance. 
     */
    private EventScheduler(Context context, EventHandler eventHandler) {
        this.context = context;
        this.eventHandler = eventHandler;
        EventLogger.getInstance(this.eventHandler);
        // The flag is read once, at construction; later setModelLoggingEnabled calls do not reach
        // this line.
        EventLogger.setEnabled(SdkSettings.isModelLoggingEnabled(context));
    }


    /**
     * @param context app context
     * @param eventHandler event handler to be attached to this instance
     * @return the single EventScheduler instance
     */
    public static synchronized EventScheduler getInstance(Context context, EventHandler eventHandler) {
        // One instance per event handler; a later call with the same handler gets it unchanged.
        if (instance == null || instance.eventHandler != eventHandler) {
            instance = new EventScheduler(context, eventHandler);
        }
        return instance;
    }
    
    /**
     * Stops the lifecycle manager and, if the EULA is not accepted, notifies the event handler.
     */
    final void stop() {
        // Null when no lifecycle manager was ever assigned.
        if (lifecycleManager != null) {
            lifecycleManager.stop();
        }
        // flushSettings runs only while the EULA is not accepted for this context.
        if (!EulaManager.isAcceptedFor(context)) {
            eventHandler.flushSettings();
        }
        // The flag is static and shared, and is cleared even when no manager existed.
        running = false;
    }
    

}
