package com.almeren.client.android;

/**
 * The EULA opt-in sent with a new panelist, as strings.
 */
final class AppInfo extends Domain {

    /**
     * Gson serializes these fields under their Java names, so renaming one changes the JSON.
     */
    String eulaVersion;
    String state;
    String pipeline;

    AppInfo(String eulaVersion, String state, String pipeline) {
        this.eulaVersion = eulaVersion;
        this.state = state;
        this.pipeline = pipeline;
    }
}
