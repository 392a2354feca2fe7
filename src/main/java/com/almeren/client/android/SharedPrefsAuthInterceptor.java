/*
 * Gives the token chain of AuthInterceptor a cache on the device: credentials, refresh token and
 * token are read from an AgentStore. Newly fetched tokens are written back only when they belong
 * to the credentials currently stored. Before asking the server, each ensure method reuses a
 * cached value that matches the current credentials. Authorization also requires the store to
 * report the subject as registered.
 */
package com.almeren.client.android;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.io.IOException;

/**
 * Interceptor whose credentials and cached tokens come from an AgentStore's stored preferences.
 * Every change to the three header fields is made while holding the class object's lock, so all
 * instances share one lock.
 */
public class SharedPrefsAuthInterceptor extends AuthInterceptor {
    private static final String TAG = "bd";
    private AgentStore prefs;

    public SharedPrefsAuthInterceptor(final AgentStore agent, UserAgentProvider userAgentProvider, String
            serverUrl) {
        super(userAgentProvider, serverUrl);
        this.prefs = agent;
        // Loading here fills the three fields before the first request is intercepted.
        loadCredentials();
    }

    SharedPrefsAuthInterceptor(final AgentStore agent, String serverUrl) {
        // The user agent is read from the store on every call, so later changes there show up in
        // new requests.
        this(agent, new UserAgentProvider() {
            @Override
            public String getUserAgent() {
                return agent.getUserAgent();
            }
        }, serverUrl);
    }

    public final void loadCredentials() {
        PlacedLogger.debug(TAG, "Loading credentials from shared preferences");
        synchronized (SharedPrefsAuthInterceptor.class) {
            PlacedLogger.debug(TAG, "loadCredentialsFromSdk entered synchronized block");
            basicAuth = prefs.getSubjectCredentials();
            // Cached raw values are turned into header form, matching what the fetch methods put
            // in these fields.
            refreshToken = (prefs.getCachedRefreshToken() != null) ? AuthHeaders.pfreshHeader(prefs
                    .getCachedRefreshToken()) : null;
            tokenAuth = (prefs.getCachedToken() != null) ? AuthHeaders.ptokHeader(prefs
                    .getCachedToken()) : null;
        }
    }

    @Override
    protected final void ensureRefreshToken() throws IOException {
        PlacedLogger.debug(TAG, "ensurePFRESH being called");
        synchronized (SharedPrefsAuthInterceptor.class) {
            PlacedLogger.debug(TAG, "ensurePFRESH entered synchronized block");
            if (refreshToken == null) {
                PlacedLogger.debug(TAG, "Refresh auth is null");

                if (basicAuth == null) {
                    PlacedLogger.debug(TAG, "Basic auth is null so retrieving from shared preferences");
                    basicAuth = prefs.getSubjectCredentials();
                }

                if (basicAuth != null) {
                    PlacedLogger.debug(TAG, "Basic auth is not null");
                    String pfresh = prefs.getCachedRefreshToken();

                    // The cached refresh token is reused only while basicAuth still equals the
                    // stored credentials, since it was cached for them.
                    if (pfresh != null && basicAuth.equals(prefs.getSubjectCredentials())) {
                        PlacedLogger.debug(TAG, "Found refresh token in shared preferences. Using it.");
                        refreshToken = AuthHeaders.pfreshHeader(pfresh);
                    } else {
                        // retrieveRefreshToken also sets the refreshToken field when the server
                        // returns a value.
                        pfresh = retrieveRefreshToken();

                        if (pfresh != null) {
                            PlacedLogger.debug(TAG, "Successfully retrieved PFRESH");

                            boolean shouldPersistPFRESH = shouldCachePFRESH();

                            if (shouldPersistPFRESH) {
                                PlacedLogger.debug(TAG, "shouldCachePFRESH() is true so saving PFRESH to shared " +
                                        "preferences");
                                prefs.setCachedRefreshToken(pfresh);
                            } else {
                                PlacedLogger.debug(TAG, "shouldCachePFRESH() is false so not saving PFRESH");
                            }
                        } else {
                            PlacedLogger.debugQuiet(TAG, "Failed to retrieve PFRESH");
                        }
                    }
                } else {
                    PlacedLogger.debug(TAG, "Not basic auth available to retrieve PFRESH");
                }
            } else {
                PlacedLogger.debug(TAG, "Refresh auth already exists, no need to retrieve PFRESH");
            }
        }
    }

