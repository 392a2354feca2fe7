package com.almeren.client.android;

import okhttp3.Interceptor;

/**
 * Base class combining the okhttp3 {@link Interceptor} with a second okhttp3 interface.
 */
public abstract class BaseInterceptor implements Interceptor, okhttp3.Authenticator {}
