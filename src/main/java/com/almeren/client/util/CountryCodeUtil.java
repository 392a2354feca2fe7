/*
 * Reads a JSON list of countries from the app assets into one process-wide instance and offers it
 * two ways: a map from country code to dial code, and a list of labeled country choices.
 * getCountries loads on its first call, and loadCountryCodes can also be called directly to fill
 * countryCodes. A read or parse failure is logged to Crashlytics and keeps whatever entries were
 * read before it.
 */
package com.almeren.client.util;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.model.LabeledCode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Countries with their phone dial codes, read from the country_codes.json asset. countryCodes maps
 * the ISO country code (and "DEFAULT") to the dial code, in the file's order.
 */
public final class CountryCodeUtil {

    private static final String TAG = CountryCodeUtil.class.getSimpleName();
    private static CountryCodeUtil instance;

    public Map<String, String> countryCodes;
    private List<LabeledCode> countries;
    private final Context context;

    private static final class Country {
        String code;
        String name;
        String dialCode;
    }

    private CountryCodeUtil(Context context) {
        // Keeps the application context, so the singleton does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized CountryCodeUtil getInstance(Context context) {
        if (instance == null) {
            instance = new CountryCodeUtil(context);
        }
        return instance;
    }

    public void loadCountryCodes() {
        Map<String, String> codes = new LinkedHashMap<>();
        List<LabeledCode> labeled = new ArrayList<>();
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("country_codes.json"), "UTF-8")) {
            // Gson fills the private Country fields by reflection from the code, name and dialCode
            // keys; a null result throws in the loop and ends up in the catch.
            List<Country> list = new Gson().fromJson(reader, new TypeToken<List<Country>>(){}.getType());
            for (Country country : list) {
                // A later entry with the same code replaces the earlier dial code but keeps the
                // earlier entry's position in the LinkedHashMap.
                codes.put(country.code, country.dialCode);
                // entries without a name (DEFAULT) are no country to choose
                if (country.name != null) {
                    labeled.add(new LabeledCode(country.name, country.code));
                }
            }
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "Error loading country codes");
            Crashlytics.logException(e);
        }
        // Assigned after the try, so a failed load still leaves non-null collections, and
        // getCountries does not load again on every call.
        countries = labeled;
        countryCodes = codes;
    }

    public Collection<LabeledCode> getCountries() {
        // countries is null only until the first load has run.
        if (countries == null) {
            loadCountryCodes();
        }
        return countries;
    }
}
