/*
 * Turns one usage record from the server into a PointsAward, while the reverse conversion throws.
 * Points come from the rate and the location hours, and the date is parsed from year-month-day
 * text. The award type text is matched case-insensitively onto the PointsAward constants.
 */
package com.almeren.client.net.dto;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.libs.net.dto.DTOModel;
import com.almeren.client.model.PointsAward;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

public class UsageDTO implements DTOModel {

	private static final String TAG = UsageDTO.class.getSimpleName();

	private int locationHours;
	private int sessionCount;
	private int activityHours;
	private int offlineCheckinCount;
	private int serviceBitmap;

	private int locationCount;
	private double rate;
	private String date;
	private String awardType;
	private String panelId;
	private String panelUserId;

	@Override
	public DTOModel fromModel(final Object obj) {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public Object toModel() throws Exception {
		final PointsAward awardModel = new PointsAward();
		// For example, a rate of 2.5 with 8 location hours gives 20.0 points.
		awardModel.points = rate * locationHours;
		// Text in any other layout makes parse throw, and the exception leaves through toModel's
		// throws clause.
		awardModel.date = LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"));

		// Upper-casing lets "bonus" match BONUS, and a null awardType throws NullPointerException
		// here.
		switch (awardType.toUpperCase()) {
			case "USAGE":
				awardModel.awardType = PointsAward.AWARD_TYPE_USAGE;
				break;
			case "BONUS":
				awardModel.awardType = PointsAward.AWARD_TYPE_BONUS;
				break;
			case "BONUS_DIR_REF":
				awardModel.awardType = PointsAward.AWARD_TYPE_BONUS_DIRECT_REFERRAL;
				break;
			case "BONUS_SURVEY_QUESTION":
				awardModel.awardType = PointsAward.AWARD_TYPE_BONUS_SURVEY_QUESTION;
				break;
			case "BONUS_SERVICE_LINK":
				awardModel.awardType = PointsAward.AWARD_TYPE_BONUS_SERVICE_LINK;
				break;
			case "BONUS_ONE_TIME":
				awardModel.awardType = PointsAward.AWARD_TYPE_BONUS_ONE_TIME;
				break;
			case "BONUS_ADHOC_QUESTION":
				awardModel.awardType = PointsAward.AWARD_TYPE_BONUS_ADHOC_QUESTION;
				break;
			case "BONUS_SIGN_UP":
				awardModel.awardType = PointsAward.AWARD_TYPE_BONUS_SIGN_UP;
				break;
			// An unknown type is only logged, and the award is still returned without its type set
			// here.
			default:
				Crashlytics.log(Log.WARN, TAG, "Unknown award type: " + this.awardType);
		}

		return awardModel;
	}
}
