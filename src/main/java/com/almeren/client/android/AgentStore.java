/*
 * Holds the agent's local state for one application context. Events and locations go through the
 * content resolver into two tables, uploaded rows get a sync timestamp through id ranges, and old
 * rows or all rows can be deleted. Registration flags, the app key, subject credentials, tokens,
 * the user id and failure counters live in one private preferences file that is read fresh on each
 * call. App version and SDK levels come from the package manager and are cached in static fields
 * shared by all instances. Storage writes are dropped until the EULA is accepted, every database
 * method is synchronized on the instance, and fetchUserId needs isRegistered to be true.
 */
package com.almeren.client.android;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;

/**
 * Encapsulates a few convenience methods of the agent.
 */
@SuppressWarnings("unused")
public class AgentStore {

    /**
     * Log tag for most messages in this class; some calls pass a literal tag instead.
     */
    public static final String TAG = "ay";

    /**
     * All the keys below, except the sync file used by setLastSync, are read and written in this
     * one private preferences file.
     */
    private static final String APP_PREFS = "AppPrefs";
    private static final String IS_REGISTERED = "IS_REGISTERED";
    private static final String LAST_CREATE_APPUSER_TIME_MS = "LAST_CREATE_APPUSER_TIME_MS";
    private static final String CREATE_APPUSER_FAILURE_COUNT = "CREATE_APPUSER_FAILURE_COUNT";
    private static final String LAST_CACHED_SUBJECT_KEY = "LAST_CACHED_SUBJECT_KEY";
    private static final String LAST_CACHED_SUBJECT_PASSWORD = "LAST_CACHED_SUBJECT_PASSWORD";
    private static final String LAST_CACHED_REFRESH_TOKEN = "LAST_CACHED_REFRESH_TOKEN";
    private static final String LAST_CACHED_TOKEN = "LAST_CACHED_TOKEN";
    private static final String LAST_CACHED_USER_ID = "LAST_CACHED_USER_ID";
    private static final String SYNC_CROSS_CYCLE_FAILURE_COUNT = "SYNC_CROSS_CYCLE_FAILURE_COUNT";

    private static final String APP_KEY = "APP_KEY";

    /**
     * Static caches shared by every instance. The value "NA" means not yet resolved, so a lookup
     * that fails is retried on the next call.
     */
    private static String appVersion = "NA";
    private static String targetSdkVersion = "NA";
    private static String minSdkVersion = "NA";

    /**
     * Application context, taken in the constructor so that holding it does not keep a
     * shorter-lived component such as an activity alive.
     */
    final Context context;

    AgentStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Store an event of the given type immediately in the storage.
     *
     * @param ev The {@link AgentEvent} to store in the database
     */
    final synchronized void storeEvent(final AgentEvent ev) {
        // Nothing is stored until the EULA is accepted; the event is dropped, not queued.
        if (!EulaManager.isAcceptedFor(context)) {
            return;
        }
        ContentValues contentValues = DbAdapter.eventTable.toContentValues(ev);
        // An insert failure is logged and swallowed, so callers never see it.
        try {
            context.getContentResolver().insert(DbAdapter.eventTable.contentUri, contentValues);
        } catch (SQLiteException e) {
            PlacedLogger.error("PlacedAgent", "failed to insert event data to sqlite db", e);
        }
    }

    /**
     * Store the given location.
     *
     * @param location location object.
     */
    final synchronized void storeLocation(Location location, String source) {
        // Same EULA gate as storeEvent: without acceptance the location is neither stored nor
        // broadcast.
        if (!EulaManager.isAcceptedFor(context)) {
            return;
        }
        ContentValues contentValues = DbAdapter.locationProvider.toContentValues(location, source);
        try {
            context.getContentResolver().insert(DbAdapter.locationProvider.contentUri,
                    contentValues);
        } catch (SQLiteException e) {
            // Logged at debug level only; the broadcast below still runs when the insert fails.
            PlacedLogger.debug("PlacedAgent", "failed to insert location data to sqlite db", e);
        }
        // Then notify receivers
        if (SdkSettings.locationBroadcastEnabled) {
            // The Location travels as a parcelable extra, and the broadcast is sent only while the
            // settings flag is on.
            Intent intent = new Intent("com.almeren.client.android.action.LOCATION_RECEIVED")
                    .putExtra("com.almeren.client.android.extra.EXTRA_LOCATION", location);
            AgentLauncher.broadcastIntent(context, intent);
        }
    }

