/*
 * Asks Google Play services for the device's advertising id and returns it, or null when the
 * lookup fails. Every failure except missing Play services is logged.
 */
package com.almeren.client.android;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for retrieving the Google Play Services advertising id.
 *
 */

class AdvertisingIdHelper {


    private final static String TAG = "a";

    static String getAdvertisingId(Context context) {
        try {
            // This call blocks, and on the main thread the library throws IllegalStateException,
            // which the last catch turns into null.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return info.getId();
        } catch (IOException e) {
            PlacedLogger.error(TAG, "Unrecoverable error connecting to Google Play services", e);
        } catch (GooglePlayServicesNotAvailableException ignored) {
            // Ignore
        } catch (GooglePlayServicesRepairableException e) {
            PlacedLogger.error(TAG, "Error connecting to Google Play services", e);
            Logger.getLogger(DeviceInfoCollector.class.getName()).log(Level.SEVERE, null, e);
        } catch (Exception e) {
            PlacedLogger.error(TAG, "Exception getting advertising id", e);
        }
        // Every failure path falls through to here, so callers must handle null.
        return null;
    }
}
