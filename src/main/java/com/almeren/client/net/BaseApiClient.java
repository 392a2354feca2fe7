/*
 * Wraps a Retrofit implementation of ServerApiContract over an OkHttp client that is built from
 * caller-supplied interceptors. Each public method enqueues one asynchronous call and hands the
 * caller's callback to ModelCallback, ListCallback or ResponseWrapper, depending on whether the
 * call returns one model, a list or no body. Results arrive on the main thread. create builds a
 * standalone client with basic auth, user-agent and date headers. updatePanelUser chains two
 * calls, an update followed by a fetch.
 */
package com.almeren.client.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.almeren.client.NetworkConfig;
import com.almeren.client.android.net.headers.DateHeaderInterceptor;
import com.almeren.client.android.persistent.PlacedSdkHelper;
import com.almeren.client.charity.R;
import com.almeren.client.libs.net.callback.ApiCallback;
import com.almeren.client.libs.net.callback.ListCallback;
import com.almeren.client.libs.net.callback.ModelCallback;
import com.almeren.client.libs.net.callback.ResponseWrapper;
import com.almeren.client.model.Demographic;
import com.almeren.client.model.LabeledCode;
import com.almeren.client.model.PanelUser;
import com.almeren.client.model.Prize;
import com.almeren.client.model.Question;
import com.almeren.client.model.UserAccount;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.net.dto.EmailSubscriptionDTO;
import com.almeren.client.net.dto.PanelUserDTO;
import com.almeren.client.net.dto.UserDTO;
import com.almeren.client.net.interceptors.AuthInterceptor;
import com.almeren.client.net.interceptors.UserAgentInterceptor;
import com.almeren.client.util.UserAgents;

import java.util.Collections;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for the backend service API, built on Retrofit and OkHttp.
 */
public class BaseApiClient {

    private static final String TAG = "b";

    /**
     * Basic credentials are set only when both identifier and password are non-null; otherwise the
     * AuthInterceptor keeps whatever authValue it starts with.
     */
    public static BaseApiClient create(Context context, String identifier, String password)
            throws IllegalStateException {
        AuthInterceptor authInterceptor = new AuthInterceptor();
        if (identifier != null && password != null) {
            authInterceptor.authValue = Credentials.basic(identifier, password);
        }
        UserAgentInterceptor userAgentInterceptor = new UserAgentInterceptor(UserAgents.getAppKey(context));
        DateHeaderInterceptor dateHeaderInterceptor = new DateHeaderInterceptor();
        String hostname = context.getString(R.string.host_name);
        return new BaseApiClient(hostname, authInterceptor, userAgentInterceptor, dateHeaderInterceptor);
    }

