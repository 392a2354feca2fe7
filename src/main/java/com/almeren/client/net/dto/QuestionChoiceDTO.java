/*
 * Converts one answer-choice JSON record into a QuestionChoice model. The plain fields are copied
 * directly, then each entry of the attribute list sets one custom-answer property: open-field
 * flag, field form, character limit, prompt display or autocomplete source. Conversion from a
 * model throws.
 */
package com.almeren.client.net.dto;

import com.google.gson.annotations.SerializedName;
import com.almeren.client.libs.net.dto.DTOModel;
import com.almeren.client.model.QuestionChoice;

import java.util.List;

class QuestionChoiceDTO implements DTOModel {

    private static final String ATTRIBUTE_FORM = "form";
    private static final String ATTRIBUTE_FORM_LONG = "LONG";
    private static final String ATTRIBUTE_FORM_SHORT = "SHORT";
    private static final String ATTRIBUTE_OPEN_FIELD = "isOpenField";
    private static final String ATTRIBUTE_SHOW_PROMPT = "showPromptText";
    private static final String ATTRIBUTE_CHARACTER_LIMIT = "charLimit";
    private static final String ATTRIBUTE_AUTOCOMPLETE_SOURCE = "autoCompleteSource";

    private String content;

    private String id;
    private int index;

    private boolean isLast;

    private String questionIdentifier;

    @SuppressWarnings("unused")
    private boolean terminateSurvey;

    @SerializedName("attribute")
    private List<AttributeDTO> attributes;

    QuestionChoiceDTO() {
    }

    @Override public Object toModel() throws Exception {
        return toQuestionChoice();
    }

    @SuppressWarnings("WeakerAccess")
    public final QuestionChoice toQuestionChoice() {
        QuestionChoice instance = new QuestionChoice()
                .setContent(this.content)
                .setId(this.id)
                .setIndex(this.index)
                .setLast(this.isLast)
                .setQuestionId(this.questionIdentifier);

        // A null attribute list leaves all five custom-answer properties unset.
        if (attributes != null) {

            for (AttributeDTO attr : attributes) {
                String value = attr.value,
                        name = attr.name;

                // Names match case-sensitively and unknown names are skipped, while a null name
                // throws NullPointerException. A repeated name overwrites the earlier value.
                switch (name) {
                    case ATTRIBUTE_OPEN_FIELD:
                        // parseBoolean ignores case, so "TRUE" gives true, while "yes" or null
                        // gives false.
                        instance.setCustomAnswer(Boolean.parseBoolean(value));
                        break;

                    case ATTRIBUTE_FORM:
                        // Only exactly "LONG" selects LONG; "long", null or any other value gives
                        // SHORT.
                        instance.setCustomAnswerFieldType(ATTRIBUTE_FORM_LONG.equals(value) ?
                                QuestionChoice.CustomAnswerFieldType.LONG : QuestionChoice.CustomAnswerFieldType.SHORT);
                        break;

                    case ATTRIBUTE_CHARACTER_LIMIT:
                        // A non-numeric value such as "abc" throws NumberFormatException, which
                        // escapes toQuestionChoice.
                        instance.setCharacterLimit(Integer.parseInt(value));
                        break;

                    case ATTRIBUTE_SHOW_PROMPT:
                        instance.setShowPromptText(Boolean.parseBoolean(value));
                        break;

                    case ATTRIBUTE_AUTOCOMPLETE_SOURCE:
                        instance.setAutocompleteSource(value);
                        break;
                }
            }
        }

        return instance;
    }

    @Override public DTOModel fromModel(Object model) {
        throw new IllegalStateException("Not Yet Implemented");
    }
}