    // Only cache the refresh token when it belongs to the credentials stored in shared preferences
    private boolean shouldCachePFRESH() {
        if (basicAuth == null) {
            return false;
        }
        String credentials = prefs.getSubjectCredentials();
        return credentials != null && basicAuth.equals(credentials);
    }

    @Override
    protected final boolean isAuthorized() {
        // A null or false registration flag refuses authorization.
        return super.isAuthorized() && Boolean.TRUE.equals(prefs.isRegistered());
    }

    @Override
    protected final boolean ensureTokenAuth(boolean forAuthenticate) throws IOException {
        PlacedLogger.debug(TAG, "ensurePTOK being called with forAuthenticate = " + forAuthenticate);

        synchronized (SharedPrefsAuthInterceptor.class) {
            PlacedLogger.debug(TAG, "ensurePTOK entered synchronized block");

            PlacedLogger.debug(TAG, "tokenAuth is " + (tokenAuth == null ? "null" : "not null"));

            if (tokenAuth == null || forAuthenticate) {
                // This takes the same class lock again; Java monitors are reentrant, so the thread
                // does not block itself.
                ensureRefreshToken();

                if (refreshToken == null) {
                    PlacedLogger.debug(TAG, "No refresh auth available to retrieve PTOK");
                    return false;
                }
                PlacedLogger.debug(TAG, "Refresh auth is available");

                String ptok = prefs.getCachedToken();

                // Cached null and held null gives false. Exactly one null gives true. Both present
                // compares the cached value in header form with the held header.
                boolean isNotEqual = ((ptok == null && tokenAuth == null)) ? false : (ptok == null || tokenAuth ==
                        null) || !AuthHeaders.ptokHeader(ptok).equals(tokenAuth);

                // The cached token is reused only if it differs from the one in use and its
                // refresh token matches the current one. A challenge against the cached token
                // itself therefore fetches a new token instead of looping on it.
                if (ptok != null && isNotEqual && prefs.getCachedRefreshToken() != null &&
                        refreshToken.equals(AuthHeaders.pfreshHeader(prefs.getCachedRefreshToken()))) {

                    PlacedLogger.debug(TAG, "Found PTOK token in shared preferences. Using it.");
                    tokenAuth = AuthHeaders.ptokHeader(ptok);
                    return true;
                }

                // retrieveTokenAuth sets tokenAuth itself when the server returns a value.
                ptok = retrieveTokenAuth();

                if (ptok != null) {
                    PlacedLogger.debug(TAG, "Successfully refreshed PTOK");

                    boolean shouldPersistPTOK = false;

                    // The new token is persisted only when the current refresh token equals the
                    // cached one, i.e. belongs to the stored credentials.
                    if (refreshToken != null) {
                        String pfresh = prefs.getCachedRefreshToken();
                        if (pfresh != null) {
                            shouldPersistPTOK = refreshToken.equals(AuthHeaders.pfreshHeader(pfresh));
                        }
                    }

                    if (shouldPersistPTOK) {
                        prefs.setCachedToken(ptok);
                    }

                    return true;
                } else {
                    PlacedLogger.debugQuiet(TAG, "Failed to refresh PTOK");
                }
            } else {
                PlacedLogger.debug(TAG, "Token auth already exists, no need to retrieve PTOK");
            }

            // Reached when a token is already held outside a challenge or when the fetch failed.
            return false;
        }
    }
}
