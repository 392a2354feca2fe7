/*
 * A serializable latitude/longitude pair with chaining setters; both values are 0 until set.
 */
package com.almeren.client.model;

import java.io.Serializable;

/**
 * A coordinate pair of a survey question. 0,0 is read as no location.
 */
public class Location implements Serializable {
    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    /**
     * Returns this so that setLatitude and setLongitude can be chained on one new Location.
     */
    public Location setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public double getLongitude() {
        return longitude;
    }

    public Location setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }
}