    /**
     * Mark the given uploaded records as uploaded
     *
     * @param syncIdsByUri the ids from on the given uri to mark as synced.
     */
    final synchronized void markSynced(final Map<Uri, List<Long>> syncIdsByUri) {
        // One timestamp is used for every row marked in this call, and it becomes the row's sync
        // value.
        final long now = System.currentTimeMillis();
        final ContentValues v = new ContentValues();
        v.put("sync", now);
        for (Entry<Uri, List<Long>> e : syncIdsByUri.entrySet()) {
            List<Long> ids = e.getValue();
            // Sorts each caller-supplied list in place because toRanges needs ascending order, so
            // the list must be modifiable; a duplicate id makes toRanges throw
            // IllegalArgumentException, which is not caught here.
            Collections.sort(ids);
            // Collapsing ids into ranges means one UPDATE per run of consecutive ids. For example,
            // ids 3,4,5,9 give two updates, 3-5 and 9-9.
            List<long[]> ranges = toRanges(ids);
            for (long[] range : ranges) {
                PlacedLogger.verbose(TAG, "Updating range ", range[0] + "-" + range[1]);
                try {
                    // Both bounds are inclusive, matching the closed ranges from toRanges. A
                    // failing range is logged and the remaining ranges are still updated.
                    context.getContentResolver().update(e.getKey(), v, "_id >=? AND _id <=?",
                            new String[]{Long.toString(range[0]), Long.toString(range[1])});
                } catch (SQLiteException sqe) {
                    PlacedLogger.error(TAG, "Error Updating row", sqe);
                }
            }
        }
    }

    /**
     * Delete old records from the local database.
     */
    final synchronized void deleteOldRecords() {
        final long now = System.currentTimeMillis();
        // The cutoff is now minus 10,800,000 ms. For example, now = 20,000,000 gives a cutoff of
        // 9,200,000, and rows whose sync value is below it are deleted from both tables.
        final String threeHoursAgo = String.valueOf(now - TimeUnit.HOURS.toMillis(3L));
        context.getContentResolver().delete(DbAdapter.locationProvider.contentUri,
                "sync < ?", new String[]{threeHoursAgo});
        context.getContentResolver().delete(DbAdapter.eventTable.contentUri, "sync < ?",
                new String[]{threeHoursAgo});
    }

    /**
     * Clears all local storage. Synchronized on this to ensure thread-safety.
     */
    final synchronized void clearAllRecords() {
        // A null selection deletes every row of both tables.
        for (DataTable t : new DataTable[]{
                DbAdapter.locationProvider,
                DbAdapter.eventTable}) {
            context.getContentResolver().delete(t.contentUri, null, null);
        }
    }

    /**
     * Query the content provider that stores the agent events and GPS data for this adapter.
     *
     * @param contentUri The content URI you would like to query on.
     * @param columns    The selection clause used to filter the rows
     * @param orderBy    The order in which you want the result sorted.
     * @return The cursor object with the results. See {@link
     * Cursor#getColumnCount()} et. al.
     */
    final synchronized Cursor queryData(final Uri contentUri, final String columns,
                                        final String orderBy) {
        // The second parameter is passed as the selection clause, not as a projection. With a null
        // projection every column comes back, and with null selection args the clause must hold
        // its values inline; the caller owns the returned cursor and must close it.
        return context.getContentResolver().query(contentUri, null, columns, null, orderBy);
    }

