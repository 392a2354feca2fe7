/*
 * Builds the OkHttp and Retrofit stack for the server API and wraps its calls. The constructor
 * registers a date-header interceptor, then one auth interceptor that also answers authentication
 * challenges, against a host name chosen from the store's context. fetchUser runs its request on
 * the caller's thread; enqueueCall and the nested callbacks receive results on the main thread and
 * turn a missing body into a failure.
 */
package com.almeren.client.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.almeren.client.android.annotations.AnnotatedCallAdapterFactory;
import com.almeren.client.android.net.headers.DateHeaderInterceptor;
import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.io.IOException;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PlacedApiClient extends BaseServerApi {

    final static String TAG = "be";
    public ServerApiContract api;

    public PlacedApiClient(AgentStore prefs) {
        super();

        // The host depends on the context passed to SdkUrls.
        String baseUrl = SdkUrls.getHostName(prefs.context);
        DateHeaderInterceptor dateHeaderInterceptor = new DateHeaderInterceptor();
        // Its constructor loads stored credentials and cached tokens, so the first request can
        // carry a token without a server round trip.
        SharedPrefsAuthInterceptor authInterceptor = new SharedPrefsAuthInterceptor(prefs, baseUrl);

        // One interceptor object serves as interceptor and authenticator, so requests and challenge
        // retries share one set of token fields.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .addInterceptor(dateHeaderInterceptor)
                .addInterceptor(authInterceptor)
                .authenticator(authInterceptor)
                .build();

        AnnotatedCallAdapterFactory annotationAdapterFactory = new AnnotatedCallAdapterFactory();

        // Callbacks run on the main thread, as Retrofit delivers them on Android, also on a host
        // where Retrofit cannot tell that it runs on Android.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create());
        builder.addCallAdapterFactory(annotationAdapterFactory);
        Retrofit retrofit = builder.client(httpClient).build();

        // Each call made through api builds a fresh Call, which can be executed or enqueued once.
        this.api = retrofit.create(ServerApiContract.class);
    }

    public PlacedApiClient(Context context) {
        // Wraps the context in a new AgentStore for preferences access.
        this(new AgentStore(context));
    }

    public final UserModel fetchUser() throws IOException {


        // Blocks the calling thread, so Android rejects it on the main thread. A null body, as
        // from an error status, returns null rather than throwing; transport failures are logged,
        // then rethrown.
        Call<UserDto> call = api.getUser();

        try {
            Response<UserDto> response = call.execute();
            UserDto u = response.body();
            return u == null ? null : u.toRecord();
        } catch (IOException e) {
            PlacedLogger.error(TAG, "Call to ServerApi::getUser threw an IOException.", e);
            throw e;
        }
    }

    /**
     * A missing result (an error status) is reported as a failure; failures are passed on unchanged.
     */
    final <T> void enqueueCall(Call<T> call, final ResultCallback<T> callback) {
        // Both callbacks run on the main thread through the callback executor set in the
        // constructor.
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.body() == null) {
                    callback.onFailure(new IOException("No result, HTTP " + response.code()));
                    return;
                }
                callback.onSuccess(response.body());
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public final boolean syncData(String body, boolean bodyZip) throws IOException {
        RequestBody b = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);

        // gzip is the value AuthInterceptor checks for in Content-Encoding before compressing a
        // body.
        String contentEncoding = bodyZip ? "gzip" : null;

        return execute(api.syncData(contentEncoding, "application/json", b));
    }

    public final boolean syncImpression(String fidelity, String impressionType, String pathId, String
            decisionId, long time, long endTime, String adPlacement, String subjectId, String errorCode) throws
            IOException {
        // Both times go out as decimal strings, e.g. 1500 becomes 1500.
        return execute(api.syncImpression(fidelity, impressionType, pathId, decisionId, Long.toString(time), Long
                .toString(endTime), adPlacement, subjectId, errorCode));
    }

    public final boolean attachDevice(DomainDevice device) throws IOException {

        // A null device returns false without any request.
        if(device == null) {
            PlacedLogger.debugQuiet(TAG, "Attempted to attach null device.");
            return false;
        }

        String json;
        try {
            // A serialization failure returns false rather than throwing.
            json = device.toJson().toString();
        } catch (JSONException je) {
            PlacedLogger.debugQuiet(TAG, "Attempted to serialize device.");
            return false;
        }

        RequestBody b = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        return execute(api.attachDevice(b));
    }

    public final boolean syncDemographics(DomainDemographic domainDemographic) throws IOException {
        // domainDemographic must be non-null, since toJson is called on it directly.
        String json = domainDemographic.toJson();
        RequestBody b = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        return execute(api.syncDemographics(b));
    }

    public static final class GetUserCallback implements Callback<UserDto> {
        final PlacedApiClient client;
        final ResultCallback callback;

        /**
         * Async user fetch callback. A missing body (an error status) is reported as a failure; a
         * failure is logged, then passed on.
         */
        public GetUserCallback(PlacedApiClient apiClient, ResultCallback resultCallback) {
            client = apiClient;
            callback = resultCallback;
        }

        @Override
        public final void onResponse(Call<UserDto> call, Response<UserDto> response) {
            UserDto u = response.body();

            if(u == null) {
                callback.onFailure(new IOException("No user, HTTP " + response.code()));
            } else {
                callback.onSuccess(u.toRecord());
            }
        }

        @Override
        public final void onFailure(Call<UserDto> call, Throwable t) {
            PlacedLogger.error(PlacedApiClient.TAG, "Call to ServerApi::getUser threw an exception.", t);
            callback.onFailure(t);
        }
    }

    /**
     * Any HTTP response, including an error status, counts as success; only transport failures
     * reach lifecycle.onFailure.
     */
    static final class EulaOptInCallback implements Callback<Void> {
        final PlacedApiClient client;
        final Lifecycle lifecycle;

        EulaOptInCallback(PlacedApiClient apiClient, Lifecycle lifecycle) {
            client = apiClient;
            this.lifecycle = lifecycle;
        }

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            lifecycle.onSuccess();
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            PlacedLogger.error(PlacedApiClient.TAG, "Call to ServerApi::createEulaOptIn threw an exception.", t);
            lifecycle.onFailure();
        }
    }
}
