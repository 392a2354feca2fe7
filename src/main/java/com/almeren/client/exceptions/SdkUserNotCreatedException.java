/*
 * Checked exception holding nothing beyond the message handed to Exception.
 */
package com.almeren.client.exceptions;

public class SdkUserNotCreatedException extends Exception {
    public SdkUserNotCreatedException(String message) {
        super(message);
    }
}
