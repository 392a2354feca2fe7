package com.almeren.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.almeren.client.android.persistent.logging.PlacedLogger;
import com.google.android.gms.location.LocationRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Holds the client configuration as static accessors over one private SharedPreferences file. Each
 * setter uses apply(), so the in-memory value changes at once and the disk write happens later.
 * The public static flags below are held only in memory: they reset on each process start and
 * clearConfig does not touch them.
 */
public class SdkSettings {

    // Runtime flags
    public static boolean debugMode;
    public static boolean testMode;
    public static boolean devMode;
    /**
     * Unlike the other runtime flags this starts as true.
     */
    public static boolean runtimeEnabled = true;
    public static boolean sandboxMode;
    /**
     * Minimum time between location updates: 2000 ms, that is 2 seconds.
     */
    public static long locationIntervalMillis = 2000L;
    /**
     * When set, the gps listener asks for fixes as often as the provider delivers them.
     */
    public static boolean fastestGpsUpdates;
    /**
     * The BOBCAT battery model: collection windows are timed by the high frequency window.
     */
    public static boolean newBatteryModel;
    /**
     * When set, every stored location is also broadcast as LOCATION_RECEIVED.
     */
    public static boolean locationBroadcastEnabled;

    /**
     * Log tag passed to PlacedLogger by getGeometry and setGeometry.
     */
    private static final String TAG = "k";

    /**
     * Every persisted setting shares this one file, so clearConfig wipes all of them together,
     * including the sync timestamps, log levels and the geometry cache flag.
     */
    private static final String PREFS_CLIENT_CONFIG = "client_config_prefs";

    /**
     * Only the key string is stored on disk. Renaming a key makes values already saved under the
     * old name unreachable, and the getter falls back to its default.
     */
    private static final String PREF_START_AGENT_INTERVAL = "pref_start_agent_interval";
    // Default: 1 hour
    private static final long DEFAULT_START_AGENT_INTERVAL = 60 * 60 * 1000;

    private static final String PREF_DIAGNOSTICS_INTERVAL = "pref_diagnostics_interval";
    // Default: 6 hours
    private static final long DEFAULT_DIAGNOSTICS_INTERVAL = 6 * 60 * 60 * 1000;

    /**
     * Every key shares one file, so each key string must stay distinct. A second setting given
     * "pref_a" would read and overwrite this one's value.
     */
    private static final String PREF_MAX_GPS_ACCURACY = "pref_a";
    /**
     * Int literal widened to long. It is 100 in the metre unit of getMaxGpsAccuracy and is
     * returned while the key is unset.
     */
    private static final long DEFAULT_MAX_GPS_ACCURACY = 100;

    private static final String PREF_SESSION_TIMEOUT = "pref_c";
    // One hour
    private static final long DEFAULT_SESSION_TIMEOUT = 60 * 60 * 1000;

    private static final String PREF_SAMPLE_TIME = "pref_f";
    // 30 seconds
    private static final long DEFAULT_SAMPLE_TIME = 30000;

    private static final String PREF_GPS_RETRY_DELAY = "pref_g";
    // 10 minutes
    private static final long DEFAULT_GPS_RETRY_DELAY = 10 * 60 * 1000;

    private static final String PREF_SLEEP_TIME = "pref_s";
    // 5 minutes
    private static final long DEFAULT_SLEEP_TIME = 5 * 60 * 1000;

    private static final String PREF_TRANSFER_TIMEOUT = "pref_t";
    // 30 seconds
    private static final long DEFAULT_TRANSFER_TIMEOUT = 30000;

    private static final String PREF_MAX_SPEED = "pref_v";
    /**
     * Returned by getMaxSpeed while the key is unset. The unit is the m/h given on that getter.
     */
    private static final long DEFAULT_MAX_SPEED = 32186;

    private static final String PREF_MIN_SPEED = "pref_l";
    /**
     * Default minimum in the same m/h unit as the maximum. The two are stored under separate keys,
     * and the setters do not compare them.
     */
    private static final long DEFAULT_MIN_SPEED = 1;

    private static final String PREF_REQUEST_LIMIT = "pref_r";
    private static final long DEFAULT_REQUEST_LIMIT = 50;

    private static final String PREF_WIFI_OVERLAP_COUNT_THRESHOLD = "pref_wifi_overlap_count_threshold";
    private static final int DEFAULT_WIFI_OVERLAP_COUNT_THRESHOLD = 2;

    private static final String PREF_WIFI_OVERLAP_RATIO_THRESHOLD = "pref_wifi_overlap_ratio_threshold";
    /**
     * The f suffix is required. 0.6 alone is a double, which getFloat does not accept as its
     * default.
     */
    private static final float DEFAULT_WIFI_OVERLAP_RATIO_THRESHOLD = 0.6f;

    private static final String PREF_WIFI_SCAN_TIMEOUT = "pref_wifi_scan_timeout";
    /**
     * 3 * 60 * 1000 = 180,000 ms, that is three minutes, computed in int.
     */
    private static final long DEFAULT_WIFI_SCAN_TIMEOUT = 3 * 60 * 1000;

    // Default: 20
    private static final String PREF_SIGNIFICANT_MOVE_DISTANCE = "pref_d";
    private static final long DEFAULT_SIGNIFICANT_MOVE_DISTANCE = 20;

    /**
     * The stored key is "pref_s_max", not a name derived from the constant, so both must be kept
     * as they are for saved values to be found.
     */
    private static final String PREF_SESSION_MAX_DURATION = "pref_s_max";
    // 20 minutes
    private static final long DEFAULT_SESSION_MAX_DURATION = 1200000;

    /**
     * Holds the timestamp given to setLastConfigSync. clearLastConfigSync removes only this key
     * and leaves CONFIG_SYNC_INTERVAL in place.
     */
    private static final String LAST_CONFIG_SYNC = "pref_last_config_sync";
    private static final String CONFIG_SYNC_INTERVAL = "pref_config_sync_interval";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, computed in int, which still fits.
     */
    private static final long DEFAULT_CONFIG_SYNC_INTERVAL = 24 * 60 * 60 * 1000; // once per day

    /**
     * This key has no clear method of its own. Only clearConfig resets it, after which the getter
     * returns 0.
     */
    private static final String LAST_DEMOGRAPHIC_UPDATE_TIME = "pref_last_demographics_update_time";
    private static final String DEMOGRAPHICS_UPDATE_INTERVAL = "pref_demographics_update_interval";
    /**
     * Same 86,400,000 product as the config sync default.
     */
    private static final long DEFAULT_DEMOGRAPHICS_UPDATE_INTERVAL = 24 * 60 * 60 * 1000; // once per day

