/*
 * Turns a server config's name/value attributes into SdkSettings values. When a geometry URL list
 * is configured, it then downloads each GeoJSON geometry and stores the combined Geometry in
 * SdkSettings. applyConfig drives everything: it maps each attribute to a ConfigParams constant,
 * passes it to applyParam, and then reads the static geoConfigured flag that the GEO case sets.
 * Geometry downloads are conditional: readEtagCache supplies a stored etag and file from a
 * DiskLruCache, downloadGeometry sends that etag as If-None-Match, a 304 reuses the stored file,
 * and any other success overwrites the entry. Any geometry failure clears the stored geometry
 * through reportGeometryError.
 */
package com.almeren.client.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.jakewharton.disklrucache.DiskLruCache;
import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This copies server config attributes into SdkSettings and downloads GeoJSON geometries, reusing
 * cached files when the server answers 304 for a stored etag.
 */
public class ConfigRetriever {
    private static final String TAG =  ConfigRetriever.class.getSimpleName();
    /**
     * Carries the result of SdkSettings.setGeoUrl from the GEO case of applyParam to applyConfig.
     * Because it is static it outlives a call, but applyConfig applies GEO at least once,
     * explicitly or with a null value, before reading it.
     */
    private static boolean geoConfigured = false;

    /**
     * Assign user settings from the attributes of the given config
     */
    public static void applyConfig(Context context, ClientConfig config) {
        // Config attribute names are matched to ConfigParams case-insensitively, and unknown names
        // are logged and skipped. After that, optional geometries are downloaded and merged into
        // SdkSettings.
        boolean geoSet = false;

        // With no config or no attributes nothing is copied, but control still reaches the
        // implicit GEO step, the logging setup and the geometry branch below.
        if (config == null || config.attributes == null) {
            PlacedLogger.verbose(TAG, "No configuration found for user");
        } else {
            for (DomainAttribute attribute : config.attributes) {
                ConfigParams param = null;
                try {
                    String attributeName = attribute.name;
                    // Locale.US keeps the upper-casing independent of the device locale, so
                    // "hfw_con" becomes HFW_CON on every device. valueOf throws
                    // IllegalArgumentException for a name with no matching constant.
                    param = ConfigParams.valueOf(attributeName.toUpperCase(Locale.US));
                    if (param == ConfigParams.GEO) {
                        //the geometry param was given explicitly
                        geoSet = true;
                    }
                    // A failed Long, Integer or Float parse inside applyParam throws
                    // NumberFormatException, a subclass of IllegalArgumentException, so it lands
                    // in the catch below as well. The value is skipped, logged as unrecognized,
                    // and the loop moves on to the next attribute.
                    applyParam(context, param, attribute);
                } catch (IllegalArgumentException ex) {
                    PlacedLogger.warn(TAG, "unrecognized config variable: " + attribute.name);
                }
            }
        }

        //if there is no geo config then apply an empty one
        if (!geoSet) {
            // Passing a null attribute makes applyParam call setGeoUrl with a null value, so a
            // config without GEO still updates the stored URL and geoConfigured.
            applyParam(context, ConfigParams.GEO, null);
        }

        //Apply logging settings
        PlacedLogger.applySettings(context);

        // Runs before the downloads, so it shows the stored values but not the outcome of the
        // geometry step.
        logAllParams(context);
        if (geoConfigured) {
            // The URL is read back from SdkSettings rather than taken from the attribute, so the
            // value setGeoUrl stored is what decides here.
            if (TextUtils.isEmpty(SdkSettings.getGeoUrl(context))) {
                //If we configured a geometry but the url was not set then the geometry must
                //not be set
                SdkSettings.setGeometry(context, null);
                return;
            }

            //download geometries
            //this can be single url or comma separated
            List<String> geoms = new ArrayList<>(10);

            // May be null when the cache can't be opened. Every later use checks for null and then
            // skips caching, so downloads still work without it.
            final DiskLruCache cache = openEtagCache(context);
            try {
                // The list is split on commas and each entry trimmed, so "u1, ,u2" gives "u1", ""
                // and "u2", and the blank middle entry is skipped.
                for (String s : SdkSettings.getGeoUrl(context).split(",")) {
                    s = s.trim();
                    if (TextUtils.isEmpty(s)) {
                        //skip empty geom urls
                        continue;
                    }

                    //try to read an etag from the cache
                    String etag = null;
                    // Holds the etag and file text from an earlier successful download of this
                    // same URL, or null if nothing usable is stored.
                    final Pair<String, String> cached = readEtagCache(cache, s);
                    if (cached != null) {
                        etag = cached.first;
                    }

                    final String file;
                    final JSONObject downloaded;
                    try {
                        // A null etag sends no If-None-Match, which forces a full download. A null
                        // result means the server answered 304.
                        downloaded = downloadGeometry(etag, s);
                    } catch (DownloadException ex) {
                        reportGeometryError(context, s, "There was an error downloading a geometry file: " + ex.getMessage());
                        // One failing URL abandons the whole list: geometries already collected
                        // are dropped, the stored geometry is cleared, and the finally below still
                        // closes the cache.
                        return;
                    }

                    if (downloaded != null) {
                        if (cache != null) {
                            // A URL with no letters, digits or underscores yields no key, so its
                            // download is used but not cached.
                            String key = toCacheKey(s);
                            if (!TextUtils.isEmpty(key)) {
                                try {
                                    DiskLruCache.Editor editor = cache.edit(key);
                                    Writer writer = null;
                                    String v = downloaded.toString();
                                    try {
                                        // The whole object with "etag" and "file" is written as
                                        // UTF-8 into value slot 0, the only slot the cache was
                                        // opened with, so readEtagCache can later rebuild both
                                        // parts from one entry.
                                        writer = new OutputStreamWriter(editor.newOutputStream(0), java.nio.charset.Charset.forName("UTF-8"));
                                        writer.write(v);
                                    } finally {
                                        closeQuietly(writer);
                                    }
                                    // commit makes the new value readable under the key, and flush
                                    // writes the cache journal to disk.
                                    editor.commit();
                                    cache.flush();

                                } catch (IOException ex) {
                                    // A caching failure is only logged; the freshly downloaded
                                    // geometry is still used.
                                    PlacedLogger.error(TAG, "Error caching data from " + s, ex);
                                }
                            }
                        }

                        //get the real file for this from the downloaded data
                        try {
                            // Reads the "file" member that downloadGeometry stored as a string,
                            // the same form readEtagCache returns for cached entries.
                            file = downloaded.getString("file");
                        } catch (JSONException ex) {
                            PlacedLogger.error(TAG, "Error parsing json geometry", ex);
                            reportGeometryError(context, s, "Error parsing json geometry: " + ex.getMessage());
                            return;
                        }
                    } else {
                        //If downloaded is null then we must have sent an etag that matched
                        if (cached == null) {
                            // Reached only when the server answered 304 to a request sent without
                            // If-None-Match, so there is no stored file to fall back on.
                            reportGeometryError(context, s, "Server returned 304 without etag checking");
                            return;
                        } else {
                            // The stored file is the one written together with that etag, so a 304
                            // reproduces the last downloaded geometry for this URL.
                            file = cached.second;
                        }
                    }

                    // Entries are added in URL order, one per non-blank URL.
                    geoms.add(file);
                }
            } finally {
                // Closing here runs on every exit from the loop, including the early returns after
                // errors.
                closeCache(cache);
            }

            //store the built up geometry
            Geometry mergedGeom = Geometry.fromGeoJson(geoms);
            SdkSettings.setGeometry(context, mergedGeom);
        }
    }

