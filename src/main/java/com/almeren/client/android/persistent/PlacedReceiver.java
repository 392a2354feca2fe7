/*
 * Runs the agent's schedule through local broadcasts and repeating alarms. initialize registers
 * one receiver for the agent and collection start/stop actions and power-connected, and sets a
 * repeating start alarm. onReceive drops the intent unless the agent initializes. It then stops
 * the active location service and cancels both alarms when told to stop, when terms are not
 * accepted, or when the battery check fails. Otherwise it stops collection and schedules its
 * restart, starts the collection service, or refreshes stale terms config and enqueues
 * PlacedService.
 */
package com.almeren.client.android.persistent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.almeren.client.android.BatteryModel;
import com.almeren.client.android.DateFormatUtil;
import com.almeren.client.android.DeviceState;
import com.almeren.client.android.EulaManager;
import com.almeren.client.android.PlacedAgentCore;
import com.almeren.client.android.SdkSettings;
import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.util.concurrent.TimeUnit;

/**
 * Receiver that starts the {@link PlacedService} at regular intervals and controls active location collection, if
 * device meets battery threshold.
 *
 * @see SdkSettings#getStartAgentInterval(Context)
 */
public class PlacedReceiver extends BroadcastReceiver {
  private static final String TAG = PlacedReceiver.class.getSimpleName();

  /**
   * Lazily created shared receiver; the same object is what initialize registers with
   * LocalBroadcastManager.
   */
  private static PlacedReceiver instance;

  public static PlacedReceiver getInstance() {
    if (instance == null) {
      instance = new PlacedReceiver();
    }
    return instance;
  }

  public void initialize(Context context) {
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
    // One filter per action, each a separate registration of this receiver.
    broadcastManager.registerReceiver(this,
        new IntentFilter(ACTION_START_AGENT));
    broadcastManager.registerReceiver(this,
        new IntentFilter(ACTION_STOP_AGENT));
    broadcastManager.registerReceiver(this,
        new IntentFilter(ACTION_START_ACTIVE_LOCATION_COLLECTION));
    broadcastManager.registerReceiver(this,
        new IntentFilter(ACTION_STOP_ACTIVE_LOCATION_COLLECTION));
    broadcastManager.registerReceiver(this,
        new IntentFilter(Intent.ACTION_POWER_CONNECTED));

    PendingIntent startPendingIntent = createStartPendingIntent(context);
    long startInterval = SdkSettings.getStartAgentInterval(context);
    // The first start alarm fires about one interval from now and then repeats; e.g. an interval
    // of 3600000 ms gives roughly now+1h, now+2h and so on.
    scheduleAlarm(context, System.currentTimeMillis() + startInterval, startInterval, startPendingIntent);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    PlacedLogger.debug(TAG, "Received intent: " + action);

    PlacedAgentCore agent = PlacedAgentCore.getInstance(context.getApplicationContext());
    // If the agent cannot initialize, the intent is ignored and alarms and services are left as
    // they are.
    if (!agent.initialize()) {
      return;
    }

    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
      PlacedLogger.warn(TAG, new Object[]{"Package replaced - forcing re-download of client config"});
      // Unless an earlier check returns, the package-replaced actions also reach the start branch
      // below, so PlacedService is enqueued after the config sync record is cleared.
      SdkSettings.clearLastConfigSync(context);
    }

    Intent intentService = new Intent(context, PlacedService.class);
    Intent intentStopService = new Intent(context, PlacedActiveLocationService.class);

    // Do not start service if ACTION_STOP_AGENT was received, or OIP is not accepted
    if (ACTION_STOP_AGENT.equals(action) || !EulaManager.isAcceptedFor(context)) {
      PlacedLogger.debug(TAG, "ACTION_STOP_AGENT received or SDK is not allowed to run, so stopping everything");
      // Stopping the service and cancelling both alarms leaves nothing to restart the agent until
      // another start arrives.
      ServiceControl.stopSafely(context, intentStopService);
      cancelAllAlarms(context);

      if (ACTION_STOP_AGENT.equals(action)) {
        // Only an explicit stop clears the user context; terms not being accepted keeps it.
        agent.clearUserContext(context);
      }

      return;
    }

    // If battery under threshold and not connected to power, cancel pending alarms and stop service.
    if (!DeviceState.shouldSync(context)) {
      PlacedLogger.debug(TAG, "Battery under threshold and not connected to power. Canceling start alarm and " +
          "stopping service");
      // The battery path stops and cancels the same way but keeps the user context.
      ServiceControl.stopSafely(context, intentStopService);
      cancelAllAlarms(context);
      return;
    }

    if (ACTION_STOP_ACTIVE_LOCATION_COLLECTION.equals(action)) {
      // Falls back to the sleep time when the extra is absent. For example, 900000 ms logs as
      // "15:00" and repeats every 15 minutes from now.
      long nextSleep = intent.getLongExtra(EXTRA_NEXT_SLEEP_TIME, SdkSettings.getSleepTime(context));
      PlacedLogger.debug(TAG, "Stopping active location collection service. Scheduling next alarm in "
          + DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(nextSleep)));
      ServiceControl.stopSafely(context, intentStopService);

