package com.almeren.client.libs.tinycc;

import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.m;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for minifying URLs with tiny.cc.
 */
public final class TinyCcClient {

    public final TinyCCApiContract api;

    public TinyCcClient(String key, String secret) {

        // AuthInterceptor reads this static field on every request, so it has to be set before any
        // call is made.
        AuthInterceptor.authHeader = m.a(key, secret);

        final OkHttpClient client = new OkHttpClient.a_2()
                .a(Collections.singletonList(Protocol.HTTP_1_1))
                .a(new AuthInterceptor())
                .a();

        // The base URL ends in a slash, which is needed for relative paths like "urls" to resolve
        // under it.
        Retrofit retrofit = new Retrofit.a_2()
                .a("https://2.tinyccpro.com/tiny/api/3/")
                .a(client)
                .a(GsonConverterFactory.a())
                .a();

        this.api = retrofit.a(TinyCCApiContract.class);
    }

}
