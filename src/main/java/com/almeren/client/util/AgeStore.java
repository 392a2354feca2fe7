package com.almeren.client.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.android.persistent.logging.PlacedLogger;
import com.almeren.client.charity.R;
import com.almeren.client.locale.LocaleUtils;
import com.almeren.client.model.Demographic;
import com.almeren.client.model.DemographicValues;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AgeStore {
  private static final String logTag = "";

  public static void saveDemographics(Context context, Demographic demographic) {
    if (demographic.isDefault()) {
      PlacedLogger.error(logTag, "Error: attempt to save default demographics", new IllegalStateException("Error: attempt to save default demographics"));
      return;
    }

    String education = demographic.getEducation() != null ? demographic.getEducation().getKey() : null;
    String ethnicity = demographic.getEthnicity() != null ? demographic.getEthnicity().getKey() : null;
    String gender = demographic.getGender() != null ? demographic.getGender().getKey() : null;
    String income = demographic.getIncome() != null ? demographic.getIncome().getKey() : null;
    String relationship = demographic.getRelationshipStatus() != null ? demographic.getRelationshipStatus().getKey() : null;

    SharedPreferences.Editor editor = context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE).edit();
    editor.putInt("demographic_age", demographic.getAge());
    editor.putInt("demographic_children", demographic.getChildren());
    editor.putString("demographic_education", education);
    editor.putString("demographic_ethnicity", ethnicity);
    editor.putString("demographic_gender", gender);
    editor.putString("demographic_income", income);
    editor.putString("demographic_relationshipStatus", relationship);
    editor.putString("demographic_provider", "sewichi");
    editor.putString("demographic_locale", demographic.getLocale().toString());

    editor.apply();
  }

  public static void clearDemographics(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
    sharedPreferences.edit()
        .remove("demographic_age")
        .remove("demographic_children")
        .remove("demographic_education")
        .remove("demographic_ethnicity")
        .remove("demographic_gender")
        .remove("demographic_income")
        .remove("demographic_relationshipStatus")
        .remove("demographic_provider")
        .remove("demographic_locale")
        .apply();
  }

  public static Demographic loadDemographics(Context context) {
    if (!hasDemographics(context)) {
      return null;
    }

    SharedPreferences sharedPreferences = context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
    String localeString = sharedPreferences.getString("demographic_locale", null);
    Locale locale = LocaleUtils.parseLocale(localeString);
    if (locale == null) {
      Crashlytics.logException(new IllegalStateException("Error parsing locale: " + localeString));
      return null;
    }

    Demographic demographic = new Demographic();

    demographic.setAge(sharedPreferences.getInt("demographic_age", -1));
    demographic.setChildren(sharedPreferences.getInt("demographic_children", -1));

    String education = sharedPreferences.getString("demographic_education", null);
    demographic.setEducation(DemographicValues.entryFor("education", locale, education));

    String ethnicity = sharedPreferences.getString("demographic_ethnicity", null);
    demographic.setEthnicity(DemographicValues.entryFor("ethnicity", locale, ethnicity));

    String gender = sharedPreferences.getString("demographic_gender", null);
    demographic.setGender(DemographicValues.entryFor("gender", locale, gender));

    String income = sharedPreferences.getString("demographic_income", null);
    demographic.setIncome(DemographicValues.entryFor("income", locale, income));

    String relationship = sharedPreferences.getString("demographic_relationshipStatus", "demographic_UNSPECIFIED");
    demographic.setRelationshipStatus(DemographicValues.entryFor("relationship", locale, relationship));

    demographic.setProvider("sewichi");
    demographic.setLocale(locale);

    return demographic;
  }

  public static boolean hasDemographics(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
    String providerName = sharedPreferences.getString("demographic_provider", null);
    return providerName != null;
  }

  /** Age can be saved temporarily during one of the onboarding experiences. */
  public static void saveAgeFromOnboarding(Context context, int age) {
    context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE).edit()
        .putInt("age_from_onboarding", age)
        .apply();
  }

  /** @return age if set, otherwise -1. */
  public static int getAgeFromOnboarding(Context context) {
    return context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE).getInt("age_from_onboarding", -1);
  }

  /** Age can be saved temporarily during one of the onboarding experiences. */
  public static void clearAgeFromOnboarding(Context context) {
    context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE).edit()
        .remove("age_from_onboarding")
        .apply();
  }

  /**
   * Checks whether the users inputs for age and demographics choices are valid.
   *
   * @param context         Can be an activity or service.
   * @param ageField        If null the age is not checked.
   * @param demographicsViews the list of views for getting user demographic selections
   * @return List of string error messages. An empty list indicates everything is valid.
   */
  public static List<String> validateInputs(Context context,
                                            EditText ageField, List<Spinner> demographicsViews) {
    int age = -1;
    if (ageField != null) {
      try {
        age = Integer.parseInt(ageField.getText().toString());
      } catch (NumberFormatException e) {
        // The age remains -1, so the age is not checked.
      }
    }

    return validateAgeAndSpinners(context, age, demographicsViews);
  }

  /**
   * Checks whether the users inputs for age and demographics choices are valid.
   *
   * @param context         Can be an activity or service.
   * @param age             pass -1 to disable age checking
   * @param demographicsViews the list of views for getting user demographic selections
   * @return List of string error messages. An empty list indicates everything is valid.
   */
  public static List<String> validateAgeAndSpinners(Context context, int age,
                                                    List<Spinner> demographicsViews) {
    List<String> ageErrors = getAgeErrors(context, age);
    ageErrors.addAll(getSpinnerErrors(context, demographicsViews));
    return ageErrors;
  }

  private static List<String> getAgeErrors(Context context, int age) {
    List<String> errors = new LinkedList<>();
    if (age == -1) {
      // Skip age if caller did not want age checking.
    } else if (age < 0) {
      errors.add(context.getString(R.string.demographics_age_error));
    } else if (age < 13) {
      errors.add(context.getString(R.string.demographics_minimum_age_error, 13));
    }

    return errors;
  }

  private static List<String> getSpinnerErrors(Context context,
                                               List<Spinner> demographicsViews) {
    List<String> errors = new LinkedList<>();
    for (Spinner spinner : demographicsViews) {
      if (spinner.getSelectedItemPosition() == 0) {
        Demographic.Entry entry = ((Demographic.Entry) spinner.getSelectedItem());
        if (entry != null) {
          errors.add(context.getString(R.string.demographics_spinner_error, entry.getValue()));
        }
      }
    }
    return errors;
  }
}
