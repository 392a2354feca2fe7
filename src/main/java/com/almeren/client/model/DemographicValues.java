/*
 * Loads the demographic answer lists from the demographics.json asset and serves lookups on them
 * through static methods. initialize must succeed before hintFor, entriesFor or entryFor are
 * called, since they read the VALUES map it fills. Each top-level JSON key names a demographic and
 * maps to a DemographicSet: an optional "hint" string plus one Entry list per country code, with a
 * "default" list for locales that have no country or no list of their own. initialize also picks
 * out the single and divorced relationship entries.
 */
package com.almeren.client.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DemographicValues {
    public static final String GENDER = "gender";
    public static final String EDUCATION = "education";
    public static final String CHILDREN = "children";
    public static final String RELATIONSHIP = "relationship";
    public static final String INCOME = "income";
    public static final String ETHNICITY = "ethnicity";
    /**
     * These stay null until initialize succeeds, and remain null if the relationship list has no
     * entry with that key.
     */
    public static Demographic.Entry RELATIONSHIP_DIVORCED;
    public static Demographic.Entry RELATIONSHIP_SINGLE;
    private static final String TAG = DemographicValues.class.getSimpleName();
    /**
     * Null until initialize succeeds; every lookup method reads it directly.
     */
    private static Map<String, DemographicSet> VALUES;
    /**
     * Built inside initialize and also used by the deserializer below, so country lists can only
     * be decoded once initialize has assigned it.
     */
    private static Gson gson;
    private static final TypeToken<Map<String, DemographicSet>> TYPE_TOKEN = new TypeToken<Map<String, DemographicSet>>(){};
    private static final TypeToken<List<Demographic.Entry>> ENTRY_LIST_TOKEN = new TypeToken<List<Demographic.Entry>>(){};
    private static boolean initialized = false;
    private static final JsonDeserializer<DemographicSet> DEMOGRAPHIC_SET_JSON_DESERIALIZER;

    static {
        // Any JSON object key other than "hint" is taken as a country code, and its array is
        // decoded by Gson into Entry objects whose key and value fields are filled by name.
        DEMOGRAPHIC_SET_JSON_DESERIALIZER = new JsonDeserializer<DemographicSet>() {
            @Override
            public DemographicSet deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                DemographicSet demographicSet = new DemographicSet();
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    String key = entry.getKey();
                    if ("hint".equals(key)) {
                        demographicSet.hint = entry.getValue().getAsString();
                    } else {
                        demographicSet.put(key, gson.fromJson(entry.getValue(), ENTRY_LIST_TOKEN.getType()));
                    }
                }
                return demographicSet;
            }
        };
    }

    public static void initialize(Context context) throws DemographicException {
        // The flag is set once loading succeeds, so a failed load is tried again by the next call.
        if (initialized) return;
        try (InputStreamReader demographicReader = new InputStreamReader(context.getAssets().open("demographics.json"))) {
            // This must come before the fromJson call below, because the registered deserializer
            // calls gson for every country list it meets.
            gson = new com.google.gson.GsonBuilder()
                    .registerTypeAdapter(DemographicSet.class, DEMOGRAPHIC_SET_JSON_DESERIALIZER)
                    .create();

            VALUES = (Map<String, DemographicSet>) gson.fromJson(demographicReader, TYPE_TOKEN.getType());
            // A null locale selects the "default" list. If "relationship" is missing, entriesFor
            // throws, the catch below wraps the exception, and initialized stays false.
            List<Demographic.Entry> relationshipEntries = entriesFor(RELATIONSHIP, null);
            RELATIONSHIP_SINGLE = findEntry(relationshipEntries, "SINGLE");
            RELATIONSHIP_DIVORCED = findEntry(relationshipEntries, "DIVORCED");
            initialized = true;
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "Error loading demographic values from json");
            throw new DemographicException("Error loading demographic values from json", e);
        }
    }

    /**
     * Returns "" for a demographic that is not in the file, but null for one whose JSON object has
     * no "hint" key.
     */
    public static String hintFor(String demographic) {
        String hint = "";
        if (VALUES.containsKey(demographic)) {
            hint = VALUES.get(demographic).getHint();
        }
        return hint;
    }

    /**
     * An unknown demographic name throws IllegalArgumentException with that name in the message. A
     * known one returns its country list, falling back to "default", and gives null if neither
     * exists.
     */
    public static List<Demographic.Entry> entriesFor(String key, Locale locale) {
        if (VALUES.containsKey(key)) {
            return VALUES.get(key).get(locale);
        }
        throw new IllegalArgumentException(String.format("%s is not a valid demographic", key));
    }

    /**
     * A null key returns null without any lookup. Otherwise the result is null when no entry in
     * the locale's list matches.
     */
    public static Demographic.Entry entryFor(String name, Locale locale, String key) {
        if (key == null) return null;
        return findEntry(entriesFor(name, locale), key);
    }

    private static Demographic.Entry findEntry(List<Demographic.Entry> entryList, String key) {
        // Only the search key is uppercased and the comparison is exact, so "single" finds a
        // stored "SINGLE" but nothing finds a stored "Single".
        key = key.toUpperCase();
        for (Demographic.Entry entry : entryList) {
            if (key.equals(entry.getKey())) return entry;
        }
        return null;
    }

    /**
     * Map values are the Entry lists the deserializer puts in, keyed by country code; the hint is
     * kept in a field, outside the map.
     */
    public static class DemographicSet extends HashMap<String, Object> {
        private static final String DEFAULT_COUNTRY = "default";
        private String hint;

        public String getHint() {
            return hint;
        }
        /**
         * The locale's country is uppercased and the map is tried under that code. Locale.UK gives
         * "GB", which is looked up as "UK". A locale with country "CA" uses a "CA" list if one
         * exists and otherwise falls back to "default". A null locale or one with an empty country
         * goes straight to "default".
         */
        public List<Demographic.Entry> get(Locale locale) {
            String key = locale == null ? null : locale.getCountry().toUpperCase();
            if (TextUtils.isEmpty(key)) {
                key = DEFAULT_COUNTRY;
            } else if ("GB".equals(key)) {
                key = "UK";
            }
            if (containsKey(key)) return (List<Demographic.Entry>)super.get(key);
            return (List<Demographic.Entry>) super.get(DEFAULT_COUNTRY);
        }
    }

    public static final class DemographicException extends Exception {

        public DemographicException() {
        }

        public DemographicException(String detailMessage) {
            super(detailMessage);
        }

        public DemographicException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public DemographicException(Throwable throwable) {
            super(throwable);
        }
    }
}
