/*
 * Receives location manager passive broadcasts and stores the carried location with the tag
 * passive-lm.
 */
package com.almeren.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.almeren.client.android.persistent.logging.PlacedLogger;

public class LocationManagerPassiveLocationReceiver extends BroadcastReceiver {
    private static final String TAG = LocationManagerPassiveLocationReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        final Bundle extras = intent.getExtras();
        // Only an intent whose extras hold the location-changed key stores a location.
        if (extras != null && extras.containsKey(LocationManager.KEY_LOCATION_CHANGED)) {
            PlacedLogger.info(TAG, new Object[]{"Location manager passive location received"});
            final Location location = (Location) extras.get(LocationManager.KEY_LOCATION_CHANGED);
            final AgentStore agent = new AgentStore(context);
            agent.storeLocation(location, "passive-lm");
        }
        // Runs for every non-null intent, even one that carried no location.
        DeviceState.updateBatteryLevel(context);
    }
}