    protected BaseApiClient(String hostname, Interceptor... interceptors)
            throws IllegalStateException {
        // HTTP/1.1 is forced. The logging interceptor is added first, and OkHttp runs application
        // interceptors in insertion order, so it logs each request before the later interceptors
        // add their headers.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .addInterceptor(new HttpLoggingInterceptor().setLevel(NetworkConfig.logLevel));
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
            // interceptors that can also answer auth challenges are registered as authenticator
            if (interceptor instanceof Authenticator) {
                // OkHttp keeps a single authenticator, so if several interceptors implement
                // Authenticator, the last one in the array wins.
                builder.authenticator((Authenticator) interceptor);
            }
        }
        OkHttpClient client = builder.build();
        // Retrofit rejects a base URL that does not end in "/" by throwing
        // IllegalArgumentException.
        // Callbacks run on the main thread, as Retrofit does on Android.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        api = new Retrofit.Builder()
                .baseUrl(hostname)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .callbackExecutor(mainHandler::post)
                .build().create(ServerApiContract.class);
    }

    /**
     * This is assigned once in the constructor; code outside the wrapper methods can also enqueue
     * contract calls on it directly.
     */
    public ServerApiContract api;

    public final void fetchUser(final ApiCallback<UserAccount> callback) {
        // The contract returns a UserDTO while the callback is typed on UserAccount, and
        // ModelCallback sits between the two.
        api.getUser().enqueue(new ModelCallback<>(callback));
    }

    public final void fetchPanelUser(
            final String panelUserId,
            final BaseApiResult<PanelUser> callback) {
        api.getPanelUser(panelUserId).enqueue(new ModelCallback<>(callback));
    }

    /**
     * Updates the panel user and, once that succeeds, fetches it again for the callback.
     */
    public final void updatePanelUser(
            final PanelUser panelUser,
            boolean updateLastSyncVersion,
            final BaseApiResult<PanelUser> callback) {
        // This forwards the re-fetched panel user, or the fetch error, unchanged to the caller.
        final ApiCallback<PanelUser> getPanelUserCallback = new ApiCallback<PanelUser>() {
            @Override
            public final void onSuccess(PanelUser result) {
                callback.onSuccess(result);
            }

            @Override
            public final void onError(int code, String message, Throwable t) {
                callback.onError(code, message, t);
            }
        };
        ApiCallback<PanelUser> updateCallback = new ApiCallback<PanelUser>() {
            @Override
            public final void onSuccess(PanelUser result) {
                // The update's response body is ignored. The id from the panelUser argument drives
                // a second GET, so the caller receives the copy returned after the update.
                api.getPanelUser(panelUser.getId()).enqueue(
                        new ModelCallback<>(getPanelUserCallback));
            }

            @Override
            public final void onError(int code, String message, Throwable t) {
                // A failed update ends the chain here, with no fetch and a single callback to the
                // caller.
                callback.onError(code, message, t);
            }
        };
        // When updateLastSyncVersion is true, the request carries version=2. When it is false,
        // null is passed and Retrofit omits the version query parameter.
        api.updatePanelUser(
                panelUser.getId(),
                updateLastSyncVersion ? 2 : null,
                new PanelUserDTO().fromPanelUser(panelUser)
        ).enqueue(new ModelCallback<>(updateCallback));
    }

    public final void updateEmailSubscriptions(
            final boolean placedEmails,
            final LabeledCode partnerEmails,
            final BaseApiResult<? super Void> callback) {
        // partnerEmails must be non-null, because its code is read here; only that code is sent,
        // never its display name.
        api.updateEmailSubscriptions(new EmailSubscriptionDTO(
                placedEmails,
                partnerEmails.code
        )).enqueue(new ResponseWrapper<>(callback));
    }

    public final void fetchDemographics(final BaseApiResult<Demographic> callback) {
        api.getDemographics().enqueue(new ModelCallback<>(callback));
    }

    public final void updateDemographics(
            final PlacedSdkHelper.PlacedDemographic demographic,
            final BaseApiResult<Void> callback) {
        // The demographic is serialized by its own toJson and sent as a raw JSON body, bypassing
        // the Gson converter.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), demographic.toJson());
        api.setDemographics(body).enqueue(new ResponseWrapper<>(callback));
    }

    public final void updateUser(final UserAccount userAccount, BaseApiResult<? super Void> callback) {
        // This goes through submitUser as a PUT to user/me, whereas createUser POSTs the same DTO
        // shape to user.
        submitUser(new UserDTO().populateFrom(userAccount), callback);
    }

    public final void createUser(final UserAccount userAccount, BaseApiResult<Void> callback) {
        api.createUser(new UserDTO().populateFrom(userAccount)).enqueue(new ResponseWrapper<>(callback));
    }

    private void submitUser(UserDTO user, ApiCallback<? super Void> callback) {
        api.updateUser(user).enqueue(new ResponseWrapper<>(callback));
    }

    public final void fetchPrizes(final PanelUser panelUser,
                            final BaseApiResult<List<Prize>> callback) {
        // panelUser must be non-null; its id fills the path segment of the prize listing.
        api.getPrizes(panelUser.getId()).enqueue(new ListCallback<>(callback));
    }

    /**
     * Fetches the survey question for the current user.
     */
    public final void fetchSurveyQuestion(final ApiCallback<Question> callback) {
        // This uses the user/me survey endpoint, not the per-panel-user one that takes an id.
        api.getSurveyQuestionForUser().enqueue(new ModelCallback<>(callback));
    }
}
