/*
 * Formats epoch milliseconds as date and time in the default locale's medium style and the default
 * time zone.
 */
package com.almeren.client.android;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatUtil {

    public static String formatDateTime(long time) {
        Date date = new Date(time);

        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
        return dateFormat.format(date);
    }
}
