/*
 * Turns the survey question returned by the API client into at most one survey message.
 * fetchMessages hands a callback to fetchSurveyQuestion. onSuccess builds the message, picking
 * first-run or regular texts and analytics categories; onError passes the exception on. Both paths
 * end in deliverResults, which reports back to the listener that MessageManager set in start.
 */
package com.almeren.client.messaging;

import android.content.Context;

import com.almeren.client.charity.R;
import com.almeren.client.libs.net.callback.ApiCallback;
import com.almeren.client.model.Question;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.BaseApiClient;
import com.almeren.client.util.AnalyticsEvent;
import com.almeren.client.util.FirstRunUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles fetching the latest survey question and translates it into a message.
 * 
 *
 */
final class SurveyQuestionProvider extends MessageProvider {

	/**
	 * Obtained once from the ApiClient instance and reused by every fetch.
	 */
	private final BaseApiClient surveyService;

	public SurveyQuestionProvider(final Context context) {
		super(context.getApplicationContext());
		surveyService = ApiClient.getInstance(context.getApplicationContext());
	}

	/**
	 * Retrieves a question object from service, transforms it to a message and delivers it 
	 * via deliverResults - on failure delivers an empty list together with the error
	 */
	@Override
	public final void fetchMessages() {

		surveyService.fetchSurveyQuestion(new ApiCallback<Question>() {

            @Override
            public void onSuccess(Question question) {
                List<Message> messages = new ArrayList<Message>();
                // A null question means no survey message. An empty list is still delivered, so
                // MessageManager marks this provider idle.
                if (question != null) {
                    Message message = new Message();
                    AnalyticsEvent impressionEvent = new AnalyticsEvent();
                    AnalyticsEvent actionEvent = new AnalyticsEvent();

                    String title, content;
                    // The title, the content and the category of both analytics events switch
                    // together, so first-run impressions and starts are recorded under their own
                    // category.
                    if (FirstRunUtils.shouldShowSurveyExperience(context)) {
                        title = context.getString(R.string.new_user_notification_survey_title);
                        content = context.getString(R.string.new_user_notification_survey_text);
                        impressionEvent.category = context.getResources().getString(R.string.analytics_category_first_survey);
                        actionEvent.category = context.getResources().getString(R.string.analytics_category_first_survey);
                    } else {
                        title = context.getString(R.string.notification_survey_title);
                        content = context.getString(R.string.notification_survey_text);
                        impressionEvent.category = context.getResources().getString(R.string.analytics_category_survey);
                        actionEvent.category = context.getResources().getString(R.string.analytics_category_survey);
                    }

                    // The question's id becomes the message id, which compareTo depends on.
                    // Priority 60 ranks the survey above the account prompt (5). The Question
                    // itself is stored as the payload.
                    message = message.setId(question.getId())
                            .setTitle(title)
                            .setContent(content)
                            .setActionButtonTitle(context.getString(R.string.take_surveys))
                            .setDismissButtonTitle(null)
                            .setRemoteImageSrc(null)
                            .setLocalImageId(R.drawable.survey_available)
                            .setProviderType(MessageProviderType.SURVEY_QUESTION)
                            .setActionType(Message.MessageActionType.TAKE_SURVEY)
                            .setPriority(60)
                            .setPayload(question);

                    impressionEvent.action = context.getResources().getString(R.string.analytics_action_survey_available);
                    impressionEvent.label = "YES";
                    message.setImpressionAnalytics(impressionEvent);

                    actionEvent.action = context.getResources().getString(R.string.analytics_action_started);
                    message.setActionAnalytics(actionEvent);

                    messages.add(message);
                }

                deliverResults(messages, Collections.emptyList());
            }

            @Override
            public void onError(int statusCode, String responseBody, Throwable e) {
                // A failure yields an empty message list plus the exception;
                // MessageListener.handleErrors then checks that exception for
                // UnauthorizedException.
                deliverResults(Collections.emptyList(), Collections.singletonList(e));
            }
        });



	}

	/**
	 * Nothing is recorded here, so the survey message reappears on the next refresh whenever the
	 * API still returns a question.
	 */
	@Override
	public final boolean dismiss() {
		return true;
	}
}
