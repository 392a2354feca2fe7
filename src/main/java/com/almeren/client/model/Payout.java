/*
 * Holds one redemption request: the panel user, the prize and its cost, the date, and the contact,
 * mileage and postal fields a prize may ask for. It is a plain data holder whose setters return
 * the instance for chaining. Nothing here checks that fields are filled in or agree with each
 * other.
 */
package com.almeren.client.model;

import java.io.Serializable;

import org.threeten.bp.LocalDate;

public class Payout implements Serializable {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_CHECK = 1;
    public static final int TYPE_PAYPAL = 2;
    public static final int TYPE_PRIZE = 3;
    private String id;
    private String panelId;
    private String panelUserId;
    /**
     * Integer, so it can stay null. It is stored independently of the prize object below, and no
     * code here keeps the two in step.
     */
    private Integer prizeId;
    private Prize prize;
    private int cost;
    /**
     * A ThreeTen backport LocalDate: a calendar date with no time of day or zone.
     */
    private LocalDate date;
    /**
     * Prize's mileageNumberRequired, nameRequired, emailRequired and addressRequired test for the
     * tags that correspond to these groups of fields.
     */
    private String mileageNumber;
    private String email;
    private String firstName;
    private String lastName;
    private String street1;
    private String street2;
    private String city;
    private String state;
    /**
     * Stored as a String, with no format check.
     */
    private String zipCode;

    public String getId() {
        return id;
    }

    public Payout setId(String id) {
        this.id = id;
        return this;
    }

    public String getPanelId() {
        return panelId;
    }

    public Payout setPanelId(String panelId) {
        this.panelId = panelId;
        return this;
    }

    public String getPanelUserId() {
        return panelUserId;
    }

    public Payout setPanelUserId(String panelUserId) {
        this.panelUserId = panelUserId;
        return this;
    }

    public Integer getPrizeId() {
        return prizeId;
    }

    public Payout setPrizeId(Integer prizeId) {
        this.prizeId = prizeId;
        return this;
    }

    public Prize getPrize() {
        return prize;
    }

    public Payout setPrize(Prize prize) {
        this.prize = prize;
        return this;
    }

    public int getCost() {
        return cost;
    }

    public Payout setCost(int cost) {
        this.cost = cost;
        return this;
    }

    public LocalDate getDate() {
        return date;
    }

    public Payout setDate(LocalDate date) {
        this.date = date;
        return this;
    }

    public String getMileageNumber() {
        return mileageNumber;
    }

    public Payout setMileageNumber(String mileageNumber) {
        this.mileageNumber = mileageNumber;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public Payout setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public Payout setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public Payout setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getStreet1() {
        return street1;
    }

    public Payout setStreet1(String street1) {
        this.street1 = street1;
        return this;
    }

    public String getStreet2() {
        return street2;
    }

    public Payout setStreet2(String street2) {
        this.street2 = street2;
        return this;
    }

    public String getCity() {
        return city;
    }

    public Payout setCity(String city) {
        this.city = city;
        return this;
    }

    public String getState() {
        return state;
    }

    public Payout setState(String state) {
        this.state = state;
        return this;
    }

    public String getZipCode() {
        return zipCode;
    }

    public Payout setZipCode(String zipCode) {
        this.zipCode = zipCode;
        return this;
    }
}
