package com.almeren.client.android;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONException;

/**
 * The event table of DbAdapter.
 */
final class EventTable extends DataTable {

    EventTable(Context context, String authoritySuffix, String mimeVendor) {
        super(context, authoritySuffix, mimeVendor, "event");
    }

    /**
     * The agent has no subject, session or page view of its own, so those NOT NULL columns get
     * empty strings. The attributes are stored as their JSON text.
     */
    final ContentValues toContentValues(AgentEvent event) {
        ContentValues values = new ContentValues();
        // A null app key is stored as an empty string as well.
        values.put("app_key", event.appKey == null ? "" : event.appKey);
        values.put("subject_key", "");
        values.put("session_key", "");
        values.put("pageview_key", "");
        values.put("event_role", event.eventRole);
        values.put("event_type", event.eventType);
        // Null attributes leave the column unset, and a JSON failure stores NULL. Both read back
        // as null attributes at sync.
        if (event.attributes != null) {
            try {
                values.put("attribute", DomainAttribute.toJsonArray(event.attributes).toString());
            } catch (JSONException e) {
                values.putNull("attribute");
            }
        }
        values.put("time", event.timeInMillis);
        return values;
    }
}
