/*
 * Describes one panel as a plain data holder of public fields, covering its dates, logo, incentive
 * and referral settings, and its questions. Identity rests only on id: two Panel objects with the
 * same id are treated as one in sets and maps, even when every other field differs.
 */
package com.almeren.client.model;

import android.text.TextUtils;

import java.util.Date;
import java.util.List;

public final class Panel {
    public String id;
    public String company;
    public boolean enabled;
    public String name;
    public String description;
    public Date endDate;
    public String logoUri;
    public String type;
    public Double rate;
    public boolean demographicsRequired;
    public boolean showIncentiveDescription;
    public String incentiveDescription;
    public boolean showIncentiveValue;
    public String incentiveValue;
    public boolean referralEnabled;
    public boolean incentiveEnabled;
    private String incentiveType;
    public boolean facebookSharingEnabled;
    public int requiredDays;

    public String messageUpdate;

    public List<Question> questions;

    /**
     * Panels are equal when their ids are equal, and hash by id alike.
     */
    @Override
    public final boolean equals(Object o) {
        return o instanceof Panel && TextUtils.equals(id, ((Panel)o).id);
    }

    @Override
    public final int hashCode() {
        // This matches equals, where TextUtils.equals treats two null ids as equal, so such panels
        // also share hash 0.
        return id == null ? 0 : id.hashCode();
    }
}
