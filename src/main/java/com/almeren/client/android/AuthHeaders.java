/*
 * Builds authorization header values by putting a fixed scheme word, one space and the token
 * together, formatted with a fixed locale.
 */
package com.almeren.client.android;

import java.util.Locale;

public final class AuthHeaders {

    public static String pfreshHeader(String token) {
        return String.format(Locale.US, "%s %s", "PFRESH", token);
    }

    public static String ptokHeader(String token) {
        return String.format(Locale.US, "%s %s", "PTOK", token);
    }
}
