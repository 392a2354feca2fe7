/*
 * Declares survey data access: loading all questions, loading one question for a panel user and
 * submitting that user's answer, each reporting back through a callback.
 */
package com.almeren.client.util;

import com.almeren.client.libs.net.callback.ApiCallback;
import com.almeren.client.model.Question;
import com.almeren.client.net.callbacks.BaseApiResult;

public interface SurveyRepository {

    void loadQuestions(ApiCallback<Question> callback);

    void submitAnswer(String panelUserId, Question question, BaseApiResult<Void> callback);

    void loadQuestion(String panelUserId, BaseApiResult<Question> callback);
}
