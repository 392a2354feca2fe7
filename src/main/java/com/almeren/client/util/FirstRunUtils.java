/*
 * Stores and reads one global_preferences flag that decides whether the initial survey experience
 * is shown.
 */
package com.almeren.client.util;

import android.content.Context;

/** Utility functions for handling the very first time the app runs. */
public final class FirstRunUtils {

  public static void setShowSurveyExperience(Context context, boolean enabled) {
    context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE).edit()
        .putBoolean("show_initial_survey_experience", enabled)
        .apply();
  }

  /**
   * Returns false when the flag has never been set.
   */
  public static boolean shouldShowSurveyExperience(Context context) {
    return context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE)
        .getBoolean("show_initial_survey_experience", false);
  }
}