    /**
     * Groups a list in sorted ascending order to a bunch of ranges where consecutive items are
     * stored in the (start, end) pair.
     *
     * @param ids list of ids to convert to ranges
     * @return a List with array items where first element of an array has the starting
     * value of range and second value as it's end value.
     * @throws IllegalArgumentException if the list is not in sorted ascending order.
     */
    private static List<long[]> toRanges(final List<Long> ids) {
        // Always returns a new list; null or empty input gives an empty list.
        List<long[]> ranges = new ArrayList<long[]>();
        if (ids == null || ids.isEmpty()) {
            return ranges;
        }
        long prev = ids.get(0);
        long rangeStart = ids.get(0);
        // Walks from the second id, and each gap closes the current run [rangeStart, prev] and
        // starts a new one. Trace for 3,4,5,9,10,12: the 9 closes [3,5], the 12 closes [9,10], and
        // the final add gives [12,12].
        for (int i = 1; i < ids.size(); i++) {
            Long id = ids.get(i);
            // An equal or smaller neighbour throws, so duplicates are rejected as well as
            // descending order.
            if (id <= prev) {
                throw new IllegalArgumentException(
                        "ids must be in sorted ascending order");
            }
            if (id != prev + 1) {
                ranges.add(new long[]{rangeStart, prev});
                rangeStart = id;
            }
            prev = id;
        }
        // The last run is never closed inside the loop, so it is added here; a single id n gives
        // [n, n].
        ranges.add(new long[]{rangeStart, prev});
        return ranges;
    }

    // Builds the device description, honouring the device id restriction setting.
    final DomainDevice getDevice(Context context) {
        // The restriction flag is read with the passed context, while the device itself is built
        // from the stored application context.
        final boolean restrictDeviceIds = SdkSettings.isRestrictDeviceIds(context);
        return DeviceInfoCollector.buildDevice(this.context, restrictDeviceIds);
    }

    final String getAppKey() {
        // Null until setAppKey has stored a key.
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(APP_KEY, null);
    }

    final void setAppKey(String appKey) {
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                .edit().putString(APP_KEY, appKey).apply();
    }

    final String readAppKeyFromMetadata() {
        // Returns null when no package manager is available, when the package lookup fails, when
        // the manifest has no meta-data bundle, or when the bundle lacks the key.
        final PackageManager packageManager = PackageManagerHolder.getPackageManager(context);
        if (packageManager == null) {
            return null;
        }
        ApplicationInfo ai = null;
        try {
            ai = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            PlacedLogger.error(TAG, "Failed to load Acme API key from metadata", e);
        }
        if (ai == null || ai.metaData == null) {
            return null;
        } else {
            return ai.metaData.getString("placed_app_key");
        }
    }

    static boolean isAlphanumeric(String s) {
        // Needs at least one character, all ASCII letters or digits. For example, "abc123" passes,
        // while "ab-12", "" and null fail.
        return s != null && s.matches("^[a-zA-Z0-9]+$");
    }

