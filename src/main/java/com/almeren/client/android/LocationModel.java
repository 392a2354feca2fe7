package com.almeren.client.android;

import android.content.Context;
import android.os.SystemClock;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Hold the active location model. Computes the average location from the locations retrieved by
 * {@link LocationCollector}
 */
class LocationModel {

  static final String TAG = "al";

  // boolean value if the gps is on or off.
  boolean useGps = false;

  // boolean value if the wifi is on or off.
  boolean useWifi = false;

  /**
   * A list containing the location fixes & timings, in order of
   * acquisition, gathered by the gps provider
   */
  private List<LocationFix> gpsLocations;

  /**
   * A list containing the location fixes & timings, in order of
   * acquisition, gathered by the network provider
   */
  private List<LocationFix> wifiLocations;

  // The speed of the gps provider location
  private float gpsSpeed = 0;

  // The accuracy of the gps provider location
  private double gpsAccuracy = 0;

  /**
   * The start time of this model; the creation time when none is given.
   */
  long startTime;

  /**
   * The location that is an average computed from the gps and wifi locations.
   */
  LocationFix averageLocation;

  /**
   * Set when the new average location lies farther than the sample-size distance from the previous one.
   */
  boolean hasMovedSignificantly;

  /**
   * A timestamp of the last time we stopped the using the GPS provider for tracking.
   */
  private Long lastGpsStopTime;

  /**
   * Create an {@link LocationModel}, which stores a model of the recent locations and
   * the  'average' location.
   */
  LocationModel(long start) {
    // A start time of 0 is treated as absent, so a caller cannot pass 0 as a real start time.
    startTime = start;
    if (startTime == 0L) {
      startTime = System.currentTimeMillis();
    }

    // The starting average is latitude 0, longitude 0, so the first update measures its distance
    // from that point.
    averageLocation = new LocationFix();
    averageLocation.latitude = 0;
    averageLocation.longitude = 0;

    PlacedLogger.info(TAG, "Initialized");
  }

