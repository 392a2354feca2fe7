/*
 * Maps the panel JSON, whose questions arrive under the "question" key, into a Panel model,
 * renaming fields such as copyTitle to name and isSurveyEnabled to enabled. toPanel does the work
 * and toModel delegates to it, while each question is converted by its own QuestionDTO.toQuestion.
 * The reverse mapping throws.
 */
package com.almeren.client.net.dto;

import com.google.gson.annotations.SerializedName;
import com.almeren.client.libs.net.dto.DTOModel;
import com.almeren.client.model.Panel;
import com.almeren.client.model.Question;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PanelDTO implements DTOModel {

	private String identifier;
	private String copyTitle;
	private String company;
	private String copyDescription;
	private boolean demographicsRequired;
	private boolean enableFacebookSharing;
	/**
	 * Milliseconds since the epoch, which toPanel wraps in a Date, so a value of 0 becomes the
	 * epoch itself.
	 */
	private long endDate;

	private boolean incentiveEnabled;
	private boolean showIncentiveDescription;
	private boolean showIncentiveValue;
	private String incentiveDescription;
	private String incentiveValue;
	private String incentiveType;

	private boolean isSurveyEnabled;
	private boolean isReferralEnabled;

	private String logoUri;

	private String messageUpdate;

	private String panelType;
	/**
	 * Boxed so that it can stay null; it is copied to the model as is.
	 */
	private Double rate;
	private int requiredDays;



	@SerializedName("question")
	private List<QuestionDTO> questions;


	public PanelDTO() {
	}

	@Override public Object toModel() throws Exception {
		return toPanel();
	}

	@SuppressWarnings("WeakerAccess")
	public final Panel toPanel() {
		Panel p = new Panel();
		p.id = identifier;

		p.name = copyTitle;
		p.company = company;
		p.description = copyDescription;

		p.demographicsRequired = demographicsRequired;
		p.facebookSharingEnabled = enableFacebookSharing;
		p.endDate = new Date(endDate);


		p.incentiveEnabled = incentiveEnabled;
		p.showIncentiveDescription = showIncentiveDescription;
		p.showIncentiveValue = showIncentiveValue;
		p.incentiveDescription = incentiveDescription;
		p.incentiveValue = incentiveValue;

		p.referralEnabled = isReferralEnabled;
		p.enabled = isSurveyEnabled;

		p.logoUri = logoUri;

		p.messageUpdate = messageUpdate;

		p.type = panelType;
		p.rate = rate;
		p.requiredDays = requiredDays;

		// A null or empty question list leaves p.questions untouched instead of assigning an empty
		// list.
		if (questions != null && questions.size() > 0) {
			ArrayList<Question> qs = new ArrayList<>(questions.size());
			for (QuestionDTO q : questions)
				qs.add(q.toQuestion());
			p.questions = qs;
		}

		return p;
	}


	@Override public DTOModel fromModel(Object model) {
		throw new IllegalStateException("Not Yet Implemented");
	}
}
