/*
 * When the sync-completed broadcast arrives, has MessageHelper send retention events, and ignores
 * any other action.
 */
package com.almeren.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.almeren.client.util.MessageHelper;

public final class SyncCompletedReceiver extends BroadcastReceiver {

    private static SyncCompletedReceiver instance;

    /**
     * Creates the receiver on the first call and returns that same instance afterwards.
     */
    public static SyncCompletedReceiver getInstance() {
        if (SyncCompletedReceiver.instance == null) {
            SyncCompletedReceiver.instance = new SyncCompletedReceiver();
        }
        return instance;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if ("com.almeren.client.android.action.SYNC_COMPLETED".equals(intent.getAction())) {
            MessageHelper.getInstance(context);
            MessageHelper.sendRetentionEvents(context);
        }
    }
}