      // Create new alarm
      PendingIntent newPendingIntent = createCollectionPendingIntent(context);
      // Same action and request code give the same PendingIntent, so this replaces any earlier
      // collection alarm rather than adding one.
      scheduleAlarm(context, System.currentTimeMillis() + nextSleep, nextSleep, newPendingIntent);

    } else if (ACTION_START_ACTIVE_LOCATION_COLLECTION.equals(action)) {
      // Start collection
      if (BatteryModel.getBatteryModel() == BatteryModel.ALBATROSS) {
        PlacedLogger.info("PlacedAgent",
            new Object[]{"Running ALBATROSS battery model so starting active location service"});
        Intent collectionService = new Intent(context, PlacedActiveLocationService.class);
        ServiceControl.startSafely(context, collectionService);
      } else {
        PlacedLogger.info("PlacedAgent",
            new Object[]{"Not running ALBATROSS battery model so not starting active location service"});
      }
    } else if (ACTION_START_AGENT.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action) || Intent
        .ACTION_MY_PACKAGE_REPLACED.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action) ||
        Intent.ACTION_POWER_CONNECTED.equals(action)) {
      PlacedLogger.debug(TAG, "Enqueuing PlacedService");

      // Update EULA info if it's outdated
      EulaManager eulaManager = EulaManager.getInstance(context);

      // Refreshes when the last download is older than the update interval; e.g. 25 hours ago with
      // a 24-hour interval triggers a fetch. Registered users fetch their user EULA, others the
      // EULA config, both without a callback.
      if (System.currentTimeMillis() - eulaManager.storage.getLastConfigDownloadTime() > SdkSettings.getEulaConfigUpdateInterval
          (context)) {

        if (eulaManager.settings.isRegistered()) {
          eulaManager.fetchUserEula(context, null);
        } else {
          eulaManager.fetchEulaConfig(context, null);
        }
      }

      PlacedService.startWork(context, intentService);

      DeviceState.updateBatteryLevel(context);
    } else {
      // Any other action is only logged.
      PlacedLogger.warn(TAG, new Object[]{"Unexpected intent action: " + action});
    }

  }

  /*
   * Sets a repeating alarm that broadcasts the pending intent
   */
  private static void scheduleAlarm(final Context context, final long triggerAtMillis, final long duration,
                                    PendingIntent pendingIntent) {
    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) {
      PlacedLogger.debugQuiet(TAG, "Could not schedule next alarm, could not get alarm manager");
      return;
    }

    try {
      // RTC_WAKEUP uses wall-clock time and wakes the device, and inexact repeats let the system
      // batch the alarm. A SecurityException leaves no alarm set, only a log.
      alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, duration, pendingIntent);
      PlacedLogger.debug(TAG, "Scheduled next alarm for ",
          DateFormatUtil.formatDateTime(triggerAtMillis));
    } catch (SecurityException se) {
      PlacedLogger.error(TAG, "Failed to schedule next alarm", se);
    }
  }

  /**
   * Cancels both the start and the collection alarm; cancelling an alarm that is not set has no
   * effect.
   */
  private static void cancelAllAlarms(Context context) {
    cancelAlarm(context, createStartPendingIntent(context));
    cancelAlarm(context, createCollectionPendingIntent(context));
  }

  private static void cancelAlarm(Context context, PendingIntent pendingIntent) {
    // cancel matches alarms by PendingIntent equality, so rebuilding the same intent with request
    // code 0 finds the scheduled one.
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (am != null) {
      am.cancel(pendingIntent);
    }
  }

  /**
   * Both PendingIntents use request code 0 and differ only by action, which is enough to keep the
   * start and collection alarms separate.
   */
  private static PendingIntent createStartPendingIntent(Context context) {
    Intent intent = new Intent(context, PlacedReceiver.class);
    intent.setAction(ACTION_START_AGENT);
    return PendingIntent.getBroadcast(context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static PendingIntent createCollectionPendingIntent(Context context) {
    Intent intent = new Intent(context, PlacedReceiver.class);
    intent.setAction(ACTION_START_ACTIVE_LOCATION_COLLECTION);
    return PendingIntent.getBroadcast(context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public static final String ACTION_START_ACTIVE_LOCATION_COLLECTION = "com.almeren.client.android.persistent" +
      ".ACTION_START_ACTIVE_LOCATION_COLLECTION";
  public static final String ACTION_START_AGENT = "com.almeren.client.android.persistent.ACTION_START_AGENT";
  public static final String ACTION_STOP_ACTIVE_LOCATION_COLLECTION = "com.almeren.client.android.persistent" +
      ".ACTION_STOP_ACTIVE_LOCATION_COLLECTION";
  public static final String ACTION_STOP_AGENT = "com.almeren.client.android.persistent.ACTION_STOP_AGENT";
  /**
   * Long extra in milliseconds, read by the stop-collection branch as the delay before collection
   * restarts.
   */
  public static final String EXTRA_NEXT_SLEEP_TIME = "com.almeren.client.android.persistent.EXTRA_SLEEP";
}
