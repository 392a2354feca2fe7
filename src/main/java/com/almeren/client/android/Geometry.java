/*
 * Builds a list of polygons from GeoJSON feature collection strings, keeping each polygon's outer
 * ring as an array of latitude, longitude pairs. fromGeoJson creates an empty instance and feeds
 * every string through the parser. The parser adds one entry per Polygon and one per member of a
 * MultiPolygon. Equality compares the polygons point by point.
 */
package com.almeren.client.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable geometry object.
 *
 */
class Geometry implements Serializable {

    private static final long serialVersionUID = 1;
    /* A list of polygon points */
    private final List<double[][]> geometry;

    /**
     * Create a Geometry object from a series of GeoJSON feature collections
     * holding 'Polygon' and 'MultiPolygon' geometries.
     */
    static Geometry fromGeoJson(List<String> geoJson) {
        // Null or empty input, or any malformed string, yields null rather than a partial
        // geometry.
        if (geoJson == null || geoJson.size() == 0) {
            return null;
        }
        try {
            final Geometry geometry = new Geometry();
            for (String geoJsonPolygon : geoJson) {
                geometry.parseFeatureCollection(new JSONObject(geoJsonPolygon));
            }
            return geometry;
        } catch (final JSONException e) {
            return null;
        }
    }

    private Geometry() {
        super();
        geometry = new ArrayList<>(10);
    }

    public List<double[][]> getPoints() {
        // Read-only view over the internal list. The point arrays inside are the same arrays this
        // geometry holds.
        return Collections.unmodifiableList(geometry);
    }

    private void parseFeatureCollection(JSONObject featureCollection) throws JSONException {
        // A top-level type other than FeatureCollection is skipped silently. So are features of
        // any other geometry type.
        if ("FeatureCollection".equalsIgnoreCase(featureCollection.getString("type"))) {
            final JSONArray features = featureCollection.getJSONArray("features");
            final int fLength = features.length();
            for (int i=0; i < fLength; i++) {
                final JSONObject feature = features.getJSONObject(i);
                final JSONObject fGeometry = feature.getJSONObject("geometry");
                final String type = fGeometry.getString("type");
                final JSONArray coordinates = fGeometry.getJSONArray("coordinates");
                if ("Polygon".equalsIgnoreCase(type)) {
                    addPolygon(coordinates);
                } else if ("MultiPolygon".equalsIgnoreCase(type)) {
                    // Each MultiPolygon member has the same layout as a Polygon's coordinates, so
                    // it goes through addPolygon unchanged.
                    final int pLength = coordinates.length();
                    for (int j=0; j < pLength; j++) {
                        addPolygon(coordinates.getJSONArray(j));
                    }
                }
            }
        }
    }

    private void addPolygon(JSONArray coordinates) throws JSONException {
        final JSONArray first = coordinates.getJSONArray(0); // the points of the polygon are in the first array
        final double[][] result = new double[first.length()][2];
        // the point need to be flipped after being pulled out.
        for (int i = 0; i < result.length; i++) {
            final JSONArray coord = first.getJSONArray(i);
            // GeoJSON stores longitude first, so a coordinate [-122.4, 37.7] becomes {37.7,
            // -122.4}. Rings after the first, such as holes, are not read.
            result[i][0] = coord.getDouble(1);
            result[i][1] = coord.getDouble(0);
        }
        geometry.add(result);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof Geometry)) { // Checks for null implicitly
            return false;
        }

        Geometry other = (Geometry) obj;
        List<double[][]> otherPoints = other.getPoints();
        List<double[][]> thisPoints = this.getPoints();
        if (otherPoints == null && thisPoints == null) {
            return true;
        } else if (otherPoints == null || thisPoints == null) {
            return false;
        } else if (otherPoints.size() != thisPoints.size()) {
            return false;
        }

        for (int i = 0; i < otherPoints.size(); i++) {
            // Polygons are compared in order, so the same polygons in another order are not equal.
            // Values are compared with !=, so a NaN coordinate never matches itself.
            if (otherPoints.get(i).length != thisPoints.get(i).length) {
                return false;
            }
            for (int j = 0; j < otherPoints.get(i).length; j++) {
                for (int k = 0; k < otherPoints.get(i)[j].length; k++) {
                    if (otherPoints.get(i)[j][k] != thisPoints.get(i)[j][k]) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
}
