package com.almeren.client.android;

/**
 * Body parts of POST panelist: the panel user, the user's credentials, the device and the EULA
 * opt-in.
 */
final class CreatePanelistRequest extends Domain {

    DomainPanelUser panelUser;
    SubjectCredentials credentials;
    DomainDevice device;
    /**
     * Gson names the JSON keys after these fields, so renaming any field changes the request body.
     */
    AppInfo eulaOptIn;

    CreatePanelistRequest(DomainPanelUser panelUser, SubjectCredentials credentials, DomainDevice device,
                          AppInfo eulaOptIn) {
        this.panelUser = panelUser;
        this.credentials = credentials;
        this.device = device;
        this.eulaOptIn = eulaOptIn;
    }
}
