/*
 * Holds an agreement prompt's text, links, version and button labels; fromJson fills the fields by
 * matching JSON keys to field names.
 */
package com.almeren.client.android;

import com.google.gson.Gson;

public class EulaConfig {
  String title;
  String message;
  String eulaUrl;
  String privacyUrl;
  String version;
  String acceptButton;
  String declineButton;

  public static EulaConfig fromJson(String jsonString) {
    return new Gson().fromJson(jsonString, EulaConfig.class);
  }
}
