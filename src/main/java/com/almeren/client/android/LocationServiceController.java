package com.almeren.client.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.almeren.client.android.persistent.PlacedReceiver;
import com.almeren.client.android.persistent.logging.PlacedLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Starts the agent's location collection and uploads the stored events and locations to the
 * server.
 */
public final class LocationServiceController {
    private static final String TAG = "lsc";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it.
     */
    public static final String ACTION_SYNC_COMPLETED = "com.almeren.client.android.action.SYNC_COMPLETED";

    private static LocationServiceController instance;

    private final Context context;
    private final AgentStore agent;

    private LocationServiceController(Context context) {
        this.context = context.getApplicationContext();
        this.agent = new AgentStore(context);
    }

    public static synchronized LocationServiceController getInstance(Context context) {
        // One controller per application: a new process gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocationServiceController(context);
        }
        return instance;
    }

    /**
     * Sends the first active collection request and, when passive location is enabled, asks for
     * passive locations to be delivered to the two passive receivers.
     */
    final void startLocationCollection() {
        // An explicit intent, so only PlacedReceiver gets the start request.
        Intent intent = new Intent(context, PlacedReceiver.class);
        intent.setAction(PlacedReceiver.ACTION_START_ACTIVE_LOCATION_COLLECTION);
        AgentLauncher.broadcastIntent(context, intent);

        // The active collection request above is sent whether or not passive location is enabled.
        if (!SdkSettings.isPassiveLocationEnabled(context)) {
            return;
        }
        // Separate try blocks, so a RuntimeException here, such as a SecurityException, does not
        // prevent the fused request.
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call.
            // A repeat therefore replaces the earlier request instead of adding one. FLAG_MUTABLE
            // lets the location result be filled into the intent.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    SdkSettings.getPassiveLocationInterval(context), SdkSettings.getPassiveLocationMinDistance(context),
                    PendingIntent.getBroadcast(context, 0, new Intent(context, LocationManagerPassiveLocationReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        } catch (RuntimeException e) {
            PlacedLogger.error(TAG, "error requesting passive locations", e);
        }
        try {
            // The fused provider needs Play services on the device.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                return;
            }
            LocationRequest request = LocationRequest.create()
                    .setInterval(SdkSettings.getPassiveLocationInterval(context))
                    .setFastestInterval(SdkSettings.getPassiveLocationFastestInterval(context))
                    .setSmallestDisplacement(SdkSettings.getPassiveLocationMinDistance(context))
                    .setMaxWaitTime(SdkSettings.getPassiveLocationMaxWaitTime(context))
                    .setPriority(SdkSettings.getPassiveLocationPriority(context));
            // This uses a different receiver class, so its PendingIntent is distinct from the
            // platform one despite the same request code.
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(request,
                    PendingIntent.getBroadcast(context, 0, new Intent(context, FusedPassiveLocationReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        } catch (RuntimeException e) {
            PlacedLogger.error(TAG, "error requesting fused passive locations", e);
        }
    }

    /**
     * Uploads the rows not synced yet. On success they are marked synced, old rows are deleted and
     * SYNC_COMPLETED is broadcast; on failure the rows stay and the failure is counted.
     *
     * @param force sync even when the device state does not allow it
     * @return whether the upload succeeded or there was nothing to upload
     */
    public final boolean sync(boolean force) {
        // force skips only the device state check.
        if (!force && !DeviceState.shouldSync(context)) {
            PlacedLogger.debug(TAG, "Sync not allowed by device state");
            return false;
        }
        Map<Uri, List<Long>> ids = new HashMap<>();
        List<LocationFix> locations = new ArrayList<>();
        List<Long> locationIds = new ArrayList<>();
        // Every unsynced row is read at once, in _id order, with no limit.
        Cursor c = agent.queryData(DbAdapter.locationProvider.contentUri, "sync IS NULL", "_id");
        try {
            while (c.moveToNext()) {
                LocationFix fix = new LocationFix();
                fix.latitude = c.getDouble(c.getColumnIndex("latitude"));
                fix.longitude = c.getDouble(c.getColumnIndex("longitude"));
                fix.bearing = c.getFloat(c.getColumnIndex("bearing"));
                fix.accuracy = c.getFloat(c.getColumnIndex("accuracy"));
                fix.speed = c.getFloat(c.getColumnIndex("speed"));
                fix.provider = c.getString(c.getColumnIndex("provider"));
                fix.source = c.getString(c.getColumnIndex("source"));
                fix.altitude = c.getDouble(c.getColumnIndex("altitude"));
                fix.time = c.getLong(c.getColumnIndex("time"));
                locations.add(fix);
                locationIds.add(c.getLong(c.getColumnIndex("_id")));
            }
        } finally {
            c.close();
        }
        // Only the ids read here are marked synced. Rows inserted during the upload stay unsynced
        // for the next sync.
        ids.put(DbAdapter.locationProvider.contentUri, locationIds);

        List<AgentEvent> events = new ArrayList<>();
        List<Long> eventIds = new ArrayList<>();
        c = agent.queryData(DbAdapter.eventTable.contentUri, "sync IS NULL", "_id");
        try {
            while (c.moveToNext()) {
                AgentEvent event = new AgentEvent();
                event.appKey = c.getString(c.getColumnIndex("app_key"));
                event.eventRole = c.getString(c.getColumnIndex("event_role"));
                event.eventType = c.getString(c.getColumnIndex("event_type"));
                event.timeInMillis = c.getLong(c.getColumnIndex("time"));
                event.attributes = toAttributes(c.getString(c.getColumnIndex("attribute")));
                events.add(event);
                eventIds.add(c.getLong(c.getColumnIndex("_id")));
            }
        } finally {
            c.close();
        }
        ids.put(DbAdapter.eventTable.contentUri, eventIds);

        SyncRequest request = new SyncRequest();
        request.device = agent.getDevice(context);
        request.deviceIdentifier = request.device.identifier;
        // Each attempt gets a new batch key, so a retry after a failure sends the same rows under
        // a different key.
        request.batchKey = UUID.randomUUID().toString();
        request.batteryModel = BatteryModel.getBatteryModel().getSyncName();
        request.locations = locations;
        request.events = events;
        String body = request.toJsonString();

        boolean success = true;
        if (body != null) {
            try {
                success = new PlacedApiClient(agent).syncData(body, SdkSettings.isCompressionEnabled(context));
            } catch (IOException e) {
                PlacedLogger.error(TAG, "Error syncing data", e);
                success = false;
            }
        }

        // The failure count grows across cycles until a success resets it.
        if (!success) {
            agent.setSyncCrossCycleFailureCount(agent.getSyncCrossCycleFailureCount() + 1);
            return false;
        }
        // Rows are marked synced before old records are deleted and the broadcast goes out.
        agent.markSynced(ids);
        agent.deleteOldRecords();
        agent.setLastSync(System.currentTimeMillis());
        agent.setSyncCrossCycleFailureCount(0);
        // Broadcast last, so receivers see the marked rows and the new last sync time.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_SYNC_COMPLETED));
        return true;
    }

    /**
     * A null column gives null. Bad JSON gives the attributes parsed before the error, possibly
     * none, not null. A missing name or value becomes "" through optString.
     */
    private static List<DomainAttribute> toAttributes(String json) {
        if (json == null) {
            return null;
        }
        List<DomainAttribute> attributes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                attributes.add(new DomainAttribute(array.getJSONObject(i).optString("name"),
                        array.getJSONObject(i).optString("value")));
            }
        } catch (JSONException e) {
            PlacedLogger.error(TAG, "Error reading event attributes", e);
        }
        return attributes;
    }
}
