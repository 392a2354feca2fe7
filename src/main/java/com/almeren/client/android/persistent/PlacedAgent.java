package com.almeren.client.android.persistent;

import android.content.Context;
import android.content.Intent;

import com.almeren.client.android.AgentLauncher;
import com.almeren.client.android.EulaManager;
import com.almeren.client.android.PlacedAgentCore;
import com.almeren.client.android.SdkSettings;
import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Public entry points of the Placed Agent.
 */
public class PlacedAgent {

  /**
   * Static entry points only. No instances.
   */
  private PlacedAgent() {}

  /**
   * Sets the theme color used by the opt-in dialog.
   *
   * @param context the context of the application
   * @param color   the theme color
   */
  public static void changeOptInThemeColor(Context context, Integer color) {
    EulaManager.getInstance(context).themeColor = color;
  }

  /**
   * Returns true if Placed should ask the user if the user wants to be tracked.
   *
   * @param context the context of the application
   * @return true if the opt-in should be shown, false otherwise
   */
  public static boolean shouldShowOptIn(Context context) {
    return EulaManager.getInstance(context).shouldShowEula(context);
  }

  /**
   * Shows the Placed opt-in dialog.
   *
   * @param context  the context of the application
   * @param callback called with {@link ShowOptInDialogCallback#onComplete()} once the dialog has been resolved
   */
  public static void showOptInDialog(Context context, ShowOptInDialogCallback callback) {
    // Same as the three-argument form with a null access code.
    PlacedAgentCore.showOptInDialog(context, null, callback);
  }

  public static void showOptInDialog(Context context, String accessCode, ShowOptInDialogCallback callback) {
    PlacedAgentCore.showOptInDialog(context, accessCode, callback);
  }

  /**
   * Registers the user.
   *
   * @param context the context of the application.
   */
  public static void registerUser(Context context) {
    registerUser(context, null);
  }

  /**
   * Registers the user with the given access code.
   *
   * @param context the context of the application.
   * @param accessCode access code, may be null.
   */
  public static void registerUser(Context context, String accessCode) {
    // Runs through the core with false as the third argument.
    PlacedAgentCore.registerUser(context, accessCode, false);
  }

  /**
   * Returns whether the user has accepted the Placed terms.
   *
   * @param context the context of the application.
   * @return true if the user has accepted Placed Agent tracking.
   */
  public static boolean isUserRegistered(Context context) {
    return EulaManager.isAcceptedFor(context);
  }

  /**
   * Marks the user as declined, unless already declined, and stops the agent.
   *
   * @param context the context of the application.
   */
  public static void deregisterUser(Context context) {
    PlacedLogger.info("PlacedAgent", "called deregisterUser");

    // Writes DECLINED only once. Repeated calls still send the stop broadcast.
    if (!EulaManager.isDeclinedFor(context)) {
      EulaManager.getInstance(context).setOptInStatus(EulaManager.OptInStatus.DECLINED);
    }

    // PlacedReceiver answers this action by stopping the active location service, cancelling its
    // alarms and clearing the user context.
    Intent intent = new Intent(context, PlacedReceiver.class);
    intent.setAction(PlacedReceiver.ACTION_STOP_AGENT);
    AgentLauncher.broadcastIntent(context, intent);
  }

  /**
   * Logs a unique ID from the application as an "affiliate_data" system event.
   *
   * @param context  Android context
   * @param uniqueId the id to log
   */
  public static void logUniqueId(Context context, String uniqueId) {
    PlacedLogger.info("PlacedAgent", "called logUniqueId");
    // Nothing is logged unless the user has accepted. A null id is also skipped.
    if(!EulaManager.isAcceptedFor(context)) {
      PlacedLogger.warn("PlacedAgent", "Tracking is not enabled. User may not have accepted terms or registerUser was not called");
      return;
    }

    if (uniqueId == null) {
      PlacedLogger.warn("PlacedAgent", "No id to log!");
      return;
    }

    // Failures here are logged and never reach the caller.
    try {
      PlacedAgentCore core = PlacedAgentCore.getInstance(context);
      if (core.initialize()) {
        Map<String, String> data = new HashMap<>();
        data.put("unique_id", uniqueId);
        // Sent as an "affiliate_data" system event with the id under "unique_id".
        core.logSystemEvent("affiliate_data", data);
      } else {
        PlacedLogger.debugQuiet("PlacedAgent", "Error initializing Placed SDK.");
      }
    } catch (Exception e) {
      PlacedLogger.error("PlacedAgent", "Error logging unique id", e);
    }
  }

  /**
   * Sets the restrictDeviceIds value.
   * @param context the context of the application
   * @param restrict true to restrict the collection of device ids, false otherwise
   */
  public static void setRestrictDeviceIds(Context context, boolean restrict) {
    // Passes true as the third argument to the settings call.
    SdkSettings.setRestrictDeviceIds(context, restrict, true);
  }

  /**
   * Callback to signify that optin dialog has completed.
   */
  public interface ShowOptInDialogCallback {
    void onComplete();
  }
}
