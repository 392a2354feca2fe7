package com.almeren.client.libs.tinycc;

import retrofit2.Call;
import retrofit2.c;
import retrofit2.k;

import com.almeren.client.libs.net.callback.ApiCallback;

/**
 * Turns a TinyCCResponse into the first short URL, or into an error.
 */
public final class TinyCcClient$1 implements c<TinyCCResponse> {
    final TinyCcClient this$0;
    final ApiCallback callback;

    public TinyCcClient$1(TinyCcClient this$0, ApiCallback callback) {
        this.this$0 = this$0;
        this.callback = callback;
    }

    @Override
    public final void onResponse(Call<TinyCCResponse> call, k<TinyCCResponse> response) {

        // Checks run in order: missing body, top-level API error, no URL entries, then the first
        // entry's own error.
        if (response.a.a()) {
            // check for errors in the api
            TinyCCResponse.ApiError errorEntry;
            final TinyCCResponse result = response.b;
            if (result == null) {
                    this.callback.onPanelUserError(response.a.c_3, "TinyCC returned empty body", null);
            } else if ((errorEntry = result.getError()) != null
                    && errorEntry.code != TinyCCResponse.RESPONSE_CODE_OK) {
                    // API-level errors report -1 rather than the value of response.a.c_3.
                    this.callback.onPanelUserError(-1, result.getError().message, null);
            } else if (result.getUrls() == null || result.getUrls().length <= 0) {
                this.callback.onPanelUserError(response.a.c_3, "TinyCC returned no urls", null);
            } else {
                // Only the first entry is used. Any further entries are ignored.
                TinyCCResponse.UrlResult urlEntry = result.getUrls()[0];
                if (urlEntry.error != null
                        && urlEntry.error.code != TinyCCResponse.RESPONSE_CODE_OK) {
                    this.callback.onPanelUserError(-1, urlEntry.error.message, null);
                } else if (urlEntry.shortUrl != null) {
                    this.callback.onSuccess(urlEntry.shortUrl);
                } else {
                    this.callback.onPanelUserError(response.a.c_3, "TinyCC returned no short url", null);

                }
            }
        } else {
            // When response.c is present, its text is wrapped in a TinyCCException. Otherwise the
            // cause is null.
            this.callback.onPanelUserError(response.a.c_3, "TinyCC failure", response.c != null ? new TinyCCException(response.c.toString()) : null);
        }
    }

    @Override
    public final void onFailure(Call<TinyCCResponse> call, Throwable throwable) {
        TinyCCException e = new TinyCCException("Error shortening url", throwable);
        // Code 0 marks a thrown exception here, unlike the -1 used by the other callbacks.
        this.callback.onPanelUserError(0, "Call to tiny.cc threw an exception", e);
    }
}
