/*
 * Holds one displayable notification that a provider builds. It carries the texts, an image given
 * as a remote source or a local resource id, the action to start, an optional payload of type T,
 * and analytics events for impression, action and dismissal. Every setter returns this, so each
 * provider configures a message in one chained expression. compareTo defines the order, and the
 * duplicate rule, of the sorted sets MessageManager keeps messages in.
 */
package com.almeren.client.messaging;

import com.almeren.client.util.AnalyticsEvent;

import java.io.Serializable;

public class Message<T> implements Serializable, Comparable<Message> {
	/**
	 * Each provider sets one of these: account creation uses CREATE_ACCOUNT and the survey
	 * provider uses TAKE_SURVEY.
	 */
	public enum MessageActionType {
		TAKE_SURVEY,
		TAKE_SAMPLE_SURVEY,
		CREATE_ACCOUNT,
		DISMISS
	}

	/**
	 * Together with priority, this is a message's identity in a sorted set: two messages with
	 * equal priority and equal id count as one.
	 */
	private String id;

	private String title;
	private String content;
	private String actionButtonTitle;
	/**
	 * Stays null unless a provider sets it, as the account-creation prompt does.
	 */
	private String dismissButtonTitle = null;

	private String remoteImageSrc;
	private Integer localImageId;

	private MessageProvider.MessageProviderType providerType;
	private int priority;
	/**
	 * Provider-specific data; SurveyQuestionProvider stores the fetched Question here.
	 */
	private T payload;
	private MessageActionType actionType;

	private AnalyticsEvent impressionAnalytics;
	private AnalyticsEvent actionAnalytics;
	private AnalyticsEvent dismissalAnalytics;

	public String getId() {
		return id;
	}

	public Message<T> setId(String id) {
		this.id = id;
		return this;
	}

	/**
	 * Orders by descending priority, then by ascending id. Example: comparing priority 60 with 5,
	 * Integer.compareTo gives 1, which is negated to -1, so the 60 message sorts first. When
	 * priorities are equal, String order of the ids decides. Both ids must be non-null, or
	 * String.compareTo throws NullPointerException.
	 */
	@Override
	public int compareTo(Message other) {
		int priorityCompare = Integer.valueOf(priority).compareTo(other.getPriority()) * -1;
		int idCompare = id.compareTo(other.getId());
		return priorityCompare != 0 ? priorityCompare : idCompare;
	}

	public String getTitle() {
		return title;
	}

	public Message<T> setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getContent() {
		return content;
	}

	public Message<T> setContent(String content) {
		this.content = content;
		return this;
	}

	public String getActionButtonTitle() {
		return actionButtonTitle;
	}

	public Message<T> setActionButtonTitle(String actionButtonTitle) {
		this.actionButtonTitle = actionButtonTitle;
		return this;
	}

	public String getDismissButtonTitle() {
		return dismissButtonTitle;
	}

	public Message<T> setDismissButtonTitle(String dismissButtonTitle) {
		this.dismissButtonTitle = dismissButtonTitle;
		return this;
	}

	public String getRemoteImageSrc() {
		return remoteImageSrc;
	}

	public Message<T> setRemoteImageSrc(String remoteImageSrc) {
		this.remoteImageSrc = remoteImageSrc;
		return this;
	}

	public Integer getLocalImageId() {
		return localImageId;
	}

	public Message<T> setLocalImageId(Integer localImageId) {
		this.localImageId = localImageId;
		return this;
	}

	public MessageProvider.MessageProviderType getProviderType() {
		return providerType;
	}

	public Message<T> setProviderType(MessageProvider.MessageProviderType providerType) {
		this.providerType = providerType;
		return this;
	}

	public int getPriority() {
		return priority;
	}

	public Message<T> setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public T getPayload() {
		return payload;
	}

	public Message<T> setPayload(T payload) {
		this.payload = payload;
		return this;
	}

	public MessageActionType getActionType() {
		return actionType;
	}

	public Message<T> setActionType(MessageActionType actionType) {
		this.actionType = actionType;
		return this;
	}

	public AnalyticsEvent getImpressionAnalytics() {
		return impressionAnalytics;
	}

	public Message<T> setImpressionAnalytics(AnalyticsEvent impressionAnalytics) {
		this.impressionAnalytics = impressionAnalytics;
		return this;
	}

	public AnalyticsEvent getActionAnalytics() {
		return actionAnalytics;
	}

	public Message<T> setActionAnalytics(AnalyticsEvent actionAnalytics) {
		this.actionAnalytics = actionAnalytics;
		return this;
	}

	public AnalyticsEvent getDismissalAnalytics() {
		return dismissalAnalytics;
	}

	public Message<T> setDismissalAnalytics(AnalyticsEvent dismissalAnalytics) {
		this.dismissalAnalytics = dismissalAnalytics;
		return this;
	}

}
