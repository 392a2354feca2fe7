package com.almeren.client.android;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Statistics over lists of location fixes, and a store for one fix in preferences.
 */
final class LocationStats {

    private LocationStats() { }

    /**
     * The largest distance in meters between any two of the fixes.
     */
    static double maxSpan(List<LocationFix> fixes) {
        // Fewer than two fixes give 0. Every pair is compared, so the cost grows with the square
        // of the list size.
        double max = 0;
        for (int i = 0; i < fixes.size(); i++) {
            for (int j = i + 1; j < fixes.size(); j++) {
                max = Math.max(max, distanceBetween(fixes.get(i), fixes.get(j)));
            }
        }
        return max;
    }

    /**
     * The mean accuracy in meters of the fixes.
     */
    static double averageAccuracy(List<LocationFix> fixes) {
        double sum = 0;
        for (LocationFix fix : fixes) {
            sum += fix.accuracy;
        }
        // An empty list gives 0.0 / 0, which is NaN.
        return sum / fixes.size();
    }

    /**
     * The median speed in meters per second of the fixes.
     */
    static float medianSpeed(List<LocationFix> fixes) {
        List<Float> speeds = new ArrayList<>();
        for (LocationFix fix : fixes) {
            speeds.add(fix.speed);
        }
        Collections.sort(speeds);
        // Example: speeds 1,2,3 give 2; speeds 1,2,3,4 give mid 2 and (2+3)/2 = 2.5. An empty list
        // throws IndexOutOfBoundsException.
        int mid = speeds.size() / 2;
        return speeds.size() % 2 == 1 ? speeds.get(mid) : (speeds.get(mid - 1) + speeds.get(mid)) / 2;
    }

    /**
     * The mean speed in meters per second of the fixes.
     */
    static float averageSpeed(List<LocationFix> fixes) {
        float sum = 0;
        for (LocationFix fix : fixes) {
            sum += fix.speed;
        }
        // An empty list gives 0f / 0, which is NaN.
        return sum / fixes.size();
    }

    static double distanceBetween(LocationFix a, LocationFix b) {
        float[] results = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        // The platform distance in meters on the WGS84 ellipsoid, widened from float.
        return results[0];
    }

    /**
     * The mean position of the fixes whose accuracy is within the limit in meters, or null when
     * there is none.
     */
    static LocationFix averageAccurateLocation(List<LocationFix> fixes, long accuracyLimit) {
        double lat = 0;
        double lng = 0;
        int count = 0;
        for (LocationFix fix : fixes) {
            // The limit is inclusive. Only latitude, longitude and time are set on the result;
            // every other field stays 0 or null.
            if (fix.accuracy <= accuracyLimit) {
                lat += fix.latitude;
                lng += fix.longitude;
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        LocationFix average = new LocationFix();
        average.latitude = lat / count;
        average.longitude = lng / count;
        // time is the moment of averaging, not a fix time.
        average.time = System.currentTimeMillis();
        return average;
    }

    static void saveLocation(Context context, String prefsName, String key, LocationFix fix) {
        // Stored as "lat,lng", e.g. "52.5,4.25". A null fix puts null, which removes the key from
        // SharedPreferences. commit writes synchronously.
        String value = fix == null ? null : fix.latitude + "," + fix.longitude;
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static LocationFix loadLocation(Context context, String prefsName, String key) {
        String value = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
        if (value == null) {
            return null;
        }
        // Only latitude and longitude come back; every other field stays at its default.
        String[] parts = value.split(",");
        LocationFix fix = new LocationFix();
        fix.latitude = Double.parseDouble(parts[0]);
        fix.longitude = Double.parseDouble(parts[1]);
        return fix;
    }
}
