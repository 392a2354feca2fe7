/*
 * Builds the request body for one answered question from a Question model. It records the content
 * of each selected choice and, for custom answers, extra attributes. fromQuestion fills this
 * instance and returns it, and callers then check isValid to decide whether to send it. The answer
 * is invalid when the role starts with "DEBUG-", when no choice is selected, or when a custom
 * choice has empty text. toModel is not supported.
 */
package com.almeren.client.net.dto;

import android.text.TextUtils;

import com.almeren.client.libs.net.dto.DTOModel;
import com.almeren.client.model.Question;
import com.almeren.client.model.QuestionChoice;
import com.almeren.client.util.LicensesLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AnswerDTO implements DTOModel {

	private static final String ATTRIBUTE_TYPE_USER = "USER";
	private static final String ATTRIBUTE_TYPE_NAME = "type";
	private static final String RAW_TEXT_ATTRIBUTE_NAME = "rawText";
	private static final String AUTO_COMPLETE_ID_NAME = "autoCompleteId";
	private static final String AUTO_SOURCE_ATTR_NAME = "autoCompleteSource";

	private String questionIdentifier;
	private List<String> choice;

	/**
	 * Being transient, the flag is left out of serialization. It starts true, and only
	 * fromQuestion clears it.
	 */
	private transient boolean valid = true;

	private String panelUserIdentifier;
	private List<AttributeDTO> attribute;

	// fromModel-type method, but returns this anyway...
	@Override public DTOModel fromModel(Object model) {
		return fromQuestion((Question) model);
	}

	@SuppressWarnings("WeakerAccess")
	public final AnswerDTO fromQuestion(Question q) {
		// This returns before attribute is created, so a debug question leaves choice, attribute
		// and questionIdentifier unset.
		if (q.getRole().startsWith("DEBUG-")) {
			valid = false;
			return this;
		}

		attribute = new ArrayList<>();

		this.questionIdentifier = q.getId();

		Set<QuestionChoice> selectedChoices = q.getSelectedChoices();
        if (selectedChoices == null || selectedChoices.size() == 0) {
            this.valid = false;
            return this;
        }

		this.choice = new ArrayList<>(selectedChoices.size());
		// Each custom choice appends its own type and rawText attributes, so two custom choices
		// produce two pairs in one flat list.
		for (QuestionChoice qc : selectedChoices) {
			this.choice.add(qc.getContent());

			if (qc.isCustomAnswer()) {
				if (TextUtils.isEmpty(qc.getCustomAnswerText())) {
					/**
					 * Not valid -- mark this answer invalid and remove the answer
					 * so, it's not sent to the server
					 */

					valid = false;
					this.choice.clear();
					this.attribute.clear();
					return this;
				}

				attribute.add(new AttributeDTO(ATTRIBUTE_TYPE_NAME, ATTRIBUTE_TYPE_USER));
				attribute.add(new AttributeDTO(RAW_TEXT_ATTRIBUTE_NAME, qc.getCustomAnswerText()));

				// For a SHORT field that has an autocomplete source, the typed text is looked up
				// through LicensesLoader.lookupPlace. The id and source attributes are added only
				// when that lookup returns a non-empty result.
				if (qc.getCustomAnswerFieldType() == QuestionChoice.CustomAnswerFieldType.SHORT &&
						!TextUtils.isEmpty(qc.getAutocompleteSource())) {
					String longToShortEntry = LicensesLoader.lookupPlace(qc.getCustomAnswerText());
					if (!TextUtils.isEmpty(longToShortEntry)) {
						attribute.add(new AttributeDTO(AUTO_COMPLETE_ID_NAME, longToShortEntry));
						attribute.add(new AttributeDTO(AUTO_SOURCE_ATTR_NAME, qc.getAutocompleteSource()));
					}
				}
			}

		}

		return this;
	}



	public final boolean isValid() {
		return valid;
	}

	@Override public Object toModel() throws Exception {
		throw new IllegalStateException("toModel() is not available for Answers");
	}
}
