package com.almeren.client.libs.tinycc;

import retrofit2.Call;
import retrofit2.a.o;

/**
 * A REST/RPC client for tiny.cc.
 */
public interface TinyCCApiContract {

    /**
     * Posts the request to the relative path "urls", which resolves against the base URL set in
     * TinyCcClient.
     */
    @o(a = "urls")
    Call<TinyCCResponse> shortenUrls(@retrofit2.a.a_2 TinyCCRequest request);

}
