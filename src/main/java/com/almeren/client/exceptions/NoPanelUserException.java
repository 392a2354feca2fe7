/*
 * Checked exception that only forwards its message to Exception.
 */
package com.almeren.client.exceptions;

public class NoPanelUserException extends Exception {
	public NoPanelUserException(String message) {
		super(message);
	}
}