    /**
     * Boolean key whose default of true sits in isRestrictSync, not in a constant.
     */
    private static final String RESTRICT_SYNC = "pref_restrict_sync";
    /**
     * String key read with getString, so it must never be written with another typed put.
     */
    private static final String GEO_URL = "pref_geo_url";

    private static final String ENABLE_IMPRESSION_PING = "pref_enable_impression_ping";

    private static final String IMPRESSION_PING_INTERVAL = "pref_impression_ping_interval";
    // 20 minutes
    private static final long    DEFAULT_IMPRESSION_PING_INTERVAL = 20 * 60 * 1000;

    /**
     * The defaults for this key and USE_WIFI_TIER are the DEFAULT_USE_ constants further down, and
     * both are true.
     */
    private static final String USE_ZONING = "pref_use_zoning";
    private static final String USE_WIFI_TIER = "pref_use_wifi_tier";
    /**
     * MS ("pref_ms") is a boolean key and MSI ("pref_msi") an int key. Swapping the constants
     * between their getters would make the typed reads throw ClassCastException once a value is
     * stored.
     */
    private static final String MSI = "pref_msi";
    private static final String SCCRL = "pref_sccrl";
    /**
     * The four HFW keys are independent. HFW defaults to 270,000 ms, HFW_CON to 60,000 ms, and
     * HFW_PRE and HFW_INT to 600,000 ms each.
     */
    private static final String HFW = "pref_hfw";
    private static final String HFW_CON = "pref_hfw_con";
    private static final String HFW_PRE = "pref_hfw_pre";
    private static final String HFW_INT = "pref_hfw_int";

    private static final String ALA_LIMIT = "pref_ala";
    private static final String MS = "pref_ms";
    private static final String LOG_MODEL = "pref_log_model";
    private static final String MALL_MODE = "pref_mall_mode";
    private static final String DUI = "pref_dui";
    /**
     * Written only through setRestrictDeviceIds, which may drop the write while the in-memory lock
     * is set.
     */
    private static final String RESTRICT_DEVICE_IDS = "pref_restrict_device_ids";
    private static final String LAST_DEVICE_UPDATE = "pref_last_device_update";

    /**
     * Each passive location key keeps its default inside its getter rather than in a constant.
     */
    private static final String PASSIVE_LOCATION = "pref_passive_location";
    private static final String PASSIVE_LOCATION_INTERVAL = "pref_passive_location_interval";
    private static final String PASSIVE_LOCATION_FASTEST_INTERVAL = "pref_passive_location_fastest_interval";
    /**
     * Float key, read with getFloat and written with putFloat.
     */
    private static final String PASSIVE_LOCATION_MIN_DISTANCE = "pref_passive_location_min_distance";
    private static final String PASSIVE_LOCATION_MAX_WAIT_TIME = "pref_passive_location_max_wait_time";
    /**
     * Int key holding a LocationRequest priority value.
     */
    private static final String PASSIVE_LOCATION_PRIORITY = "pref_passive_location_priority";

    /**
     * These short names are distinct keys on disk. "pref_ss" and "pref_sm" do not collide with
     * "pref_s" or "pref_ms".
     */
    private static final String SS = "pref_ss";
    private static final String ESS = "pref_ess";
    private static final String SZC = "pref_szc";
    private static final String SZR = "pref_szr";
    private static final String SM = "pref_sm";

    /**
     * The two-day default is computed in long arithmetic inside getOutsideGeometrySleep.
     */
    private static final String OUTSIDE_GEOMETRY_SLEEP = "pref_outside_geometry_sleep";

    /**
     * With a null default, getGeoUrl returns null until a URL has been stored.
     */
    private static final String DEFAULT_GEO_URL = null;

    /**
     * Stored as a long, even though its default constant is a String.
     */
    private static final String COMMERCIAL_ZONE_DISTANCE_THRESHOLD = "pref_commercial_zone_distance_threshold";
    /**
     * Kept as a String and parsed with Long.valueOf on every read of an unset key. It must stay a
     * plain decimal number, or that read throws NumberFormatException.
     */
    private static final String DEFAULT_COMMERCIAL_ZONE_DISTANCE_THRESHOLD = "80";

    private static final String RESIDENTIAL_ZONE_DISTANCE_THRESHOLD = "pref_residential_zone_distance_threshold";
    /**
     * Parsed the same way as the commercial default, giving 500L.
     */
    private static final String DEFAULT_RESIDENTIAL_ZONE_DISTANCE_THRESHOLD = "500";

    /**
     * Both zoning and the wifi tier stay on until a false is stored.
     */
    private static final boolean DEFAULT_USE_WIFI_TIER = true;
    private static final boolean DEFAULT_USE_ZONING = true;


