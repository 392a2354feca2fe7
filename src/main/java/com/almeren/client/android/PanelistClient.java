/*
 * Talks to the authentication server over Retrofit: it registers a panelist and fetches PFRESH and
 * PTOK tokens. Every request goes through an OkHttp client limited to HTTP/1.1 with a date-header
 * interceptor, and every call passes the user agent from the supplied provider. register builds
 * its JSON body by hand from the optional parts of the request. It runs the call through a handler
 * that wraps the inherited default handler and adds a recovery path for a conflict response.
 */
package com.almeren.client.android;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.almeren.client.android.net.headers.DateHeaderInterceptor;
import com.almeren.client.android.persistent.logging.PlacedLogger;

public class PanelistClient extends BaseServerApi {
    private static final String TAG = "d";

    private AuthApiContract api;
    private UserAgentProvider environment;

    /**
     * endpoint becomes the Retrofit base URL that every AuthApiContract call is resolved against.
     */
    PanelistClient(String endpoint, UserAgentProvider environment) {
        DateHeaderInterceptor interceptor = new DateHeaderInterceptor();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .addInterceptor(interceptor)
                .build();

        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        this.api = restAdapter.create(AuthApiContract.class);
        this.environment = environment;
    }

    public final boolean register(CreatePanelistRequest request) throws IOException {
        String sRequest;
        try {
            // Validation runs before any JSON is built; a ValidationException or JSONException is
            // logged and returns false without a network call.
            request.validate();
            JSONObject requestObject = new JSONObject();
            JSONObject panelUser = null;
            JSONObject user = null;
            JSONObject device = null;
            JSONObject eulaOptIn = null;

            if (request.panelUser != null) {
                DomainPanelUser u = request.panelUser;
                panelUser = new JSONObject();
                panelUser.put("identifier", u.label);
                panelUser.put("panelIdentifier", u.panelIdentifier);
                panelUser.put("distributionPlatform", u.distributionPlatform);
                panelUser.put("notificationType", u.notificationType);
                panelUser.put("identifier", u.label);
            }

            // On Android, JSONObject.put with a null value removes the key, so absent parts are
            // left out of the body rather than sent as null.
            requestObject.put("panelUser", panelUser);
            if (request.credentials != null) {
                SubjectCredentials u = request.credentials;
                user = new JSONObject();
                user.put("identifier", u.key);
                user.put("password", u.value);
            }

            requestObject.put("user", user);
            if (request.device != null) {
                DomainDevice u = request.device;
                // The device supplies its own JSON form rather than being built field by field
                // here.
                device = u.toJson();
            }

            requestObject.put("device", device);
            if (request.eulaOptIn != null) {
                AppInfo u = request.eulaOptIn;
                eulaOptIn = new JSONObject();
                eulaOptIn.put("eulaVersion", u.eulaVersion);
                eulaOptIn.put("state", u.state);
                eulaOptIn.put("pipeline", u.pipeline);
            }

            requestObject.put("eulaOptIn", eulaOptIn);

            sRequest = requestObject.toString();
        } catch (ValidationException | JSONException e) {
            PlacedLogger.error(TAG, e.getMessage(), e);
            return false;
        }

        // Example: a request with only credentials produces
        // {"user":{"identifier":...,"password":...}}.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), sRequest);
        Call<?> call = api.createPanelist(environment.getUserAgent(), requestBody);

        return execute(call, new ResponseHandler() {
            @Override
            public boolean handle(Response response) throws IOException {
                // Starts from the default handling, so 200, 201 and 204 count as success and are
                // logged like other calls.
                boolean success = responseHandler.handle(response);

                // A 409 (conflict) still counts as success if the same credentials can fetch a
                // PFRESH token; the token itself is discarded. This path requires request.credentials
                // to be non-null.
                if (!success && response.raw().code() == HttpURLConnection.HTTP_CONFLICT) {
                    String auth = Credentials.basic(request.credentials.key, request.credentials.value);
                    String pFresh = fetchPfresh(auth);
                    success = pFresh != null;
                }

                return success;
            }
        });
    }

    /**
     * Returns the token from a successful response, or null for null auth or a non-2xx code;
     * network failures throw IOException. auth is passed through as the full header value, e.g.
     * the Basic string built in register.
     */
    protected final String fetchPfresh(String auth) throws IOException {
        if (auth == null) {
            PlacedLogger.debugQuiet(TAG, "Attempted to retrieve PFRESH with null auth.");
            return null;
        }

        Call<AuthTokenDto> call = api.getPFRESH(auth, environment.getUserAgent());
        Response<AuthTokenDto> response = call.execute();
        if (response.raw().isSuccessful()) {
            PlacedLogger.debug(TAG, "Successfully retrieved PFRESH");
            return response.body().authenticationToken;
        } else {
            PlacedLogger.debugQuiet(TAG, "Failed to retrieve PFRESH with code = " + response.raw().code());
        }

        return null;
    }

    /**
     * Same flow as fetchPfresh but against the PTOK endpoint; null means the refresh was not
     * attempted or failed.
     */
    protected final String refreshPtok(String auth) throws IOException {
        if (auth == null) {
            PlacedLogger.debugQuiet(TAG, "Attempted to retrieve PTOK with null auth.");
            return null;
        }

        Call<AuthTokenDto> call = api.getPTOK(auth, environment.getUserAgent());
        Response<AuthTokenDto> response = call.execute();
        if (response.raw().isSuccessful()) {
            PlacedLogger.debug(TAG, "Successfully refreshed PTOK");
            return response.body().authenticationToken;
        } else {
            PlacedLogger.debugQuiet(TAG, "Failed to refresh PTOK with code = " + response.raw().code());
        }

        return null;
    }
}
