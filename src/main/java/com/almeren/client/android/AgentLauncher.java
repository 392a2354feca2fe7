package com.almeren.client.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.almeren.client.android.persistent.PlacedReceiver;

/**
 * Delivers the agent's intents to its receivers inside the process and arms the agent.
 */
public final class AgentLauncher {

    private AgentLauncher() {
    }

    /**
     * Local delivery only: PlacedReceiver and the app's receivers listen on LocalBroadcastManager,
     * and a location extra must not leave the app.
     */
    public static void broadcastIntent(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Registers PlacedReceiver for the agent's actions and sets its repeating start alarm. The
     * receiver is unregistered first, so a second start does not register it twice.
     */
    public static void startAgent(Context context) {
        PlacedReceiver receiver = PlacedReceiver.getInstance();
        // LocalBroadcastManager ignores a receiver it does not hold, so this does nothing on the
        // first start.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // The application context is passed so the single shared receiver never keeps an Activity
        // alive.
        receiver.initialize(context.getApplicationContext());
    }
}
