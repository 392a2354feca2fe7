/*
 * Holds a panel member's account record: ids, a status string, creation and activation times,
 * points and referral statistics, all behind chainable setters. Status is a plain string tested
 * against the STATUS_ constants. equals compares id, panel id, status and points, while hashCode
 * uses only the first three. ReferralStats holds referral counts and points and is created on
 * demand by getReferralStats.
 */
package com.almeren.client.model;

import java.io.Serializable;
import java.util.Locale;

public class PanelUser implements Serializable {
    /**
     * Only ACTIVE and INELIGIBLE have test methods here; setStatus accepts any string without
     * checking it against these.
     */
    public static final String STATUS_ACTIVE = "ACTIVE";
    public static final String STATUS_REGISTERED = "REGISTERED";
    public static final String STATUS_DEMOGRAPHIC = "DEMOGRAPHIC";
    public static final String STATUS_INELIGIBLE = "INELIGIBLE";
    /**
     * A fixed serialVersionUID lets Java serialization read instances written by other builds, as
     * long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String panelId;
    private String status;
    private long createDate;
    private long activeDate;
    private double points;
    private ReferralStats referralStats;

    public String getId() {
        return id;
    }

    public PanelUser setId(String id) {
        this.id = id;
        return this;
    }

    public String getPanelId() {
        return panelId;
    }

    public PanelUser setPanelId(String panelId) {
        this.panelId = panelId;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public PanelUser setStatus(String status) {
        this.status = status;
        return this;
    }

    /**
     * Comparing from the constant means a null status gives false rather than an exception.
     */
    public boolean isActive() {
        return STATUS_ACTIVE.equals(this.status);
    }

    public boolean isIneligible() {
        return STATUS_INELIGIBLE.equals(this.status);
    }

    public long getCreateDate() {
        return createDate;
    }

    public PanelUser setCreateDate(long createDate) {
        this.createDate = createDate;
        return this;
    }

    public long getActiveDate() {
        return activeDate;
    }

    public PanelUser setActiveDate(long activeDate) {
        this.activeDate = activeDate;
        return this;
    }

    public double getPoints() {
        return points;
    }

    public PanelUser setPoints(double points) {
        this.points = points;
        return this;
    }

    /**
     * Never returns null: a missing object is replaced by zeroed stats that stay attached, so
     * changes made through the returned object persist. Even after setReferralStats(null), the
     * next call yields fresh empty stats.
     */
    public ReferralStats getReferralStats() {
        if (referralStats == null) referralStats = new ReferralStats();
        return referralStats;
    }

    public PanelUser setReferralStats(ReferralStats referralStats) {
        this.referralStats = referralStats;
        return this;
    }

    @Override
    public String toString() {
        // For id "u1" and panel "p2" this gives "[PanelUser u1, panel:p2]"; null ids print as
        // "null".
        return String.format(Locale.US, "[PanelUser %s, panel:%s]", id, panelId);
    }

    /**
     * createDate, activeDate and referralStats are ignored. Null fields count as equal to null,
     * and points must match exactly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PanelUser)) return false;
        final PanelUser that = (PanelUser) o;
        if (this.getId() != null ? !this.getId().equals(that.getId()) : that.getId() != null) return false;
        if (this.getPanelId() != null ? !this.getPanelId().equals(that.getPanelId()) : that.getPanelId() != null) return false;
        if (this.getPoints() != that.getPoints()) return false;
        if (this.getStatus() != null ? !this.getStatus().equals(that.getStatus()) : that.getStatus() != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = (this.getId() != null ? this.getId().hashCode() : 0);
        result = 31 * result + (this.getPanelId() != null ? this.getPanelId().hashCode() : 0);
        result = 31 * result + (this.getStatus() != null ? this.getStatus().hashCode() : 0);
        return result;
    }

    /**
     * All counts start at 0 and are set only through the chainable setters.
     */
    public static class ReferralStats implements Serializable {
        private static final long serialVersionUID = 1L;
        private int totalPoints;
        private int monthPoints;
        private int weekPoints;
        private int totalCount;
        private int monthCount;

        public int getTotalPoints() {
            return totalPoints;
        }

        public ReferralStats setTotalPoints(int totalPoints) {
            this.totalPoints = totalPoints;
            return this;
        }

        public int getMonthPoints() {
            return monthPoints;
        }

        public ReferralStats setMonthPoints(int monthPoints) {
            this.monthPoints = monthPoints;
            return this;
        }

        public int getWeekPoints() {
            return weekPoints;
        }

        public ReferralStats setWeekPoints(int weekPoints) {
            this.weekPoints = weekPoints;
            return this;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public ReferralStats setTotalCount(int totalCount) {
            this.totalCount = totalCount;
            return this;
        }

        public int getMonthCount() {
            return monthCount;
        }

        public ReferralStats setMonthCount(int monthCount) {
            this.monthCount = monthCount;
            return this;
        }
    }
}
