/*
 * Finds the zone centroids and mall bounding boxes for the map tiles around a location fix. Each
 * tile's JSON is read from a disk cache or downloaded from a base URL, then parsed. Subclasses
 * supply the source fix, cache directory, radius and zone. fetchCentroids and fetchMalls walk the
 * tile keys from TileUtils and keep their result in a field, so later calls reuse it. Downloads
 * are written to the cache under the lowercased tile key, so a tile fetched for centroids is read
 * from the cache when malls are fetched. A connection timeout ends the current pass early.
 */
package com.almeren.client.android;

import com.jakewharton.disklrucache.DiskLruCache;
import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zone provider that is based on centroids of determined
 * zones.
 */

@SuppressWarnings("WeakerAccess")
abstract class ZoneProvider {

    /**
     * Unchecked wrapper that lets a SocketTimeoutException leave downloadZone, which declares no
     * checked exceptions. It stops the tile loops, which catch only this type.
     */
    static class SocketTimeoutRuntimeException extends RuntimeException {
        SocketTimeoutRuntimeException(String detailMessage, SocketTimeoutException cause) {
            super(detailMessage, cause);
        }
    }

    private static final String TAG = ZoneProvider.class.getSimpleName();


    /**
     * Stored results of fetchMalls and fetchCentroids. Null means not built yet; an empty list
     * means a finished pass that found nothing.
     */
    protected List<MallBounds> malls;
    protected List<double[]> centroids;

    /**
     * Fix whose tiles are fetched. While it is null, both fetch methods return null without
     * calling onFetchStart.
     */
    protected LocationFix source;


    /**
     * Opened lazily by diskCache(). It stays null after a failed open, so the next access tries
     * again.
     */
    DiskLruCache diskCache = null;

    /**
     * The base URL of the zone tiles, the setting R.string.zone_tile_url.
     */
    String tileUrl;

    public ZoneProvider() { }

    public abstract double getRadius();

    public abstract Zone getZone();

    /**
     * Consulted by downloadZone only after a failed download. The base returns 0, which is never
     * more than the limit of 5, so without an override a failed tile is never cached as empty and
     * is requested again on each pass.
     */
    protected int getRetryCount(String tileKey) {
        return 0;
    }

    /**
     * Get the zone centroids for the tiles of the last location provided.
     * Cached tiles are read from the disk cache; other tiles are only
     * downloaded when {@code download} is true.
     *
     * @return List of centroids within this zone. If null, there is no source.
     */
    public final List<double[]> fetchCentroids(boolean download) {

        // With no source there is nothing to look up, so callers get null rather than an empty
        // list.
        if (source == null) {
            return null;
        }

        // The hook runs on every call that has a source, including calls answered from the stored
        // list.
        onFetchStart();

        // Tiles are walked only while the field is null, and the result, even a partial one, is
        // then returned by every later call. A pass made with download false therefore stays
        // stored, and a later call with download true returns it without downloading.
        if (this.centroids == null) {

            List<double[]> result = new ArrayList<>();

            try {

                for (String tile : TileUtils.getTileKeys(source)) {

                    if (!isZoneCached(tile)) {
                        // An uncached tile with downloads off adds no entries.
                        if (!download) {
                            result.addAll(new ArrayList<double[]>());
                            continue;
                        }
                        EventLogger.logEvent("zone_s3", tile);
                        // Null after a failed download below the retry limit; empty JSON for 403,
                        // 404 or exhausted retries, which parses to no centroids. It may also
                        // throw the timeout wrapper.
                        JSONObject centroidJson = downloadZone(tile);
                        if (centroidJson == null) {
                            result.addAll(new ArrayList<double[]>());
                        } else {
                            result.addAll(parseCentroids(centroidJson));
                        }
                    } else {
                        EventLogger.logEvent("zone_cache", tile);

                        // Can be null if the entry was evicted after the lookup, or if its text
                        // does not parse; the tile then adds nothing.
                        JSONObject centroidJson = readZoneFromCache(tile);
                        if (centroidJson == null) {
                            result.addAll(new ArrayList<double[]>());
                        } else {
                            result.addAll(parseCentroids(centroidJson));
                        }
                    }
                }
            } catch (SocketTimeoutRuntimeException e) {
                // Tiles already handled stay in the result. The remaining tiles are skipped, and
                // because the result is stored below, later calls do not retry them.
                PlacedLogger.debugQuiet(TAG, "connection timeout downloading a tile");
                EventLogger.logEventAlways("tile_download_failure", "connection timeout reached. stopping further tiles in this pass");
            }
            this.centroids = result;
        }

        return this.centroids;
    }


