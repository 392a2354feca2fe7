/*
 * Static checks on sign-up input, plus the rule for choosing one panel user among several matches.
 */
package com.almeren.client.util;

import android.text.TextUtils;
import android.util.Patterns;

import com.almeren.client.model.PanelUser;

import java.util.List;

public final class EmailValidator {

    public static boolean isValidEmail(String email) {
        // The input must not be null; trimming first means surrounding spaces do not fail the
        // pattern match.
        email = email.trim();
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        // At least 8 characters and at least one digit: "abcdefg1" passes, "abcdefgh" does not.
        return password.length() >= 8 && password.matches(".*\\d+.*");
    }

    /**
     * An active user with the earliest active date beats every inactive one; otherwise the
     * inactive user with the earliest create date wins. Ties keep the first in list order, and an
     * empty list gives null.
     */
    public static PanelUser selectPreferredUser(List<PanelUser> matchingUsers) {
        PanelUser activeUser = null;
        PanelUser inactiveUser = null;
        for (PanelUser user : matchingUsers) {
            if (user.isActive()) {
                if (activeUser == null || user.getActiveDate() < activeUser.getActiveDate()) {
                    activeUser = user;
                }
            } else {
                if (inactiveUser == null || user.getCreateDate() < inactiveUser.getCreateDate()) {
                    inactiveUser = user;
                }
            }
        }
        if (activeUser != null) {
            return activeUser;
        } else {
            return inactiveUser;
        }
    }
}
