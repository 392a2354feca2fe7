package com.almeren.client.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The device description sent with a new panelist, a device update and each sync.
 */
public class DomainDevice extends Domain {

    boolean forceUpdate;
    String identifier;
    String identifierType;
    List<DomainAttribute> alternateIdentifiers;
    List<DomainAttribute> traits;
    String carrier;
    String make;
    String model;
    String osName;
    String osVersion;

    /**
     * The list is created on the first add. Until then toJson leaves "alternateIdentifier" out
     * entirely.
     */
    final void addAlternateIdentifier(DomainAttribute identifier) {
        if (alternateIdentifiers == null) {
            alternateIdentifiers = new ArrayList<>();
        }
        alternateIdentifiers.add(identifier);
    }

    final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Null string fields are dropped from the object, because org.json removes a key put with
        // a null value.
        json.put("identifier", identifier);
        json.put("identifierType", identifierType);
        // A null list leaves its key out, while an empty list sends an empty array. The keys are
        // singular on the wire even though the fields are plural.
        if (alternateIdentifiers != null) {
            json.put("alternateIdentifier", DomainAttribute.toJsonArray(alternateIdentifiers));
        }
        if (traits != null) {
            json.put("trait", DomainAttribute.toJsonArray(traits));
        }
        json.put("carrier", carrier);
        json.put("make", make);
        json.put("model", model);
        json.put("osName", osName);
        json.put("osVersion", osVersion);
        return json;
    }
}
