package com.almeren.client.android;

/**
 * Represents the result of an attempt to register a user.
 */
public enum RegisterUserResult {
    /**
     * SDK_STARTED is the only value documented as success.
     */
    SDK_FAILED_TO_INITIALIZE,
    SDK_NOT_ALLOWED,
    USER_NOT_CREATED,
    /** SDK was started successfully */
    SDK_STARTED;
}
