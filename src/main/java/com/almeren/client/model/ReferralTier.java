/*
 * Holds one referral rank, made of a name and the referral count read from the JSON key
 * referral_count. The static loadRanks parses the whole list from a bundled JSON asset with Gson
 * and keeps it in a static field for later calls.
 */
package com.almeren.client.model;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class ReferralTier {
    private static final String TAG = "e";
    private static List<ReferralTier> ranks;
    @SerializedName("referral_count") public int referralCount;
    public String name;

    /**
     * Loads the referral ranks from the bundled asset once and caches them.
     */
    public static List<ReferralTier> loadRanks(Context context) {
        // Only a parse that fills ranks ends the retries: after an IOException, ranks stays null,
        // null is returned, and the next call opens the asset again.
        if (ranks == null) {
            InputStreamReader in = null;
            try {
                in = new InputStreamReader(context.getAssets().open("referral_ranks.json"));
                ranks = new Gson().fromJson(in,  new TypeToken<List<ReferralTier>>(){}.getType());
            } catch (IOException e1) {
                Crashlytics.log(Log.ERROR, TAG, "Error parsing ranks json");
                Crashlytics.logException(e1);
            } finally {
                try {
                    // in is still null when opening the asset failed, so close is only attempted
                    // on a stream that was opened.
                    if (in != null) in.close();
                } catch (IOException e1) {
                    Crashlytics.log(Log.ERROR, TAG, "Error closing stream");
                    Crashlytics.logException(e1);
                }
            }
        }
        return ranks;
    }
}
