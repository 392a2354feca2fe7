package com.almeren.client.android;

/**
 * Body parts of POST panelist: the panel user, the user's credentials, the device and the EULA
 * opt-in.
 */
final class CreatePanelistRequest extends Domain {

    DomainPanelUser panelUser;
    SubjectCredentials settings;
    DomainDevice device;
    AppInfo location;

    CreatePanelistRequest(DomainPanelUser panelUser, SubjectCredentials settings, DomainDevice device,
                          AppInfo location) {
        this.panelUser = panelUser;
        this.settings = settings;
        this.device = device;
        this.location = location;
    }
}
