/*
 * Keeps the device awake while the agent's active location collection runs. Creation takes a wake
 * lock and starts collection unless a started collector already exists, and destruction stops
 * collection and releases the lock. If the agent fails to initialize, the service stops itself.
 */
package com.almeren.client.android.persistent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.almeren.client.android.PlacedAgentCore;
import com.almeren.client.android.WakeLockHelper;
import com.almeren.client.android.persistent.logging.PlacedLogger;

public class PlacedActiveLocationService extends Service {

  private static final String TAG = PlacedActiveLocationService.class.getSimpleName();
  private PowerManager.WakeLock wakeLock;
  private PlacedAgentCore agent;

  @Override
  public void onCreate() {
    super.onCreate();
    if (wakeLock == null) {
      wakeLock = WakeLockHelper.acquireWakeLock(this);
    }

    PlacedAgentCore core = PlacedAgentCore.getInstance(this);
    if (core.initialize()) {
      this.agent = core;
      if (!(agent.activeLocationCollector != null && agent.activeLocationCollector.started)) {
        agent.startActiveLocationCollection(new LocationStopper(this));
      } else {
        PlacedLogger.debug(TAG, "Service is already started");
      }
    } else {
      stopSelf();
    }

    PlacedLogger.debug(TAG, "Service created");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // agent is set only when initialize succeeded, so a service that stopped itself has no
    // collection to stop.
    if (agent != null) {
      agent.stopActiveLocationCollection();
    }
    WakeLockHelper.releaseWakeLock(wakeLock);
    PlacedLogger.debug(TAG, "Service destroyed");
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service after killing it, which reruns
    // onCreate.
    return START_STICKY;
  }

}
