package com.almeren.client.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A name/value pair, sent as {"name": ..., "value": ...}.
 */
public class DomainAttribute extends Domain {

    public String name;
    public String value;

    public DomainAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // In org.json, putting a null value removes the key. So a null name or value leaves that
        // key out of the object.
        json.put("name", name);
        json.put("value", value);
        return json;
    }

    /**
     * The array keeps the order of the list. An empty list gives an empty array.
     */
    static JSONArray toJsonArray(List<DomainAttribute> attributes) throws JSONException {
        JSONArray array = new JSONArray();
        for (DomainAttribute attribute : attributes) {
            array.put(attribute.toJson());
        }
        return array;
    }
}
