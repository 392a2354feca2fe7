/*
 * Labels the battery model by platform version: ALBATROSS below Android O (API 26), BOBCAT from O
 * on.
 */
package com.almeren.client.android;

import android.os.Build;

public enum BatteryModel {
    ALBATROSS,
    BOBCAT;

    public static BatteryModel getBatteryModel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return ALBATROSS;
        } else {
            return BOBCAT;
        }
    }

    public final String getSyncName() {
        // For example, BOBCAT gives "android:BOBCAT".
        return "android:" + name();
    }
}
