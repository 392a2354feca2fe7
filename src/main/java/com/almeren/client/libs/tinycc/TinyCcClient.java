/*
 * Configures an HTTP/1.1 OkHttp client with AuthInterceptor and a Retrofit instance that converts
 * with Gson, and exposes the tiny.cc endpoint as api. Callers send shortenUrls through api and
 * pass a TinyCcCallback, which turns the TinyCCResponse into onSuccess with the first entry's
 * short URL or into onError. The constructor stores the basic-auth header in a static field that
 * AuthInterceptor reads for each request.
 */
package com.almeren.client.libs.tinycc;

import java.util.Collections;

import com.almeren.client.libs.net.callback.ApiCallback;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Credentials;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for minifying URLs with tiny.cc.
 */
public final class TinyCcClient {

    public final TinyCCApiContract api;

    public TinyCcClient(String baseUrl, String key, String secret) {

        // Overwrites the shared static header, so building a second client changes the credentials
        // sent by requests of every client.
        AuthInterceptor.authHeader = Credentials.basic(key, secret);

        final OkHttpClient client = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .addInterceptor(new AuthInterceptor())
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        this.api = retrofit.create(TinyCCApiContract.class);
    }

    public static final class TinyCcCallback implements Callback<TinyCCResponse> {
        final TinyCcClient client;
        /**
         * Raw ApiCallback type, so onSuccess receives the short URL as a String with no generic
         * type check.
         */
        final ApiCallback callback;

        public TinyCcCallback(TinyCcClient client, ApiCallback callback) {
            this.client = client;
            this.callback = callback;
        }

        @Override
        public final void onResponse(Call<TinyCCResponse> call, Response<TinyCCResponse> response) {

            // isSuccessful covers 2xx statuses; every other status goes to the final else branch.
            if (response.isSuccessful()) {
                // check for errors in the api
                TinyCCResponse.ApiError errorEntry;
                final TinyCCResponse result = response.body();
                // Checks run in order: empty body, top-level API error, missing or empty urls,
                // then the first entry's own error and short URL.
                if (result == null) {
                        this.callback.onError(response.code(), "TinyCC returned empty body", null);
                } else if ((errorEntry = result.getError()) != null
                        && errorEntry.code != TinyCCResponse.RESPONSE_CODE_OK) {
                        // API-level errors report -1 rather than the value of response.code().
                        this.callback.onError(-1, result.getError().message, null);
                } else if (result.getUrls() == null || result.getUrls().length <= 0) {
                    this.callback.onError(response.code(), "TinyCC returned no urls", null);
                } else {
                    // Only the first entry is examined, even when the request held several URLs.
                    TinyCCResponse.UrlResult urlEntry = result.getUrls()[0];
                    if (urlEntry.error != null
                            && urlEntry.error.code != TinyCCResponse.RESPONSE_CODE_OK) {
                        this.callback.onError(-1, urlEntry.error.message, null);
                    } else if (urlEntry.shortUrl != null) {
                        this.callback.onSuccess(urlEntry.shortUrl);
                    } else {
                        this.callback.onError(response.code(), "TinyCC returned no short url", null);

                    }
                }
            } else {
                // When response.errorBody() is present, its text is wrapped in a TinyCCException. Otherwise the
                // cause is null.
                this.callback.onError(response.code(), "TinyCC failure", response.errorBody() != null ? new TinyCCException(response.errorBody().toString()) : null);
            }
        }

        @Override
        public final void onFailure(Call<TinyCCResponse> call, Throwable throwable) {
            TinyCCException e = new TinyCCException("Error shortening url", throwable);
            // Transport failures are reported with code 0, unlike the -1 of the other callbacks,
            // and the throwable is wrapped in a TinyCCException.
            this.callback.onError(0, "Call to tiny.cc threw an exception", e);
        }
    }
}