    /**
     * Writes one attribute value into SdkSettings, parsed into the type each setter takes. value
     * is null only when attribute is null, which happens only for the implicit GEO call.
     * Long.parseLong, Integer.parseInt and Float.parseFloat throw on text they cannot parse.
     * Boolean.parseBoolean returns true only for "true" in any letter case, so "1" or "yes" stores
     * false.
     */
    private static void applyParam(Context context, ConfigParams param, DomainAttribute attribute) {
        String value = null;
        if (attribute != null) {
            value = attribute.value;
        }

        switch (param) {
            case A:
                SdkSettings.setMaxGpsAccuracy(context, Long.parseLong(value));
                break;
            case C:
                SdkSettings.setSessionTimeout(context, Long.parseLong(value));
                break;
            case F:
                SdkSettings.setSampleTime(context, Long.parseLong(value));
                break;
            case G:
                SdkSettings.setGpsRetryDelay(context, Long.parseLong(value));
                break;
            case L:
                SdkSettings.setMinSpeed(context, Long.parseLong(value));
                break;
            case S:
                SdkSettings.setSleepTime(context, Long.parseLong(value));
                break;
            case T:
                SdkSettings.setTransferTimeout(context, Long.parseLong(value));
                break;
            case V:
                SdkSettings.setMaxSpeed(context, Long.parseLong(value));
                break;
            case R:
                SdkSettings.setRequestLimit(context, Long.parseLong(value));
                break;
            case D:
                SdkSettings.setSignificantMoveDistance(context, Long.parseLong(value));
                break;
            case S_MAX:
                SdkSettings.setSessionMaxDuration(context, Long.parseLong(value));
                break;
            case HFW:
                SdkSettings.setHighFreqWindow(context, Long.parseLong(value));
                break;
            case HFW_CON:
                SdkSettings.setHfwConservative(context, Long.parseLong(value));
                break;
            case HFW_PRE:
                SdkSettings.setHfwPrecise(context, Long.parseLong(value));
                break;
            case HFW_INT:
                SdkSettings.setHfwInterval(context, Long.parseLong(value));
                break;
            case RSP:
                SdkSettings.setRestrictSync(context, Boolean.parseBoolean(value));
                break;
            case CSI:
                SdkSettings.setConfigSyncInterval(context, Long.parseLong(value));
                break;
            case MSI:
                SdkSettings.setMsiInterval(context, Integer.parseInt(value));
                break;
            case SCCRL:
                SdkSettings.setSccrlLimit(context, Integer.parseInt(value));
                break;
            case MS:
                SdkSettings.setMedianSpeedEnabled(context, Boolean.parseBoolean(value));
                break;
            case LM:
                SdkSettings.setModelLoggingEnabled(context, Boolean.parseBoolean(value));
                break;
            case MM:
                SdkSettings.setMallMode(context, Boolean.parseBoolean(value));
                break;
            case PL:
                SdkSettings.setPassiveLocationEnabled(context, Boolean.parseBoolean(value));
                break;
            case PL_INTERVAL:
                SdkSettings.setPassiveLocationInterval(context, Long.parseLong(value));
                break;
            case PL_FASTEST_INTERVAL:
                SdkSettings.setPassiveLocationFastestInterval(context, Long.parseLong(value));
                break;
            case PL_MIN_DISTANCE:
                SdkSettings.setPassiveLocationMinDistance(context, Float.parseFloat(value));
                break;
            case PL_MAX_WAIT_TIME:
                SdkSettings.setPassiveLocationMaxWaitTime(context, Long.parseLong(value));
                break;
            case PL_PRIORITY:
                SdkSettings.setPassiveLocationPriority(context, Integer.parseInt(value));
                break;
            case SS:
                SdkSettings.setScanSessionTimeout(context, Long.parseLong(value));
                break;
            case ESS:
                SdkSettings.setEssEnabled(context, Boolean.parseBoolean(value));
                break;
            case SZC:
                SdkSettings.setSzcInterval(context, Long.parseLong(value));
                break;
            case SZR:
                SdkSettings.setSzrInterval(context, Long.parseLong(value));
                break;
            case SM:
                SdkSettings.setSmInterval(context, Long.parseLong(value));
                break;
            case OUTSIDE_GEOMETRY_SLEEP_TIME:
                SdkSettings.setOutsideGeometrySleep(context, Long.parseLong(value));
                break;
            case WT:
                SdkSettings.setUseWifiTier(context, Boolean.parseBoolean(value));
                break;
            case WIFI_OVERLAP_COUNT_THRESHOLD:
                SdkSettings.setWifiOverlapCountThreshold(context, Integer.parseInt(value));
                break;
            case WIFI_OVERLAP_RATIO_THRESHOLD:
                SdkSettings.setWifiOverlapRatioThreshold(context, Float.parseFloat(value));
                break;
            case WIFI_SCAN_TIMEOUT:
                SdkSettings.setWifiScanTimeout(context, Long.parseLong(value));
                break;
            case EZ:
                SdkSettings.setUseZoning(context, Boolean.parseBoolean(value));
                break;
            case ZONE_COMMERCIAL_DISTANCE_THRESHOLD:
                SdkSettings.setCommercialZoneDistanceThreshold(context, Long.parseLong(value));
                break;
            case ZONE_RESIDENTIAL_DISTANCE_THRESHOLD:
                SdkSettings.setResidentialZoneDistanceThreshold(context, Long.parseLong(value));
                break;
            case ALA:
                SdkSettings.setAlaLimit(context, Long.parseLong(value));
                break;
            case DUI:
                SdkSettings.setDuiInterval(context, Long.parseLong(value));
                break;
            case RDI:
                SdkSettings.setRestrictDeviceIds(context, Boolean.parseBoolean(value), false);
                break;
            case IMP:
                SdkSettings.setImpressionPingEnabled(context, Boolean.parseBoolean(value));
                break;
            case IMP_INT:
                SdkSettings.setImpressionPingInterval(context, Long.parseLong(value));
                break;
            case GEO:
                // The boolean returned by setGeoUrl, not the URL itself, decides whether
                // applyConfig downloads geometries. A later GEO attribute overwrites the result of
                // an earlier one.
                geoConfigured = SdkSettings.setGeoUrl(context, value);
                break;
            case RBL:
                SdkSettings.setRblEnabled(context, Boolean.parseBoolean(value));
                break;
            case EC:
                SdkSettings.setCompressionEnabled(context, Boolean.parseBoolean(value));
                break;
            case CONSOLE_LOG_LEVEL:
                SdkSettings.setConsoleLogLevel(context, Integer.parseInt(value));
                break;
            case FILE_LOG_LEVEL:
                SdkSettings.setFileLogLevel(context, Integer.parseInt(value));
                break;
            case CLIENT_LOG_LEVEL:
                SdkSettings.setClientLogLevel(context, Integer.parseInt(value));
                break;
            case SURVEY_ALARM_TIME:
                SdkSettings.setSurveyAlarmTime(context, Integer.parseInt(value));
                break;
            case SURVEY_REPEAT_INTERVAL_MIN:
                SdkSettings.setSurveyRepeatIntervalMin(context, Integer.parseInt(value));
                break;
            case SURVEY_REPEAT_INTERVAL_MAX:
                SdkSettings.setSurveyRepeatIntervalMax(context, Integer.parseInt(value));
                break;
            case START_AGENT_INTERVAL: // Interval for starting the Agent
                SdkSettings.setStartAgentInterval(context, Long.parseLong(value));
                break;
            case DIAGNOSTICS_INTERVAL:
                SdkSettings.setDiagnosticsInterval(context, Long.parseLong(value));
                break;
            case DEMOGRAPHICS_UPDATE_INTERVAL:
                SdkSettings.setDemographicsUpdateInterval(context, Long.parseLong(value));
                break;
            case BATTERY_LEVEL_INTERVAL:
                SdkSettings.setBatteryLevelInterval(context, Integer.parseInt(value));
                break;
            case EULA_CONFIG_UPDATE_INTERVAL:
                SdkSettings.setEulaConfigUpdateInterval(context, Integer.parseInt(value));
                break;
            case EULA_CONFIG_DOWNLOAD_TIMEOUT:
                SdkSettings.setEulaConfigDownloadTimeout(context, Integer.parseInt(value));
                break;
            default:
                // Every ConfigParams constant has a case above, so this runs only for a constant
                // added to the enum without one.
                PlacedLogger.warn(TAG, "unrecognized config param: ", String.valueOf(param));
        }
    }

