/*
 * Turns a location into the keys of the 3x3 block of 0.1-degree tiles around it. getTileKeys
 * rounds the location to the nearest tenth of a degree, builds nine neighbour points from it, and
 * formats each one into a key such as tile_476N1223W. Latitudes are clamped at the poles, while
 * longitudes wrap across the antimeridian. A null location throws IllegalArgumentException.
 */
package com.almeren.client.android;

import java.util.ArrayList;
import java.util.List;

class TileUtils {
    public static final String TAG = "by";

    static List<String> getTileKeys(LocationFix source) {
        if (source == null) {
            throw new IllegalArgumentException("must provide a location");
        }

        List<String> keys = new ArrayList<String>();
        List<LocationFix> neighbors = getNeighborLocations(source);
        for (LocationFix neighbor : neighbors) {
            String key = toTileKey(neighbor);
            keys.add(key);
        }

        return keys;
    }

    private static List<LocationFix> getNeighborLocations(LocationFix l) {
        if (l == null) {
            throw new IllegalArgumentException("must provide a location");
        }

        List<LocationFix> neighbors = new ArrayList<LocationFix>();
        // Working in tenths of a degree lets a step of one move one tile; e.g. 47.61 becomes 476.1
        // and rounds to 476.
        double lat = l.latitude * 10;
        double lng = l.longitude * 10;

        double roundLat = Math.round(lat);
        double roundLng = Math.round(lng);

        int[] ns = new int[9];
        int[] ew = new int[9];

        // Get latitude neighbors
        for (int i = 0; i < 9; i++) {
            if (i < 3) {
                ns[i] = (int) roundLat + 1;
            } else if (i > 5) {
                ns[i] = (int) roundLat - 1;
            } else {
                ns[i] = (int) roundLat;
            }

            // capping north and south
            if (ns[i] > 900) {
                ns[i] = 900;
            } else if (ns[i] < -900) {
                ns[i] = -900;
            }
        }

        // Get longitude neighbors
        for (int j = 0; j < 9; j++) {
            // The column is i%3: 0 is west, 1 the centre and 2 east, which pairs with the row
            // above to form the grid.
            if (j % 3 == 2) {
                ew[j] = (int) roundLng + 1;
            } else if (j % 3 == 0) {
                ew[j] = (int) roundLng - 1;
            } else {
                ew[j] = (int) roundLng;
            }

            // Wrap east and west
            if (ew[j] > 1800) {
                ew[j] -= 3600;
            } else if (ew[j] < -1800) {
                ew[j] += 3600;
            }
        }

        // Populate the list
        for (int i = 0; i < 9; i++) {
            LocationFix neighbor = new LocationFix();
            // Dividing by 10.0 gives degrees again, so each neighbour lies on the 0.1-degree grid.
            neighbor.latitude = ns[i] / 10.0;
            neighbor.longitude = ew[i] / 10.0;
            neighbors.add(neighbor);
        }

        return neighbors;
    }

    private static String toTileKey(LocationFix location) {
        if (location == null) {
            throw new IllegalArgumentException("must provide a location");
        }

        double lat = location.latitude * 10;
        double lng = location.longitude * 10;
        // The sign is dropped here and added back as a hemisphere letter below.
        int roundLat = (int) Math.round(Math.abs(lat));
        int roundLng = (int) Math.round(Math.abs(lng));

        String tileLat = Integer.toString(roundLat);
        String tileLng = Integer.toString(roundLng);

        // formatting the latitude by adding leading zeros if needed
        while (tileLat.length() < 3) {
            tileLat = "0" + tileLat;
        }
        // formatting longitude by adding leading zeros if needed
        while (tileLng.length() < 4) {
            tileLng = "0" + tileLng;
        }

        // The letter uses the unrounded value, so -0.04 gives 000S, while exactly 0 gives N or E.
        if (lat < 0) {
            tileLat += "S";
        } else {
            tileLat += "N";
        }
        if (lng < 0) {
            tileLng += "W";
        } else {
            tileLng += "E";
        }

        return "tile_" + tileLat + tileLng;
    }
}
