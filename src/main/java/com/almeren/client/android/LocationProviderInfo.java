package com.almeren.client.android;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

/**
 * The location table of DbAdapter.
 */
final class LocationProviderInfo extends DataTable {

    LocationProviderInfo(Context context, String authoritySuffix, String mimeVendor) {
        super(context, authoritySuffix, mimeVendor, "location");
    }

    /**
     * time here is the Location's own fix time, unlike LocationFix.fromLocation. sync reads these
     * rows back by the same column names.
     */
    final ContentValues toContentValues(Location location, String source) {
        ContentValues values = new ContentValues();
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        values.put("bearing", location.getBearing());
        values.put("accuracy", location.getAccuracy());
        values.put("speed", location.getSpeed());
        values.put("provider", location.getProvider());
        values.put("source", source);
        values.put("altitude", location.getAltitude());
        values.put("time", location.getTime());
        return values;
    }
}
