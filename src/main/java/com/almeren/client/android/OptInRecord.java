/*
 * Stores a device's opt-in decision for an agreement version and converts it to and from JSON with
 * Gson, using the field names as keys.
 */
package com.almeren.client.android;

import com.google.gson.Gson;

public class OptInRecord {
  String eulaVersion;
  EulaManager.OptInStatus state;
  String deviceId;
  String deviceIdType;
  EulaManager.OptinPipeline pipeline;

  public final String toJson() {
    return new Gson().toJson(this);
  }

  public static OptInRecord fromJson(String jsonString) {
    return new Gson().fromJson(jsonString, OptInRecord.class);
  }
}
