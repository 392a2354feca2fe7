/*
 * Converts panel-user JSON into a PanelUser model and back, but only a subset of fields moves in
 * either direction. toPanelUser first builds the referral stats, then attaches them along with the
 * identity fields, dates and a point balance. fromPanelUser is static and fromModel delegates to
 * it; it fills only the id, panel id, status and the two dates.
 */
package com.almeren.client.net.dto;

import com.almeren.client.libs.net.dto.DTOModel;
import com.almeren.client.model.PanelUser;

import java.math.BigDecimal;
import java.util.List;

public class PanelUserDTO implements DTOModel {
    private String distributionPlatform;
    private String phone;


    private String thirdPartyIdentifier;
    /**
     * Boxed so that a missing value can be detected; toPanelUser treats null as a zero balance.
     */
    private Double earnings;
    private String transitionPanelUserIdentifier;
    private String referrerPanelUserIdentifier;
    private String panelIdentifier;
    private String identifier;

    private String publisher;

    private String status;
    private long createDate;
    private long lastAwardTimestamp;
    private int incentiveUnits;

    private Integer bonusUnits;
    private Integer incentiveUnits30Days;
    private int withdrawals;

    private String email;
    private String notificationType;

    private long activeDate;

    private long userId;

    private Double earnings30Days;
    private Integer bonusUnits30Days;

    private Long lastPlaceSurveyTimeStamp;

    private int refCountAllDirect;
    private int refCountAllExtended;
    private int refCountDayDirect;
    private int refCountDayExtended;
    private int refCountMonthDirect;
    private int refCountMonthExtended;


    List<AttributeDTO> attribute;

    private BigDecimal refCreditAllDirect;
    private BigDecimal refCreditAllExtended;
    private BigDecimal refCreditDayDirect;
    private BigDecimal refCreditDayExtended;
    private BigDecimal refCreditMonthDirect;
    private BigDecimal refCreditMonthExtended;

    private boolean incentive;
    private Long completionDate;
    
	public PanelUserDTO() {
    }

    @Override public DTOModel fromModel(Object model) {
        return fromPanelUser((PanelUser)model);
    }

    @Override public Object toModel() throws Exception {
        return toPanelUser();
    }

    @SuppressWarnings("WeakerAccess")
    public final PanelUser toPanelUser() {
        // Only the Direct counts and credits are read here, for all-time and month; the Extended
        // and Day fields are not mapped.
        final PanelUser.ReferralStats referralStats = new PanelUser.ReferralStats()
                .setTotalCount(refCountAllDirect)
                .setMonthCount(refCountMonthDirect)
                .setMonthPoints(toIntOrZero(refCreditMonthDirect))
                .setTotalPoints(toIntOrZero(refCreditAllDirect));

        PanelUser model = new PanelUser()
                .setId(this.identifier)
                .setPanelId(this.panelIdentifier)
                .setReferralStats(referralStats)
                .setStatus(this.status)
                .setCreateDate(this.createDate)
                .setActiveDate(this.activeDate);

        // Points are earnings minus withdrawals, rounded down. Earnings of 12.7 with 5 withdrawals
        // give floor(7.7) = 7.0, and a difference of -0.5 floors to -1.0.
        if (this.earnings != null)
            model.setPoints(Math.floor(earnings - withdrawals));
        else
            model.setPoints(0.0);

        return model;
    }

    /**
     * Returns a new DTO whose other fields keep their Java defaults of null, 0 or false.
     */
    public static PanelUserDTO fromPanelUser(PanelUser model) {
        PanelUserDTO result = new PanelUserDTO();


        result.identifier = model.getId();
        result.panelIdentifier = model.getPanelId();

        result.status = model.getStatus();
        result.createDate = model.getCreateDate();
        result.activeDate = model.getActiveDate();



        return result;
    }

    private static int toIntOrZero(BigDecimal bd) {
        // intValue drops the fraction, so a credit of 3.9 becomes 3, and a missing credit becomes
        // 0.
        return bd==null ? 0 : bd.intValue();
    }
}
