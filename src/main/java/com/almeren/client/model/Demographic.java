/*
 * Holds one user's demographic answers behind chainable setters and converts them into a
 * PlacedSdkHelper.PlacedDemographic. Numeric answers use -1 and Entry answers use null to mean
 * unanswered. isDefault tests every answer against those markers, and getDomainDemographic copies
 * only the answered fields, reducing each Entry to its key. Entry pairs a key with a display
 * value, prints as its value and compares by key.
 */
package com.almeren.client.model;

import android.text.TextUtils;

import com.almeren.client.android.Enums;
import com.almeren.client.android.persistent.PlacedSdkHelper;

import java.io.Serializable;
import java.util.Locale;

public class Demographic implements Serializable {
    /**
     * The UNSET markers are what isDefault and getDomainDemographic test against: -1 for the two
     * int answers and null for every Entry answer, which is also what a fresh instance holds.
     */
    public static final int CHILDREN_UNSET = -1;
    public static final Entry GENDER_UNSET = null;
    public static final Entry EDUCATION_UNSET = null;
    public static final Entry RELATIONSHIP_STATUS_UNSET = null;
    public static final Entry ETHNICITY_UNSET = null;
    public static final Entry INCOME_UNSET = null;

    public static final int AGE_UNSET = -1;
    private int age = AGE_UNSET;
    private int children = CHILDREN_UNSET;
    private Entry gender;
    private Entry education;
    private Entry relationshipStatus;
    private Entry ethnicity;
    private Entry income;
    private String provider;
    private Locale locale;

    /**
     * provider and locale are not checked, so an instance with only those two set still counts as
     * default.
     */
    public boolean isDefault() {
        return age == AGE_UNSET
                && children == CHILDREN_UNSET
                && gender == GENDER_UNSET
                && education == EDUCATION_UNSET
                && relationshipStatus == RELATIONSHIP_STATUS_UNSET
                && ethnicity == ETHNICITY_UNSET
                && income == INCOME_UNSET;
    }

    /**
     * Each answered field is copied and each unanswered one is left as the new PlacedDemographic
     * has it. Entries contribute only their key. The gender key must spell an Enums.Gender
     * constant exactly, because valueOf throws IllegalArgumentException for any other name.
     */
    public PlacedSdkHelper.PlacedDemographic getDomainDemographic() {
        PlacedSdkHelper.PlacedDemographic domainDemographic = new PlacedSdkHelper.PlacedDemographic();
        if (age != AGE_UNSET) domainDemographic.age = age;
        if (children != CHILDREN_UNSET) domainDemographic.children = children;
        if (education != EDUCATION_UNSET) domainDemographic.education = education.getKey();
        if (ethnicity != ETHNICITY_UNSET) domainDemographic.ethnicity = ethnicity.getKey();
        if (gender != GENDER_UNSET) domainDemographic.gender = Enums.Gender.valueOf(gender.getKey());
        if (income != INCOME_UNSET) domainDemographic.income = income.getKey();
        if (relationshipStatus != RELATIONSHIP_STATUS_UNSET) domainDemographic.relationshipStatus = relationshipStatus.getKey();
        // provider is copied even when null, unlike the answers above.
        domainDemographic.provider = provider;
        // locale must be set before this is called, since toString is called on it without a null
        // check.
        domainDemographic.locale = locale.toString();
        return domainDemographic;
    }

    public int getAge() {
        return age;
    }

    public Demographic setAge(int age) {
        this.age = age;
        return this;
    }

    public int getChildren() {
        return children;
    }

    /**
     * Number of children.
     */
    public Demographic setChildren(int children) {
        this.children = children;
        return this;
    }

    public Entry getEducation() {
        return education;
    }

    /**
     * Education level.
     * Key value pairs sourced from demographics.json
     */
    public Demographic setEducation(Entry education) {
        this.education = education;
        return this;
    }

    public Entry getEthnicity() {
        return ethnicity;
    }

    /**
     * Ethnicity
     * Key value pairs sourced from demographics.json
     */
    public Demographic setEthnicity(Entry ethnicity) {
        this.ethnicity = ethnicity;
        return this;
    }

    public Entry getGender() {
        return gender;
    }

    /**
     * Gender.
     * Key value pairs sourced from demographics.json
     */
    public Demographic setGender(Entry gender) {
        this.gender = gender;
        return this;
    }

    public Entry getIncome() {
        return income;
    }

    /**
     * Income.
     * Key value pairs sourced from demographics.json
     */
    public Demographic setIncome(Entry income) {
        this.income = income;
        return this;
    }

    public Entry getRelationshipStatus() {
        return relationshipStatus;
    }

    /**
     * Relationship status
     * Key value pairs sourced from demographics.json
     */
    public Demographic setRelationshipStatus(Entry relationshipStatus) {
        this.relationshipStatus = relationshipStatus;
        return this;
    }

    public Demographic setProvider(String provider) {
        this.provider = provider;
        return this;
    }

    public String getProvider() {
        return provider;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Locale for the country and language responses are expected.
     */
    public Demographic setLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    /**
     * One selectable answer: key is the stable code that getDomainDemographic sends on, and value
     * is the text that toString returns.
     */
    public static class Entry implements Serializable {
        private String key;
        private String value;

        public Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Returns the display value, so printing an Entry shows its value and gives null when the
         * value is null.
         */
        @Override
        public String toString() {
            return getValue();
        }

        /**
         * The value is never compared, so two entries with the same key and different values are
         * equal. Against another Entry the keys must match case-sensitively, and two null keys
         * match. Against a String case is ignored, so an entry keyed "SINGLE" equals "single".
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (o == this) return true;
            if (o instanceof Entry) {
                Entry oe = (Entry) o;
                return TextUtils.equals(key, oe.key);
            } else if (o instanceof String) {
                String st = (String) o;
                return st.equalsIgnoreCase(key);
            }
            return false;
        }

        /**
         * From the key alone, as equals compares entries.
         */
        @Override
        public int hashCode() {
            return key == null ? 0 : key.hashCode();
        }
    }
}
