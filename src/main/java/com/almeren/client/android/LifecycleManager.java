package com.almeren.client.android;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.util.List;

/**
 * Runs active location collection for the high frequency window: the collector's fixes feed the
 * location model once per sample time, and when the window ends the zone of the average location
 * is classified and the callback is told that collection is done.
 */
final class LifecycleManager {
    private static final String TAG = "lm";

    private final Context context;
    private final ReadyCallback callback;
    private Handler handler;
    private LocationCollector collector;
    private LocationModel model;
    private long endTimeMs;
    boolean started;

    /**
     * Runs on the handler's looper. The sample time is read on each round, so a changed setting
     * applies to the next post.
     */
    private final Runnable sampleTask = new Runnable() {
        @Override
        public void run() {
            model.updateLocations(context, collector.getLatestGpsLocations(), collector.getLatestWifiLocations());
            // elapsedRealtime ignores wall-clock changes. The end is only checked at samples, so
            // the window can overrun by up to one sample time.
            if (SystemClock.elapsedRealtime() >= endTimeMs) {
                finish();
            } else {
                handler.postDelayed(this, SdkSettings.getSampleTime(context));
            }
        }
    };

    private LifecycleManager(Context context, ReadyCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    static LifecycleManager create(Context context, ReadyCallback callback) {
        return new LifecycleManager(context, callback);
    }

    /**
     * Collects for the given window, and for one sample time at least.
     */
    final synchronized void start(long hfwTimeMs) {
        // A second start while running is ignored and does not extend the window.
        if (started) {
            return;
        }
        started = true;
        // The calling thread's looper is used if it has one, else the main looper. Sample tasks
        // and network callbacks then arrive on the same thread.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
        collector = LocationCollector.getInstance(context);
        collector.looper = looper;
        model = new LocationModel(System.currentTimeMillis());

        long sampleMs = SdkSettings.getSampleTime(context);
        // Example: hfwTimeMs 30000 and a sample time of 60000 give a 60000 ms window, so at least
        // one sample runs before finish.
        endTimeMs = SystemClock.elapsedRealtime() + Math.max(hfwTimeMs, sampleMs);
        PlacedLogger.debug(TAG, "Starting active location collection for ms: ", Math.max(hfwTimeMs, sampleMs));

        collector.registerGpsListener();
        // A failed network registration is only logged and GPS collection goes on.
        // networkListening is set only after the request succeeds.
        if (SdkSettings.isUseWifiTier(context)) {
            try {
                collector.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        SdkSettings.locationIntervalMillis, 0, collector.networkLocationListener, looper);
                collector.networkListening = true;
            } catch (RuntimeException e) {
                PlacedLogger.error(TAG, "error registering network listener", e);
            }
        }
        // The first sample runs one sample time after start, not at once.
        handler.postDelayed(sampleTask, sampleMs);
    }

    /**
     * Stops collection without reporting to the callback.
     */
    final synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        // When called from finish, this runs inside the sample task, which posts nothing further.
        handler.removeCallbacks(sampleTask);
        collector.unregisterGpsListener();
        collector.unregisterNetworkListener();
    }

    private synchronized void finish() {
        stop();
        LocationFix average = model.averageLocation;
        // Both coordinates at zero are taken as no average, so zoning is skipped. A real fix at
        // exactly 0,0 would be skipped too.
        if (average.latitude != 0 || average.longitude != 0) {
            classifyZone(average);
        }
        // The callback is told in every case, with or without a zone.
        callback.onReady();
    }

    /**
     * In mall mode, the average location is in the MALL zone when a mall of its tiles holds it,
     * else OUTSIDE; the zone is stored and logged as an event.
     */
    private void classifyZone(LocationFix location) {
        // Zoning needs both the zoning and mall mode settings.
        if (!SdkSettings.isUseZoning(context) || !SdkSettings.isMallMode(context)) {
            return;
        }
        MotionDetector zones = new MotionDetector(context);
        zones.setSource(location);
        List<MallBounds> malls = zones.fetchMalls();
        Zone zone = Zone.OUTSIDE;
        // The loop does not break: any mall holding the point gives MALL. An empty list gives
        // OUTSIDE.
        for (MallBounds mall : malls) {
            if (mall.contains(location.latitude, location.longitude)) {
                zone = Zone.MALL;
            }
        }
        zones.setZone(zone);
        // This is logged even when the EventLogger switch is off.
        EventLogger.logEventAlways("zone", zone.toString());
    }
}
