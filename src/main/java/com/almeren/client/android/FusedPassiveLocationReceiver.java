/*
 * Receives fused passive location broadcasts, stores each location in the result with the tag
 * passive-fused, then refreshes the battery level.
 */
package com.almeren.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.util.List;

public class FusedPassiveLocationReceiver extends BroadcastReceiver
{
    private static final String TAG = FusedPassiveLocationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        // Returns null when the intent carries no location result. In that case nothing is stored
        // and the battery level is not refreshed.
        LocationResult result = LocationResult.extractResult(intent);

        if (result != null)
        {
            List<Location> locations = result.getLocations();
            // One store is created per broadcast and reused for every location in it.
            AgentStore agent = new AgentStore(context);
            for (Location location : locations)
            {
                PlacedLogger.info(TAG, new Object[]{"Fused passive location received"});
                agent.storeLocation(location, "passive-fused");
            }
            DeviceState.updateBatteryLevel(context);
        }


    }
}
