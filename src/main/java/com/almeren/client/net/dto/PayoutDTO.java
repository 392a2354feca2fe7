/*
 * Carries a prize payout in both directions. fromPayout fills this DTO from a Payout request and
 * marks it as PRIZE, while toModel builds a Payout from a server record. The two directions touch
 * different fields: id, amount, panelPrizeId and createdDate are read only by toModel, and email
 * and name are set only by fromPayout.
 */
package com.almeren.client.net.dto;

import com.almeren.client.libs.net.dto.DTOModel;
import com.almeren.client.model.Payout;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

public class PayoutDTO implements DTOModel {


    private static final String TYPE_PRIZE = "PRIZE";

    private String id;
    private String panelId;
    private String panelUserId;
    private int amount;

    private String status;
    private String statusText;
    private String type;

    private String frequentFlyerNumber;

    private String name;
    private String street1;
    private String street2;
    private String city;
    private String state;
    private String zip;

    private long createdDate;
    private Long completedDate;
    private String email;
    private Integer panelPrizeId;

    public PayoutDTO() {
    }

    @Override
    public DTOModel fromModel(Object model) {
        return fromPayout((Payout)model);
    }

    @SuppressWarnings("WeakerAccess")
    public final PayoutDTO fromPayout(Payout p) {
        type = TYPE_PRIZE;
        email = p.getEmail();
        frequentFlyerNumber = p.getMileageNumber();
        // First and last names are packed into one field, separated by a colon, so "Ann" and "Lee"
        // become "Ann:Lee".
        name = p.getFirstName() + ':' + p.getLastName();
        street1 = p.getStreet1();
        street2 = p.getStreet2();
        city = p.getCity();
        state = p.getState();
        zip = p.getZipCode();

        return this;
    }

    @Override
    public Object toModel() throws Exception {
        // createdDate is epoch milliseconds turned into a calendar date in the device's default
        // zone, so the same instant can give different dates on devices in different zones.
        return new Payout()
            .setId(this.id)
            .setPanelId(this.panelId)
            .setPanelUserId(this.panelUserId)
            .setCost(this.amount)
            .setPrizeId(this.panelPrizeId)
            .setDate(ZonedDateTime.ofInstant(Instant.ofEpochMilli(this.createdDate), ZoneId.systemDefault()).toLocalDate())
            .setMileageNumber(this.frequentFlyerNumber)
            .setStreet1(this.street1)
            .setStreet2(this.street2)
            .setCity(this.city)
            .setState(this.state)
            .setZipCode(this.zip);
    }
}