    /**
     * Get the malls for the tiles of the last location provided.
     *
     * @return List of malls within this zone. If null, there is no source. If empty, then
     * there are no malls
     */
    public final List<MallBounds> fetchMalls() {


        if(source == null) {
            return null;
        }

        onFetchStart();

        // Logs true when this call will walk the tiles and false when it returns the stored list.
        PlacedLogger.debug(TAG, "zone_s3",
                String.format(Locale.US, "%b", (this.malls == null)));



        // Same one-time build as fetchCentroids, except that uncached tiles are always downloaded.
        if (this.malls == null) {

            List<MallBounds> result = new ArrayList<>();

            try {

                for (String tile : TileUtils.getTileKeys(source)) {
                    if (!isZoneCached(tile)) {
                        EventLogger.logEvent("zone_s3", tile);
                        JSONObject zoneJson = downloadZone(tile);
                        if (zoneJson == null) {
                            result.addAll(new ArrayList<MallBounds>());
                        } else {
                            result.addAll(parseMalls(zoneJson));
                        }
                    } else {
                        EventLogger.logEvent("zone_cache", tile);

                        JSONObject zoneJson = readZoneFromCache(tile);
                        if (zoneJson == null) {
                            result.addAll(new ArrayList<MallBounds>());
                        } else {
                            result.addAll(parseMalls(zoneJson));
                        }
                    }
                }
            } catch (SocketTimeoutRuntimeException e) {
                PlacedLogger.debugQuiet(TAG, "connection timeout downloading a tile");
                EventLogger.logEventAlways("tile_download_failure", "connection timeout reached. stopping further tiles in this pass");
            }
            this.malls = result;

            // Reached only on the pass that builds the list, including one cut short by a timeout.
            PlacedLogger.debug(TAG, "number of malls: ", String.format(Locale.US, "%d", this.malls.size()));
        }

        return malls;
    }


    public abstract LocationFix getSource();

    public abstract void setRadius(double meters);

    public abstract void setZone(Zone zone);

    public abstract void setSource(LocationFix source);

    public abstract void setFallbackSource(LocationFix source);

    public abstract LocationFix getFallbackSource();

    protected void onFetchStart() { }

    public abstract File getCacheDir();


    /**
     * Opens the cache on first use with app version 1, one value per entry (always index 0), and
     * at most 1,000,000 bytes, beyond which DiskLruCache evicts the least recently used entries.
     * On IOException it returns null; callers then treat no tile as cached and skip writing, so
     * every tile is downloaded.
     */
    private DiskLruCache diskCache() {
        if (diskCache == null) {
            try {
                diskCache = DiskLruCache.open(getCacheDir(), 1, 1, 1000000L);
            } catch (IOException e) {

                PlacedLogger.wtf(TAG, "Unable to get DiskLruCache instance");
                return null;
            }
        }
        return diskCache;
    }

    /**
     * Expects {"zones":{"centroids":[[a,b],...]}} and keeps the first two numbers of each pair;
     * for example, [[40.7,-74.0]] gives one array {40.7, -74.0}. A malformed pair is logged and
     * skipped. A missing key, as in a cached "{}", yields an empty list.
     */
    private static List<double[]> parseCentroids(JSONObject centroidsJson) {

        List<double[]> result = new ArrayList<>();

        try {

            JSONObject zonesJson = centroidsJson.getJSONObject("zones");

            JSONArray centroidArray = zonesJson.getJSONArray("centroids");

            for (int i = 0; i < centroidArray.length(); i++) {
                try {
                    JSONArray centroidJson = centroidArray.getJSONArray(i);
                    result.add(new double[]{centroidJson.getDouble(0), centroidJson.getDouble(1)});
                } catch (JSONException e) {
                    PlacedLogger.error(TAG, "Could not parse zone centroid", e);
                }
            }
        } catch (JSONException e) {
            PlacedLogger.info(TAG, "Could not parse zone json");
        } catch (NullPointerException npe) {
            PlacedLogger.debug(TAG, "No json to parse");
        }

        return result;
    }

