package com.almeren.client.android;

/**
 * The EULA opt-in sent with a new panelist, as strings.
 */
final class DomainEulaOptIn extends Domain {

    String eulaVersion;
    String state;
    String pipeline;

    DomainEulaOptIn(String eulaVersion, String state, String pipeline) {
        this.eulaVersion = eulaVersion;
        this.state = state;
        this.pipeline = pipeline;
    }
}
