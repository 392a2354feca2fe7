/*
 * Converts a survey question received from the server into a Question model, while the reverse
 * conversion throws. toQuestion copies the plain fields and sets a location only when its
 * coordinates are not both zero. It then takes the qualifying flag from the attribute list and
 * converts each choice. Last, it appends a short free-text choice when custom answers are allowed
 * but none of the converted choices is one.
 */
package com.almeren.client.net.dto;

import com.google.gson.annotations.SerializedName;
import com.almeren.client.libs.net.dto.DTOModel;
import com.almeren.client.model.Question;
import com.almeren.client.model.QuestionChoice;

import java.util.ArrayList;
import java.util.List;

public class QuestionDTO implements DTOModel {
	private static final String ADHOC_CUSTOM_PROMPT_TEXT = "Enter a different location";
	private static final String QUALIFYING_QUESTION_ATTRIBUTE = "isQualifyingQuestion";

	private String identifier;
	private String type;
	private int index;
	private String status;
	private String description;
	private LocationDTO location;
	private List <QuestionChoiceDTO> questionChoices;
	@SerializedName("attribute")
	private List <AttributeDTO> attributes;
	private String role;
	private String autocompleteSource;
	private Boolean allowCustom;
	private Long expirationDate;
	private String panelId;
	private String panelUserId;

	@Override
	public DTOModel fromModel(final Object model) {
		throw new IllegalStateException("Not Yet Implemented");
	}

	@Override
	public Object toModel() throws Exception {
		return toQuestion();
	}

	public final Question toQuestion() {
		final Question question = new Question()
				.setId(identifier)
				.setType(type)
				.setIndex(index)
				.setStatus(status)
				.setDescription(description)
				.setRole(role)
				.setAutocompleteSource(autocompleteSource)
				.setExpiration(expirationDate)
				.setPanelId(panelId)
				.setPanelUserId(panelUserId);

		// A location at exactly 0,0 counts as absent, but one with a single zero coordinate, such
		// as latitude 0 and longitude 12.5, is still kept.
		if (location != null && !(location.longitude == 0 && location.latitude == 0)) {
			question.setLocation(location.toLocation());
		}

		// Qualifying defaults to false. Only the first attribute named isQualifyingQuestion
		// counts, and only the value "1" sets it true, so "true" leaves it false.
		question.setQualifying(false);
		if (attributes != null) {
			for (final AttributeDTO attr : attributes) {
				if (QUALIFYING_QUESTION_ATTRIBUTE.equals(attr.name)) {
					question.setQualifying("1".equals(attr.value));
					break;
				}
			}
		}

		boolean hasCustomAnswer = false;
		if (questionChoices != null) {
			final List <QuestionChoice> choices = new ArrayList <>(questionChoices.size());

			for (final QuestionChoiceDTO questionChoiceDto : questionChoices) {
				final QuestionChoice choice = questionChoiceDto.toQuestionChoice();
				if (choice.isCustomAnswer()) {
					hasCustomAnswer = true;
				}

				choices.add(choice);
			}

			question.setQuestionChoices(choices);
		}

		// A missing allowCustom is null and counts as false here, and an existing custom choice
		// from the server suppresses the generated one.
		if (Boolean.TRUE.equals(allowCustom) && !hasCustomAnswer) {
			// Add a free-text answer choice when custom answers are allowed but none was supplied
			question.getQuestionChoices().add(
			new QuestionChoice().setAutocompleteSource(autocompleteSource)
					.setCustomAnswer(true)
					.setCustomAnswerFieldType(QuestionChoice.CustomAnswerFieldType.SHORT)
					.setContent(ADHOC_CUSTOM_PROMPT_TEXT)
					.setShowPromptText(true)
					.setQuestionId(question.getId())
			);
		}

		return question;
	}
}
