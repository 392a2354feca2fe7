/*
 * Holds a latitude/longitude box built from any two opposite corners and tests whether a point
 * falls inside it, with points on the edges counting as inside.
 */
package com.almeren.client.android;

/**
 * The bounding box of a mall, from two opposite corners.
 */
final class MallBounds {
    private final double minLat;
    private final double minLng;
    private final double maxLat;
    private final double maxLng;

    /**
     * Corners may come in either order: (10, 20) and (5, 30) give latitudes 5 to 10 and longitudes
     * 20 to 30.
     */
    MallBounds(double lat0, double lng0, double lat1, double lng1) {
        minLat = Math.min(lat0, lat1);
        maxLat = Math.max(lat0, lat1);
        minLng = Math.min(lng0, lng1);
        maxLng = Math.max(lng0, lng1);
    }

    boolean contains(double lat, double lng) {
        return lat >= minLat && lat <= maxLat && lng >= minLng && lng <= maxLng;
    }
}
