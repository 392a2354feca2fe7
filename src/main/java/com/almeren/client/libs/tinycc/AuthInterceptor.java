package com.almeren.client.libs.tinycc;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.x;

/**
 * Adds the accept and authorization headers to each request.
 */
final class AuthInterceptor implements Interceptor {
    /**
     * Set by the TinyCcClient constructor and shared by every interceptor instance.
     */
    static String authHeader;

    @Override
    public final Response intercept(Chain chain) throws IOException {
        x it = chain.a();
        // Accept asks the server for JSON, which is what the Gson converter parses.
        x request = it.a()
                .a("Accept", "application/json")
                .a("Authorization", authHeader)
                .a(it.b, it.d)
                .a();
        return chain.a(request);
    }
}
