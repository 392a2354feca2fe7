package com.almeren.client.android;

import android.location.Location;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location fix: position, quality and the time it was taken.
 */
final class LocationFix {
    double latitude;
    double longitude;
    double altitude;
    float accuracy;
    float speed;
    float bearing;
    String provider;
    String source;
    long time;

    /**
     * source is left null for the caller to set. time comes from the argument, not from the
     * Location's own time.
     */
    static LocationFix fromLocation(Location location, long timeMillis) {
        LocationFix fix = new LocationFix();
        fix.latitude = location.getLatitude();
        fix.longitude = location.getLongitude();
        fix.altitude = location.getAltitude();
        fix.accuracy = location.getAccuracy();
        fix.speed = location.getSpeed();
        fix.bearing = location.getBearing();
        fix.provider = location.getProvider();
        fix.time = timeMillis;
        return fix;
    }

    /**
     * org.json rejects NaN and infinite numbers, so one such value throws JSONException for the
     * whole array. A null provider or source leaves that key out.
     */
    static JSONArray toJsonArray(List<LocationFix> fixes) throws JSONException {
        JSONArray array = new JSONArray();
        for (LocationFix fix : fixes) {
            JSONObject json = new JSONObject();
            json.put("latitude", fix.latitude);
            json.put("longitude", fix.longitude);
            json.put("altitude", fix.altitude);
            json.put("accuracy", fix.accuracy);
            json.put("speed", fix.speed);
            json.put("bearing", fix.bearing);
            json.put("provider", fix.provider);
            json.put("source", fix.source);
            json.put("time", fix.time);
            array.put(json);
        }
        return array;
    }
}