    /**
     * Logs values read back from SdkSettings, so settings the config did not send appear with
     * whatever SdkSettings already holds. Nothing is logged unless SdkSettings.devMode is set.
     */
    static void logAllParams(Context context) {
        if(!SdkSettings.devMode) {
            return;
        }
        PlacedLogger.verbose(TAG, "Config Param A: ", Long.toString(SdkSettings.getMaxGpsAccuracy(context)));
        PlacedLogger.verbose(TAG, "Config Param C: ", Long.toString(SdkSettings.getSessionTimeout(context)));
        PlacedLogger.verbose(TAG, "Config Param F: ", Long.toString(SdkSettings.getSampleTime(context)));
        PlacedLogger.verbose(TAG, "Config Param G: ", Long.toString(SdkSettings.getGpsRetryDelay(context)));
        PlacedLogger.verbose(TAG, "Config Param S: ", Long.toString(SdkSettings.getSleepTime(context)));
        PlacedLogger.verbose(TAG, "Config Param T: ", Long.toString(SdkSettings.getTransferTimeout(context)));
        PlacedLogger.verbose(TAG, "Config Param V: ", Long.toString(SdkSettings.getMaxSpeed(context)));
        PlacedLogger.verbose(TAG, "Config Param L: ", Long.toString(SdkSettings.getMinSpeed(context)));
        PlacedLogger.verbose(TAG, "Config Param R: ", Long.toString(SdkSettings.getRequestLimit(context)));
        PlacedLogger.verbose(TAG, "Config Param D: ", Long.toString(SdkSettings.getSignificantMoveDistance(context)));
        PlacedLogger.verbose(TAG, "Config Param S_MAX: ", Long.toString(SdkSettings.getSessionMaxDuration(context)));
        PlacedLogger.verbose(TAG, "Config RSP: ", Boolean.toString(SdkSettings.isRestrictSync(context)));
        PlacedLogger.verbose(TAG, "Config Param CSI: ", Long.toString(SdkSettings.getConfigSyncInterval(context)));
        PlacedLogger.verbose(TAG, "Config Param MSI: ", Integer.toString(SdkSettings.getMsiInterval(context)));
        PlacedLogger.verbose(TAG, "Config Param SCCRL: ", Integer.toString(SdkSettings.getSccrlLimit(context)));
        PlacedLogger.verbose(TAG, "Config Param HFW: ", Long.toString(SdkSettings.getHighFreqWindow(context)));
        PlacedLogger.verbose(TAG, "Config Param HFW Conservative: ", Long.toString(SdkSettings.getHfwConservative(context)));
        PlacedLogger.verbose(TAG, "Config Param HFW Precise: ", Long.toString(SdkSettings.getHfwPrecise(context)));
        PlacedLogger.verbose(TAG, "Config Param MS: ", Boolean.toString(SdkSettings.isMedianSpeedEnabled(context)));
        PlacedLogger.verbose(TAG, "Config Param LM: ", Boolean.toString(SdkSettings.isModelLoggingEnabled(context)));
        PlacedLogger.verbose(TAG, "Config Param MM: ", Boolean.toString(SdkSettings.isMallMode(context)));
        PlacedLogger.verbose(TAG, "Config Param PL: ", Boolean.toString(SdkSettings.isPassiveLocationEnabled(context)));
        PlacedLogger.verbose(TAG, "Config Param SS: ", Long.toString(SdkSettings.getScanSessionTimeout(context)));
        PlacedLogger.verbose(TAG, "Config Param ESS: ", Boolean.toString(SdkSettings.isEssEnabled(context)));
        PlacedLogger.verbose(TAG, "Config Param SZC: ", Long.toString(SdkSettings.getSzcInterval(context)));
        PlacedLogger.verbose(TAG, "Config Param SZR: ", Long.toString(SdkSettings.getSzrInterval(context)));
        PlacedLogger.verbose(TAG, "Config Param SM: ", Long.toString(SdkSettings.getSmInterval(context)));
        PlacedLogger.verbose(TAG, "Config Param WT: ", Boolean.toString(SdkSettings.isUseWifiTier(context)));
        PlacedLogger.verbose(TAG, "Config Param EZ: ", Boolean.toString(SdkSettings.isUseZoning(context)));
        PlacedLogger.verbose(TAG, "Config Param DUI: ", Long.toString(SdkSettings.getDuiInterval(context)));
        PlacedLogger.verbose(TAG, "Config Param RDI: ", Boolean.toString(SdkSettings.isRestrictDeviceIds(context)));
        PlacedLogger.verbose(TAG, "Config Param IMP: ", Boolean.toString(SdkSettings.isImpressionPingEnabled(context)));
        PlacedLogger.verbose(TAG, "Config Param IMP_INT: ", Long.toString(SdkSettings.getImpressionPingInterval(context)));
        PlacedLogger.verbose(TAG, "Config Param GEOMETRY_URL", SdkSettings.getGeoUrl(context));
        PlacedLogger.verbose(TAG, "Config Param ENV_ENABLE_COMPRESSION", SdkSettings.isCompressionEnabled(context));
        PlacedLogger.verbose(TAG, "Config Param CONSOLE_LOG_LEVEL", SdkSettings.getConsoleLogLevel(context));
        PlacedLogger.verbose(TAG, "Config Param FILE_LOG_LEVEL", SdkSettings.getFileLogLevel(context));
        PlacedLogger.verbose(TAG, "Config Param CLIENT_LOG_LEVEL", SdkSettings.getClientLogLevel(context));
        PlacedLogger.verbose(TAG, "Config Param SURVEY_ALARM_TIME", SdkSettings.getSurveyAlarmTime(context));
        PlacedLogger.verbose(TAG, "Config Param SURVEY_REPEAT_INTERVAL_MIN", SdkSettings.getSurveyRepeatIntervalMin(context));
        PlacedLogger.verbose(TAG, "Config Param SURVEY_REPEAT_INTERVAL_MAX", SdkSettings.getSurveyRepeatIntervalMax(context));
        PlacedLogger.verbose(TAG, "Config Param START_AGENT_INTERVAL", SdkSettings.getStartAgentInterval(context));
        PlacedLogger.verbose(TAG, "Config Param DEMOGRAPHICS_UPDATE_INTERVAL", SdkSettings.getDemographicsUpdateInterval(context));
        PlacedLogger.verbose(TAG, "Config Param BATTERY_LEVEL_INTERVAL", SdkSettings.getBatteryLevelInterval(context));
        PlacedLogger.verbose(TAG, "Config Param EULA_CONFIG_UPDATE_INTERVAL", SdkSettings.getEulaConfigUpdateInterval(context));
        PlacedLogger.verbose(TAG, "Config Param EULA_CONFIG_DOWNLOAD_TIMEOUT", SdkSettings.getEulaConfigDownloadTimeout(context));
    }

