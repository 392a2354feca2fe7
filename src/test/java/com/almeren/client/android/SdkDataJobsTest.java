/*
 * Robolectric tests that drive the SDK's active and passive location collection, zone
 * classification, client config and sync through the entry points Android would call: broadcasts,
 * started services, alarms and PlacedService cycles, all against a local PanelServer. setUp resets
 * the server and the static singletons and flags, starts a fresh SDK process, grants fine location
 * and fetches the PlacedAgentCore, whose handler thread is the agent looper the tests advance by
 * hand. Most tests accept the EULA and register first, run an agent cycle, advance the agent
 * looper, then read the location and event tables through the content resolver or inspect what the
 * server recorded. tearDown drains and quits the agent thread and restores SDK_INT, which one test
 * lowers.
 */
package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.almeren.client.TestApp;
import com.almeren.client.android.persistent.PlacedActiveLocationService;
import com.almeren.client.android.persistent.PlacedReceiver;
import com.almeren.client.android.persistent.PlacedService;
import com.almeren.server.PanelServer;
import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The SDK data jobs (active and passive location, zones, client config, sync) from the component
 * Android starts, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkDataJobsTest {

    /**
     * Shared by every test in the class: started once in startServer and reset before each test,
     * so its recorded syncs and users start empty.
     */
    private static PanelServer server;
    private Context context;
    /**
     * Fetched after the reset in setUp, so it belongs to this test's SDK process; tearDown quits
     * its handler thread.
     */
    private PlacedAgentCore core;

    @BeforeClass
    public static void startServer() {
        server = PanelServer.start();
    }

    @Before
    public void setUp() {
        server.reset();
        // Nulling these cached singletons keeps a collector, scheduler or logger built in an
        // earlier test, with its state, from carrying into this one.
        ReflectionHelpers.setStaticField(LocationCollector.class, "instance", null);
        ReflectionHelpers.setStaticField(EventScheduler.class, "instance", null);
        ReflectionHelpers.setStaticField(EventLogger.class, "instance", null);
        // The scheduler's static running flag is reset on its own, because nulling the instance
        // leaves it untouched.
        EventScheduler.running = false;
        TestApp.freshSdkProcess();
        context = RuntimeEnvironment.getApplication();
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        core = PlacedAgentCore.getInstance(context);
    }

    @After
    public void tearDown() {
        // The process ends: its agent thread finishes its work and stops.
        shadowOf(core.eventHandler.handlerThread.getLooper()).idle();
        core.eventHandler.handlerThread.quit();
        // Restores SDK_INT to 35, because collectionAlarmRunsServiceStoresGpsFixesAndSchedulesNext
        // sets it to 25 and the value is static.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void collectionAlarmRunsServiceStoresGpsFixesAndSchedulesNext() throws Exception {
        acceptAndRegister();
        // Set after registration and before the broadcast, so the receiver handles it as on API
        // 25, where the test expects the collection service among the started services.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        context.sendBroadcast(new Intent(context, PlacedReceiver.class)
                .setAction(PlacedReceiver.ACTION_START_ACTIVE_LOCATION_COLLECTION));
        // The receiver runs on the main looper, so the looper is idled before the started service
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(PlacedActiveLocationService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the start request, so the service is built with the recorded
        // intent and created here to run its onCreate.
        Robolectric.buildService(PlacedActiveLocationService.class, started).create();
        Looper agent = core.eventHandler.handlerThread.getLooper();
        // Work the service posted to the agent thread runs before the fix is simulated, so the fix
        // reaches it.
        shadowOf(agent).idle();
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.6097, -122.3420));
        shadowOf(agent).idle();
        assertEquals("active", onlyLocationSource());

        // Advancing the agent clock 31 s lets the collection end; the main looper is then idled so
        // the stop is recorded, and the next collection alarm is expected to be set.
        shadowOf(agent).idleFor(Duration.ofSeconds(31));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlacedActiveLocationService.class.getName(),
                shadowOf((Application) context).getNextStoppedService().getComponent().getClassName());
        assertNotNull(TestApp.alarm(PlacedReceiver.ACTION_START_ACTIVE_LOCATION_COLLECTION));
    }

    @Test
    public void locationModelMarksAMoveAwayFromTheLastAverage() {
        // A new model given a single fix is expected to flag a significant move.
        LocationModel model = new LocationModel(0);
        model.updateLocations(context, new ArrayList<>(Arrays.asList(
                LocationFix.fromLocation(fix(LocationManager.GPS_PROVIDER, 47.6097, -122.3420), 0))), null);
        assertTrue(model.hasMovedSignificantly);
    }

    @Test
    public void passiveReceiversStoreTheirLocationsOnlyWithAcceptedEula() {
        sendPassive(fix(LocationManager.PASSIVE_PROVIDER, 47.61, -122.33), fix("fused", 47.62, -122.34));
        // Both receivers got a fix before the EULA was accepted, so no location row may exist.
        assertEquals(0, count(DbAdapter.locationProvider.contentUri, null));

        acceptAndRegister();
        SdkSettings.setPassiveLocationEnabled(context, true);
        // The cycle runs after passive collection is enabled, so the SDK can register its passive
        // LocationManager listener before a fix is simulated through it.
        runAgentCycle();
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.PASSIVE_PROVIDER, 47.61, -122.33));
        shadowOf(Looper.getMainLooper()).idle();
        sendPassive(null, fix("fused", 47.62, -122.34));
        // The LocationManager fix arrives through the registered listener and the fused one
        // through its receiver; rows are read in _id order, so the list follows that order.
        assertEquals(Arrays.asList("passive-lm", "passive-fused"), locationSources());
    }

    /**
     * Sends the LocationManager broadcast only when lm is given; the fused broadcast is always
     * sent, wrapping its fix in a LocationResult under the play services extra key, and the main
     * looper is idled so both receivers run before returning.
     */
    private void sendPassive(Location lm, Location fused) {
        if (lm != null) {
            context.sendBroadcast(new Intent(context, LocationManagerPassiveLocationReceiver.class)
                    .putExtra(LocationManager.KEY_LOCATION_CHANGED, lm));
        }
        context.sendBroadcast(new Intent(context, FusedPassiveLocationReceiver.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Arrays.asList(fused))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agentCycleClassifiesZoneFromServedTile() throws Exception {
        acceptAndRegister();
        // The served tile puts the first point in MALL and the second OUTSIDE.
        assertEquals("MALL", zoneAfterCollectionAt(47.6097, -122.3420));
        assertEquals("OUTSIDE", zoneAfterCollectionAt(47.6062, -122.3321));
    }

    @Test
    public void truncatedTileIsDownloadedAgainOnTheNextCycle() throws Exception {
        acceptAndRegister();
        // Copies every tile file at half its length into a temp directory, which the stub.data
        // property points the server at.
        File data = Files.createTempDirectory("stub-data").toFile();
        new File(data, "tiles").mkdirs();
        for (File tile : new File("stubs/server/data/tiles").listFiles()) {
            byte[] bytes = Files.readAllBytes(tile.toPath());
            Files.write(new File(data, "tiles/" + tile.getName()).toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        }
        // Cleared in finally so a failed assertion does not leave later tests served truncated
        // tiles.
        System.setProperty("stub.data", data.getPath());
        try {
            assertEquals("OUTSIDE", zoneAfterCollectionAt(47.6097, -122.3420));
        } finally {
            System.clearProperty("stub.data");
        }
        // With the property cleared the next cycle classifies MALL again, showing the truncated
        // tile was fetched again rather than kept.
        assertEquals("MALL", zoneAfterCollectionAt(47.6097, -122.3420));
    }

    /**
     * Runs one cycle, simulates a GPS fix, advances the agent clock 31 s and idles again, then
     * returns the zone of the last event row whose attribute text mentions "zone", or null when
     * there is none.
     */
    private String zoneAfterCollectionAt(double lat, double lng) throws Exception {
        runAgentCycle();
        Looper agent = core.eventHandler.handlerThread.getLooper();
        shadowOf(agent).idle();
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, lat, lng));
        shadowOf(agent).idleFor(Duration.ofSeconds(31));
        shadowOf(agent).idle();
        String zone = null;
        try (Cursor c = context.getContentResolver().query(DbAdapter.eventTable.contentUri, null,
                "attribute LIKE ?", new String[]{"%\"zone\"%"}, "_id")) {
            while (c.moveToNext()) {
                // Each attribute column holds a JSON array whose first element carries the value;
                // since rows are read in _id order, a later zone event overwrites an earlier one.
                zone = new JSONArray(c.getString(c.getColumnIndex("attribute"))).getJSONObject(0).getString("value");
            }
        }
        return zone;
    }

    @Test
    public void agentCycleAppliesClientConfigAndDownloadsGeometry() {
        acceptAndRegister();
        runAgentCycle();
        // 3600000 ms, one hour, as set by the served client config.
        assertEquals(3600000L, SdkSettings.getStartAgentInterval(context));
        assertEquals(3, SdkSettings.getConsoleLogLevel(context));
        // The served ring with one more point is another geometry.
        assertFalse(SdkSettings.getGeometry(context).equals(Geometry.fromGeoJson(Arrays.asList("{\"type\": \"FeatureCollection\", "
                + "\"features\": [{\"geometry\": {\"type\": \"Polygon\", \"coordinates\": [[[-122.3440, 47.6110], "
                + "[-122.3400, 47.6110], [-122.3400, 47.6085], [-122.3440, 47.6085], [-122.3440, 47.6110], [-122.3440, 47.6110]]]}}]}"))));
    }

    @Test
    public void clientConfigErrorIsFetchedAgainOnTheNextCycle() {
        acceptAndRegister();
        // With no users the server refuses the config request; the last config sync time must stay
        // 0 so the next cycle fetches again.
        server.users.clear();
        runAgentCycle();
        assertEquals(0, SdkSettings.getLastConfigSync(context));
    }

    @Test
    public void agentCycleSyncsStoredRowsAndBroadcastsCompletion() {
        acceptAndRegister();
        sendPassive(fix(LocationManager.PASSIVE_PROVIDER, 47.61, -122.33), fix("fused", 47.62, -122.34));
        // One-element array so the anonymous receiver can increment a count the test reads
        // afterwards.
        final int[] completed = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                completed[0]++;
            }
        }, new IntentFilter("com.almeren.client.android.action.SYNC_COMPLETED"));
        // Work the receivers posted to the agent thread finishes first, so both rows exist when
        // the cycle syncs.
        shadowOf(core.eventHandler.handlerThread.getLooper()).idle();

        runAgentCycle();
        shadowOf(Looper.getMainLooper()).idle();

        // One upload carried both location rows plus an event whose first attribute is
        // battery_level; afterwards no location row is left without a sync mark and the completion
        // broadcast came exactly once.
        assertEquals(1, server.syncs.size());
        assertEquals(2, server.syncs.get(0).body.getAsJsonArray("location").size());
        assertEquals("battery_level", server.syncs.get(0).body.getAsJsonArray("event").get(0).getAsJsonObject()
                .getAsJsonArray("attribute").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(0, count(DbAdapter.locationProvider.contentUri, "sync IS NULL"));
        assertEquals(1, completed[0]);
    }

    @Test
    public void failedUploadKeepsRowsAndCountsFailure() {
        EulaManager.getInstance(context).setOptInStatus(EulaManager.OptInStatus.ACCEPTED);
        // Marked registered locally with credentials the server does not know, skipping
        // registerUser, so the upload is refused.
        core.agentStore.setRegistered(true);
        core.agentStore.setCachedSubjectKey("unknown");
        core.agentStore.setCachedSubjectPassword("wrong");
        sendPassive(fix(LocationManager.PASSIVE_PROVIDER, 47.61, -122.33), fix("fused", 47.62, -122.34));

        // sync returns false on failure; both rows stay unsynced, the cross-cycle failure count
        // becomes 1 and the server records no sync.
        assertFalse(LocationServiceController.getInstance(context).sync(true));
        assertEquals(2, count(DbAdapter.locationProvider.contentUri, "sync IS NULL"));
        assertEquals(1, core.agentStore.getSyncCrossCycleFailureCount());
        assertEquals(0, server.syncs.size());
    }

    @Test
    public void surveyRepeatIntervalMinAndMaxKeepTheirOwnValues() {
        ClientConfig config = new ClientConfig();
        config.attributes = Arrays.asList(new DomainAttribute("survey_repeat_interval_min", "600000"),
                new DomainAttribute("SURVEY_REPEAT_INTERVAL_MAX", "7200000"));
        // The previous default locale is restored in finally so later tests do not run under
        // Turkish.
        Locale locale = Locale.getDefault();
        // Names are matched the same way whatever the device's language (Turkish upper-cases i to a dotted I).
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            ConfigRetriever.applyConfig(context, config);
        } finally {
            Locale.setDefault(locale);
        }
        // Each value lands in its own setting; neither name overwrites the other.
        assertEquals(600000, SdkSettings.getSurveyRepeatIntervalMin(context));
        assertEquals(7200000, SdkSettings.getSurveyRepeatIntervalMax(context));
    }

    // ---- helpers ----

    private void runAgentCycle() {
        // Calls onHandleWork directly on a created service, so one agent cycle runs to completion
        // on the calling thread.
        Robolectric.buildService(PlacedService.class).create().get().onHandleWork(new Intent(context, PlacedService.class));
    }

    private void acceptAndRegister() {
        EulaManager.getInstance(context).setOptInStatus(EulaManager.OptInStatus.ACCEPTED);
        // Registration must report SDK_STARTED; later steps rely on a registered, started agent.
        assertEquals(RegisterUserResult.SDK_STARTED, PlacedAgentCore.registerUser(context, null, true));
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a fresh fix: 10 m accuracy, speed 1 m/s and the current wall-clock and
     * elapsed-realtime times.
     */
    private static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setSpeed(1);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Number of rows matching selection; a null selection counts every row.
     */
    private int count(Uri uri, String selection) {
        try (Cursor c = context.getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    private List<String> locationSources() {
        List<String> sources = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(DbAdapter.locationProvider.contentUri, null, null, null, "_id")) {
            while (c.moveToNext()) {
                sources.add(c.getString(c.getColumnIndex("source")));
            }
        }
        return sources;
    }

    private String onlyLocationSource() {
        List<String> sources = locationSources();
        // The list is the failure message, so unexpected extra rows show in the report.
        assertEquals(sources.toString(), 1, sources.size());
        return sources.get(0);
    }
}
