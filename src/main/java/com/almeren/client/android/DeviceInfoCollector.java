/*
 * Assembles the device description sent to the server from freshly read and previously stored
 * identifiers, and keeps the chosen values in a private preferences file. buildDevice compares
 * each identifier with its stored value through resolveIdentifier and sets forceUpdate whenever
 * one is new or changed. It then makes the first non-empty identifier the primary one.
 * saveIdentifiers writes the alternates and primary back and clears forceUpdate, so the next build
 * compares against what was saved.
 */
package com.almeren.client.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Collects the identifiers and traits of this device.
 */
final class DeviceInfoCollector {

    private static final String TAG = "bo";

    private DeviceInfoCollector() {
    }

    /**
     * Builds a device object with its identifiers, traits, carrier and OS details.
     */
    public static DomainDevice buildDevice(Context context, boolean doNotTrackDevice) {
        DomainDevice device = new DomainDevice();

        List<DomainAttribute> domainAttributes = new ArrayList<>();

        // With doNotTrackDevice set, the Android ID and MAC address are neither read nor listed,
        // so the advertising or random ID becomes primary.
        if (!doNotTrackDevice) {
            domainAttributes.add(androidIdentifier(context, device));
            domainAttributes.add(macIdentifier(context, device));
        }

        // List order is the priority for the primary identifier: Android ID, MAC address,
        // advertising ID, then random ID.
        domainAttributes.add(advertisingIdentifier(context, device));

        String randomId = loadValue(context, "random_id");

        // A new random ID is kept only once saveIdentifiers stores it; until then each build
        // generates another and forces an update.
        if (randomId == null) {
            randomId = UUID.randomUUID().toString();
            device.forceUpdate = true;
        }

        domainAttributes.add(addIdentifier(device, "random_id", randomId));

        resolvePrimaryIdentifier(context, device, domainAttributes);

        AgentStore placedAgent = new AgentStore(context);

        List<DomainAttribute> traits = new ArrayList<>();

        traits.add(new DomainAttribute("app_bundle_id", context.getPackageName()));
        traits.add(new DomainAttribute("app_version", placedAgent.getAppVersion()));
        traits.add(new DomainAttribute("sdk_version", "5.3.0"));

        traits.add(new DomainAttribute("android_min_sdk_version", placedAgent.getMinSdkVersion()));
        traits.add(new DomainAttribute("android_target_sdk_version", placedAgent.getTargetSdkVersion()));
        traits.add(new DomainAttribute("fine_location_permission", AgentStore.permissionState(android.support
                .v4.content.ContextCompat.checkSelfPermission(placedAgent.context, Manifest.permission.ACCESS_FINE_LOCATION))));
        // ACCESS_BACKGROUND_LOCATION exists only from Android 10 (Q), so earlier versions report
        // N/A instead of checking it.
        traits.add(new DomainAttribute("background_location_permission", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? AgentStore
                        .permissionState(android.support.v4.content.ContextCompat.checkSelfPermission(placedAgent.context, Manifest.permission
                                .ACCESS_BACKGROUND_LOCATION)) :
                        "N/A"));

        device.traits = traits;

        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

        String carrierName = telephonyManager.getNetworkOperatorName();

        if (carrierName == null || TextUtils.isEmpty(carrierName)) {
            carrierName = "none";
        }

        device.carrier = carrierName;

        device.osName = "Android";

        // Each Build field falls back to unknown if the field is absent at run time, so one
        // missing field does not fail the whole build.
        try {
            device.make = Build.MANUFACTURER;
        } catch (NoSuchFieldError e) {
            device.make = "unknown";
            PlacedLogger.error(TAG, "Could not get field make", e);
        }

        try {
            device.model = Build.MODEL;
        } catch (NoSuchFieldError e) {
            device.model = "unknown";
            PlacedLogger.error(TAG, "Could not get field model", e);
        }

        try {
            device.osVersion = Build.VERSION.RELEASE;
        } catch (NoSuchFieldError e) {
            device.osVersion = "unknown";
            PlacedLogger.error(TAG, "Could not get field os version", e);
        }

        return device;
    }

    /**
     * Only non-null alternate values are written, and storeValue also skips empty strings, so
     * neither null nor empty ever overwrites a stored value. A null primary type or id is skipped
     * the same way.
     */
    public static void saveIdentifiers(Context context, DomainDevice device) {

        if (device == null) {
            throw new IllegalArgumentException("device must not be null");
        }

        if (device.alternateIdentifiers != null) {
            for (DomainAttribute attribute : device.alternateIdentifiers) {
                String key = attribute.name;
                String value = attribute.value;
                if (value != null) {
                    storeValue(context, key, value);
                }
            }
        }

        storeValue(context, "primary_id_type", device.identifierType);
        storeValue(context, "primary_id", device.identifier);

        // Marks the in-memory device as matching what is now stored.
        device.forceUpdate = false;
    }


