package com.almeren.client.libs.net;

import java.io.IOException;

/**
 * Thrown when access is denied.
 */
public class UnauthorizedException extends IOException {

    /**
     * As an IOException it can arrive in onFailure, where the callbacks map it to code 401.
     */
    public UnauthorizedException(String message) {
        super(message);
    }
}
