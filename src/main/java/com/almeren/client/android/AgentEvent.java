/*
 * Holds one agent event and turns a list of them into the JSON array sent in a sync, one object
 * per event in list order.
 */
package com.almeren.client.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One agent event as stored in the event table and sent in a sync.
 */
public class AgentEvent {

    /**
     * Package-private fields filled and read by the agent code in this package.
     */
    String appKey;
    String eventRole;
    String eventType;
    long timeInMillis;
    List<DomainAttribute> attributes;

    static JSONArray toJsonArray(List<AgentEvent> events) throws JSONException {
        JSONArray array = new JSONArray();
        for (AgentEvent event : events) {
            JSONObject json = new JSONObject();
            json.put("appKey", event.appKey);
            json.put("eventRole", event.eventRole);
            json.put("eventType", event.eventType);
            // The event time goes out under the key "time" as milliseconds.
            json.put("time", event.timeInMillis);
            // Events without attributes omit the "attribute" key instead of sending an empty
            // array.
            if (event.attributes != null) {
                json.put("attribute", DomainAttribute.toJsonArray(event.attributes));
            }
            array.put(json);
        }
        return array;
    }
}
