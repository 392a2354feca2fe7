/*
 * Builds the JSON body of a sync upload from the device header fields plus any location fixes and
 * agent events. It returns null when there are neither fixes nor events, or when the header fields
 * cannot be written.
 */
package com.almeren.client.android;

import java.util.List;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import org.json.JSONException;
import org.json.JSONObject;

final class SyncRequest extends Domain {
  String deviceIdentifier;
  String batchKey;
  DomainDevice device;
  String batteryModel;
  List<LocationFix> locations;
  List<AgentEvent> events;

  @Override
  public final String toJsonString() {
    JSONObject json = new JSONObject();
    // Cleared only once a non-empty list is added, or when list serialization fails partway.
    boolean empty = true;

    try {
      json.put("deviceIdentifier", deviceIdentifier);
      json.put("batchKey", batchKey);
      // With org.json, putting a null value removes the key, so a null device or other null field
      // is left out of the output.
      json.put("device", device == null ? null : device.toJson());
      json.put("batteryModel", batteryModel);
    } catch (JSONException e) {
      PlacedLogger.error("PlacedAgent", "Failed to create JSON String for Sync", e);
      return null;
    }

    try {
      if (locations != null && locations.size() > 0) {
        json.put("location", LocationFix.toJsonArray(locations));
        empty = false;
      }

      if (events != null && events.size() > 0) {
        json.put("event", AgentEvent.toJsonArray(events));
        empty = false;
      }
    } catch (JSONException e) {
      PlacedLogger.error("PlacedAgent", "Failed to create JSON String for Sync", e);
      // What was built so far is still returned
      empty = false;
    }

    // A request with neither locations nor events has nothing to sync
    if (empty) {
      return null;
    } else {
      return json.toString();
    }
  }
}