    final String getAppVersion() {
        // Only a null or "NA" value triggers a lookup, so after one success the cached value is
        // returned for the rest of the process.
        if (appVersion == null || "NA".equals(appVersion)) {
            appVersion = "NA";
            PackageManager pm = PackageManagerHolder.getPackageManager(context);
            if (pm != null) {
                try {
                    // A ComponentName built from a context takes that context's package name, so
                    // this reads the host app's own package.
                    ComponentName componentName = new ComponentName(context, AgentStore.class);
                    PackageInfo pInfo =
                            pm.getPackageInfo(componentName.getPackageName(), PackageManager.GET_META_DATA);
                    // Joins versionCode and versionName with an underscore; for example, 42 and
                    // "1.2.0" give "42_1.2.0". Locale.US keeps the digits ASCII.
                    appVersion = String.format(Locale.US, "%d_%s", pInfo.versionCode, pInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    PlacedLogger.error("PlacedAgent", "could not get package info for app version. ", e);
                }
            }
        }
        return appVersion;
    }

    final String getTargetSdkVersion() {
        if (targetSdkVersion == null || "NA".equals(targetSdkVersion)) {
            targetSdkVersion = "NA";
            PackageManager pm = PackageManagerHolder.getPackageManager(context);
            if (pm != null) {
                try {
                    ComponentName componentName = new ComponentName(context, AgentStore.class);
                    ApplicationInfo ai = pm.getApplicationInfo(componentName.getPackageName(),
                            PackageManager.GET_META_DATA);
                    // Stored as decimal text; for example, 28 becomes "28".
                    targetSdkVersion = Integer.toString(ai.targetSdkVersion);
                } catch (PackageManager.NameNotFoundException e) {
                    PlacedLogger.error("PlacedAgent", "could not get package info for app version. ", e);
                }
            }
        }
        return targetSdkVersion;
    }

    final String getMinSdkVersion() {
        // ApplicationInfo.minSdkVersion exists only from API 24, so on older devices this always
        // returns the initial "NA".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (minSdkVersion == null || "NA".equals(minSdkVersion)) {
                minSdkVersion = "NA";
                PackageManager pm = PackageManagerHolder.getPackageManager(context);
                if (pm != null) {
                    try {
                        ComponentName componentName = new ComponentName(context, AgentStore.class);
                        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                                componentName.getPackageName(), PackageManager.GET_META_DATA);
                        minSdkVersion = Integer.toString(ai.minSdkVersion);
                    } catch (PackageManager.NameNotFoundException e) {
                        PlacedLogger.error("PlacedAgent", "could not get package info for app version. ", e);
                    }
                }
            }
        }
        return minSdkVersion;
    }

    static String permissionState(int id) {
        // GRANTED and DENIED map to words, and any other code comes back as its decimal text; for
        // example, 5 gives "5".
        switch (id) {
            case PackageManager.PERMISSION_GRANTED:
                return "granted";
            case PackageManager.PERMISSION_DENIED:
                return "denied";
        }
        return String.valueOf(id);
    }

    final String getUserAgent() {
        // A missing key is only logged, and string concatenation then puts the text null in its
        // place.
        final String appKey = getAppKey();
        if (appKey == null) {
            PlacedLogger.debugQuiet("PlacedAgent", "required field (app key) missing.");
        }
        // A fixed agent prefix, then the app key and the app version, joined by slashes.
        return "acme-agent-android/5.3.0/" + appKey + "/" + getAppVersion();
    }

    public final boolean isRegistered() {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // Stored as a string. Only a value equal to "true", ignoring case, gives true; a missing
        // entry gives false.
        return Boolean.valueOf(prefs.getString(IS_REGISTERED, null));
    }

    final void setRegistered(boolean registered) {
        context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                .edit().putString(IS_REGISTERED, String.valueOf(registered)).apply();
    }

    final void setLastCreateAppUserTime(long timeInMillis) {
        context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                .edit().putLong(LAST_CREATE_APPUSER_TIME_MS, timeInMillis).apply();
    }

    final int getCreateAppUserFailureCount() {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // Zero when no count has been stored.
        return prefs.getInt(CREATE_APPUSER_FAILURE_COUNT, 0);
    }

    final String getCachedSubjectKey() {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(LAST_CACHED_SUBJECT_KEY, null);
    }

    final void setCachedSubjectKey(String subjectKey) {
        context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                .edit().putString(LAST_CACHED_SUBJECT_KEY, subjectKey).apply();
    }

    final void setCachedSubjectPassword(String subjectPassword) {
        context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                .edit().putString(LAST_CACHED_SUBJECT_PASSWORD, subjectPassword).apply();
    }

    final String getCachedSubjectPassword() {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(LAST_CACHED_SUBJECT_PASSWORD, null);
    }

    final long getBatteryLevelLastRetrievedTime() {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // -1 when the time has never been stored.
        return prefs.getLong("pref_battery_level_last_retrieved_time", -1);
    }

    /**
     * Get the Subject Credentials if any exist
     * @return  Null if there are no credentials
     *          Non null String object otherwise
     */
    final String getSubjectCredentials() {
        // If either part is missing or empty, the method returns null instead of credentials.
        String subjectUsername = getCachedSubjectKey();
        if (subjectUsername == null || subjectUsername.isEmpty()) {
            PlacedLogger.verbose(TAG, "No subject key");
            return null;
        }

        String subjectPassword = getCachedSubjectPassword();
        if (subjectPassword == null || subjectPassword.isEmpty()) {
            PlacedLogger.verbose(TAG, "No subject password");
            return null;
        }

        PlacedLogger.verbose(TAG, "Using subject key and password");

        // Credentials.basic builds an HTTP Basic authorization value: "Basic " followed by the
        // Base64 of username:password.
        return Credentials.basic(subjectUsername, subjectPassword);
    }

    final void setCachedRefreshToken(String token) {
        context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                .edit().putString(LAST_CACHED_REFRESH_TOKEN, token).apply();
    }

    final String getCachedRefreshToken() {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(LAST_CACHED_REFRESH_TOKEN, null);
    }

    final void setCachedToken(String token) {
        context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                .edit().putString(LAST_CACHED_TOKEN, token).apply();
    }

    final String getCachedToken() {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(LAST_CACHED_TOKEN, null);
    }

    public final Long getCachedUserId() {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // Zero stands for no id. An absent entry defaults to 0, and a stored 0 also comes back as
        // null.
        Long userId = prefs.getLong(LAST_CACHED_USER_ID, 0L);
        return userId == 0L ? null : userId;
    }

    final void setCachedUserId(Long userId) {
        // userId is unboxed for putLong, so it must not be null.
        context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                .edit().putLong(LAST_CACHED_USER_ID, userId).apply();
    }

    final void setSyncCrossCycleFailureCount(int syncCrossCycleFailureCount) {
        context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(SYNC_CROSS_CYCLE_FAILURE_COUNT, syncCrossCycleFailureCount).apply();
    }

    final int getSyncCrossCycleFailureCount() {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(SYNC_CROSS_CYCLE_FAILURE_COUNT, 0);
    }

    final void setLastSync(long time) {
        // Kept in a separate "sync" preferences file, not in AppPrefs.
        context.getSharedPreferences("sync", Context.MODE_PRIVATE)
                .edit().putLong("lastSync", time).apply();
    }

    /**
     * Create a panelist in the invoking application domain
     *
     * @return True if successful created.
     */
    final boolean createPanelist(final String appKey,
                                 final String subjectUsername,
                                 final String subjectPassword) {
        PlacedLogger.verbose("PlacedAgent", "attempting to create panelist");
        // Every field is checked before returning, so each missing one gets its own log line.
        boolean error = false;
        if (appKey == null || appKey.isEmpty()) {
            PlacedLogger.debugQuiet("PlacedAgent", "required field missing: appKey");
            error = true;
        }
        if (subjectUsername == null || subjectUsername.isEmpty()) {
            PlacedLogger.debugQuiet("PlacedAgent", "required field missing: subjectKey");
            error = true;
        }
        if (subjectPassword == null || subjectPassword.isEmpty()) {
            PlacedLogger.debugQuiet("PlacedAgent", "required field missing: password");
            error = true;
        }

        if (error) {
            PlacedLogger.debugQuiet("PlacedAgent", "create panelist failed, missing required field");
            return false;
        }

        DomainPanelUser panelUser = new DomainPanelUser(appKey);
        SubjectCredentials subjectCredentials =
                new SubjectCredentials(subjectUsername, subjectPassword);

        DomainDevice device = getDevice(context);

        EulaManager eulaManager = EulaManager.getInstance(context);
        // The request bundles the app key, the subject credentials, the device description, and
        // the opt-in version, status and pipeline name from EulaManager.
        AppInfo appInfo = new AppInfo(
                eulaManager.getOptIn().eulaVersion,
                eulaManager.getOptInStatus().getPersistName(),
                eulaManager.getOptIn().pipeline.name());
        CreatePanelistRequest r = new CreatePanelistRequest(
                panelUser,
                subjectCredentials,
                device,
                appInfo);

        try {
            // The user agent comes from a callback into this store, so it reflects whatever app
            // key is stored when the client asks for it.
            PanelistClient hc = new PanelistClient(SdkUrls.getHostName(context),
                        new UserAgentProvider() {
                            @Override
                            public String getUserAgent() {
                                return AgentStore.this.getUserAgent();
                            }
                        });
            // Returns the client's register result; an IOException is logged and turned into
            // false.
            return hc.register(r);
        } catch (IOException ioe) {
            PlacedLogger.error("PlacedAgent", "create panelist failed", ioe);
            return false;
        }
    }

    final Long fetchUserId() {
        // Only a registered app user is looked up; otherwise null is returned with no network
        // call.
        if(isRegistered()) {
            try {
                PlacedApiClient placedApiClient = new PlacedApiClient(this);
                UserModel userModel = placedApiClient.fetchUser();
                // The id of a returned user is cached for getCachedUserId. A null model or an
                // IOException gives null and leaves the cache untouched.
                if(userModel != null) {
                    Long userId = userModel.id;
                    setCachedUserId(userId);
                    return userId;
                }

            } catch (IOException e) {
                PlacedLogger.error("PlacedAgent", "get user failed", e);
            }
        } else {
            PlacedLogger.info(TAG, "Can't fetchUserId: appuser is not registered");
        }
        return null;
    }
}
