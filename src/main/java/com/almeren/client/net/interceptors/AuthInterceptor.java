/*
 * OkHttp interceptor that adds a JSON Accept header, and an Authorization header when authValue is
 * set. It then closes any 401 response and turns it into an exception.
 */
package com.almeren.client.net.interceptors;

import com.almeren.client.libs.net.UnauthorizedException;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {

	private static final String TAG = "a";
	/**
	 * Public and read on each request, so assigning it changes the header on later calls without
	 * rebuilding the client.
	 */
	public String authValue;

	public AuthInterceptor() {
	}

	@Override public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();

		Request.Builder requestBuilder = request
				.newBuilder()
				.method(request.method(), request.body())
				.headers(request.headers())
				.header("Accept", "application/json");

		// read the field once so the header and the 401 check use the same value
		String auth = authValue;
		if (auth != null)
			requestBuilder.header("Authorization", auth);

		request = requestBuilder.build();

		Response response = chain.proceed(request);
		if (response != null && response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// The response is closed before throwing, because it is never handed back and would
			// otherwise hold its connection.
			response.close();
			// A 401 after credentials were sent means they were rejected and raises
			// UnauthorizedException; a 401 with no credentials becomes a plain IOException.
			if (auth != null)
				throw new UnauthorizedException("Credentials no longer valid.");
			else
				throw new IOException("Credentials authValue is null.");
		}

		return response;
	}
}
