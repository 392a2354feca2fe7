/*
 * OkHttp interceptor that rebuilds each request with a JSON Accept header and a User-Agent built
 * from the info string given at construction.
 */
package com.almeren.client.net.interceptors;

import com.almeren.client.util.UserAgents;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

    @SuppressWarnings("unused")
    private static final String TAG = "b";

    private String userAgentInfo;

    public UserAgentInterceptor(String userAgentInfo) {
        this.userAgentInfo = userAgentInfo;
    }

    @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // The agent string is built again for every request instead of being kept.
        String userAgent = UserAgents.buildUserAgent(userAgentInfo);

        // header replaces any existing value with that name, so these two headers override
        // whatever the caller set.
        return chain.proceed(request.newBuilder()
                .method(request.method(), request.body())
                .headers(request.headers())
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .build());
    }
}
