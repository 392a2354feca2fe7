/*
 * Checked exception whose only state is the message passed to Exception.
 */
package com.almeren.client.exceptions;

public class BadPanelsException extends Exception {
    public BadPanelsException(String message) {
        super(message);
    }
}
