package com.almeren.client.android;

// Anonymous

/**
 * Gives the app's API client a fixed user agent.
 */
public final class PlacedAgentCore$1 implements UserAgentProvider {
    final PlacedAgentCore core;
    final String userAgent;

    public PlacedAgentCore$1(PlacedAgentCore core, String userAgent) {
        this.core = core;
        this.userAgent = userAgent;
    }

    @Override
    public final String getUserAgent() {
        return userAgent;
    }
}
