/*
 * Holds the parsed tiny.cc response: an optional top-level ApiError and an array of UrlResult
 * entries, each of which may carry its own ApiError. TinyCcClient.TinyCcCallback compares the
 * error codes with RESPONSE_CODE_OK and reads the shortUrl of the first entry.
 */
package com.almeren.client.libs.tinycc;

import com.google.gson.annotations.SerializedName;
import com.almeren.client.libs.core.proguard.KeepFields;

import java.io.Serializable;

/**
 * An API response from tiny.cc. This is a simple POJO
 */
@KeepFields
class TinyCCResponse implements Serializable {

    /**
     * An error whose code equals this value counts as no error.
     */
    public static final int RESPONSE_CODE_OK = 0;


    private ApiError error;
    private UrlResult[] urls;

    public ApiError getError() {
        return error;
    }

    public TinyCCResponse setError(ApiError error) {
        this.error = error;
        return this;
    }

    public UrlResult[] getUrls() {
        return urls;
    }

    public TinyCCResponse setUrls(UrlResult[] urls) {
        this.urls = urls;
        return this;
    }

    @KeepFields
    public final class UrlResult {

        @SerializedName("long_url")
        private String longUrl;

        private String hash;

        /**
         * Package-private so that TinyCcClient.TinyCcCallback can read it directly.
         */
        @SerializedName("short_url")
        String shortUrl;

        private String[] tags;

        @SerializedName("expiration_date")
        private String expirationDate;

        @SerializedName("unique_clicks")
        private int uniqueClicks;

        @SerializedName("total_clicks")
        private int totalClicks;
        private String note;

        @SerializedName("email_stats")
        private boolean emailStats;
        /**
         * Per-URL error, checked by the client before shortUrl is used.
         */
        ApiError error;



    }


    @KeepFields
    public final class ApiError {
        /**
         * Any value other than RESPONSE_CODE_OK makes the client pass message to onError.
         */
        int code;

        String message;

        private String details;

    }
}
