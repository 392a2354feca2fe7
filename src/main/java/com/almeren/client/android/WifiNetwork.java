package com.almeren.client.android;

import android.net.wifi.ScanResult;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import org.json.JSONException;
import org.json.JSONObject;

class WifiNetwork {

    private final static String TAG = "ab";

    String ssid;
    String bssid;
    private int strength;
    boolean connected;

    /**
     * Converts this object to a {@linkplain JSONObject}.
     */
    public final JSONObject toJson() {
        // org.json drops a key put with null, so a null ssid or bssid is absent from the output.
        // fromJson then leaves it null.
        JSONObject json = new JSONObject();
        try {
            json.put("ssid", ssid);
            json.put("bssid", bssid);
            json.put("strength", strength);
            json.put("connected", connected);
        } catch (JSONException e) {
            PlacedLogger.error(TAG, "Error converting domain wifi to json", e);
        }
        return json;
    }

    /**
     * Returns a single string representation of this object
     *
     * @return The SSID, BSSID and connected state of this object.
     */
    @Override
    public String toString() {
        // strength is left out here but included in toJson.
        return "{SSID: " + ssid + ", BSSID: " + bssid + ", CONNECTED: " + connected + "}";
    }

    /**
     * Populates the properties of this object with a {@linkplain JSONObject}.
     * This does not validate the property values of {@code json}.
     *
     * @param json The JSONObject with the desired values to populate.
     * @return An object with all the populated values.
     */
    static WifiNetwork fromJson(JSONObject json) {
        // Missing keys keep the defaults null, 0 and false. A value of the wrong type stops
        // parsing at that key, and fields set before it are kept.
        WifiNetwork network = new WifiNetwork();
        try {
            if (json.has("ssid")) {
                network.ssid = json.getString("ssid");
            }
            if (json.has("bssid")) {
                network.bssid = json.getString("bssid");
            }
            if (json.has("strength")) {
                network.strength = json.getInt("strength");
            }
            if (json.has("connected")) {
                network.connected = json.getBoolean("connected");
            }
        } catch (JSONException e) {
            PlacedLogger.error(TAG, "Error converting domain wifi from json", e);
        }
        return network;
    }

    /**
     * connected is left false. strength takes ScanResult.level, the signal level in dBm.
     */
    static WifiNetwork fromScanResult(ScanResult scanResult) {
        WifiNetwork network = new WifiNetwork();

        network.ssid = scanResult.SSID;
        network.bssid = scanResult.BSSID;
        network.strength = scanResult.level;

        return network;
    }
}
