/*
 * Serialises a demographic profile to a JSON string, writing only the fields that are set and
 * returning null when none are. The set of fields written, including the nested attribute array,
 * comes from the object's public and private fields.
 */
package com.almeren.client.android;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainDemographic extends Domain {

    public String provider;
    public String ethnicity;
    public String education;
    public String income;
    public String relationshipStatus;
    public Integer children;
    public int age;
    public String locale;
    public Enums.Gender gender;

    private String firstName;
    private String lastName;
    private String zip;
    private List<DomainAttribute> attributes;

    public final String toJson() {
        boolean hasValue = false;
        JSONObject json = new JSONObject();
        try {
            if (provider != null) {
                json.put("provider", provider);
                hasValue = true;
            }
            // An age of zero or less counts as unset and is left out.
            if (age > 0) {
                json.put("age", age);
                hasValue = true;
            }
            if (gender != null) {
                json.put("gender", gender);
                hasValue = true;
            }
            if (firstName != null) {
                json.put("firstName", firstName);
                hasValue = true;
            }
            if (lastName != null) {
                json.put("lastName", lastName);
                hasValue = true;
            }
            if (zip != null) {
                json.put("zip", zip);
                hasValue = true;
            }
            if (education != null) {
                json.put("education", education);
                hasValue = true;
            }
            if (income != null) {
                json.put("income", income);
                hasValue = true;
            }
            if (ethnicity != null) {
                json.put("ethnicity", ethnicity);
                hasValue = true;
            }
            if (relationshipStatus != null) {
                json.put("relationshipStatus", relationshipStatus);
                hasValue = true;
            }
            // A null or negative children count is left out, while zero is written.
            if (children != null && children >= 0) {
                json.put("children", children);
                hasValue = true;
            }
            if (attributes != null) {
                // The key is the singular "attribute" and holds the array built from the attribute
                // list; an empty list is still written.
                json.put("attribute", DomainAttribute.toJsonArray(attributes));
                hasValue = true;
            }
            if (locale != null) {
                json.put("locale", locale);
                hasValue = true;
            }
        } catch (JSONException e) {
            PlacedLogger.error("PlacedAgent", "Failed to convert Demographic to JSON. ", e);
            // return whatever was built before the failure
            hasValue = true;
        }
        // With no field set, the method returns null rather than the text of an empty JSON object.
        return hasValue ? json.toString() : null;
    }
}
