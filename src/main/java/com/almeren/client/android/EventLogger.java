package com.almeren.client.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stores the agent's model diagnostics (key/value pairs) as "model_event" system events through the
 * event handler. Only logEventAlways, and logModelEvent with always set, skip the enabled switch.
 */
final class EventLogger {

    private static EventLogger instance;
    /**
     * The switch is static, so it survives getInstance replacing the instance.
     */
    private static boolean enabled;

    private final EventHandler eventHandler;

    private EventLogger(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Passing a different handler replaces the instance, so store() always writes through the
     * handler passed most recently.
     */
    static synchronized EventLogger getInstance(EventHandler eventHandler) {
        if (instance == null || instance.eventHandler != eventHandler) {
            instance = new EventLogger(eventHandler);
        }
        return instance;
    }

    static void setEnabled(boolean enabled) {
        EventLogger.enabled = enabled;
    }

    static void logModelEvent(String key, String value, boolean always) {
        if (always || enabled) {
            store(Collections.singletonList(new DomainAttribute(key, value)));
        }
    }

    static void logEventAlways(String key, String value) {
        logModelEvent(key, value, true);
    }

    static void logEvent(String key, String value) {
        logModelEvent(key, value, false);
    }

    /**
     * When disabled, the whole map is dropped; there is no always variant. An empty map still
     * stores one event with no attributes.
     */
    static void logModelEvents(Map<String, String> events) {
        if (!enabled) {
            return;
        }
        List<DomainAttribute> attributes = new ArrayList<>();
        for (Map.Entry<String, String> e : events.entrySet()) {
            attributes.add(new DomainAttribute(e.getKey(), e.getValue()));
        }
        store(attributes);
    }

    private static void store(List<DomainAttribute> attributes) {
        // The field is read once, so the null check and the store use the same instance. Before
        // any getInstance call, events are dropped without notice.
        EventLogger logger = instance;
        if (logger != null) {
            logger.eventHandler.storeSystemEvent("model_event", attributes);
        }
    }
}
