/*
 * Keeps zone-provider state in a private preferences file: the last zone, a fallback location, a
 * radius threshold and per-zone failure counts, plus a cache directory under the app files dir.
 * Changing the source clears the cached centroids so they are built again for the new location. At
 * the start of a fetch, if more than ten hours have passed since the last purge, the disk cache
 * and the recorded failure counts are dropped. Failure counts are kept as separate fail_ keys and
 * as a set of zone names. The set is stored as a comma-joined string before Honeycomb and as a
 * string set after, so a purge can find the fail_ keys.
 */
package com.almeren.client.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

class MotionDetector extends ZoneProvider {
    private static final String TAG = "bx";

    private Context context;
    private SharedPreferences prefs;

    MotionDetector(Context context) {
        PlacedLogger.verbose(TAG, "create new zone android provider");
        this.context = context;
        this.prefs = context.getSharedPreferences("placed_zone_prefs", Context.MODE_PRIVATE);
        this.tileUrl = context.getString(com.almeren.client.charity.R.string.zone_tile_url);
    }

    @Override
    public final void setSource(LocationFix source) {
        // Compared by reference, so an equal but distinct fix still clears the centroids.
        if (source != this.source) {
            centroids = null;
        }

        this.source = source;
    }

    @Override
    public final LocationFix getSource() {
        return source;
    }

    @Override
    public final void setZone(Zone zone) {
        // Stored under the enum constant name and written synchronously with commit; getZone
        // parses it back with valueOf.
        prefs.edit().putString("pref_last_zone", zone.toString()).commit();
    }

    @Override
    public final Zone getZone() {
        String name = prefs.getString("pref_last_zone", null);
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        return (name == null) ? Zone.UNKNOWN : Zone.valueOf(name);
    }

    @Override
    public final void setFallbackSource(LocationFix source) {
        LocationStats.saveLocation(context, "placed_zone_prefs", "pref_last_closest", source);
    }

    @Override
    public final LocationFix getFallbackSource() {
        return LocationStats.loadLocation(context, "placed_zone_prefs", "pref_last_closest");
    }

    @Override
    public final void setRadius(double radius) {
        prefs.edit().putFloat("pref_zone_thresh", (float) radius).commit();
    }

    @Override
    public final double getRadius() {
        // Returns -1 when no radius has been set; the value is stored as a float, so any precision
        // beyond float is lost.
        return prefs.getFloat("pref_zone_thresh", -1);
    }

    @Override
    public final File getCacheDir() {
        String cachePath = context.getFilesDir().getPath();
        return new File(cachePath + File.separator + "p_zone");
    }

    @Override
    protected final void onFetchStart() {
        long now = System.currentTimeMillis();
        long lastPurge = prefs.getLong("pref_last_purge", 0);
        // Ten hours is 36,000,000 ms; with no stored purge time lastPurge is 0, so the first fetch
        // purges.
        if (now - lastPurge > (60 * 60 * 1000 * 10)) {
            try {
                if (diskCache != null) {
                    // If delete throws, diskCache keeps its value, but the preference reset below
                    // still runs.
                    diskCache.delete();
                    diskCache = null;
                }
                PlacedLogger.debug(TAG, "Purged Cache");
            } catch (IOException ex) {
                PlacedLogger.error(TAG, "Unable to purge cache", ex);
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("pref_last_purge", now);

            // The fail_ keys are found through the stored set, so the set is read before both set
            // keys are removed in this same edit.
            for (String zoneId : getFailedZones()) {
                editor.remove("fail_" + zoneId);
            }

            editor.remove("pref_failed_zones_compat");
            editor.remove("pref_failed_zones");
            editor.commit();
        } else {
            PlacedLogger.debug(TAG, "Cache purging not needed");
        }
    }

    // Increments and stores the failure count of the normalized zone name.
    @SuppressLint("ApplySharedPref")
    @Override
    protected final int getRetryCount(String zoneName) {
        // Null or empty names are not counted and report zero failures.
        if (TextUtils.isEmpty(zoneName)) {
            return 0;
        }

        // Names are lower-cased and stripped of spaces, so "New York" and "newyork" share the key
        // fail_newyork.
        zoneName = zoneName.toLowerCase().replace(" ", "");
        Set<String> cache = getFailedZones();
        String key = "fail_" + zoneName;
        // Each call adds one, so the first failure of a name returns 1.
        int fails = prefs.getInt(key, 0) + 1;
        cache.add(zoneName);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, fails);
        // The set is saved in whichever form getFailedZones reads back on this platform level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            editor.putString("pref_failed_zones_compat", TextUtils.join(",", cache));
        } else {
            editor.putStringSet("pref_failed_zones", cache);
        }

        editor.commit();
        return fails;
    }

    private Set<String> getFailedZones() {
        HashSet<String> cache = new HashSet<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            String value = prefs.getString("pref_failed_zones_compat", "");
            String[] vals = TextUtils.split(value, ",");
            for (String item : vals) {
                String zoneName = item.trim();
                if (zoneName.length() > 0) {
                    cache.add(zoneName);
                }
            }
        } else {
            // Copied into a new set because the set returned by getStringSet must not be modified;
            // getRetryCount adds to the copy before storing it.
            Set<String> value = prefs.getStringSet("pref_failed_zones", new HashSet<String>());
            cache.addAll(value);
        }

        return cache;
    }
}
