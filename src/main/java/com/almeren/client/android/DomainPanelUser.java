package com.almeren.client.android;

/**
 * The panel identifier is fixed at construction; the other fields are set directly.
 */
final class DomainPanelUser extends Domain {

    public enum NotificationType {
        NONE
    }

    public enum DistributionPlatform {
        ANDROID
    }

    String label;
    String panelIdentifier;
    NotificationType notificationType;
    DistributionPlatform distributionPlatform;

    DomainPanelUser(String panelIdentifier) {
        this.panelIdentifier = panelIdentifier;
    }

}