    /**
     * Clears all client config preferences and the cached geometry.
     *
     * @hide
     */
    public static void clearConfig(final Context context) {
        // clear() also drops "pref_serialized_geometry". setGeometry(null) below then writes that
        // flag again as false and deletes the cache file, so the key exists again once this
        // returns.
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE);
        // After the clear, every getter falls back to its default. For example, getSleepTime
        // returns 300,000 ms again.
        prefs.edit().clear().apply();
        // This must come after the clear. Both edits change the in-memory values in call order, so
        // the false flag written by setGeometry survives. Reversing the two calls would remove the
        // flag it writes.
        setGeometry(context, null);
        // setGeometry has already set the field to null; this leaves it at defaultGeometry, which
        // is also null.
        geometry = defaultGeometry;
    }

    /**
     * Default: 1 hour.
     *
     * @param context The context can't be null.
     * @return The interval time in milliseconds.
     * @hide
     */
    public static long getStartAgentInterval(final Context context) {
        // A key must always be read with the same typed getter it was written with. Reading a key
        // stored by putInt with getLong, or the reverse, throws ClassCastException instead of
        // returning the default.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_START_AGENT_INTERVAL, DEFAULT_START_AGENT_INTERVAL);
    }

    /**
     * @hide
     */
    public static void setStartAgentInterval(final Context context, final long interval) {
        // No range check is made here: zero or negative values are stored as given. Only the three
        // log level setters clamp their input.
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
            .putLong(PREF_START_AGENT_INTERVAL, interval).apply();
    }

    /**
     * Default: 6 hours.
     *
     * @param context The context can't be null.
     * @return The interval time in milliseconds.
     * @hide
     */
    public static long getDiagnosticsInterval(final Context context) {
        // The default 6 * 60 * 60 * 1000 = 21,600,000 ms is computed in int and widened to long.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_DIAGNOSTICS_INTERVAL, DEFAULT_DIAGNOSTICS_INTERVAL);
    }

    /**
     * @hide
     */
    public static void setDiagnosticsInterval(final Context context, final long interval) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
            .putLong(PREF_DIAGNOSTICS_INTERVAL, interval).apply();
    }

    /**
     * @hide
     * @param context app context
     * @return max gps accuracy [m]
     */
    public static long getMaxGpsAccuracy(final Context context) {
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_MAX_GPS_ACCURACY, DEFAULT_MAX_GPS_ACCURACY);
    }

    /**
     * @hide
     * @param context app context
     * @param accuracy max gps accuracy [m]
     */
    public static void setMaxGpsAccuracy(final  Context context, final long accuracy) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PREF_MAX_GPS_ACCURACY, accuracy).apply();
    }

    /**
     * @hide
     * @param context app context
     * @return session timeout [ms]
     */
    public static long getSessionTimeout(final Context context) {
        // Default 3,600,000 ms, one hour.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_SESSION_TIMEOUT, DEFAULT_SESSION_TIMEOUT);
    }

    /**
     * @hide
     * @param context app context
     * @param timeout session timeout [ms]
     */
    public static void setSessionTimeout(final Context context, final long timeout) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PREF_SESSION_TIMEOUT, timeout).apply();
    }

    /**
     * @hide
     * @param context app context
     * @return sample time [ms]
     */
    public static long getSampleTime(final Context context) {
        // Default 30,000 ms. This is the same value as the transfer timeout default, but it is
        // stored under a separate key.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_SAMPLE_TIME, DEFAULT_SAMPLE_TIME);
    }

    /**
     * @hide
     * @param context app context
     * @param sampleTime sample time [ms]
     */
    public static void setSampleTime(final Context context, final long sampleTime) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PREF_SAMPLE_TIME, sampleTime).apply();
    }

    /**
     * @hide
     */
    public static long getGpsRetryDelay(final Context context) {
        // Default 10 * 60 * 1000 = 600,000 ms.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_GPS_RETRY_DELAY, DEFAULT_GPS_RETRY_DELAY);
    }

    /**
     * @hide
     */
    public static void setGpsRetryDelay(final Context context, final long delay) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PREF_GPS_RETRY_DELAY, delay).apply();
    }

    /**
     * @hide
     * @param context app context
     * @return sleep time [ms]
     */
    public static long getSleepTime(final Context context) {
        // Default 5 * 60 * 1000 = 300,000 ms. This key is "pref_s", which is unrelated to
        // "pref_s_max" and "pref_ss".
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_SLEEP_TIME, DEFAULT_SLEEP_TIME);
    }

    /**
     * @hide
     * @param context app context
     * @param sleepTime sleep time [ms]
     */
    public static void setSleepTime(final Context context, final long sleepTime) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PREF_SLEEP_TIME, sleepTime).apply();
    }

    /**
     * @hide
     * @param context app context
     * @return transfer timeout [ms]
     */
    public static long getTransferTimeout(final Context context) {
        // Default 30,000 ms.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_TRANSFER_TIMEOUT, DEFAULT_TRANSFER_TIMEOUT);
    }

    /**
     * @hide
     * @param context app context
     * @param timeout transfer timeout [ms]
     */
    public static void setTransferTimeout(final Context context, final long timeout) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PREF_TRANSFER_TIMEOUT, timeout).apply();
    }

    /**
     * @hide
     * @param context app context
     * @return max speed [m/h]
     */
    public static long getMaxSpeed(final Context context) {
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_MAX_SPEED, DEFAULT_MAX_SPEED);
    }

    /**
     * @hide
     * @param context app context
     * @param speed max speed [m/h]
     */
    public static void setMaxSpeed(final Context context, final long speed) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PREF_MAX_SPEED, speed).apply();
    }

    /**
     * @hide
     * @param context app context
     * @return min speed [m/h]
     */
    public static long getMinSpeed(final Context context) {
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_MIN_SPEED, DEFAULT_MIN_SPEED);
    }

    /**
     * @hide
     * @param context app context
     * @param speed min speed [m/h]
     */
    public static void setMinSpeed(final Context context, final long speed) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PREF_MIN_SPEED, speed).apply();
    }

    /**
     * @hide
     * @param context app context
     * @return request limit
     */
    public static long getRequestLimit(final Context context) {
        // Returns 50 while the key is unset.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_REQUEST_LIMIT, DEFAULT_REQUEST_LIMIT);
    }

    /**
     * @hide
     * @param context app context
     * @param limit request limit
     */
    public static void setRequestLimit(final Context context, final long limit) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PREF_REQUEST_LIMIT, limit).apply();
    }

    /**
     * @hide
     * @param context app context
     * @return pref
     */
    public static int getWifiOverlapCountThreshold(final Context context) {
        // Stored with putInt, so this key must keep using getInt and putInt.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getInt(PREF_WIFI_OVERLAP_COUNT_THRESHOLD, DEFAULT_WIFI_OVERLAP_COUNT_THRESHOLD);
    }

    /**
     * @hide
     * @param context app context
     * @param n threshold
     */
    public static void setWifiOverlapCountThreshold(final Context context, final int n) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putInt(PREF_WIFI_OVERLAP_COUNT_THRESHOLD, n).apply();
    }

    /**
     * @hide
     * @param context app context
     * @return ratio
     */
    public static float getWifiOverlapRatioThreshold(final Context context) {
        // Stored as a float, so getFloat and putFloat must stay paired for this key.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getFloat(PREF_WIFI_OVERLAP_RATIO_THRESHOLD, DEFAULT_WIFI_OVERLAP_RATIO_THRESHOLD);
    }

    /**
     * @hide
     * @param context app context
     * @param ratio ratio
     */
    public static void setWifiOverlapRatioThreshold(final Context context, final float ratio) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putFloat(PREF_WIFI_OVERLAP_RATIO_THRESHOLD, ratio).apply();
    }

    /**
     * Time to allow for a wifi scan
     * @hide
     * @param context app context
     * @return n
     */
    public static long getWifiScanTimeout(final Context context) {
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_WIFI_SCAN_TIMEOUT, DEFAULT_WIFI_SCAN_TIMEOUT);
    }

    /**
     * @hide
     * @param context app context
     * @param n n
     */
    public static void setWifiScanTimeout(final Context context, final long n) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PREF_WIFI_SCAN_TIMEOUT, n).apply();
    }

    /**
     * Default: 20.
     *
     * @hide
     * @param context app context
     * @return significant move distance [m]
     */
    public static long getSignificantMoveDistance(final Context context) {
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_SIGNIFICANT_MOVE_DISTANCE, DEFAULT_SIGNIFICANT_MOVE_DISTANCE);
    }

    /**
     * @param context app context
     * @param distance significant move distance [m]
     * @hide
     */

    public static void setSignificantMoveDistance(final Context context, final long distance) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PREF_SIGNIFICANT_MOVE_DISTANCE, distance).apply();
    }

    /**
     * @hide
     * @param context app context
     * @return s_max
     */
    public static long getSessionMaxDuration(final Context context) {
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PREF_SESSION_MAX_DURATION, DEFAULT_SESSION_MAX_DURATION);
    }

    /**
     * @hide
     * @param context app context
     * @param s_max s_max
     */
    public static void setSessionMaxDuration(final Context context, final long s_max) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PREF_SESSION_MAX_DURATION, s_max).apply();
    }


    /**
     * Returns the last time the config was updated from server in
     * milliseconds
     *
     * @hide
     * @param context app context
     * @return ts
     */
    public static long getLastConfigSync(final Context context) {
        // 0 means no sync has been recorded, including after clearLastConfigSync or clearConfig.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(LAST_CONFIG_SYNC, 0l);
    }

    /**
     * @hide
     * @param context context
     * @param ts ts
     */
    public static void setLastConfigSync(final Context context, final long ts) {
        // Overwrites any earlier timestamp. A stored 0 reads back the same as no sync having been
        // recorded.
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(LAST_CONFIG_SYNC, ts).apply();
    }

    /**
     * @hide
     * @param context context
     */
    public static void clearLastConfigSync(final Context context) {
        // Removing the key, rather than writing a value, makes the getter return 0 again.
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .remove(LAST_CONFIG_SYNC).apply();
    }

    /**
     * Returns the timer interval for syncing the config from the server.
     *
     * @param context app context
     * @return interval in milliseconds
     * @hide
     */
    public static long getConfigSyncInterval(final Context context) {
        // Default 86,400,000 ms, one day.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(CONFIG_SYNC_INTERVAL, DEFAULT_CONFIG_SYNC_INTERVAL);
    }

    /**
     * @hide
     * @param context context
     * @param timeInMillisec timeInMillisec
     */
    public static void setConfigSyncInterval(final Context context, final long timeInMillisec) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(CONFIG_SYNC_INTERVAL, timeInMillisec).apply();
    }

    /**
     * Returns the last time the demographics were updated from server in
     * milliseconds
     *
     * @hide
     * @param context app context
     * @return ts
     */
    public static long getLastDemographicsUpdateTime(final Context context) {
        // 0 means no update has been recorded yet.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(LAST_DEMOGRAPHIC_UPDATE_TIME, 0l);
    }

    /**
     * @hide
     * @param context context
     * @param ts ts
     */
    public static void setLastDemographicsUpdateTime(final Context context, final long ts) {
        // As with the config sync time, a stored 0 reads back the same as never updated.
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(LAST_DEMOGRAPHIC_UPDATE_TIME, ts).apply();
    }

    /**
     * Returns the timer interval for syncing the demographics from the server.
     *
     * @param context app context
     * @return interval in milliseconds
     * @hide
     */
    public static long getDemographicsUpdateInterval(final Context context) {
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(DEMOGRAPHICS_UPDATE_INTERVAL, DEFAULT_DEMOGRAPHICS_UPDATE_INTERVAL);
    }

    /**
     * @hide
     * @param context context
     * @param timeInMillisec timeInMillisec
     */
    public static void setDemographicsUpdateInterval(final Context context, final long timeInMillisec) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(DEMOGRAPHICS_UPDATE_INTERVAL, timeInMillisec).apply();
    }

    /**
     * @param context context
     * @return (default: true)
     * @hide
     */
    public static boolean isRestrictSync(final Context context) {
        // Defaults to true when nothing has been stored.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getBoolean(RESTRICT_SYNC, true);
    }

    /**
     * @param context context
     * @param b b
     * @hide
     */
    public static void setRestrictSync(final Context context, final boolean b) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean(RESTRICT_SYNC, b).apply();
    }

    /**
     * @param context app context
     * @return preference (default: 1 day)
     * @hide
     */
    public static int getMsiInterval(final Context context) {
        // The default 86,400,000 fits in an int. Because the value is an int, the longest storable
        // interval is 2,147,483,647 ms, about 24.8 days.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getInt(MSI, 24 * 60 * 60 * 1000);
    }

    /**
     * @param context client context
     * @param n interval
     * @hide
     */
    public static void setMsiInterval(final Context context, final int n) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putInt(MSI, n).apply();
    }

    /**
     * Default: 10.
     *
     * @param context app context
     * @return limit [counts]
     * @hide
     */
    public static int getSccrlLimit(final Context context) {
        // Int key with an inline default of 10. setSccrlLimit must keep using putInt.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getInt(SCCRL, 10);
    }

    /**
     * @param context client context
     * @param n limit
     * @hide
     */
    public static void setSccrlLimit(final Context context, final int n) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putInt(SCCRL, n).apply();
    }

    /**
     * @param context app context
     * @return window [ms]
     * @hide
     */
    public static long getHighFreqWindow(final Context context) {
        // (60 * 4 + 30) * 1000 = 270,000 ms, that is 4 minutes 30 seconds.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(HFW, (60 * 4 + 30) * 1000);
    }

    /**
     * @param context app context
     * @param n duration in [ms]
     * @hide
     */
    public static void setHighFreqWindow(final Context context, final long n) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(HFW, n).apply();
    }
    /**
     * @param context client context
     * @return hfw conservative time [ms]
     * @hide
     */
    public static long getHfwConservative(final Context context) {
        // DateUtils.MINUTE_IN_MILLIS is 60,000, so the default is one minute.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(HFW_CON, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * @param context client context
     * @param n conservative time [ms]
     * @hide
     */
    public static void setHfwConservative(final Context context, final long n) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(HFW_CON, n).apply();
    }

    /**
     * @param context app context
     * @return window [ms]
     * @hide
     */
    public static long getHfwPrecise(final Context context) {
        // 10 * 60,000 = 600,000 ms.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(HFW_PRE, DateUtils.MINUTE_IN_MILLIS * 10);
    }

    /**
     * @hide
     * @param context app context
     * @param n n
     */
    public static void setHfwPrecise(final Context context, final long n) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(HFW_PRE, n).apply();
    }

    /**
     * @param context app context
     * @return interval [ms]
     * @hide
     */
    public static long getHfwInterval(final Context context) {
        // Same 600,000 ms default as getHfwPrecise, but stored under its own key.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(HFW_INT, DateUtils.MINUTE_IN_MILLIS * 10);
    }

    /**
     * @hide
     * @param context app context
     * @param n n
     */
    public static void setHfwInterval(final Context context, final long n) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(HFW_INT, n).apply();
    }

    /**
     * Whether the GPS speed is the median of the fixes' speeds instead of their mean.
     * @param context client context
     * @return setting (default: false)
     * @hide
     */
    public static boolean isMedianSpeedEnabled(final Context context) {
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getBoolean(MS, false);
    }

    /**
     * @param context client context
     * @param tf tf
     * @hide
     */
    public static void setMedianSpeedEnabled(final Context context, final boolean tf) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean(MS, tf).apply();
    }

    /**
     * Whether to log the model.
     * @param context client context
     * @return flag (default: true)
     * @hide
     */
    public static boolean isModelLoggingEnabled(final Context context) {
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getBoolean(LOG_MODEL, true);
    }

    /**
     * @hide
     * @param context app context
     * @param tf tf
     */
    public static void setModelLoggingEnabled(final Context context, final boolean tf) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean(LOG_MODEL, tf).apply();
    }

    /**
     * @param context app context
     * @return flag (default: true)
     * @hide
     */
    public static boolean isMallMode(final Context context) {
        // Defaults to true when unset.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getBoolean(MALL_MODE, true);
    }

    /**
     * @hide
     * @param context app context
     * @param tf tf
     */
    public static void setMallMode(final Context context, final boolean tf) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean(MALL_MODE, tf).apply();
    }

    /**
     * Whether to use passive location updates
     * @param context app context
     * @return flag (default: false)
     * @hide
     */
    public static boolean isPassiveLocationEnabled(final Context context) {
        // Defaults to false, so passive updates stay off until they are enabled.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getBoolean(PASSIVE_LOCATION, false);
    }

    /**
     * Set whether passive location updates should be used
     * @param context app context
     * @param b flag
     * @hide
     */
    public static void setPassiveLocationEnabled(final Context context, final boolean b) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean(PASSIVE_LOCATION, b).apply();
    }

    /**
     * The desired interval for passive location updates
     * @param context app context
     * @return interval [ms] (default: 10 s)
     * @hide
     */
    public static long getPassiveLocationInterval(final Context context) {
        // 10 * 1,000 = 10,000 ms.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PASSIVE_LOCATION_INTERVAL, DateUtils.SECOND_IN_MILLIS * 10);
    }

    /**
     * Set the desired interval for passive location updates
     * @param context app context
     * @param n interval [ms]
     * @hide
     */
    public static void setPassiveLocationInterval(final Context context, final long n) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PASSIVE_LOCATION_INTERVAL, n).apply();
    }

    /**
     * The fastest interval for passive location updates
     * @param context app context
     * @return interval [ms] (default: 1 s)
     * @hide
     */
    public static long getPassiveLocationFastestInterval(final Context context) {
        // DateUtils.SECOND_IN_MILLIS alone gives 1,000 ms.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PASSIVE_LOCATION_FASTEST_INTERVAL, DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Set the fastest interval for passive location updates
     * @param context app context
     * @param n interval [ms]
     * @hide
     */
    public static void setPassiveLocationFastestInterval(final Context context, final long n) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PASSIVE_LOCATION_FASTEST_INTERVAL, n).apply();
    }

    /**
     * The minimum distance between passive location updates
     * @param context app context
     * @return distance in units (default: 0.0)
     * @hide
     */
    public static float getPassiveLocationMinDistance(final Context context) {
        // Float key with a default of 0, read and written only as a float.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getFloat(PASSIVE_LOCATION_MIN_DISTANCE, 0F);
    }

    /**
     * Set the minimum distance between passive location updates
     * @param context app context
     * @param n distance in units
     * @hide
     */
    public static void setPassiveLocationMinDistance(final Context context, final float n) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putFloat(PASSIVE_LOCATION_MIN_DISTANCE, n).apply();
    }

    /**
     * The maximum wait time for passive location updates
     * @param context app context
     * @return time [ms] (default: 5 min)
     * @hide
     */
    public static long getPassiveLocationMaxWaitTime(final Context context) {
        // 5 * 60,000 = 300,000 ms.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(PASSIVE_LOCATION_MAX_WAIT_TIME, DateUtils.MINUTE_IN_MILLIS * 5);
    }

    /**
     * Set the maximum wait time for passive location updates
     * @param context app context
     * @param n time [ms]
     * @hide
     */
    public static void setPassiveLocationMaxWaitTime(final Context context, final long n) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(PASSIVE_LOCATION_MAX_WAIT_TIME, n).apply();
    }

    /**
     * The priority for passive location updates.
     *
     * @param context app context
     * @return priority (default: 102)
     * @hide
     */
    public static int getPassiveLocationPriority(final Context context) {
        // The default is the Play services balanced power priority constant. The setter stores any
        // int, not only the LocationRequest priority values.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getInt(PASSIVE_LOCATION_PRIORITY,
                        LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Set the priority for passive location updates.
     *
     * @param context app context
     * @param priority priority
     * @hide
     */
    public static void setPassiveLocationPriority(final Context context, final int priority) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putInt(PASSIVE_LOCATION_PRIORITY, priority).apply();
    }


    /**
     * @param context app context
     * @return ss
     * @hide
     */
    public static long getScanSessionTimeout(final Context context) {
        // The default of 120,000 is written with the l suffix as a long literal.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(SS, 120000l);
    }

    /**
     * @param context app context
     * @param ss ss
     * @hide
     */
    public static void setScanSessionTimeout(final Context context, final long ss) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(SS, ss).apply();
    }

    /**
     * @param context app context
     * @return ess
     * @hide
     */
    public static boolean isEssEnabled(final Context context) {
        // Defaults to true when unset.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getBoolean(ESS, true);
    }

    /**
     * @param context app context
     * @param ess ess
     * @hide
     */
    public static void setEssEnabled(final Context context, final boolean ess) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean(ESS, ess).apply();
    }

    /**
     * @param context app context
     * @return preference
     * @hide
     */
    public static long getSzcInterval(final Context context) {
        // Default 180,000.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(SZC, 180000l);
    }

    /**
     * @param context app context
     * @param interval interval
     * @hide
     */
    public static void setSzcInterval(final Context context, final long interval) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(SZC, interval).apply();
    }

    /**
     * @param context app context
     * @return preference
     * @hide
     */
    public static long getSzrInterval(final Context context) {
        // Default 600,000.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(SZR, 600000l);
    }

    /**
     * @param context app context
     * @param interval interval
     * @hide
     */
    public static void setSzrInterval(final Context context, final long interval) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(SZR, interval).apply();
    }

    /**
     * @param context app context
     * @return preference
     * @hide
     */
    public static long getSmInterval(final Context context) {
        // Default 60,000.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(SM, 60000l);
    }

    /**
     * @param interval interval
     * @param context app context
     * @hide
     */
    public static void setSmInterval(final Context context, final long interval) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(SM, interval).apply();
    }

    /**
     * Returns the length of time to go to sleep for when user is outside of geometry
     * @param context client context
     * @return length [ms], default two days
     * @hide
     */
    public static long getOutsideGeometrySleep(final Context context) {
        // Starting the product with 1000l makes it long arithmetic. 1000 * 60 * 60 * 24 * 2 =
        // 172,800,000 ms, that is two days.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(OUTSIDE_GEOMETRY_SLEEP, 1000l * 60 * 60 * 24 * 2);
    }

    /**
     * @param duration duration that the mobile client will sleep when user is determined to be
     *                 outside of the client's geometry
     * @param context app context
     * @hide
     */
    public static void setOutsideGeometrySleep(final Context context, final long duration) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(OUTSIDE_GEOMETRY_SLEEP, duration).apply();
    }

    /**
     * @param context client context
     * @return flag (default: true)
     * @hide
     */
    public static boolean isUseWifiTier(final Context context) {
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getBoolean(USE_WIFI_TIER, DEFAULT_USE_WIFI_TIER);
    }

    /**
     * @param context app context
     * @param tf tf
     * @hide
     */
    public static void setUseWifiTier(final Context context, final boolean tf) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean(USE_WIFI_TIER, tf).apply();
    }

    /**
     * @param context client context
     * @return flag (default: true)
     * @hide
     */
    public static boolean isUseZoning(final Context context) {
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getBoolean(USE_ZONING, DEFAULT_USE_ZONING);
    }

    /**
     * @param context app context
     * @param tf tf
     * @hide
     */
    public static void setUseZoning(final Context context, final boolean tf) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean(USE_ZONING, tf).apply();
    }

    /**
     * Returns the distance threshold for a commercial zone.
     * @param context client context
     * @return distance, default 80
     * @hide
     */
    public static long getCommercialZoneDistanceThreshold(final Context context) {
        // Parses the String default on each call and unboxes it to a long. A stored value is read
        // as a long and never parsed.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(COMMERCIAL_ZONE_DISTANCE_THRESHOLD,
                         Long.valueOf(DEFAULT_COMMERCIAL_ZONE_DISTANCE_THRESHOLD));
    }

    /**
     * @param distance distance threshold for a commercial zone
     * @param context app context
     * @hide
     */
    public static void setCommercialZoneDistanceThreshold(final Context context, final long distance) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(COMMERCIAL_ZONE_DISTANCE_THRESHOLD, distance).apply();
    }

    /**
     * Returns the distance threshold for a residential zone.
     * @param context client context
     * @return distance, default 500
     * @hide
     */
    public static long getResidentialZoneDistanceThreshold(final Context context) {
        // Long.valueOf("500") gives 500, used only when the key is unset.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(RESIDENTIAL_ZONE_DISTANCE_THRESHOLD,
                         Long.valueOf(DEFAULT_RESIDENTIAL_ZONE_DISTANCE_THRESHOLD));
    }

    /**
     * @param distance distance threshold for a residential zone
     * @param context app context
     * @hide
     */
    public static void setResidentialZoneDistanceThreshold(final Context context, final long distance) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(RESIDENTIAL_ZONE_DISTANCE_THRESHOLD, distance).apply();
    }

    /**
     * @param context client context
     * @return ala (default: 100)
     * @hide
     */
    public static long getAlaLimit(final Context context) {
        // The int literal 100 is widened to long for the default.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(ALA_LIMIT, 100);
    }

    /**
     * @param context context
     * @param ala ala
     * @hide
     */
    public static void setAlaLimit(final Context context, final long ala) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(ALA_LIMIT, ala).apply();
    }

    /**
     * @param context client context
     * @return flag (default: true)
     * @hide
     */
    public static boolean isRblEnabled(final Context context) {
        // The key literal "pref_rbl" is repeated in setRblEnabled, so both places must change
        // together.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).getBoolean("pref_rbl", true);
    }

    /**
     * @param context client context
     * @param enable flag
     * @hide
     */
    public static void setRblEnabled(final Context context, final boolean enable) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit().putBoolean("pref_rbl", enable).apply();
    }

    /**
     * @param context client context
     * @return interval (ms)
     * @hide
     */
    public static long getDuiInterval(final Context context) {
        // 24 * 60 * 60 is computed in int (86,400) and then multiplied by 1000l as a long, giving
        // 86,400,000.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(DUI, 24 * 60 * 60 * 1000l);
    }

    /**
     * @param interval interval
     * @param context app context
     * @hide
     */
    public static void setDuiInterval(final Context context, final long interval) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(DUI, interval).apply();
    }

    /**
     * Returns the last time device info was updated
     *
     * @hide
     */
    public static long getLastDeviceUpdate(final Context context) {
        // 0 means no device update has been recorded.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(LAST_DEVICE_UPDATE, 0l);
    }

    /**
     * @hide
     */
    public static void setLastDeviceUpdate(final Context context, final long ts) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(LAST_DEVICE_UPDATE, ts).apply();
    }

    /**
     * @hide
     */
    public static boolean isRestrictDeviceIds(final Context context) {
        // Reads only the stored value; the in-memory lock affects setRestrictDeviceIds alone.
        // Defaults to false.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getBoolean(RESTRICT_DEVICE_IDS, false);
    }

    /**
     * Held only in memory and never persisted, so the lock lasts for the life of the process and
     * is lost on restart.
     */
    private static boolean deviceIdsLocked;

    /**
     * Once called with lock set, later calls without lock are ignored.
     *
     * @hide
     */
    public static void setRestrictDeviceIds(final Context context, final boolean b, final boolean lock) {
        // Once locked, calls with lock false return without writing. Calls with lock true still
        // write their value, so a later locked call can still change the setting.
        if (deviceIdsLocked && !lock) {
            // The caller gets no sign that its value was dropped.
            return;
        }
        // This never sets the field back to false. Only a new process clears the lock.
        deviceIdsLocked = lock ? true : deviceIdsLocked;
        // Reached before any lock has been set, or on any call with lock true. The write is queued
        // even when b equals the stored value.
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean(RESTRICT_DEVICE_IDS, b).apply();
    }

    /**
     * Return the preference of whether to send impression ping
     * @hide
     * @return pref
     * @param context app context
     */
    public static boolean isImpressionPingEnabled(final Context context) {
        // Defaults to true, so pings stay enabled until false is stored.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getBoolean(ENABLE_IMPRESSION_PING, true);
    }

    /**
     * @hide
     * @param  context  client context
     * @param tf switch
     */
    public static void setImpressionPingEnabled(final Context context, final boolean tf) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean(ENABLE_IMPRESSION_PING, tf).apply();
    }

    /**
     * Return the impression ping interval
     * @hide
     * @param context client context
     * @return duration (ms)
     */
    public static long getImpressionPingInterval(final Context context) {
        // Default 20 * 60 * 1000 = 1,200,000 ms.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getLong(IMPRESSION_PING_INTERVAL, DEFAULT_IMPRESSION_PING_INTERVAL);
    }

    /**
    * @param context client context
    * @param duration duration in milliseconds
    */
    public static void setImpressionPingInterval(final Context context, final long duration) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putLong(IMPRESSION_PING_INTERVAL, duration).apply();
    }

    /**
     * @return returns the value of 'perf_env_enable_compression'. Default = false
     */
    public static boolean isCompressionEnabled(final Context context) {
        // The key literal is repeated in setCompressionEnabled; the stored key is exactly this
        // string, and both places must match.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getBoolean("perf_env_enable_compression", false);
    }


    /**
     * @param context context
     * @param b new value
     */
    public static void setCompressionEnabled(final Context context, final boolean b) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean("perf_env_enable_compression", b).apply();
    }


    /**
     * @param context context
     * @return returns the geo url
     */
    public static String getGeoUrl(final Context context) {
        // A stored URL is returned as it is. No format check is made here or in setGeoUrl.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getString(GEO_URL, DEFAULT_GEO_URL);
    }

    /**
     * @param context context
     * @param url update only if url modifies geo url
     * @return true if geo-url changed
     */
    public static boolean setGeoUrl(final Context context, final String url) {
        // TextUtils.equals treats two nulls as equal, so storing null over an unset URL returns
        // false and writes nothing. The method returns true only when a write was queued.
        if (!TextUtils.equals(SdkSettings.getGeoUrl(context), url)) {
            // getGeoUrl sees the new URL at once, and the disk write follows later.
            context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit()
                    .putString(GEO_URL, url).apply();
            return true;
        }
        return false;
    }

    /**
     * A null default geometry, so clearConfig leaves no geometry in memory.
     */
    private static final Geometry defaultGeometry = null;
    private static Geometry geometry;
    /**
     * With this default as false, the cache file is ignored until setGeometry has written it
     * successfully and recorded that in "pref_serialized_geometry".
     */
    private static final boolean DEFAULT_SERIALIZED_GEOMETRY = false;

    /**
     *
     * @param context context
     * @return Returns the geometry, loading it from the serialized cache if it hasn't been set.
     */
    public static Geometry getGeometry(final Context context) {
        // A null field means not loaded. A load that fails leaves it null, so each later call
        // tries the file again.
        if (geometry == null) {
            final SharedPreferences settings = context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE);
            // This path must match the one in setGeometry, or the cache written there will never
            // be read here.
            final File cacheFile = new File(context.getFilesDir(), "cache/geometry.ser");
            // Both the success flag and the file itself are required, so a file left over from a
            // failed write is not read.
            if (settings.getBoolean("pref_serialized_geometry", DEFAULT_SERIALIZED_GEOMETRY)
                    && cacheFile.exists()) {
                // try-with-resources closes the stream, and the file under it, even when
                // readObject throws.
                try (final ObjectInputStream ois =
                             new ObjectInputStream(new FileInputStream(cacheFile))) {
                    // If the file holds some other type, the cast throws ClassCastException, which
                    // the catch below handles.
                    geometry = (Geometry) ois.readObject();
                    // The resource block closes the stream again on exit. By the Closeable
                    // contract, a second close has no effect.
                    ois.close();
                    PlacedLogger.verbose(TAG, "Loaded geometry from serialized cache");
                } catch (final Exception e) {
                    // Exception also covers ClassNotFoundException and InvalidClassException,
                    // which are thrown when the file's serial form no longer matches the Geometry
                    // class. The flag is not reset, so later calls read the same file and log
                    // again.
                    PlacedLogger.error(TAG, "Error loading cached geometry data", e);
                    // Reset here because close() can fail after the field has already been
                    // assigned. A partly successful load still leaves no geometry.
                    geometry = null;
                }
            }
        }
        // Null when no geometry is set, the flag is false, the file is missing, or the read
        // failed.
        return geometry;
    }

    /**
     * Sets the geometry and serializes it to the cache file, or deletes the file when null.
     *
     * @param geometry g
     * @param context context
     */
    public static void setGeometry(final Context context, final Geometry geometry) {
        // The in-memory value is replaced first and kept even if the file write below fails.
        SdkSettings.geometry = geometry;
        // Starts as false and becomes true only once the write and close have both succeeded.
        boolean pref = DEFAULT_SERIALIZED_GEOMETRY;
        final File cacheFile = new File(context.getFilesDir(), "cache/geometry.ser");
        // Passing null clears the cache: the file is deleted and the flag below is written as
        // false.
        if (SdkSettings.geometry == null) {
            // If delete fails the file remains, but the false flag written below keeps getGeometry
            // from reading it.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        } else {
            // FileOutputStream does not create missing parent folders. Without a cache folder
            // under getFilesDir, the constructor throws FileNotFoundException, an IOException, and
            // the flag stays false.
            try (final ObjectOutputStream oos =
                         new ObjectOutputStream(new FileOutputStream(cacheFile))) {
                // A Geometry that cannot be serialized makes writeObject throw
                // NotSerializableException, an IOException. It is logged below and the flag stays
                // false.
                oos.writeObject(SdkSettings.geometry);
                // The explicit close makes a flush failure throw inside the try. The resource
                // block's later close then has no effect.
                oos.close();
                // Set after close() so that a failure while flushing the stream also leaves the
                // flag false.
                pref = true;
            } catch (final IOException e) {
                // The in-memory geometry set above is kept, so getGeometry returns it in this
                // process while the cache stays unusable.
                PlacedLogger.error(TAG, "Error caching geometry data", e);
            }
        }

        // Written on every call, so the flag always reflects the outcome of the latest
        // setGeometry.
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("pref_serialized_geometry", pref)
                .apply();
    }


    /**
     *
     * @param context  context
     * @return log level of SDK console
     */
    public static int getConsoleLogLevel(final Context context) {
        // When unset this returns Integer.MAX_VALUE, which the setter's clamp never touches.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getInt("pref_placed_sdklog_console_log_level",
                        Integer.MAX_VALUE);
    }

    /**
     * @param consoleLogLevel  if the consoleLogLevel is less than 2, it defaults to 2.
     * @param context  context
     */
    public static void setConsoleLogLevel(final Context context, int consoleLogLevel) {
        // Only the setter clamps. For example, 0 or -5 is stored as 2, while 2 and above are
        // stored unchanged; the getters return whatever is stored.
        if (consoleLogLevel < 2) {
            consoleLogLevel = 2;
        }
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .edit()
                .putInt("pref_placed_sdklog_console_log_level", consoleLogLevel)
                .apply();
    }

    /**
     *
     * @param context  context
     * @return  log level of SDK file
     */
    public static int getFileLogLevel(final Context context) {
        // Unset default is Integer.MAX_VALUE, the same as the console level.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getInt("pref_placed_sdklog_file_log_level",
                        Integer.MAX_VALUE);
    }

    /**
     *
     * @param context context
     * @param fileLogLevel if the fileLogLevel is less than 2, it defaults to 2.
     */
    public static void setFileLogLevel(final Context context, int fileLogLevel) {
        // Same lower bound of 2 as setConsoleLogLevel.
        if (fileLogLevel < 2) {
            fileLogLevel = 2;
        }
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .edit()
                .putInt("pref_placed_sdklog_file_log_level", fileLogLevel)
                .apply();
    }

    /**
     *
     * @param context context
     * @return log level (default: 2)
     */
    public static int getClientLogLevel(final Context context) {
        // The unset default of 2 equals the setter's lower bound.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .getInt("pref_placed_sdklog_client_log_level",
                        2);
    }

    /**
     * Sets the client Log Level
     *
     * @param context  context
     * @param clientLogLevel  if the clientLogLevel is less than 2, it defaults to 2.
     */
    public static void setClientLogLevel(final Context context, int clientLogLevel) {
        // Values below 2 are stored as 2, which matches the getter's unset default.
        if (clientLogLevel < 2) {
            clientLogLevel = 2;
        }
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE)
                .edit()
                .putInt("pref_placed_sdklog_client_log_level", clientLogLevel)
                .apply();
    }

    /**
     * Survey Alarm Time in milliseconds.
     * Default: 1 hour (3600000)
     *
     * @param context  context
     * @return  preference
     * @hide
     */
    public static int getSurveyAlarmTime(final Context context) {
        // 3,600,000 ms fits in an int; int storage limits this setting to 2,147,483,647 ms.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).getInt(
                "pref_placed_survey_alarm_time", 3600000);
    }

    /**
     * Survey Alarm Time in milliseconds.
     * Default: 1 hour (3600000)
     *
     * @param context  context
     * @param time  time
     * @hide
     */
    public static void setSurveyAlarmTime(final Context context, final int time) {
        // Int key, so values up to 2,147,483,647 ms fit.
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit().putInt(
                "pref_placed_survey_alarm_time", time).apply();
    }

    /**
     * Survey Repeat Interval in milliseconds.
     * Default: 15 mins (900000).
     *
     * @param context  context
     * @return  preference
     * @hide
     */
    public static int getSurveyRepeatIntervalMin(final Context context) {
        // 900,000 ms is 15 minutes.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).getInt(
                "pref_placed_survey_repeat_interval_min", 900000);
    }

    /**
     * Sets the surveyRepeatInterval
     *
     * @param context  context
     * @param surveyRepeatInterval  surveyRepeatInterval
     * @hide
     */
    public static void setSurveyRepeatIntervalMin(final Context context, final int surveyRepeatInterval) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit().putInt(
                "pref_placed_survey_repeat_interval_min", surveyRepeatInterval).apply();
    }

    /**
     * Maximum Survey Repeat Interval in milliseconds.
     * Default: 1 hour (3600000).
     *
     * @param context  context
     * @return preference
     * @hide
     */
    public static int getSurveyRepeatIntervalMax(final Context context) {
        // Default 3,600,000 ms. This is stored separately from the minimum, and the setters do not
        // compare the two, so a minimum above this maximum is stored as given.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).getInt(
                "pref_placed_survey_repeat_interval_max", 3600000);
    }

    /**
     * Sets the surveyRepeatInterval
     *
     * @param context  context
     * @param surveyRepeatInterval  surveyRepeatInterval
     * @hide
     */
    public static void setSurveyRepeatIntervalMax(final Context context, final int surveyRepeatInterval) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit().putInt(
                "pref_placed_survey_repeat_interval_max", surveyRepeatInterval).apply();
    }


    /**
     * Battery level interval in milliseconds.
     * Default: 1 hour (3600000)
     *
     * @param context  context
     * @return  preference
     * @hide
     */
    public static int getBatteryLevelInterval(final Context context) {
        // 3,600,000 ms, stored as an int.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).getInt(
                "pref_battery_level_interval", 3600000);
    }

    /**
     * Battery level interval in milliseconds.
     * Default: 1 hour (3600000)
     *
     * @param context  context
     * @param batteryLevelInterval  batteryLevelInterval
     * @hide
     */
    public static void setBatteryLevelInterval(final Context context, final int batteryLevelInterval) {
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit().putInt(
                "pref_battery_level_interval", batteryLevelInterval).apply();
    }


    /**
     * EULA config update interval in milliseconds.
     * Default: 1 week (86400000 * 7)
     *
     * @param context  context
     * @return  preference
     * @hide
     */
    public static int getEulaConfigUpdateInterval(final Context context) {
        // 7 * 86,400,000 = 604,800,000, still under the int limit of 2,147,483,647 (about 24.8
        // days).
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).getInt(
                "pref_eula_config_update_interval", 604800000);
    }

    /**
     * EULA config update interval in milliseconds.
     * Default: 1 week (86400000 * 7)
     *
     * @param context  context
     * @param eulaConfigUpdateInterval  eulaConfigUpdateInterval
     * @hide
     */
    public static void setEulaConfigUpdateInterval(final Context context, final int eulaConfigUpdateInterval) {
        // putInt pairs with getInt in the getter. The key literal appears in both places and must
        // match.
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit().putInt("pref_eula_config_update_interval", eulaConfigUpdateInterval).apply();
    }


    /**
     * EULA config download timeout in milliseconds.
     * Default: 5 secs (5000)
     *
     * @param context  context
     * @return  preference
     * @hide
     */
    public static int getEulaConfigDownloadTimeout(final Context context) {
        // 5,000 ms, stored as an int.
        return context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).getInt(
                "pref_eula_config_download_timeout", 5000);
    }

    /**
     * EULA config download timeout in milliseconds.
     * Default: 5 secs (5000)
     *
     * @param context  context
     * @param eulaConfigDownloadTimeout  eulaConfigDownloadTimeout
     * @hide
     */
    public static void setEulaConfigDownloadTimeout(final Context context, final int eulaConfigDownloadTimeout) {
        // The key literal is repeated in the getter, and both must stay identical.
        context.getSharedPreferences(PREFS_CLIENT_CONFIG, Context.MODE_PRIVATE).edit().putInt("pref_eula_config_download_timeout", eulaConfigDownloadTimeout).apply();
    }

}
