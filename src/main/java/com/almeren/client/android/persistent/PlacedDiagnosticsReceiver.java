package com.almeren.client.android.persistent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.almeren.client.android.DateFormatUtil;
import com.almeren.client.android.DeviceState;
import com.almeren.client.android.SdkSettings;
import com.almeren.client.android.persistent.logging.PlacedLogger;

/**
 * Receiver for a repeating diagnostics alarm, which runs only while the device meets the sync battery threshold.
 *
 * @see SdkSettings#getDiagnosticsInterval(android.content.Context)
 */
public class PlacedDiagnosticsReceiver extends BroadcastReceiver {
  /**
   * Shared instance. Creation is synchronized so only one is built.
   */
  private static final String TAG = PlacedDiagnosticsReceiver.class.getSimpleName();
  private static PlacedDiagnosticsReceiver instance;

  public static synchronized PlacedDiagnosticsReceiver getInstance() {
    if (instance == null) {
      instance = new PlacedDiagnosticsReceiver();
    }
    return instance;
  }

  /*
   * Registers self for events of ACTION_START_DIAGNOSTICS and schedules the repeating alarm
   */
  public final void register(Context context) {
    // Skipped when there is no context or it has no main looper
    if (context != null && context.getMainLooper() != null) {
      // The same PendingIntent is used each time, so every call replaces the previous alarm. Its
      // next trigger moves to one interval after now.
      LocalBroadcastManager.getInstance(context).registerReceiver(this,
          new IntentFilter("com.almeren.client.android.persistent.ACTION_START_DIAGNOSTICS"));

      scheduleRepeating(context);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Called on every broadcast, so the alarm is rescheduled before the battery check. A failing
    // check then cancels that new alarm too. The receiver stays registered only once, by register.
    scheduleRepeating(context);
    String action = intent.getAction();
    PlacedLogger.debug(TAG, "Received intent: " + action);

    // When this fails, the repeating alarm is cancelled. Only a later broadcast to this receiver
    // schedules it again.
    if (!DeviceState.shouldSync(context)) {
      PlacedLogger.debug(TAG, "Battery under threshold and not connected to power. Canceling Diagnostics alarm and " +
          "stopping service");

      // Cancel our pending diagnostics alarms
      PendingIntent pendingIntent = createPendingIntent(context);
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (am != null) {
        am.cancel(pendingIntent);
      }

      return;
    }

    // A diagnostics tick currently only logs.
    if ("com.almeren.client.android.persistent.ACTION_START_DIAGNOSTICS".equals(action)) {
      PlacedLogger.debug(TAG, "Diagnostics tasks started");
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      // Alarms don't survive a reboot, so they are set again after boot.
      scheduleRepeating(context);
    }
  }

  /*
   * Sets a repeating alarm
   */
  private static void scheduleRepeating(Context context) {
    PendingIntent pendingIntent = createPendingIntent(context);
    long interval = SdkSettings.getDiagnosticsInterval(context);
    scheduleAlarm(context, System.currentTimeMillis() + interval, interval, pendingIntent);
  }

  /*
   * Creates the pending intent broadcast by the diagnostics alarm
   */
  private static PendingIntent createPendingIntent(Context context) {
    Intent intent = new Intent(context, PlacedDiagnosticsReceiver.class);
    intent.setAction("com.almeren.client.android.persistent.ACTION_START_DIAGNOSTICS");
    // Same request code, action and target every time. That makes cancel() find the alarm set by
    // scheduleRepeating.
    return PendingIntent.getBroadcast(context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /*
   * Sets a repeating alarm that broadcasts the pending intent
   */
  private static void scheduleAlarm(final Context context,
                                    final long triggerAtMillis,
                                    final long duration,
                                    PendingIntent pendingIntent) {
    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) {
      PlacedLogger.debugQuiet(TAG, "Could not schedule next Diagnostics alarm, could not get alarm manager");
      return;
    }

    try {
      // Inexact, so the system may batch or shift the trigger. RTC_WAKEUP wakes the device at
      // wall-clock time.
      alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, duration, pendingIntent);
      PlacedLogger.debug(TAG, "Scheduled next Diagnostics alarm for ", DateFormatUtil.formatDateTime
          (triggerAtMillis));
    } catch (SecurityException se) {
      // A refused alarm is logged and left unscheduled. The caller is not told.
      PlacedLogger.error(TAG, "Failed to schedule next Diagnostics alarm", se);
    }
  }
}
