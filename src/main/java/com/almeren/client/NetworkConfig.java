/*
 * Fixes the OkHttp logging level at NONE, so an interceptor using it logs nothing.
 */
package com.almeren.client;

import okhttp3.logging.HttpLoggingInterceptor;

public final class NetworkConfig {

	public static final HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.NONE;
}