  /**
   * Updates this model from the latest gps and wifi locations.
   */
  public final synchronized void updateLocations(Context context, List<LocationFix> gpsValues, List<LocationFix> wifiValues) {
    // useWifi stays true only for a non-empty list whose speed estimate lies between getMinSpeed
    // and getMaxSpeed, both bounds inclusive.
    useWifi = true;
    wifiLocations = wifiValues;
    if (wifiValues != null && !wifiValues.isEmpty()) {
      //================================================
      // Check for displacement between wifi locations
     double displacement = LocationStats.maxSpan(wifiValues);

      //================================================
      // Calculate estimated meters/hr
      long sampleTime = SdkSettings.getSampleTime(context);
       // Example: a max span of 100 m over a sample time of 60 gives 100 / 60 * 3600 = 6000 per
       // hour.
       double speedEstMPH = displacement / (double) sampleTime * 60 * 60;

      if ((speedEstMPH > SdkSettings.getMaxSpeed(context)) ||
          (speedEstMPH < SdkSettings.getMinSpeed(context))) {
        useWifi = false;

        PlacedLogger.debug(TAG, "updateWifiLocations() wifi stats NOT MET "
            + "displacement was: ",
            displacement + "m, speed est was: " + speedEstMPH + " meters/hour");
      }
      else {
        PlacedLogger.debug(TAG, "updateWifiLocations() wifi stats met "
            + "displacement was: ",
            displacement + "m, speed est was: " + speedEstMPH + " meters/hour");
      }
    }
    else {
      PlacedLogger.debug(TAG, "updateWifiLocations() No wifi locations");
      useWifi = false;
    }

    // The list is stored even when GPS is rejected below, because the average is built from the
    // stored lists whatever useGps says.
    useGps = true;
    gpsLocations = gpsValues;
    if (gpsValues != null && !gpsValues.isEmpty()) {
      gpsAccuracy = LocationStats.averageAccuracy(gpsValues);
      Float fGpsMedianSpeed =
          LocationStats.medianSpeed(gpsValues) * 60 * 60;
      Float fGpsMeanSpeed = LocationStats.averageSpeed(gpsValues) * 60 * 60;

      // Median speed mode decides with the median, otherwise the mean; both values are logged either
      // way.
      if (SdkSettings.isMedianSpeedEnabled(context)) {
        gpsSpeed = fGpsMedianSpeed;
      } else {
        gpsSpeed = fGpsMeanSpeed;
      }

      EventLogger.logEventAlways("gps_avg_speed", Float.toString(fGpsMeanSpeed) + " m/hr");
      EventLogger.logEventAlways("gps_median_speed", Float.toString(fGpsMedianSpeed) + " m/hr");

      if ((gpsAccuracy > SdkSettings.getMaxGpsAccuracy(context)) ||
          (gpsSpeed > SdkSettings.getMaxSpeed(context)) ||
          (gpsSpeed < SdkSettings.getMinSpeed(context))) {
        PlacedLogger.debug(TAG, "updateGPSLocations() gps stats NOT MET "
            + "accuracy was: ", gpsAccuracy + "m, speed was: " + gpsSpeed + " meters/hour");
        useGps = false;
      }
      else {
        PlacedLogger.debug(TAG, "updateGPSLocations() gps stats met "
            + "accuracy was: ", gpsAccuracy + "m, speed was: " + gpsSpeed + " meters/hour");
      }
    }
    else {
      PlacedLogger.debug(TAG, "updateGPSLocations() no gps locations");
      useGps = false;
    }

    // A rejected GPS is retried. The first rejection records the stop time, and once more than
    // getGpsRetryDelay milliseconds have passed, useGps is forced back to true and the timer is
    // cleared, so the next rejection starts a new wait.
    if (!useGps) {
      if (lastGpsStopTime == null) {
        try {
          lastGpsStopTime = SystemClock.elapsedRealtime();
        }
        catch (UnsatisfiedLinkError e) {
          // Fall back to wall-clock time when SystemClock is unavailable
          lastGpsStopTime = System.currentTimeMillis();
        }
        PlacedLogger.verbose(TAG, "updateGPSLocations() setting last time we stopped tracking gps");
      } else {
        long msSinceGpsFailed;

        try {
          msSinceGpsFailed = SystemClock.elapsedRealtime() - lastGpsStopTime;
        }
        catch (UnsatisfiedLinkError e) {
          // Fall back to wall-clock time when SystemClock is unavailable
          msSinceGpsFailed = System.currentTimeMillis() - lastGpsStopTime;
        }

        PlacedLogger.verbose(TAG, "updateGPSLocations() checking to see if G time has past since the last time we stopped tracking gps");
        if (msSinceGpsFailed > SdkSettings.getGpsRetryDelay(context)) {
          PlacedLogger.verbose(TAG, "updateGPSLocations() time since last tried gps is greater than G, setting mUseGps to true");
          useGps = true;
          lastGpsStopTime = null;
        }
      }
    }
    // This runs even when both providers were rejected, since the average reads gpsLocations and
    // wifiLocations, not the use flags.
    updateAverageLocation(context);
  }

  private void updateAverageLocation(Context context) {
    // The flag is reset on every call. When no new average comes back, the previous
    // averageLocation is kept.
    hasMovedSignificantly = false;
    LocationFix currentAvgLocation = computeAverageLocation(context, gpsLocations, wifiLocations);
    if (currentAvgLocation != null) {
      double distance = LocationStats.distanceBetween(averageLocation,  currentAvgLocation);

      EventLogger.logEventAlways("last_location_dist", Double.toString(distance));
      hasMovedSignificantly |= (distance > SdkSettings.getSignificantMoveDistance(context));

      averageLocation = currentAvgLocation;
      PlacedLogger.verbose(TAG, "updateAverageLocationModel() is called");
      PlacedLogger.verbose(TAG, "updateAverageLocationModel() distance is ", distance);
    } else {
      PlacedLogger.verbose(TAG, "updateAverageLocationModel() currentAvgLocation is null");
    }
  }

  /**
   * Computes the average location from the given gps and wifi locations.
   *
   * @return the location average calculated
   */
  public static LocationFix computeAverageLocation(Context context, List<LocationFix> gpsLocations, List<LocationFix> wifiLocations) {
    // GPS fixes come before wifi fixes and a null list is skipped. With both lists null the helper
    // gets an empty list, and the caller checks its result for null.
    final List<LocationFix> sensorLocations = new ArrayList<LocationFix>();
    if (gpsLocations != null) {
      sensorLocations.addAll(gpsLocations);
    }
    if (wifiLocations != null) {
      sensorLocations.addAll(wifiLocations);
    }

    long accuracyLimit = SdkSettings.getAlaLimit(context);

    return LocationStats.averageAccurateLocation(sensorLocations, accuracyLimit);
  }

}
