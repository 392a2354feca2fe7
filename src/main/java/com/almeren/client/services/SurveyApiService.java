package com.almeren.client.services;

import android.content.Context;

import com.almeren.client.libs.net.callback.ApiCallback;
import com.almeren.client.libs.net.callback.ModelCallback;
import com.almeren.client.libs.net.callback.ResponseWrapper;
import com.almeren.client.model.Question;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.net.dto.AnswerDTO;
import com.almeren.client.util.SurveyRepository;

/**
 * SurveyRepository backed by ApiClient. Every call is asynchronous and reports through its
 * callback.
 */
public final class SurveyApiService implements SurveyRepository {

	ApiClient api;

	public SurveyApiService(final Context context) {
		this.api = ApiClient.getInstance(context);
	}

	@Override
	public final void loadQuestions(final ApiCallback <Question> callback) {
		this.api.fetchSurveyQuestion(callback);
	}

	@Override
	public final void loadQuestion(final String panelUserId, final BaseApiResult <Question> callback) {
		// ModelCallback adapts the raw response to the Question callback.
		this.api.api.getSurveyQuestion(panelUserId).enqueue(new ModelCallback <>(callback));
	}

	@Override
	public final void submitAnswer(final String panelUserId, final Question question, final BaseApiResult <Void> callback) {
		// The answer is built from the Question by AnswerDTO. An invalid one (a debug question, no
		// choice) is not sent, and the survey moves on. Any response body is ignored through
		// ResponseWrapper.
		final AnswerDTO answer = new AnswerDTO().fromQuestion(question);
		if (!answer.isValid()) {
			callback.onSuccess(null);
			return;
		}
		api.api.postSurveyQuestionAnswer(panelUserId, answer).enqueue(new ResponseWrapper<>(callback));
	}
}