    /**
     * Expects {"malls":[{"bbox":[[lat0,lng0],[lat1,lng1]]},...]} and builds a MallBounds from the
     * two corners in the order given, with no ordering check. A bad entry is logged and skipped; a
     * missing "malls" key yields an empty list.
     */
    private static List<MallBounds> parseMalls(JSONObject mallJson) {

        List<MallBounds> result = new ArrayList<MallBounds>();

        try {
            JSONArray mallsJson = mallJson.getJSONArray("malls");

            for (int i = 0; i < mallsJson.length(); i++) {

                try {

                    JSONObject object = mallsJson.getJSONObject(i);

                    JSONArray bb = object.getJSONArray("bbox");

                    JSONArray corner1 = bb.getJSONArray(0);
                    JSONArray corner2 = bb.getJSONArray(1);


                    double lat0 = corner1.getDouble(0);
                    double lng0 = corner1.getDouble(1);

                    double lat1 = corner2.getDouble(0);
                    double lng1 = corner2.getDouble(1);

                    result.add(new MallBounds(lat0, lng0, lat1, lng1));

                } catch (JSONException e) {
                    PlacedLogger.error(TAG, "Could not parse mall details", e);
                }
            }

        } catch (JSONException e) {
            PlacedLogger.info(TAG, "Could not parse malls");
        } catch (NullPointerException npe) {
            PlacedLogger.debug(TAG, "No json to parse");
        }

        return result;
    }


    /**
     * Returns the parsed tile or null. A 200 body that parses is cached. A 403 or 404 is cached as
     * "{}" so the tile is not requested again. Other failures return null and are cached only past
     * the retry limit. A timeout is thrown to the caller.
     */
    private JSONObject downloadZone(String tile) {

        // Plain concatenation with no separator added, so tileUrl must already end with whatever
        // the tile key needs in front of it.
        String url = tileUrl + tile;
        PlacedLogger.debug(TAG, "S3 path: ", url);

        StringBuilder builder = new StringBuilder();
        HttpURLConnection c = null;
        SocketTimeoutRuntimeException exceptionToThrow = null;
        // Set when the download or the conversion to json did not succeed
        boolean failed = false;
        try {

            // This sets a process-wide system property, so keep-alive is off for every
            // HttpURLConnection opened afterwards, not just this one.
            System.setProperty("http.keepAlive", "false");

            c = (HttpURLConnection) new URL(url).openConnection();
            // Allows 30 seconds each for connecting and reading; hitting either limit raises the
            // SocketTimeoutException handled below.
            c.setConnectTimeout(30 * 1000);
            c.setReadTimeout(30 * 1000);
            c.setRequestMethod("GET");
            c.connect();

            int status = c.getResponseCode();

            // Only 200 yields a body. 403 and 404 become FileNotFoundException so they take the
            // cache-as-empty path; any other status takes the generic failure path.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    //Process Json return
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    String line;
                    // readLine drops line breaks, which the JSON parse below does not need.
                    while ((line = br.readLine()) != null) {
                        builder.append(line);
                    }
                    br.close();
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN: {
                    //Problem getting file
                    throw new FileNotFoundException("File not found: " + status);
                }
                case HttpURLConnection.HTTP_NOT_FOUND: {
                    //Problem getting file
                    throw new FileNotFoundException("File not found: " + status);
                }
                default:
                    throw new Exception("Response Code " + status);
            }

        } catch (SocketTimeoutException e) {
            // The timeout is reported now but thrown only after the retry check, and before the
            // cache write, so a timed-out tile is not cached even past the retry limit.
            reportFailure(e.getMessage(), e.getClass().getSimpleName(), tile, url);
            exceptionToThrow = new SocketTimeoutRuntimeException("Timeout Reached for " + tile, e);
            failed = true;
        } catch (FileNotFoundException e) {
            PlacedLogger.errorPair(TAG, "File not found: ", tile, e);
            reportFailure(e.getMessage(), e.getClass().getSimpleName(), tile, url);
            // Missing or forbidden tile: "{}" with failed left false, so it parses to an empty
            // object and is cached, and isZoneCached finds it on later passes.
            builder = new StringBuilder("{}");
        } catch (Exception e) {
            PlacedLogger.errorPair(TAG, "Error to download file", tile, e);
            reportFailure(e.getMessage(), e.getClass().getSimpleName(), tile, url);
            failed = true;
        } finally {
            // Disconnects on every path, including the ones that throw.
            if (c != null) {
                c.disconnect();
            }
        }


        JSONObject zoneJson = null;
        try {
            //Attempt to convert to valid Json
            if (!failed) {
                // A 200 body that is not valid JSON also counts as a failure.
                zoneJson = new JSONObject(builder.toString());
            }

        } catch (JSONException e) {
            PlacedLogger.errorPair(TAG, "Error JSON Exception Unable to retrieve file: ", url, e);
            reportFailure(e.getMessage(), e.getClass().getSimpleName(), tile, url);
            failed = true;
        }

        /*
         * Once the retry count for this tile exceeds 5, an empty json is used and cached instead.
         */
        if (failed) {
            // Example: if an override returns 6, the tile gets "{}" cached, like a 404. If it
            // returns 5 or less, this method returns null and the tile stays uncached.
            int retryCount = getRetryCount(tile);
            if (retryCount > 5) {
                builder = new StringBuilder("{}");
                zoneJson = new JSONObject();
                PlacedLogger.debug(TAG, "Storing empty file, No data found for: ", tile);


                reportFailure("Max retries reached. Caching empty data", "retry count "
                        + String.valueOf(retryCount), tile, url);

            }
        }


