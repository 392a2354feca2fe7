/*
 * Rewrites each outgoing request and answers authentication challenges using a chain of
 * credentials. A Basic credential header gets a refresh token from the token service, and the
 * refresh token gets the token sent as Authorization. intercept compresses bodies marked gzip and
 * requires a token for requests carrying the Cacheable annotation. It then sets User-Agent,
 * Authorization and Accept. authenticate forces a new token and rebuilds the request, or returns
 * null to let the challenge response through. Both paths share the three credential fields, which
 * the retrieve methods update.
 */
package com.almeren.client.android;

import com.almeren.client.android.annotations.AnnotationCache;
import com.almeren.client.android.annotations.Cacheable;
import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public class AuthInterceptor extends BaseInterceptor {
    private static final String TAG = "bi";
    /**
     * Basic credential header used to fetch the refresh token; while it is null, no refresh token
     * is fetched.
     */
    String basicAuth = null;
    /**
     * refreshToken and tokenAuth hold header-form values built by AuthHeaders, not the raw strings
     * the token service returns; null until loaded or fetched.
     */
    String refreshToken;
    String tokenAuth;
    private UserAgentProvider userAgentProvider;
    private PanelistClient tokenService;

    /**
     * The token service client talks to the same serverUrl and reuses this interceptor's
     * user-agent provider.
     */
    AuthInterceptor(UserAgentProvider userAgentProvider, String serverUrl) {
        this(new PanelistClient(serverUrl, userAgentProvider), userAgentProvider);
    }

    private AuthInterceptor(PanelistClient tokenService, UserAgentProvider userAgentProvider) {
        this.userAgentProvider = userAgentProvider;
        this.tokenService = tokenService;
    }


    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        PlacedLogger.debug(TAG, "Intercepting " + original.method() + " to " + original.url().toString());

        String originalContentEncoding = original.header("Content-Encoding");

        RequestBody body = original.body();

        // Only the exact value gzip triggers compression. newBuilder copies the header onto the
        // rebuilt request, so the compressed body goes out still labelled gzip.
        if((originalContentEncoding != null && !originalContentEncoding.isEmpty()) && originalContentEncoding.equals
                ("gzip") ) {
            final RequestBody originalBody = original.body();
            // Compress the body while it is written; its length is then unknown
            body = new RequestBody() {

                @Override public MediaType contentType() {
                    return originalBody.contentType();
                }

                @Override public void writeTo(BufferedSink sink) throws IOException {
                    // Closing the gzip sink writes the gzip trailer and flushes; without the close
                    // the sent body would be cut short.
                    BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                    originalBody.writeTo(gzipSink);
                    gzipSink.close();
                }

                @Override public long contentLength() {

                    return -1;
                }
            };
        }

        // Requests with this annotation need a valid token
        if(AnnotationCache.matchesAnnotation(original, Cacheable.class)) {
            // The return value is ignored; the checks below decide from the fields the call may
            // have filled.
            ensureTokenAuth(false);

            // In this class isAuthorized always returns true; a subclass can refuse here.
            if(!isAuthorized()) {
                PlacedLogger.debugQuiet(TAG, "Not authorized for request: " + original.url().toString());
                throw new IOException("Not authorized");
            }

            if(tokenAuth == null) {
                PlacedLogger.debugQuiet(TAG, "No PTOK for request: " + original.url().toString());
                throw new IOException("Missing PTOK");
            }
        }

        Request.Builder requestBuilder = original.newBuilder();
        addUserAgent(requestBuilder);
        addAuthorization(requestBuilder);

        // header() replaces any Accept value the caller set.
        requestBuilder.header("Accept", "application/json, image/gif");
        // Keeps the method and swaps in the compressing body when one was built above.
        requestBuilder.method(original.method(), body);

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }

    @Override
    public final Request authenticate(Route route, Response response) throws IOException {
        Request original = response.request();
        PlacedLogger.debug(TAG, "Authenticate triggered for " + original.method() + " to " + original.url().toString());

        // Passing true fetches a new token even when one is held, because the held one was just
        // rejected.
        if(ensureTokenAuth(true)) {
            PlacedLogger.debug(TAG, "PTOK retrieved, retrying request");
            Request.Builder requestBuilder = original.newBuilder();
            requestBuilder.header("Accept", "application/json");

            addUserAgent(requestBuilder);
            addAuthorization(requestBuilder);
            return requestBuilder.build();
        } else {
            PlacedLogger.debugQuiet(TAG, "PTOK not retrieved during authentication challenge for request: " +
                    original.url().toString());
            // Returning null tells OkHttp to stop retrying and hand the challenge response to the
            // caller.
            return null;
        }
    }

    protected void ensureRefreshToken() throws IOException {
        if(refreshToken == null) {
            retrieveRefreshToken();
        }
    }

    protected boolean isAuthorized() {
        return true;
    }

    /**
     * Returns false without a fetch when a token is held and this is not a challenge. Otherwise it
     * gets a refresh token if needed, then a new token, and returns whether one came back.
     */
    protected boolean ensureTokenAuth(boolean forAuthenticate) throws IOException {
        if(tokenAuth != null && !forAuthenticate) {
            return false;
        }

        ensureRefreshToken();

        return retrieveTokenAuth() != null;
    }

    protected final String retrieveRefreshToken() throws IOException {
        return fetchRefreshToken(basicAuth);
    }

    /**
     * With no Basic header nothing is sent and null is returned. The raw value is returned while
     * the field gets its header form.
     */
    private String fetchRefreshToken(String basicAuthHeader) throws IOException {
        if(basicAuthHeader == null) {
            return null;
        }

        String pfreshValue = tokenService.fetchPfresh(basicAuthHeader);

        if(pfreshValue != null) {
            refreshToken = AuthHeaders.pfreshHeader(pfreshValue);
        }

        return pfreshValue;
    }

    /**
     * With no refresh token nothing is sent. On success tokenAuth is replaced, so later requests
     * carry the new header.
     */
    protected final String retrieveTokenAuth() throws IOException {
        if(refreshToken == null) {
            return null;
        }

        String ptokValue = tokenService.refreshPtok(refreshToken);

        if(ptokValue != null) {
            tokenAuth = AuthHeaders.ptokHeader(ptokValue);
        }

        return ptokValue;
    }

    private void addUserAgent(Request.Builder requestBuilder) {
        String userAgent = userAgentProvider.getUserAgent();
        if (userAgent != null) {
            requestBuilder.header("User-Agent", userAgent);
        }
    }

    private void addAuthorization(Request.Builder requestBuilder) {
        if(tokenAuth != null) {
            requestBuilder.header("Authorization", tokenAuth);
        }
    }
}
