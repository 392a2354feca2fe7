/*
 * Retrofit interface with three POST calls whose paths resolve against the base URL of the
 * Retrofit instance that implements it.
 */
package com.almeren.client.android;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

interface AuthApiContract {
	/**
	 * Both token calls pass the Authorization value exactly as given, and each one returns an
	 * AuthTokenDto built from the response body.
	 */
	@POST("user/me/refresh_token")
	Call<AuthTokenDto> getPFRESH(@Header("Authorization") String authorizationHeaderValue, @Header("User-Agent") String userAgentHeaderValue);

	@POST("user/me/token")
	Call<AuthTokenDto> getPTOK(@Header("Authorization") String authorizationHeaderValue, @Header("User-Agent") String userAgentHeaderValue);

	/**
	 * Sends the body unchanged and ignores any response body.
	 */
	@POST("panelist")
	Call<Void> createPanelist(@Header("User-Agent") String userAgentHeaderValue, @Body RequestBody data);
}
