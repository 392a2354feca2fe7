/*
 * Models one answer choice of a question, as a serializable bean whose setters return the same
 * instance for chaining. A choice is either fixed content or a custom answer typed by the user,
 * with a field type, a character limit and an optional autocomplete source. toString picks
 * whichever text applies, so the object can be shown directly as a label.
 */
package com.almeren.client.model;

import java.io.Serializable;

public class QuestionChoice implements Serializable {

    public String getContent() {
        return content;
    }

    /**
     * Each setter returns this, so a choice can be built in one chained expression such as new
     * QuestionChoice().setId(id).setIndex(0).
     */
    public QuestionChoice setContent(String content) {
        this.content = content;
        return this;
    }

    public String getId() {
        return id;
    }

    public QuestionChoice setId(String id) {
        this.id = id;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public QuestionChoice setIndex(int index) {
        this.index = index;
        return this;
    }

    public boolean isLast() {
        return last;
    }

    public QuestionChoice setLast(boolean last) {
        this.last = last;
        return this;
    }

    public String getQuestionId() {
        return questionId;
    }

    public QuestionChoice setQuestionId(String questionId) {
        this.questionId = questionId;
        return this;
    }

    public boolean isTerminateSurvey() {
        return terminateSurvey;
    }

    public QuestionChoice setTerminateSurvey(boolean terminateSurvey) {
        this.terminateSurvey = terminateSurvey;
        return this;
    }

    public boolean isShowPromptText() {
        return showPromptText;
    }

    public QuestionChoice setShowPromptText(boolean showPromptText) {
        this.showPromptText = showPromptText;
        return this;
    }

    public boolean isCustomAnswer() {
        return customAnswer;
    }

    public QuestionChoice setCustomAnswer(boolean customAnswer) {
        this.customAnswer = customAnswer;
        return this;
    }

    public CustomAnswerFieldType getCustomAnswerFieldType() {
        return customAnswerFieldType;
    }

    public QuestionChoice setCustomAnswerFieldType(CustomAnswerFieldType customAnswerFieldType) {
        this.customAnswerFieldType = customAnswerFieldType;
        return this;
    }

    public int getCharacterLimit() {
        return characterLimit;
    }

    public QuestionChoice setCharacterLimit(int characterLimit) {
        this.characterLimit = characterLimit;
        return this;
    }

    public String getAutocompleteSource() {
        return autocompleteSource;
    }

    public QuestionChoice setAutocompleteSource(String autocompleteSource) {
        this.autocompleteSource = autocompleteSource;
        return this;
    }

    public String getCustomAnswerText() {
        return customAnswerText;
    }

    public QuestionChoice setCustomAnswerText(String customAnswerText) {
        this.customAnswerText = customAnswerText;
        return this;
    }

    /**
     * This is null-safe: the literal is the receiver, so a null autocompleteSource gives false
     * instead of throwing, and only an exact, case-sensitive PLACES matches.
     */
    public boolean usePlacesAutocompleteSource() {
        return "PLACES".equals(autocompleteSource);
    }

    /**
     * For a custom answer this returns the user's typed text, which is null until
     * setCustomAnswerText is called; otherwise it returns the fixed content.
     */
    @Override
    public String toString() {
        if (isCustomAnswer()) {
            return customAnswerText;
        } else {
            return content;
        }
    }

    /**
     * Changing this value makes streams written with the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2L;

    /**
     * This selects between a short and a long free-text field for a custom answer.
     */
    public enum CustomAnswerFieldType {
        SHORT,
        LONG
    }

    private String id;
    private String content;
    private int index;
    private boolean last;
    private String questionId;
    private boolean terminateSurvey;
    private boolean showPromptText;
    private boolean customAnswer;
    private int characterLimit;
    private String customAnswerText;
    private CustomAnswerFieldType customAnswerFieldType;
    private String autocompleteSource;
}
