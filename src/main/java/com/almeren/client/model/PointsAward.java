/*
 * Records one points award as an amount, a LocalDate and an integer award type drawn from the
 * AWARD_TYPE constants, which separate usage points from several kinds of bonus.
 */
package com.almeren.client.model;

import org.threeten.bp.LocalDate;

public final class PointsAward {
    /**
     * This constant equals the int default, so an awardType that is never assigned reads as
     * unknown.
     */
    public static final int AWARD_TYPE_UNKNOWN = 0;
    public static final int AWARD_TYPE_USAGE = 1;
    public static final int AWARD_TYPE_BONUS = 2;
    public static final int AWARD_TYPE_BONUS_DIRECT_REFERRAL = 3;
    public static final int AWARD_TYPE_BONUS_SURVEY_QUESTION = 4;
    public static final int AWARD_TYPE_BONUS_SERVICE_LINK = 5;
    public static final int AWARD_TYPE_BONUS_ONE_TIME = 6;
    public static final int AWARD_TYPE_BONUS_ADHOC_QUESTION = 7;
    public static final int AWARD_TYPE_BONUS_SIGN_UP = 8;

    public double points;
    public LocalDate date;
    public int awardType;
}
