/*
 * A singleton that asks each registered provider for messages and merges the replies into one
 * sorted set. refresh marks every provider REFRESHING and starts it with a listener bound to a
 * fresh set and error list for that round. Each reply is posted to the main looper, where its
 * provider is set IDLE and its results are merged. Once no provider is still refreshing, the
 * merged set replaces messages, and the stored callback receives a copy of it together with all
 * the errors.
 */
package com.almeren.client.messaging;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Gets Messages from various MessageProviders and sorts them in priority order.
 * 
 *
 */
public final class MessageManager {

	private static MessageManager instance;

	public enum MessageProviderStatus {
		IDLE,
		REFRESHING
	}

	/**
	 * The first call fixes the application context for the lifetime of the instance; contexts
	 * passed in later calls are ignored.
	 */
	public static MessageManager getInstance(Context context) {
		if (instance == null) {
			instance = new MessageManager(context);
		}

		return instance;
	}

	public SortedSet<Message> messages;
	public Map<MessageProvider.MessageProviderType, MessageProvider> providers;
	private Map<MessageProvider, MessageProviderStatus> providerStatuses;
	private MessageListener callback;
	private final Context context;

	private MessageManager(final Context context) {
		this.context = context.getApplicationContext();
		messages = new TreeSet<Message>();
		initProviders();
	}

	private void initProviders() {
		// The TreeMap is keyed on the enum, so providers are iterated and started in declaration
		// order: the survey provider first, then account creation.
		providers = new TreeMap<MessageProvider.MessageProviderType, MessageProvider>();
		providerStatuses = new HashMap<MessageProvider, MessageProviderStatus>();
		providers.put(MessageProvider.MessageProviderType.SURVEY_QUESTION, new SurveyQuestionProvider(context));
		providers.put(MessageProvider.MessageProviderType.ACCOUNT_CREATION, new AccountCreationProvider(context));
		for (MessageProvider provider : providers.values()) {
			providerStatuses.put(provider, MessageProviderStatus.IDLE);
		}

	}

	public final boolean refresh(final MessageListener callback) {
		// While any provider is still refreshing, the call returns false, and it neither stores
		// the new callback nor starts any provider.
		if (!isRefreshing()) {
			// These collections are created fresh each round and captured by that round's
			// listeners, so replies from different rounds are kept apart.
			final SortedSet<Message> messages = new TreeSet<Message>();
			final List<Throwable> errors = new ArrayList<Throwable>();
			this.callback = callback;
			for (MessageProvider provider : providers.values()) {
				providerStatuses.put(provider, MessageProviderStatus.REFRESHING);
				provider.start(new MessageProvider.MessagesListener() {
					@Override
					public void onMessagesRetrieved(List<Message> messagesReceived, List<Throwable> errorsReceived, MessageProvider provider) {
						onProviderRefreshed(messages, errors, messagesReceived, errorsReceived, provider);
					}
				});
			}
			return true;
		}
		return false;
	}

	private void onProviderRefreshed(final SortedSet allMessages, final List allErrors,
			final List messagesReceived, final List errorsReceived, final MessageProvider provider) {
		// Status and merging are deferred to the main looper, so the status map, the shared set,
		// list and callback are only touched there, and a provider counts as done once merged.
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				providerStatuses.put(provider, MessageProviderStatus.IDLE);
				deliverMessages(errorsReceived, allErrors, messagesReceived, allMessages);
			}
		});
	}

	private void deliverMessages(List errorsReceived, List allErrors, List messagesReceived,
			SortedSet allMessages) {
		if (errorsReceived != null) {
			allErrors.addAll(errorsReceived);
		}
		if (messagesReceived != null) {
			// TreeSet.addAll drops a message that compares equal to one already present, meaning
			// one with the same priority and id.
			allMessages.addAll(messagesReceived);
		}

		// Only deliver once every provider has finished
		if (isRefreshing()) {
			return;
		}
		messages = allMessages;

		if (callback != null) {
			// The callback gets a new list holding the messages in sorted order, not the set
			// itself.
			callback.handleErrors(new ArrayList<Message>(messages), allErrors);
		}
	}

	private boolean isRefreshing() {
		for (MessageProvider provider : providers.values()) {
			if (providerStatuses.get(provider) == MessageProviderStatus.REFRESHING) {
				return true;
			}
		}
		return false;
	}
}
