/*
 * Reads two bundled resources: the raw licenses text, returned whole, and a JSON map of places
 * read once into a static cache. createPlaceAdapter fills that cache and offers its keys for a
 * dropdown; lookupPlace maps a chosen key to its value and relies on the cache having been filled
 * first.
 */
package com.almeren.client.util;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.almeren.client.charity.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

// Loads the bundled license text and the list of places
public final class LicensesLoader {

    private static final String tag = "m";
    /**
     * Null until createPlaceAdapter loads it; stays null if that load fails.
     */
    private static Map<String, String> places = null;

    private LicensesLoader() {

    }

    public static CharSequence readLicenses(final Context context) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context
                    .getResources().openRawResource(R.raw.licenses)));
            final StringBuilder builder = new StringBuilder();
            while (true) {
                final String line = reader.readLine();
                if (line == null) {
                    break;
                } else {
                    builder.append(line);
                    // A newline is added after every line, so the text ends with one even when the
                    // resource does not.
                    builder.append('\n');
                }
            }
            return builder;
        } catch (IOException e) {
            // A read error discards any text already read and returns an empty string.
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static ArrayAdapter<String> createPlaceAdapter(final Context context) {
        // Loaded only on the first call; later calls reuse the map, and a failed load leaves it
        // null so the next call tries again.
        if (places == null) {
            // Read the places list from the asset directory
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            InputStreamReader reader = null;
            try {
                reader = new InputStreamReader(context.getAssets().open("places.json"));
                places = new Gson().fromJson(reader, type);
            } catch (IOException e) {
                Crashlytics.log(Log.ERROR, tag, "Error loading places");
                Crashlytics.logException(e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Crashlytics.log(Log.ERROR, tag, "Error closing asset reader");
                        Crashlytics.logException(e);
                    }
                }
            }
        }
        // Dropdown entries are the map's keys, the same strings lookupPlace accepts.
        return new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line,
                new ArrayList<>(places.keySet()));
    }

    public static String lookupPlace(String input) {
        // Returns null before any adapter has been created and for input that matches no key
        // exactly.
        if (places == null) {
            return null;
        }
        return places.get(input);
    }
}
