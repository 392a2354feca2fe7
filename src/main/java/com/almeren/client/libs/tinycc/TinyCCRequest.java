/*
 * Builds the request body for shortening URLs, with one UrlEntry per long URL and one expiration
 * date shared by all entries. The constructor sets only longUrl and expirationDate; the other
 * entry fields keep their defaults.
 */
package com.almeren.client.libs.tinycc;

import com.google.gson.annotations.SerializedName;
import com.almeren.client.libs.core.proguard.KeepFields;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * A request model representing a request to
 * tiny.cc
 */
@SuppressWarnings("unused")
@KeepFields
public class TinyCCRequest implements Serializable {


    private UrlEntry[] urls;

    /**
     * Entries follow the order of longUrls; an empty array yields an empty urls array.
     */
    public TinyCCRequest(String[] longUrls, int days) {
        this.urls = new UrlEntry[longUrls.length];

        final DateTime now = DateTime.now();
        // Computed once from the current time in the default time zone plus days and printed as
        // year-month-day; a negative days gives a past date.
        final String expiration = DateTimeFormat.forPattern("yyyy-MM-dd").print(now.plusDays(days));

        for (int i = 0; i < urls.length; i++) {
            UrlEntry entry = new UrlEntry();
            entry.longUrl = longUrls[i];
            entry.expirationDate = expiration;
            urls[i] = entry;
        }

    }


    public UrlEntry[] getUrls() {
        return urls;
    }

    public TinyCCRequest setUrls(UrlEntry[] urls) {
        this.urls = urls;
        return this;
    }

    /**
     * An entry to request a new shortened url
     */
    @KeepFields
    public final class UrlEntry {



        /**
         * JSON names come from SerializedName where present; fields without it, such as tags and
         * note, keep their Java names.
         */
        @SerializedName("long_url")
        String longUrl;

        private String[] tags;

        @SerializedName("expiration_date")
        String expirationDate;



        private String note;

        @SerializedName("email_stats")
        private boolean emailStats;




        @SerializedName("custom_hash")
        public String customHash;

    }
}
