package com.almeren.client.android;

import com.almeren.client.android.persistent.logging.PlacedLogger;

/**
 * Breadcrumbs of the agent's steps, written to the log.
 */
final class DebugTrace {

    private DebugTrace() {
    }

    static void record(String component, String step) {
        // Every breadcrumb uses the "DebugTrace" tag, whatever the component.
        PlacedLogger.debug("DebugTrace", component, step);
    }
}