    /**
     * Any exception leaves the ID null, and resolveIdentifier then falls back to the stored value.
     */
    private static DomainAttribute androidIdentifier(Context context, final DomainDevice device) {
        String androidId = null;

        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            PlacedLogger.warn(TAG, "Did not get a valid android Id using System.getString(context.getContentResolver(), System" +
                    ".ANDROID_ID)");
        }

        return resolveIdentifier(context, device, "android_id", androidId);
    }

    private static DomainAttribute macIdentifier(Context context, final DomainDevice device) {
        String macAddress = null;

        try {
            WifiManager wifiManager = (WifiManager) context
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            WifiInfo wInfo = wifiManager.getConnectionInfo();
            // A null WifiManager or connection info throws inside the try and leaves the MAC null.
            macAddress = wInfo.getMacAddress();
        } catch (Exception ex) {
            PlacedLogger.warn(TAG, "Did not get a valid mac address, WIFI SERVICE)");
        }

        return resolveIdentifier(context, device, "mac_address", macAddress);
    }

    private static DomainAttribute advertisingIdentifier(Context context, final DomainDevice device) {
        String identifier = null;

        try {
            identifier = AdvertisingIdHelper.getAdvertisingId(context);
        } catch (java.lang.VerifyError ve) {
            PlacedLogger.error(TAG, "Old google play sdk being used, could not get id", ve);
        } catch (Exception e) {
            PlacedLogger.error(TAG, "Exception getting advertising id", e);
        }

        return resolveIdentifier(context, device, "advertising_id", identifier);
    }


    /**
     * Stored null, new X gives X with an update. Stored A, new null keeps A without an update.
     * Stored A, new B gives B with an update. Stored A, new A keeps A without an update.
     */
    private static DomainAttribute resolveIdentifier(Context context, final DomainDevice device, String key, String
            value) {
        String storedValue = loadValue(context, key);

        // Use the new value and force an update when nothing is stored or the new value differs from the stored one
        if (storedValue == null || (value != null && !storedValue.equals(value))) {
            storedValue = value;
            device.forceUpdate = true;
        }

        return addIdentifier(device, key, storedValue);
    }

    /**
     * commit writes synchronously, so the value is on disk before this returns.
     */
    private static void storeValue(Context context, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            SharedPreferences preferences =
                    context.getSharedPreferences("placed_device_prefs",
                            Context.MODE_PRIVATE);

            preferences.edit().putString(key, value).commit();
        }
    }

    private static String loadValue(Context context, String key) {
        SharedPreferences preferences =
                context.getSharedPreferences("placed_device_prefs",
                        Context.MODE_PRIVATE);

        return preferences.getString(key, null);
    }

    /**
     * Null or empty values return null and are not added. The caller's list then holds a null
     * entry that resolvePrimaryIdentifier skips.
     */
    private static DomainAttribute addIdentifier(DomainDevice device, String identifierType, String value) {
        DomainAttribute result;

        if (!TextUtils.isEmpty(value)) {
            result = new DomainAttribute(identifierType, value);
            device.addAlternateIdentifier(result);
            PlacedLogger.info(TAG, new Object[]{"Added alternate identifier"});
        } else {
            result = null;
            PlacedLogger.info(TAG, "Skipped alternate identifier (empty): ", identifierType);
        }

        return result;
    }

    /**
     * If every entry is null, the primary loaded from storage stays. Example: if the Android ID is
     * empty and the MAC is present, the MAC becomes primary, forcing an update when the stored
     * primary differs.
     */
    private static void resolvePrimaryIdentifier(Context context, DomainDevice device, List<DomainAttribute> domainAttributes) {
        //get our original saved primary id
        device.identifierType = loadValue(context, "primary_id_type");
        device.identifier = loadValue(context, "primary_id");

        //go through ordered list of identifiers from best to worst..first one to emit a non empty value becomes our
        // primary identifier
        for (DomainAttribute domainAttribute : domainAttributes) {
            if (domainAttribute == null) {
                continue;
            }

            String type = domainAttribute.name;
            String value = domainAttribute.value;

            // value is non-null here because addIdentifier only builds attributes for non-empty
            // values.
            if (!value.equals(device.identifier)) {
                //force an update if our original saved primary id is not the same as our new one
                device.forceUpdate = true;
            }

            device.identifierType = type;
            device.identifier = value;
            break;
        }

        PlacedLogger.info(TAG, "Using primary identifier", device.identifierType);
    }
}
