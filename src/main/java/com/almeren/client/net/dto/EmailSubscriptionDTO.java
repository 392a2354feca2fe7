package com.almeren.client.net.dto;

import com.almeren.client.libs.core.proguard.KeepFields;

/**
 * Holds a marketing-email opt-in flag and a country code, set only through the two-argument
 * constructor. The no-argument constructor leaves both null.
 */
@KeepFields
public class EmailSubscriptionDTO {

    private Boolean marketingEmailOptIn;

    private String countryCode;

    public EmailSubscriptionDTO() {

    }

    public EmailSubscriptionDTO (Boolean marketingEmailOptIn, String countryCode) {
        this.marketingEmailOptIn = marketingEmailOptIn;
        this.countryCode = countryCode;
    }
}
