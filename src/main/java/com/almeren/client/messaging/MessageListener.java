/*
 * Receives the outcome of a MessageManager refresh. Its handleErrors ignores the messages and
 * calls the activity's finishUnauthorized once for each UnauthorizedException in the errors.
 */
package com.almeren.client.messaging;

import com.almeren.client.activities.BaseActivity;
import com.almeren.client.libs.net.UnauthorizedException;

import java.util.List;

public abstract class MessageListener {

	private BaseActivity activity;

	public MessageListener(BaseActivity baseActivity) {
		if (baseActivity == null) {
			throw new IllegalArgumentException("MessageManagerCallback must have a non-null BaseActivity.");
		}

		activity = baseActivity;
	}

	public void handleErrors(List<Message> messages, List<Throwable> errors) {
		for (Throwable error : errors) {
			if (error instanceof UnauthorizedException) {
				activity.finishUnauthorized();
			}
		}
	}
}
