/*
 * Holds a user's account details as public nullable fields. merge combines a stored account with a
 * newer partial one, such as a server response. It builds a fresh object, field by field, in which
 * any null in the newer account falls back to the original, and it refuses to combine two
 * different real ids.
 */
package com.almeren.client.model;

import java.util.List;

/**
 * Details about a particular user.
 */
public final class UserAccount {
    public Integer id;
    public String identifier;
    public String email;
    public String password;
    public String phone;
    public String firstName;
    public String lastName;
    public String street1;
    public String street2;
    public String city;
    public String state;
    public String zipCode;
    public String mileageNumber;
    public Boolean emailVerified;
    public Boolean emailOptIn;
    public Boolean loggedIn;
    /**
     * Because the field is transient, Gson and Java serialization skip it, so it must be carried
     * across by code such as merge.
     */
    public transient List<PanelUser> panelUsers;

    /**
     * Merges the two given accounts, while ignoring null properties from the newer account.
     * The password is always taken from the original account.
     */
    public static UserAccount merge(UserAccount original, UserAccount newer) {
        // Both arguments must be non-null, because their fields are read. A null or zero id counts
        // as no id, so only two different non-zero ids conflict: original 5 with newer 7 throws,
        // while original 5 with newer 0 or null does not.
        if (original.id != null && original.id != 0 && newer.id != null && newer.id != 0
                && !original.id.equals(newer.id)) {
            throw new IllegalArgumentException(
                    "Overwriting existing user with a different ID is prohibited. "
                            + "Existing ID = " + original.id + ", New ID = " + newer.id);
        }
        UserAccount merged = new UserAccount();
        // For example, original 5 with newer 0 gives 5, and original null with newer 7 gives 7.
        merged.id = newer.id == null || newer.id == 0 ? original.id : newer.id;
        merged.identifier = newer.identifier == null ? original.identifier : newer.identifier;
        merged.email = newer.email == null ? original.email : newer.email;
        merged.password = original.password;
        merged.phone = newer.phone == null ? original.phone : newer.phone;
        merged.firstName = newer.firstName == null ? original.firstName : newer.firstName;
        merged.lastName = newer.lastName == null ? original.lastName : newer.lastName;
        merged.street1 = newer.street1 == null ? original.street1 : newer.street1;
        merged.street2 = newer.street2 == null ? original.street2 : newer.street2;
        merged.city = newer.city == null ? original.city : newer.city;
        merged.state = newer.state == null ? original.state : newer.state;
        merged.zipCode = newer.zipCode == null ? original.zipCode : newer.zipCode;
        merged.mileageNumber = newer.mileageNumber == null ? original.mileageNumber : newer.mileageNumber;
        merged.emailVerified = newer.emailVerified == null ? original.emailVerified : newer.emailVerified;
        merged.emailOptIn = newer.emailOptIn == null ? original.emailOptIn : newer.emailOptIn;
        merged.loggedIn = newer.loggedIn == null ? original.loggedIn : newer.loggedIn;
        // An empty newer list counts as missing, which other fields never do, since they fall back
        // only on null. The chosen list is shared by reference, not copied.
        merged.panelUsers = newer.panelUsers == null || newer.panelUsers.isEmpty() ? original.panelUsers
                : newer.panelUsers;
        return merged;
    }
}
