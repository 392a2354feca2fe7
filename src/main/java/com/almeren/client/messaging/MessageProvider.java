package com.almeren.client.messaging;

import android.content.Context;

import java.util.List;

/**
 * Base class for MessageProviders, which are particular sources of notifications, such as viewing surveys or create account flows
 * 
 *
 */
public abstract class MessageProvider {

	public static enum MessageProviderType {
		SURVEY_QUESTION,
		ACCOUNT_CREATION
	}

	protected final Context context;
	protected MessagesListener listener;

	public MessageProvider(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Each start replaces the listener, so results go to the most recent caller.
	 */
	public final void start(MessagesListener listener) {
		this.listener = listener;
		fetchMessages();
	}

	protected abstract void fetchMessages();

	public abstract boolean dismiss();

	// The custom listener interface
	public interface MessagesListener {

		public void onMessagesRetrieved(List<Message> messages, List<Throwable> errors, MessageProvider provider);
	}

	/**
	 * Does nothing if start was never called.
	 */
	protected final void deliverResults(List<Message> messages, List<Throwable> errors) {
		if (listener != null) {
			listener.onMessagesRetrieved(messages, errors, this);
		}
	}
}
