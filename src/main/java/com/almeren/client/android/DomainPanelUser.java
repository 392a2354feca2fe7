package com.almeren.client.android;

/**
 * The token is fixed at construction; the other fields are set directly.
 */
final class DomainPanelUser extends Domain {

    public enum NotificationType {
        NONE
    }

    public enum DistributionPlatform {
        ANDROID
    }

    String label;
    String token;
    NotificationType notificationType;
    DistributionPlatform distributionPlatform;

    DomainPanelUser(String token) {
        this.token = token;
    }

}
