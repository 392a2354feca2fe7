package com.almeren.client.android.persistent;

import android.content.Context;

import com.almeren.client.android.DomainDemographic;
import com.almeren.client.android.PlacedAgentCore;

public final class PlacedSdkHelper {

    /**
     * Hands the context to the agent core, if the core is available.
     *
     * @param context Execution context
     */
    public static void clear(final Context context) {

        // Not synchronized, unlike the key accessors below, so it can run alongside them.
        final PlacedAgentCore core = PlacedAgentCore.getInstance(context);
        if (core.initialize()) {

            core.setUserContext(context);
        }
    }





    /**
     * Associate an app key with the device.
     *
     * @param appKey App key
     * @param context Execution context
     */
    public static synchronized void setAppKey(final Context context, final String appKey) {

        // The key methods are static synchronized, so they run one at a time on the class lock.
        // Setters do nothing when initialize fails.
        final PlacedAgentCore core = PlacedAgentCore.getInstance(context);
        if (core.initialize()) {

            core.setAppKey(appKey);
        }
    }

    /**
     * Read the stored app key, if available.
     *
     * @param context Execution context
     */
    public static synchronized String getAppKey(final Context context) {

        // Returns null rather than throwing when initialize fails.
        final PlacedAgentCore core = PlacedAgentCore.getInstance(context);

        return core.initialize() ? core.getAppKey() : null;
    }

    /**
     * Associate a session key with the device.
     *
     * @param context Execution context
     * @param sessionKey Session Key
     */
    public static synchronized void setSessionKey(final Context context, final String sessionKey) {

        final PlacedAgentCore core = PlacedAgentCore.getInstance(context);

        if (core.initialize()) {

            // The value is stored through setSessionKey.
            core.setSessionKey(sessionKey);
        }
    }

    /**
     * Read the stored session key, if any.
     *
     * @param context Execution context
     * @return The stored key, or null when the agent is not available
     */
    public static synchronized String getSessionKey(final Context context) {

        final PlacedAgentCore core = PlacedAgentCore.getInstance(context);

        // Reads the value stored through setSessionKey, or null when initialize fails.
        return core.initialize() ? core.getSessionKey() : null;
    }

    public static final class PlacedDemographic extends DomainDemographic {}

}