    /**
     * Null-safe. A close failure is logged and not rethrown, so it cannot replace an exception
     * already leaving applyConfig's try block.
     */
    private static void closeCache(DiskLruCache cache) {
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException ex) {
                PlacedLogger.error(TAG, "Error closing cache", ex);
            }
        }
    }

    /**
     * Null-safe close whose IOException is dropped, so the finally around the cache write never
     * throws from here.
     */
    private static void closeQuietly(Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Logs a model event with the URL and the message; the TreeMap keeps its keys sorted, so
     * "geometry_download_error" comes before "url". It then clears the stored geometry so that one
     * from an earlier call does not stay active.
     */
    private static void reportGeometryError(Context context, String s, String errMsg) {
        Map<String, String> modelEvent = new TreeMap<String, String>();
        modelEvent.put("url", s);
        modelEvent.put("geometry_download_error", errMsg);
        EventLogger.logModelEvents(modelEvent);
        //unset the geometry
        SdkSettings.setGeometry(context, null);
    }

    /**
     * Returns the etag and file text for a URL's cache entry. It returns null when there is no
     * cache, no valid key, no entry, a read error, an empty value, or stored JSON missing either
     * member.
     */
    private static Pair<String, String> readEtagCache(DiskLruCache cache, String s) {
        if (cache == null) {
            return null;
        }

        String key = toCacheKey(s);
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        String v;
        try {
            DiskLruCache.Snapshot snapshot = cache.get(key);
            if (snapshot == null) {
                return null;
            }
            // Slot 0 is the only value per entry, matching the one-value cache from openEtagCache.
            v = snapshot.getString(0);
            snapshot.close();
        } catch (IOException ex) {
            PlacedLogger.error(TAG, "Error accessing etag cache", ex);
            return null;
        }

        if (TextUtils.isEmpty(v)) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(v);
            // An entry stored without an etag has no "etag" member, so getString throws here and
            // the entry is treated as absent.
            return Pair.create(json.getString("etag"), json.getString("file"));
        } catch (JSONException ex) {
            PlacedLogger.error(TAG, "Error parsing cached json", ex);
            return null;
        }
    }

    /**
     * Turns a URL into a cache key by trimming it, lower-casing it, stripping it to a-z, 0-9 and
     * underscore, and cutting it to its last 64 characters. For example, " Geo-File_1.json "
     * becomes "geofile_1json". An input with nothing left after stripping returns null, and
     * callers then skip the cache. Different URLs that reduce to the same text share one entry.
     */
    private static String toCacheKey(String s) {
        if (s == null) return null;

        s = s.trim().toLowerCase();
        //strip out any "special characters"
        s = s.replaceAll("[^a-z0-9_]", "");
        // For an 80-character result, substring(16) keeps characters 16 to 79, so URLs that share
        // a long prefix still differ by their endings.
        if (s.length() > 64) {
            //keep the last 64 characters
            s = s.substring(s.length() - 64);
        } else if (s.length() > 0) {
            //keep the string
        } else {
            return null;
        }

        return s;
    }

    /**
     * Fetches one geometry URL, sending etag as If-None-Match when one is given. Returns null on
     * 304. Otherwise it returns a JSON object holding the response's ETag header under "etag" and
     * the parsed body under "file". Every failure is logged and rethrown as DownloadException, and
     * the connection is disconnected in every case.
     */
    private static JSONObject downloadGeometry(String etag, String urlString) throws DownloadException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);

            //disable HTTP connection reuse
            System.setProperty("http.keepAlive", "false");

            // The keep-alive setting just above is a JVM-wide system property, not a setting of
            // this one connection.
            conn = (HttpURLConnection) url.openConnection();
            if (!TextUtils.isEmpty(etag)) {
                conn.setRequestProperty("If-None-Match", etag);
            }
            // 2 * 60 * 1000 = 120,000 ms, a two-minute limit on waiting for data once connected.
            conn.setReadTimeout(2 * 60 * 1000);
            conn.setRequestMethod("GET");
            conn.connect();

            // Only 304 is handled here. For other responses, an error status makes getInputStream
            // throw an IOException, which becomes a DownloadException.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                //the document hasn't changed
                PlacedLogger.verbose(TAG, "Loaded " + urlString + " from etag file");
                return null;
            } else {
                //the document has changed, or we didn't check for it
                int size = conn.getHeaderFieldInt("Content-Length", 256);
                // Content-Length falls back to 256 when it is missing or not a number. It only
                // sizes the StringBuilder and the log line, so a wrong value cannot cut the read
                // short.
                PlacedLogger.verbose(TAG, "Downloading geometry file, size=" + size);

                // May be null when the server sends no ETag header.
                String etagIn = conn.getHeaderField("ETag");
                StringBuilder data = new StringBuilder(size);
                InputStream stream = conn.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(stream));
                String line;
                // readLine strips line breaks. In JSON these appear only as whitespace between
                // tokens, so the joined text parses the same.
                while ((line = r.readLine()) != null) {
                    data.append(line);
                }
                r.close();

                JSONObject res = new JSONObject();
                // org.json's put with a null value removes the key, so without an ETag the entry
                // is cached without one and readEtagCache will ignore it.
                res.put("etag", etagIn);
                // The body must be a JSON object; an array or invalid text throws JSONException
                // here and the download fails.
                res.put("file", new JSONObject(data.toString()));
                return res;
            }
        } catch (JSONException ex) {
            PlacedLogger.errorPair(TAG, "Error JSON Exception Unable to retrieve file: ", urlString, ex);
            throw new DownloadException(ex);
        } catch (IOException ex) {
            PlacedLogger.errorPair(TAG, "Unable to retrieve file: ", urlString, ex);
            throw new DownloadException(ex);
        } catch (Exception ex) {
            PlacedLogger.error(TAG, "Error getting file", ex);
            throw new DownloadException(ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    //Create or open an etag cache
    //if it is somehow not able to be opened, this will return null
    private static DiskLruCache openEtagCache(Context context) {
        // Prefers a "cache" folder under the app's files directory and falls back to the files
        // directory itself if that folder cannot be created.
        File baseDir = new File(context.getFilesDir(), "cache");
        if (!baseDir.exists()) {
            boolean mkdir = baseDir.mkdirs();
            if (!mkdir) {
                baseDir = context.getFilesDir();
            }
        }

        //use a size up to 2 mb
        try {
            // Opens with app version 1 and one value per entry, capped at 2 * 1024 * 1024 =
            // 2,097,152 bytes. Beyond that, DiskLruCache evicts the least recently used entries,
            // which then just cost a full download. An open failure returns null, and callers skip
            // caching.
            return DiskLruCache.open(new File(baseDir, "etags-geometries"), 1, 1, 2 * 1024 * 1024);
        } catch (IOException ex) {
            PlacedLogger.warn(TAG, "Error opening geojson etag cache");
            return null;
        }
    }

    /**
     * Wraps the failure cause, so getMessage returns the cause's toString, such as the IOException
     * class name followed by its message, which applyConfig puts into the reported error.
     */
    static class DownloadException extends Exception {
        DownloadException(Exception cause) {
            super(cause);
        }
    }


    /**
     * Constant names are the attribute names the config uses, matched after upper-casing, so
     * renaming a constant changes which attribute it accepts. Each constant needs a case in
     * applyParam.
     */
    enum ConfigParams {
        A, C, F, G, S, T, V, L, CSI, RSP, MSI, SCCRL, HFW, R, D, S_MAX, HFW_CON, HFW_PRE, HFW_INT,
        MS, LM, MM, PL, PL_INTERVAL, PL_FASTEST_INTERVAL, PL_MIN_DISTANCE, PL_MAX_WAIT_TIME, PL_PRIORITY,
        SS, ESS, ZONE_COMMERCIAL_DISTANCE_THRESHOLD, ZONE_RESIDENTIAL_DISTANCE_THRESHOLD, SZC, SZR,
        SM, OUTSIDE_GEOMETRY_SLEEP_TIME, WT,
        WIFI_OVERLAP_COUNT_THRESHOLD, WIFI_OVERLAP_RATIO_THRESHOLD, WIFI_SCAN_TIMEOUT, EZ,
        ALA,
        RBL,
        DUI,
        RDI,
        IMP,
        IMP_INT,
        GEO,
        EC,
        CONSOLE_LOG_LEVEL, FILE_LOG_LEVEL, CLIENT_LOG_LEVEL,
        SURVEY_ALARM_TIME, SURVEY_REPEAT_INTERVAL_MIN, SURVEY_REPEAT_INTERVAL_MAX, START_AGENT_INTERVAL, DIAGNOSTICS_INTERVAL,
        DEMOGRAPHICS_UPDATE_INTERVAL, BATTERY_LEVEL_INTERVAL, EULA_CONFIG_UPDATE_INTERVAL, EULA_CONFIG_DOWNLOAD_TIMEOUT};
}
