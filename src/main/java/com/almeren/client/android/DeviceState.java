/*
 * Reads the sticky battery-changed broadcast and the power service to decide whether syncing is
 * allowed, and from time to time logs the battery level as an event. shouldSync allows syncing
 * when the device is plugged in, or when the battery reading is unknown or above 30 percent.
 * updateBatteryLevel throttles its reading with a stored last-retrieved time and the configured
 * interval.
 */
package com.almeren.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

public final class DeviceState {
    /**
     * Test whether the phone is charging, or charged.  Prevents data
     * syncing at low batteries (30% or less) without plugging
     * in.
     */
    public static boolean shouldSync(Context context) {
        boolean result = isPluggedIn(context);
        if (!result) {
            int batteryLevel = readBatteryPercent(context);
            // Example: unplugged at 30 gives false and at 31 gives true; an unreadable level of -1
            // also gives true.
            result = !(batteryLevel != -1 && batteryLevel <= 30);
        }

        return result;
    }

    private static int readBatteryPercent(Context context) {
        Context contextApp = context.getApplicationContext();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only returns the current sticky intent, or null, without
        // leaving a receiver registered.
        Intent batteryStatus = contextApp.registerReceiver(null, ifilter);

        Integer level = null;

        if (batteryStatus != null) {
            // Read into floats so the division keeps its fraction; e.g. level 45 on scale 200
            // gives 22.5, truncated to 22 percent.
            float rawLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            float scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (rawLevel != -1 && scale != -1) {
                level = (int) ((rawLevel / scale) * 100);
            }
        }

        if (level == null) {
            level = -1;  // something went wrong
        }

        return level;
    }

    public static boolean isPluggedIn(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
        // EXTRA_PLUGGED is 0 on battery and positive when a power source is attached; a missing
        // intent counts as unplugged.
        int plugged = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) : 0;

        return plugged > 0;
    }

    public static boolean isScreenOn(Context context) {
        Object powerService = context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = false;

        if (powerService != null) {
            try {
                // A NullPointerException from the power service is reported as screen off.
                screenOn = ((PowerManager) powerService).isScreenOn();
            } catch (NullPointerException ex) {
                return false;
            }
        }

        return screenOn;
    }

    public static void updateBatteryLevel(Context context) {
        AgentStore settings = new AgentStore(context);
        long lastRetrieved = settings.getBatteryLevelLastRetrievedTime();
        long now = System.currentTimeMillis();
        long interval = SdkSettings.getBatteryLevelInterval(context);
        // Reads when nothing was read before (-1) or once at least interval ms have passed; e.g.
        // an interval of 3600000 after a read at T allows the next read from T+3600000 on.
        boolean shouldSync = lastRetrieved == -1 || now - interval >= lastRetrieved;
        if (shouldSync) {
            int batteryLevel = readBatteryPercent(context);
            String value = batteryLevel != -1 ? String.valueOf(batteryLevel) : "N/A";
            // An unreadable level is logged as N/A rather than -1.
            EventLogger.logModelEvent("battery_level", value, false);

            long current = System.currentTimeMillis();
            // The stored time is taken after logging and written with apply, so the write is
            // asynchronous.
            settings.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                    .putLong("pref_battery_level_last_retrieved_time", current).apply();
        }
    }
}
