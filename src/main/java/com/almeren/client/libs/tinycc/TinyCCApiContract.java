/*
 * Declares the Retrofit call that posts a TinyCCRequest to the "urls" path.
 */
package com.almeren.client.libs.tinycc;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * A REST/RPC client for tiny.cc.
 */
public interface TinyCCApiContract {

    @POST("urls")
    Call<TinyCCResponse> shortenUrls(@Body TinyCCRequest request);

}
