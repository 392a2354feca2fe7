package com.almeren.client.android.persistent;

import android.content.Context;
import android.content.Intent;

import com.almeren.client.android.AgentLauncher;
import com.almeren.client.android.ReadyCallback;

/**
 * Stops active location collection by sending a stop action to {@link PlacedReceiver}.
 *
 * @see PlacedReceiver
 *
 */
public final class LocationStopper implements ReadyCallback {

    private final Context appContext;


    /**
     * Create a new LocationStopper that sends its stop requests from the given context.
     */
    public LocationStopper(final Context appContext) {

        this.appContext = appContext;
    }

    /**
     * Stops active location collection. A positive {@code sleep} is passed along with the request.
     *
     * @param sleep Sleep time, only sent when greater than zero.
     * @see AgentLauncher#broadcastIntent(Context, Intent)
     */
    @Override
    public final void onReadyAt(final long sleep) {
        final Context context = appContext;

        // Explicit target, so only PlacedReceiver gets the stop action.
        final Intent intent = new Intent(context, PlacedReceiver.class);
        intent.setAction("com.almeren.client.android.persistent.ACTION_STOP_ACTIVE_LOCATION_COLLECTION");
        // Zero or negative sleep leaves the extra absent, so the receiver sees no sleep time at
        // all.
        if (sleep > 0) {

            intent.putExtra("com.almeren.client.android.persistent.EXTRA_SLEEP", sleep);
        }
        AgentLauncher.broadcastIntent(context, intent);
    }

    /**
     * Stops active location collection without a sleep time.
     */
    @Override
    public final void onReady() {

        // Zero means no sleep extra is sent.
        onReadyAt(0);
    }
}
