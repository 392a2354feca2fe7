/*
 * Supplies one process-wide API client, built lazily on the first call. That first call assembles
 * a date-header interceptor and an auth interceptor from the account manager's application
 * context, an app-key user agent and the agent core's store. Every call, including the first, then
 * has the auth interceptor reload its credentials before the instance is returned. After creation,
 * the context argument is used only to reach the already-built instance.
 */
package com.almeren.client.net;

import android.content.Context;

import com.almeren.client.android.PlacedAgentCore;
import com.almeren.client.android.SdkResources;
import com.almeren.client.android.SharedPrefsAuthInterceptor;
import com.almeren.client.android.net.headers.DateHeaderInterceptor;
import com.almeren.client.charity.R;
import com.almeren.client.util.AccountManager;
import com.almeren.client.util.UserAgents;

import okhttp3.Interceptor;

/**
 * Singleton {@link BaseApiClient} that also carries the shared auth interceptor, whose credentials
 * are reloaded every time the instance is requested.
 */
public final class ApiClient extends BaseApiClient {
    private SharedPrefsAuthInterceptor authInterceptor;
    private static ApiClient instance;

    public static ApiClient getInstance(Context context) throws IllegalStateException {
        // The instance is created only once; later calls skip this block, and a different context
        // has no effect on the interceptors or the host.
        if (instance == null) {
            DateHeaderInterceptor dateHeaderInterceptor = new DateHeaderInterceptor();

            AccountManager accountManager = AccountManager.getInstance(context);
            Context appContext = accountManager.appContext;
            String sdkName = UserAgents.getAppKey(accountManager.appContext);
            String placedUserAgent = UserAgents.buildUserAgent(sdkName);
            PlacedAgentCore agentCore = PlacedAgentCore.getInstance(appContext);
            String hostName = appContext.getString(SdkResources.Strings.host_name);
            SharedPrefsAuthInterceptor sharedPrefsAuthInterceptor = new SharedPrefsAuthInterceptor(
                agentCore.agentStore,
                new PlacedAgentCore.FixedUserAgentProvider(
                    agentCore,
                    placedUserAgent
                ),
                hostName
            );
            // The constructor takes its base URL from R.string.host_name. The auth interceptor
            // received its host name from SdkResources.
            instance = new ApiClient(context, sharedPrefsAuthInterceptor, dateHeaderInterceptor);
        }
        // This runs on every call, so credentials stored after construction take effect the next
        // time the instance is requested.
        instance.authInterceptor.loadCredentials();
        return instance;
    }

    private ApiClient(Context context, SharedPrefsAuthInterceptor authInterceptor,
                      Interceptor interceptor) {
        // Both interceptors go through the varargs constructor in this order. Keeping the field
        // lets getInstance reach the auth interceptor without going through Retrofit.
        super(context.getString(R.string.host_name), authInterceptor, interceptor);
        this.authInterceptor = authInterceptor;
    }
}
