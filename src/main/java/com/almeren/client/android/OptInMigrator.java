/*
 * Moves opt-in state and credentials from an older layout into the current one, with each step
 * synchronized on the class. Legacy booleans in the "pa_tr" file become a string status in the
 * EulaManager preferences file. That string is then turned into an EulaManager.OptInStatus and
 * deleted. Finally, a missing password is derived from the cached subject key.
 */
package com.almeren.client.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Migrates opt-in state and credentials stored by an older version of the library.
 */
public class OptInMigrator {

  private static final String TAG = "ao";

  private static final String LOCATION_PREFERENCES = "pa_tr";
  static final String PREF_OPTIN = "pa_dialog";
  static final String PREF_ENABLED = "pa_enabled";


  /**
   * Attempts to migrate state from the older library version.
   */
  public static synchronized void migrate(Context context) {
    // Order matters: migratePreferences writes the opt_in_status string that migrateEulaStatus
    // reads and removes in this same call.
    migratePreferences(context);
    migrateEulaStatus(context, EulaManager.getInstance(context));
    migratePassword(context);
  }

  private static synchronized void migratePassword(Context context) {
    AgentStore p = new AgentStore(context);
    String subjectKey = p.getCachedSubjectKey();
    String rawPassword = p.getCachedSubjectPassword();

    // Only a registered agent that has a subject key but no password gets a derived one; an
    // existing password is never overwritten.
    if (p.isRegistered() && subjectKey != null && rawPassword == null) {
      PlacedLogger.debug(TAG, "Password is missing. Attempting to set derived password.");

      String password = sha256Hex(subjectKey);
      if (password != null) {
        p.setCachedSubjectPassword(password);
        PlacedLogger.debug(TAG, "Password updated.");
      }
    }
  }

  private static String sha256Hex(String input) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(input.getBytes("UTF-8"));
      // The hash is read as a positive number and printed in hex without padding, so a digest
      // whose first byte is 0x0a yields 63 characters starting with "a".
      return new BigInteger(1, hash).toString(16);
    } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
      PlacedLogger.error(TAG, "Error getting SHA", e);
      return null;
    }
  }

  private static synchronized void migratePreferences(Context context) {
    // Optin migration
    Boolean wasAskedLegacy = getOptionalBoolean(context.getSharedPreferences(LOCATION_PREFERENCES, 0), PREF_OPTIN);
    Boolean wasAcceptedLegacy = getOptionalBoolean(context.getSharedPreferences(LOCATION_PREFERENCES, 0), PREF_ENABLED);

    // With neither legacy key present there is nothing to migrate, and both preference files stay
    // untouched.
    if (wasAskedLegacy == null && wasAcceptedLegacy == null) {
      return;
    }

    // Accepted wins over asked. With asked true and accepted false the status is NOT_ACCEPTED;
    // with no true value no status is written, but the legacy keys are still removed.
    if (Boolean.TRUE.equals(wasAcceptedLegacy)) {
      // If accepted is true, then dialog must have been accepted
      setOptInStatus(context, "ACCEPTED_NOT_CONFIRMED");
    } else if (Boolean.TRUE.equals(wasAskedLegacy)) {
      setOptInStatus(context, "NOT_ACCEPTED");
    }

    // Remove preference values
    SharedPreferences.Editor pre = context.getSharedPreferences(LOCATION_PREFERENCES, 0).edit();
    for(String key : new String[] { PREF_ENABLED, PREF_OPTIN }) {
      pre.remove(key);
    }
    pre.apply();
  }


  private static synchronized void migrateEulaStatus(Context context, EulaManager eulaManager) {
    SharedPreferences pref = context.getSharedPreferences("com.almeren.client.android.EulaManager", 0);
    String status = pref.getString("opt_in_status", null);

    if (status == null) {
      return;
    }

    // Both accepted variants map to ACCEPTED and NOT_ACCEPTED maps to PENDING; any other string
    // sets nothing but is still deleted below.
    if (status.equals("ACCEPTED_CONFIRMED") || status.equals("ACCEPTED_NOT_CONFIRMED")) {
      eulaManager.setOptInStatus(EulaManager.OptInStatus.ACCEPTED);
    } else if (status.equals("NOT_ACCEPTED")) {
      eulaManager.setOptInStatus(EulaManager.OptInStatus.PENDING);
    }

    context.getSharedPreferences("com.almeren.client.android.EulaManager", 0).edit().remove("opt_in_status").apply();
  }

  private static Boolean getOptionalBoolean(SharedPreferences pref, String key) {
    // Returns null for a missing key, which is how a legacy value that was never written is told
    // apart from an explicit false.
    return pref.contains(key) ? pref.getBoolean(key, false) : null;
  }

  private static void setOptInStatus(Context context, String status) {
    context
        .getSharedPreferences("com.almeren.client.android.EulaManager", 0)
        .edit()
        .putString("opt_in_status", status)
        .apply();
  }
}
