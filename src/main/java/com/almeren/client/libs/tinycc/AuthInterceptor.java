/*
 * Rewrites each outgoing OkHttp request to add JSON Accept and Authorization headers, keeping its
 * method and body.
 */
package com.almeren.client.libs.tinycc;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.Request;

/**
 * Adds the accept and authorization headers to each request.
 */
final class AuthInterceptor implements Interceptor {
    /**
     * Static, so every interceptor instance reads the same value; TinyCcClient's constructor
     * writes it, and the most recently built client's credentials apply to all requests.
     */
    static String authHeader;

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        Request request = original.newBuilder()
                .header("Accept", "application/json")
                .header("Authorization", authHeader)
                .method(original.method(), original.body())
                .build();
        return chain.proceed(request);
    }
}