        // Ends the caller's tile loop; the nested try blocks there do not catch it.
        if (exceptionToThrow != null) {
            throw exceptionToThrow;
        }

        // Attempt to add to zone cache; a failed tile is not cached until the retry limit above
        // swaps in empty data.
        if (zoneJson != null) {
            // builder holds either the fetched body or "{}", and this exact text is what
            // readZoneFromCache later parses.
            String placesJsonFile = builder.toString();
            DiskLruCache.Editor editor = null;
            if (diskCache() != null) {
                try {
                    // edit returns null while another editor holds this key; the write is then
                    // skipped and the tile stays uncached.
                    editor = diskCache().edit(tile.toLowerCase(Locale.US));
                    if (editor != null) {
                        BufferedOutputStream outputStream = new BufferedOutputStream(editor.newOutputStream(0));
                        outputStream.write(placesJsonFile.getBytes());
                        outputStream.close();
                        // commit publishes the entry, and flush writes the cache journal so the
                        // entry is recorded on disk.
                        editor.commit();
                        diskCache().flush();
                        PlacedLogger.debug(TAG, "zone put in cache ", tile);
                    }
                } catch (IOException e) {
                    PlacedLogger.errorPair(TAG, "Error putting zone in cache ", tile, e);
                    //Try to abort (invalidate) editing this key
                    if (editor != null) {
                        try {
                            editor.abortUnlessCommitted();
                        } catch (Exception ex) {
                            // This RuntimeException carries the original write error and
                            // propagates out through the fetch loops, which catch only the timeout
                            // wrapper.
                            throw new RuntimeException("Error aborting cache", e);
                        }
                    }
                }
            }
        }
        return zoneJson;
    }

    /**
     * Sends one event map per failure. The tile_download_failure value is either a fixed text
     * (retry limit) or the exception's message, which may be null.
     */
    private static void reportFailure(String message, String type, String tile, String url) {
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("tile_download_failure", message);
        eventMap.put("type", type);
        eventMap.put("tile", tile);
        eventMap.put("url", url);
        EventLogger.logModelEvents(eventMap);
    }


    /**
     * Returns the tile's parsed JSON, or null when there is no cache, no entry, or the text cannot
     * be read or parsed. Errors are logged rather than thrown.
     */
    private JSONObject readZoneFromCache(String tileKey) {

        if (diskCache() == null) {
            return null;
        }

        JSONObject json = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            // The key is lowercased with Locale.US exactly as on write, so reads find entries
            // stored by downloadZone.
            snapshot = diskCache().get(tileKey.toLowerCase(Locale.US));

            if (snapshot != null) {
                if (snapshot.getInputStream(0) != null) {

                    String stringJson = "";

                    BufferedReader reader = new BufferedReader(new InputStreamReader(snapshot.getInputStream(0)));
                    for (String line; (line = reader.readLine()) != null; ) {
                        stringJson += line;
                    }
                    reader.close();

                    json = new JSONObject(stringJson);

                    PlacedLogger.debug(TAG, "Read from cache: ", tileKey);
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            PlacedLogger.errorPair(TAG, "Error getting zone from cache ", tileKey, e);
        } catch (IOException e) {
            PlacedLogger.errorPair(TAG, "Error getting zone from cache ", tileKey, e);
        } catch (Exception e) {
            PlacedLogger.error(TAG, "Error getting file from cache", e);
        } finally {
            if (snapshot != null) {
                // Closing the snapshot releases its input streams, including on the error paths.
                snapshot.close();
            }
        }
        return json;
    }

    /**
     * Only checks that an entry exists. An entry holding "{}" counts as cached, so 403 and 404
     * tiles are not requested again. An I/O error counts as not cached, which leads to a download
     * attempt.
     */
    private boolean isZoneCached(String tileKey) {

        if (diskCache() == null) {
            return false;
        }
        DiskLruCache.Snapshot snapshot = null;
        boolean zoneFound = false;
        try {
            snapshot = diskCache().get(tileKey.toLowerCase(Locale.US));
            zoneFound = snapshot != null;
        } catch (IOException e) {
            PlacedLogger.error(TAG, "Error getting zone from cache", e);
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        PlacedLogger.info(TAG, "Zone Key ", tileKey.toLowerCase(Locale.US) + (zoneFound ? " in" : " NOT in") + " cache");

        return zoneFound;
    }
}
