/*
 * Keeps the process-wide tracking configuration as static state: a registry of typed settings with
 * defaults, an Android Bundle of effective values, a merged JSON copy, and a SharedPreferences
 * store. load must run first; it reads the stored JSON once, and applySettings fills the Bundle
 * from it, falling back to each registered default. update merges partial changes, records which
 * registered names changed until commit, persists, logs and posts a ConfigChangeEvent, while
 * configure replaces the whole stored config. Typed getters read the Bundle or preferences with
 * their own fallbacks, and verifySignature compares hashes built from the package name and license
 * key string against a stored digest, posting a SettingsFailureEvent on mismatch.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.android.volley.Request;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.dorbefen.locationmanager.logger.TSLog.boxRow;
import static com.dorbefen.locationmanager.logger.TSLog.error;
import static com.dorbefen.locationmanager.logger.TSLog.header;
import static com.dorbefen.locationmanager.logger.TSLog.info;
import static com.dorbefen.locationmanager.logger.TSLog.logger;
import static com.dorbefen.locationmanager.logger.TSLog.warn;

/**
 * Every member is static, so the whole process shares one configuration; nothing here creates or
 * needs an instance.
 */
public class Settings {
    private static final String KEY = Setting.isValid(Setting.getHeaders(""));
    private static final String EXTRAS_KEY = Setting.isValid(Setting.getHeaders(""));
    private static final String PREFS_KEY = Setting.isValid(Setting.getHeaders(""));
    private static final String STATE_KEY = Setting.isValid(Setting.getHeaders(""));

    public static final String TRACKING_MODE_LOCATION       = Setting.isValid(Setting.getHeaders(""));
    public static final String TRACKING_MODE_GEOFENCE       = Setting.isValid(Setting.getHeaders(""));

    public static final String TAG = Setting.isValid(Setting.getHeaders(""));
    /**
     * Fixed value of 100 exposed to other classes; nothing in this class reads it.
     */
    public static final Float MAXIMUM_LOCATION_ACCURACY = 100f;

    /**
     * Registry of every known setting, in the order initSettings adds them; update, applySettings,
     * print and getState all walk it in this order, and only names listed here are copied into
     * values.
     */
    public static ArrayList<Setting> settings = new ArrayList<>();
    /**
     * Names of registered settings present in the last update call; cleared at the start of update
     * and by commit, so it never spans two updates.
     */
    public static ArrayList<String> changed = new ArrayList<>();
    /**
     * Effective value for each setting, keyed by setting name; JSON object and array settings are
     * kept here as their string form and re-parsed by the getters.
     */
    public static Bundle     values;
    /**
     * Raw config as last merged or applied, including keys with no registered Setting; it is what
     * persistSettingsJson writes back to preferences.
     */
    private static JSONObject settingsJson;
    private static SharedPreferences preferences;
    /**
     * Parsed result of getTriggerActivities, kept until update or load reset it to null so the
     * next call parses again.
     */
    private static ArrayList<Integer> cachedTriggerActivities;
    /**
     * Runtime-only override read by getAutoSync; it is never written to preferences, so it starts
     * false in every new process.
     */
    private static boolean disableAutoSync = false;

    /**
     * Set as soon as a digest algorithm is obtained in verifySignature, before any comparison, so
     * isValid stays false for a run that never got that far.
     */
    private static boolean digestChecked = false;
    private static boolean signatureValid = false;
    /**
     * Set when a license key had to be tried because the key-less hash did not match, and left set
     * even if a later candidate matches.
     */
    private static boolean warning = false;
    /**
     * Set only by applySettings; load returns early once it is true, which makes loading happen
     * once per process.
     */
    private static boolean loaded = false;
    /**
     * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance through
     * initialValue instead of sharing one.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createFormatter() {
            SimpleDateFormat sdf = new SimpleDateFormat(Setting.isValid(Setting.getHeaders("")), Locale.ENGLISH);
            // Pins the formatter to one fixed time zone so formatDate output does not depend on
            // the device zone.
            sdf.setTimeZone(TimeZone.getTimeZone(Setting.isValid(Setting.getHeaders(""))));
            return sdf;
        }
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormatter();
        }
    };

    private static final int defaultLogLevel                  = 0;
    private static final int defaultMaxRecords                = 25;
    private static final int defaultMaxDays                   = 5;
    private static final Float      defaultDistanceFilter           = 10f;
    private static final int    defaultDesiredAccuracy          = 0;
    private static final int    defaultLocationTimeout          = 75;
    private static final int    defaultLocationFilteringMode    = 0;
    private static final long    defaultLocationUpdateInterval   = 1000L;
    private static final long    defaultFastestInterval          = 1000L;
    private static final long   defaultMaxWaitInterval          = 10000L;
    private static final long   defaultActivityRecognitionInterval  = 10000L;
    private static final Integer    defaultStationaryRadius         = 25;
    private static final long   defaultStopTimeout              = 0L;
    private static final float  defaultDesiredOdometerAccuracy  = 100f;
    private static final Integer    defaultHeartbeatInterval        = 60;
    private static final int    defaultMinimumActivityConfidence= 3;
    private static final boolean defaultStopOnTerminate         = false;
    private static final String  defaultVersion                 = Setting.isValid(Setting.getHeaders(""));
    private static final int    defaultMaxDaysToPersist         = 1;

    private static final String defaultUrl                      = null;
    private static final Integer    defaultAutoSyncThreshold        = 0;
    private static final String defaultSchedule                 = null;
    private static final boolean   defaultAutoSync                 = true;
    private static final boolean defaultDisableElasticity       = false;
    private static final boolean defaultStartOnBoot             = false;
    private static final boolean defaultPreventSuspend          = false;
    private static final boolean defaultDisableStopDetection    = false;
    private static final boolean defaultBatchSync               = false;
    private static final int     defaultMaxBatchSize            = -1;


    private static final boolean defaultDebug                   = true;
    private static final boolean defaultForegroundService          = false;
    private static final String  defaultNotificationTitle       = null;
    private static final String  defaultNotificationText        = Setting.isValid(Setting.getHeaders(""));
    private static final String  defaultNotificationColor       = null;
    private static final String  defaultNotificationIcon        = null;

    private static final int defaultMaxRecordsToPersist         = -1;
    private static final int    defaultLogMaxDays = -1;
    private static final String defaultTriggerActivities        = Setting.isValid(Setting.getHeaders(""));
    private static final boolean defaultGeofenceInitialTriggerEntry = true;

    static {
        // Runs once when the class is loaded, so the registry and an empty values Bundle exist
        // before load or any getter is called.
        initSettings();
    }

    /**
     * Registers each setting with its type code and, for most, a default that applySettings writes
     * into values when the stored config lacks the key or holds null. Entries created without a
     * default and typed as a JSON object or array are removed from values instead. The list is
     * appended to, not cleared, so calling this again would register duplicates.
     */
    private static void initSettings() {
        settingsJson = new JSONObject();
        values = new Bundle();
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, false));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_FLOAT, defaultDistanceFilter));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_INT, defaultDesiredAccuracy));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_FLOAT, defaultDesiredOdometerAccuracy));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_LONG, defaultLocationUpdateInterval));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_LONG, defaultMaxWaitInterval));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_LONG, defaultFastestInterval));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, true));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_INT, defaultHeartbeatInterval.intValue()));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_LONG, defaultActivityRecognitionInterval));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_INT, defaultLocationTimeout));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_STRING, Setting.isValid(Setting.getHeaders(""))));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, false));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_INT, defaultMaxRecords));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_LONG, defaultStopTimeout));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, false));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_INT, defaultMaxDays));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_INT, defaultMinimumActivityConfidence));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_INT, 0));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, true));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, false));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, false));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, false));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, false));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, false));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, false));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_INT, 1));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_INT, -1));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_STRING, defaultUrl));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_STRING, Setting.isValid(Setting.getHeaders(""))));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, true));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_INT, defaultAutoSyncThreshold.intValue()));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, false));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_JSON_OBJECT));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_JSON_OBJECT));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_STRING));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_STRING));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_STRING));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_INT));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_INT, -1));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_JSON_OBJECT));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_INT, -1));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, false));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_STRING, defaultNotificationTitle));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_STRING, Setting.isValid(Setting.getHeaders(""))));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_STRING, defaultNotificationColor));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_STRING, defaultNotificationIcon));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_JSON_ARRAY));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_LONG, 0));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, false));
        settings.add(new Setting(Setting.isValid(Setting.getHeaders("")), Setting.TYPE_BOOLEAN, true));
    }
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Applies a partial config on top of the current one. Requires load to have run, since
     * persistSettingsJson uses preferences. Unknown keys are kept in settingsJson and persisted
     * but never reach values. A key set to JSON null removes that setting from values and
     * settingsJson, so later getters fall back to their own defaults rather than the registered
     * one; for example a removed float read through getDistanceFilter becomes 0.0, not 10.
     */
    public static void update(JSONObject config) {
        changed.clear();

        // Update our static settings JSON cache.
        try {
            JSONObject newSettingsJson = new JSONObject();
            // Copies the old JSON first and the incoming config second, so for a key in both the
            // incoming value overwrites the old one in newSettingsJson.
            JSONObject[] objects = {settingsJson, config};
            for (JSONObject object : objects) {
                Iterator<?> keys = object.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    newSettingsJson.put(key, object.get(key));
                }
            }
            // Only replaced after the merge finishes; if a put throws, the old settingsJson stays
            // as it was.
            settingsJson = newSettingsJson;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i=0;i<settings.size();i++) {
            Setting setting = settings.get(i);
            // Only registered names present in config are counted as changed; absent names keep
            // their current values.
            if (!config.has(setting.name)) { continue; }
            if (setting.name.equalsIgnoreCase(Setting.isValid(Setting.getHeaders("")))) {
                // Drops the cached parse so getTriggerActivities rebuilds it from the new string
                // on its next call.
                cachedTriggerActivities = null;
            }
            // Recorded before conversion, so a name is reported as changed even when its value
            // then fails to convert below.
            changed.add(setting.name);
            if (config.isNull(setting.name)) {
                values.remove(setting.name);
                settingsJson.remove(setting.name);
                continue;
            }
            try {
                // Converts by the registered type, not by the JSON type, so a value like 12.9
                // given for an int setting goes through JSONObject.getInt and is stored as 12;
                // values that cannot convert are logged and the previous Bundle entry is left as
                // it was.
                switch (setting.code) {
                    case Setting.TYPE_INT:
                        values.putInt(setting.name, config.getInt(setting.name));
                        break;
                    case Setting.TYPE_FLOAT:
                        values.putFloat(setting.name, (float) config.getDouble(setting.name));
                        break;
                    case Setting.TYPE_BOOLEAN:
                        values.putBoolean(setting.name, config.getBoolean(setting.name));
                        break;
                    case Setting.TYPE_LONG:
                        values.putLong(setting.name, config.getLong(setting.name));
                        break;
                    case Setting.TYPE_STRING:
                        values.putString(setting.name, config.getString(setting.name));
                        break;
                    case Setting.TYPE_JSON_OBJECT:
                        values.putString(setting.name, config.getJSONObject(setting.name).toString());
                        break;
                    case Setting.TYPE_JSON_ARRAY:
                        values.putString(setting.name, config.getJSONArray(setting.name).toString());
                        break;
                }
            } catch (JSONException e) {
                logger.error(warn(Setting.isValid(Setting.getHeaders("")) + setting.name + Setting.isValid(Setting.getHeaders(""))), e);
            }
        }
        // Saves, logs and notifies in that order, so ConfigChangeEvent subscribers see a Bundle
        // and preferences that already hold the new values.
        persistSettingsJson();
        print();
        EventBus.getDefault().post(new ConfigChangeEvent());
    }

    /**
     * Acknowledges all changed config settings.
     */
    public static void commit() {
        // Callers use this after acting on changed(key) so the same names are not reported again;
        // update also clears the list on its own.
        changed.clear();
    }

    /**
     * Stores the JSON config in the preferences and loads it into our master Bundle.
     */
    public static void configure(JSONObject config) {
        // Unlike update, there is no merge and no change list: the given config is stored whole
        // and becomes settingsJson, and no ConfigChangeEvent is posted. Requires load to have run
        // so preferences is set.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Setting.isValid(Setting.getHeaders("")), config.toString());
        editor.apply();

        applySettings(config);
        print();
    }

    public static void load(Context context) {
        // Opens a private preferences file and defers to the SharedPreferences overload.
        load(context.getSharedPreferences(Setting.isValid(Setting.getHeaders("")), Context.MODE_PRIVATE));
    }

    /**
     * Runs at most once; after applySettings sets loaded, later calls return at once and keep the
     * first preferences object even if a different one is passed.
     */
    public static void load(SharedPreferences prefs) {
        if (loaded) {
            return;
        }
        preferences = prefs;
        logger.debug(info(Setting.isValid(Setting.getHeaders(""))));
        // Clears any stale change list so the first update after loading reports only its own
        // names.
        commit();
        JSONObject config = new JSONObject();
        try {
            // If the stored string is malformed, the catch below leaves config as the empty
            // object, so applySettings writes every registered default.
            config = new JSONObject(preferences.getString(Setting.isValid(Setting.getHeaders("")), Setting.isValid(Setting.getHeaders(""))));
            if (config.has(Setting.isValid(Setting.getHeaders("")))) {
                cachedTriggerActivities = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.error(error(Setting.isValid(Setting.getHeaders(""))), e);
        }
        applySettings(config);
    }

    /**
     * Makes config the new settingsJson by reference, so removals below also change the caller's
     * object. Each registered setting gets its stored value, or its registered default when
     * missing or null; JSON-typed settings without a value are removed from both values and
     * settingsJson. A value that cannot convert is logged and left out.
     */
    private static void applySettings(JSONObject config) {
        settingsJson = config;

        for (int i=0;i<settings.size();i++) {
            Setting setting = settings.get(i);
            if (!config.has(setting.name) || config.isNull(setting.name)) {
                switch (setting.code) {
                    case Setting.TYPE_INT:
                        values.putInt(setting.name, setting.getIntValue());
                        break;
                    case Setting.TYPE_FLOAT:
                        values.putFloat(setting.name, setting.getFloatValue());
                        break;
                    case Setting.TYPE_BOOLEAN:
                        values.putBoolean(setting.name, setting.getBooleanValue());
                        break;
                    case Setting.TYPE_LONG:
                        values.putLong(setting.name, setting.getLongValue());
                        break;
                    case Setting.TYPE_STRING:
                        values.putString(setting.name, setting.getStringValue());
                        break;
                    default:
                        values.remove(setting.name);
                        settingsJson.remove(setting.name);
                        break;
                }
                continue;
            }
            try {
                // Reads the raw value first; the typed getters below then coerce it, for example a
                // stored string "25" for an int setting becomes 25.
                config.get(setting.name);
                switch (setting.code) {
                    case Setting.TYPE_INT:
                        values.putInt(setting.name, config.getInt(setting.name));
                        break;
                    case Setting.TYPE_FLOAT:
                        values.putFloat(setting.name, (float) config.getDouble(setting.name));
                        break;
                    case Setting.TYPE_BOOLEAN:
                        values.putBoolean(setting.name, config.getBoolean(setting.name));
                        break;
                    case Setting.TYPE_LONG:
                        values.putLong(setting.name, config.getLong(setting.name));
                        break;
                    case Setting.TYPE_STRING:
                        values.putString(setting.name, config.getString(setting.name));
                        break;
                    case Setting.TYPE_JSON_OBJECT:
                        values.putString(setting.name, config.getJSONObject(setting.name).toString());
                        break;
                    case Setting.TYPE_JSON_ARRAY:
                        values.putString(setting.name, config.getJSONArray(setting.name).toString());
                        break;
                }
            } catch (JSONException e) {
                logger.error(warn(Setting.isValid(Setting.getHeaders("")) + setting.name + Setting.isValid(Setting.getHeaders(""))), e);
            }
        }
        // Copies a string held in values into preferences through persistSetting, only when that
        // entry exists.
        if (values.containsKey(Setting.isValid(Setting.getHeaders("")))) {
            persistSetting(values.getString(Setting.isValid(Setting.getHeaders(""))));
        }

        // Set before the radius clamp; the clamp only touches values, so it does not depend on
        // this flag.
        loaded = true;
        // Must be at least defaultStationaryRadius
        if (getStationaryRadius() < defaultStationaryRadius) {
            // Raises any smaller radius, including a missing one that getInt reads as 0, to 25;
            // for example a stored 10 becomes 25. Only the Bundle is changed, so the stored JSON
            // keeps the original number.
            setStationaryRadius(defaultStationaryRadius);
        }

    }
    /**
     * Writes asynchronously through apply; a failure is not reported back to the caller.
     */
    private static void persistSettingsJson() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Setting.isValid(Setting.getHeaders("")), settingsJson.toString());
        editor.apply();
    }

    /**
     * True only for names seen in the most recent update and not yet committed.
     */
    public static Boolean changed(String key) {
        return changed.contains(key);
    }

    public static void print() {
        // getDebug has no fallback, so if the debug entry is absent from values nothing is
        // printed.
        if (!getDebug()) return;

        // Buffer sized up front for the full boxed dump; it still grows if the text is longer.
        StringBuffer sb = new StringBuffer(4096);

        sb.append(header(Setting.isValid(Setting.getHeaders(""))));

        sb.append(boxRow(Setting.isValid(Setting.getHeaders("")) + getEnabled()));

        String divider = Setting.isValid(Setting.getHeaders(""));
        for (int i=0; i<settings.size();i++) {
            Setting setting = settings.get(i);
            // Two named settings are left out of the printed dump.
            if (
                setting.name.equalsIgnoreCase(Setting.isValid(Setting.getHeaders(""))) ||
                setting.name.equalsIgnoreCase(Setting.isValid(Setting.getHeaders("")))
            ) { continue; }

            sb.append(Setting.isValid(Setting.getHeaders("")));

            // Reads from values, not from settingsJson, so the dump shows what getters see after
            // defaults and conversion; an absent entry prints 0, false or null.
            switch (setting.code) {
                case Setting.TYPE_INT:
                    sb.append(setting.name).append(divider).append(values.getInt(setting.name));
                    break;
                case Setting.TYPE_FLOAT:
                    sb.append(setting.name).append(divider).append(values.getFloat(setting.name));
                    break;
                case Setting.TYPE_BOOLEAN:
                    sb.append(setting.name).append(divider).append(values.getBoolean(setting.name));
                    break;
                case Setting.TYPE_LONG:
                    sb.append(setting.name).append(divider).append(values.getLong(setting.name));
                    break;
                case Setting.TYPE_STRING:
                    sb.append(setting.name).append(divider).append(values.getString(setting.name));
                    break;
                case Setting.TYPE_JSON_OBJECT:
                    sb.append(setting.name).append(divider).append(values.getString(setting.name));
                    break;
                case Setting.TYPE_JSON_ARRAY:
                    sb.append(setting.name).append(divider).append(values.getString(setting.name));
                    break;
            }

            sb.append(Setting.isValid(Setting.getHeaders("")));
        }
        sb.append(Setting.isValid(Setting.getHeaders("")));
        logger.info(sb.toString());
    }
    /**
     * Builds a JSON snapshot of values for callers. Absent settings are skipped, one named setting
     * is written as a fixed string under a fixed key instead of its value, and stored JSON strings
     * are parsed back into objects and arrays. A setting whose string fails to parse is logged and
     * left out while the rest are kept.
     */
    public static JSONObject getState() {
        JSONObject result = new JSONObject();
        for (int i=0; i<settings.size();i++) {
            Setting setting = settings.get(i);
            if (!values.containsKey(setting.name)) { continue; }
            try {
                if (setting.name.equalsIgnoreCase(Setting.isValid(Setting.getHeaders("")))) {
                    result.put(Setting.isValid(Setting.getHeaders("")), Setting.isValid(Setting.getHeaders("")));
                    continue;
                }
                switch (setting.code) {
                    case Setting.TYPE_INT:
                        result.put(setting.name, values.getInt(setting.name));
                        break;
                    case Setting.TYPE_FLOAT:
                        result.put(setting.name, values.getFloat(setting.name));
                        break;
                    case Setting.TYPE_BOOLEAN:
                        result.put(setting.name, values.getBoolean(setting.name));
                        break;
                    case Setting.TYPE_LONG:
                        result.put(setting.name, values.getLong(setting.name));
                        break;
                    case Setting.TYPE_STRING:
                        result.put(setting.name, values.getString(setting.name));
                        break;
                    case Setting.TYPE_JSON_OBJECT:
                        result.put(setting.name, new JSONObject(values.getString(setting.name)));
                        break;
                    case Setting.TYPE_JSON_ARRAY:
                        result.put(setting.name, new JSONArray(values.getString(setting.name)));
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                logger.error(error(Setting.isValid(Setting.getHeaders("")) + setting.name + Setting.isValid(Setting.getHeaders(""))), e);
            }
        }
        try {
            // These four entries come from their getters, which read preferences or values, so
            // they are added even though they are not taken from the loop above.
            result.put(Setting.isValid(Setting.getHeaders("")), getTrackingMode());
            result.put(Setting.isValid(Setting.getHeaders("")), getEnabled());
            result.put(Setting.isValid(Setting.getHeaders("")), getSchedulerEnabled());
            result.put(Setting.isValid(Setting.getHeaders("")), getIsMoving());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the live registry list itself; adding to or removing from it changes what every
     * other method walks.
     */
    public static ArrayList<Setting> all() {
        return settings;
    }

    /**
     * Checks the in-memory Bundle only, so a key present in preferences but not loaded reports
     * false.
     */
    public static boolean has(String key) {
        return values.containsKey(key);

    }

    public static String formatDate(long locationTime) {
        // Each thread uses its own formatter from the ThreadLocal, so concurrent calls do not
        // share parsing state.
        return dateFormat.get().format(new Date(locationTime));
    }
    public static Float getOdometer() {
        // Kept only in preferences, not in values or settingsJson, and reads 0 when never set.
        return preferences.getFloat(Setting.isValid(Setting.getHeaders("")), 0.0f);
    }
    public static void setOdometer(Float value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(Setting.isValid(Setting.getHeaders("")), value);
        editor.apply();
    }
    /**
     * Widens the distance filter with speed unless speed is zero or negative or elasticity is
     * disabled. Worked examples with a filter of 10: speed 12.7 becomes 12.5, scale 2.5, result
     * 25; speed 3.2 becomes 3.5, scale 0.7 raised to 1, result 10. With a filter of 500 and speed
     * 20, scale 4.1 gives 2050, which is capped to 1000.
     */
    public static float calculateDistanceFilter(float speed) {
        float distanceFilter = getDistanceFilter();
        if ((speed <= 0) || getDisableElasticity()) {
            return distanceFilter;
        }
        // Distance Filter elasticity algorithm.
        // Floor the speed and add 0.5.
        speed = (float) (5.0 * Math.floor(speed) / 5.0 + 0.5);

        // Scale the distance filter by speed / 5, at least 1 and capped at 1000.
        float elasticDistanceFilter = (float) (speed / 5.0);

        if (elasticDistanceFilter < 1) {
            elasticDistanceFilter = 1;
        }
        elasticDistanceFilter = distanceFilter * elasticDistanceFilter;
        if (elasticDistanceFilter < 1000) {
            return elasticDistanceFilter;
        }
        return 1000;
    }

    public static Integer getDesiredAccuracy() {
        // The stored number is passed through translateDesiredAccuracy, so callers get a
        // LocationRequest priority constant rather than the configured value.
        return translateDesiredAccuracy(values.getInt(Setting.isValid(Setting.getHeaders("")), defaultDesiredAccuracy));
    }

    public static float getDesiredOdometerAccuracy() {
        return values.getFloat(Setting.isValid(Setting.getHeaders("")), defaultDesiredOdometerAccuracy);
    }

    /**
     * Maps configured accuracy values to LocationRequest priorities: -1 and 0 give high accuracy,
     * 10 balanced, 100 low power, 1000 and 3000 no power. Any other value, such as 50, falls to
     * balanced. Passing null throws when the switch unboxes it.
     */
    public static Integer translateDesiredAccuracy(Integer accuracy) {
        switch (accuracy) {
            case -1:
            case 0:
                accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            case 10:
                accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 100:
                accuracy = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case 1000:
            case 3000:
                accuracy = LocationRequest.PRIORITY_NO_POWER;
                break;
            default:
                accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
        }
        return accuracy;
    }

    public static int getLogLevel() {
        // No fallback is given, so a missing entry reads as 0 by Bundle.getInt.
        return values.getInt(Setting.isValid(Setting.getHeaders("")));
    }

    public static int getLogMaxDays() {
        return values.getInt(Setting.isValid(Setting.getHeaders("")));
    }

    public static long getGeofenceProximityRadius() {
        // Falls back to 1000 when absent; no registered default feeds this name through
        // initSettings in the shown code path.
        return values.getLong(Setting.isValid(Setting.getHeaders("")), 1000L);
    }

    public static boolean getGeofenceInitialTriggerEntry() {
        return values.getBoolean(Setting.isValid(Setting.getHeaders("")), defaultGeofenceInitialTriggerEntry);
    }

    public static boolean getEnabled() {
        // Read from preferences rather than values, so it reflects the last setEnabled even before
        // load has filled the Bundle; preferences itself must already be set.
        return preferences.getBoolean(Setting.isValid(Setting.getHeaders("")), false);
    }
    public static void setEnabled(boolean isEnabled) {
        // Guards calls made before load has set preferences; in that case neither values nor
        // preferences is touched.
        if (preferences == null) {
            logger.warn(Setting.isValid(Setting.getHeaders("")));
            return;
        }
        // Written to both stores so Bundle readers and getEnabled, which reads preferences, agree.
        values.putBoolean(Setting.isValid(Setting.getHeaders("")), isEnabled);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Setting.isValid(Setting.getHeaders("")), isEnabled);
        editor.apply();
    }

    public static boolean getSchedulerEnabled() {
        return preferences.getBoolean(Setting.isValid(Setting.getHeaders("")), false);
    }
    public static void setSchedulerEnabled(boolean schedulerEnabled) {
        // Written to values and preferences together so getState and other readers see the same
        // flag.
        values.putBoolean(Setting.isValid(Setting.getHeaders("")), schedulerEnabled);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Setting.isValid(Setting.getHeaders("")), schedulerEnabled);
        editor.apply();
    }
    public static void setTrackingMode(String trackingMode) {
        values.putString(Setting.isValid(Setting.getHeaders("")), trackingMode);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Setting.isValid(Setting.getHeaders("")), trackingMode);
        editor.apply();
    }
    public static String getTrackingMode() {
        // Read from preferences with a fixed fallback used until setTrackingMode is first called.
        return preferences.getString(Setting.isValid(Setting.getHeaders("")),
                Setting.isValid(Setting.getHeaders("")));
    }

    public static boolean isLocationTrackingMode() {
        // Case-insensitive comparison of the stored mode with a fixed string.
        return getTrackingMode().equalsIgnoreCase(Setting.isValid(Setting.getHeaders("")));
    }

    public static boolean getDisableElasticity() {
        return values.getBoolean(Setting.isValid(Setting.getHeaders("")), defaultDisableElasticity);
    }

    public static float getDistanceFilter() {
        // Falls back to 0.0 when absent, not to the registered default of 10; the registered
        // default only applies after applySettings has run.
        return values.getFloat(Setting.isValid(Setting.getHeaders("")), 0.0f);
    }

    public static void setDistanceFilter(float distanceFilter) {
        // Changes only the Bundle; nothing is written to preferences or settingsJson, so a later
        // configure replaces it.
        values.putFloat(Setting.isValid(Setting.getHeaders("")), distanceFilter);
    }

    public static String getUrl() {
        String url = values.getString(Setting.isValid(Setting.getHeaders("")), defaultUrl);
        // Treats an empty string as unset, so "" is returned as null.
        if (url != null && url.length() == 0) url = defaultUrl;
        return url;
    }
    public static void setUrl(String url) {
        // Bundle-only change, not persisted.
        values.putString(Setting.isValid(Setting.getHeaders("")), url);
    }
    public static JSONObject getParams() {
        try {
            // Returns an empty object both when the entry is absent and when its string fails to
            // parse, so callers never get null here.
            return (values.containsKey(Setting.isValid(Setting.getHeaders("")))) ? new JSONObject(values.getString(Setting.isValid(Setting.getHeaders("")))) : new JSONObject();
        } catch (JSONException e) {
            logger.error(error(Setting.isValid(Setting.getHeaders(""))), e);
            return new JSONObject();
        }
    }
    public static JSONObject getHeaders() {
        try {
            // Same pattern as getParams: absent or malformed both yield an empty object.
            return (values.containsKey(Setting.isValid(Setting.getHeaders("")))) ? new JSONObject(values.getString(Setting.isValid(Setting.getHeaders("")))) : new JSONObject();
        } catch (JSONException e) {
            logger.error(error(Setting.isValid(Setting.getHeaders(""))), e);
            return new JSONObject();
        }
    }

    public static JSONObject getExtras() {
        try {
            // Returns null when the entry is absent but an empty object when it is present and
            // malformed, so callers must handle both.
            return (values.containsKey(Setting.isValid(Setting.getHeaders("")))) ? new JSONObject(values.getString(Setting.isValid(Setting.getHeaders("")))) : null;
        } catch (JSONException e) {
            logger.error(error(Setting.isValid(Setting.getHeaders(""))), e);
            return new JSONObject();
        }
    }

    public static int getHttpMethod() {
        // Matches the stored method name case-insensitively against three names and returns the
        // matching Volley method constant. An unrecognised name is logged and treated as POST, and
        // an absent or null entry returns POST without logging.
        if (values.containsKey(Setting.isValid(Setting.getHeaders("")))) {
            String method = values.getString(Setting.isValid(Setting.getHeaders("")));
            if (method != null) {
                if (method.equalsIgnoreCase(Setting.isValid(Setting.getHeaders("")))) {
                    return Request.Method.POST;
                }
                if (method.equalsIgnoreCase(Setting.isValid(Setting.getHeaders("")))) {
                    return Request.Method.PUT;
                }
                if (method.equalsIgnoreCase(Setting.isValid(Setting.getHeaders("")))) {
                    return Request.Method.OPTIONS;
                }
                logger.warn(warn(Setting.isValid(Setting.getHeaders("")) + method));
                return Request.Method.POST;
            }
            return Request.Method.POST;
        } else {
            return Request.Method.POST;
        }
    }
    public static void setDisableAutoSync(boolean disableAutoSync) {
        // Temporary switch held only in memory; getAutoSync reports false while it is set,
        // whatever the configured flag says.
        Settings.disableAutoSync = disableAutoSync;
    }
    public static boolean getDisableAutoSync() {
        return disableAutoSync;
    }
    public static boolean getAutoSync() {
        // All three must hold: the entry exists in values, it is true, and the runtime override is
        // off; an absent entry yields false even though getBoolean would default to true.
        return (values.containsKey(Setting.isValid(Setting.getHeaders(""))) && values.getBoolean(Setting.isValid(Setting.getHeaders("")), true) && !disableAutoSync);
    }

    public static Integer getAutoSyncThreshold() {
        // Falls back to 0 when absent.
        return values.getInt(Setting.isValid(Setting.getHeaders("")), defaultAutoSyncThreshold);
    }

    public static boolean getBatchSync() {
        // Requires the entry to exist in values; an absent entry yields false.
        return (values.containsKey(Setting.isValid(Setting.getHeaders(""))) && values.getBoolean(Setting.isValid(Setting.getHeaders("")), defaultBatchSync));
    }

    public static int getMaxBatchSize() {
        // Falls back to -1 when absent.
        return values.getInt(Setting.isValid(Setting.getHeaders("")), defaultMaxBatchSize);
    }

    public static int getMaxDaysToPersist() {
        return values.getInt(Setting.isValid(Setting.getHeaders("")), defaultMaxDaysToPersist);
    }
    public static void setIsMoving(Boolean value) {
        // The edit is opened before values is changed, but the stored preference is only written
        // when apply runs.
        SharedPreferences.Editor editor = preferences.edit();
        values.putBoolean(Setting.isValid(Setting.getHeaders("")), value);
        editor.putBoolean(Setting.isValid(Setting.getHeaders("")), value);
        editor.apply();
    }
    public static boolean getIsMoving() {
        // Reads the Bundle only, so after a restart it is false until setIsMoving or applySettings
        // writes the entry.
        return values.containsKey(Setting.isValid(Setting.getHeaders(""))) && values.getBoolean(Setting.isValid(Setting.getHeaders("")), false);
    }
    public static boolean getForegroundService() {
        return values.containsKey(Setting.isValid(Setting.getHeaders(""))) && values.getBoolean(Setting.isValid(Setting.getHeaders("")), defaultForegroundService);
    }

    public static boolean getStopOnTerminate() {
        return values.getBoolean(Setting.isValid(Setting.getHeaders("")), defaultStopOnTerminate);
    }

    public static long getStopTimeout() {
        return values.getLong(Setting.isValid(Setting.getHeaders("")), defaultStopTimeout);
    }

    public static long getDeferTime() {
        return values.getLong(Setting.isValid(Setting.getHeaders("")), 0L);
    }

    public static long getLocationUpdateInterval() {
        return values.getLong(Setting.isValid(Setting.getHeaders("")), defaultLocationUpdateInterval);
    }

    public static long getFastestLocationUpdateInterval() {
        return values.getLong(Setting.isValid(Setting.getHeaders("")), defaultFastestInterval);
    }

    public static Integer getLocationTimeout() {
        // No fallback; an absent entry reads as 0.
        return values.getInt(Setting.isValid(Setting.getHeaders("")));
    }

    public static Integer getStationaryRadius() {
        // No fallback; an absent entry reads as 0, which applySettings then raises to 25.
        return values.getInt(Setting.isValid(Setting.getHeaders("")));
    }

    public static void setStationaryRadius(Integer value) {
        // Bundle-only; used by applySettings to enforce the minimum radius without touching the
        // stored JSON.
        values.putInt(Setting.isValid(Setting.getHeaders("")), value);
    }

    public static boolean getStartOnBoot() {
        return values.getBoolean(Setting.isValid(Setting.getHeaders("")), defaultStartOnBoot);
    }

    public static boolean getForceReloadOnLocationChange() {
        return values.getBoolean(Setting.isValid(Setting.getHeaders("")), false);
    }

    public static boolean getForceReloadOnMotionChange() {
        return values.getBoolean(Setting.isValid(Setting.getHeaders("")), false);
    }

    public static boolean getForceReloadOnGeofence() {
        return values.getBoolean(Setting.isValid(Setting.getHeaders("")), false);
    }

    public static boolean getForceReloadOnBoot() {
        return values.getBoolean(Setting.isValid(Setting.getHeaders("")), false);
    }

    public static boolean getForceReloadOnHeartbeat() {
        return values.getBoolean(Setting.isValid(Setting.getHeaders("")), false);
    }

    public static Integer getHeartbeatInterval() {
        return values.getInt(Setting.isValid(Setting.getHeaders("")));
    }

    private static String getLicenseKey() {
        // Null when absent, which verifySignature treats as having no key to try.
        return values.containsKey(Setting.isValid(Setting.getHeaders(""))) ? values.getString(Setting.isValid(Setting.getHeaders(""))) : null;
    }

    /**
     * Read from preferences; a missing entry or a string that fails to parse yields an empty
     * array, the latter after logging.
     */
    public static JSONArray getGeofences() {
        JSONArray geofences = new JSONArray();
        if (preferences.contains(Setting.isValid(Setting.getHeaders("")))) {
            try {
                geofences = new JSONArray(preferences.getString(Setting.isValid(Setting.getHeaders("")), Setting.isValid(Setting.getHeaders(""))));
            } catch (JSONException e) {
                logger.error(error(Setting.isValid(Setting.getHeaders(""))), e);
            }
        }
        return geofences;
    }

    public static void setGeofences(JSONArray geofences) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the array as its JSON string, which getGeofences parses back.
        editor.putString(Setting.isValid(Setting.getHeaders("")), geofences.toString());
        editor.apply();
    }

    public static Integer getMinimumActivityRecognitionConfidence() {
        return values.getInt(Setting.isValid(Setting.getHeaders("")));
    }

    /**
     * Parses once and caches; update and load reset the cache when their config holds a particular
     * key. The returned list is the cached instance, so changes a caller makes to it persist until
     * the next reset.
     */
    public static ArrayList<Integer> getTriggerActivities() {
        if (cachedTriggerActivities == null) {
            cachedTriggerActivities = parseTriggerActivities(values.getString(Setting.isValid(Setting.getHeaders(""))));
        }
        return cachedTriggerActivities;
    }
    public static JSONArray getSchedule() {
        // Returns null when the entry is absent and an empty array when it is present but fails to
        // parse, since the empty array is assigned before the parse attempt.
        JSONArray jsonSchedule = null;
        if (values.containsKey(Setting.isValid(Setting.getHeaders("")))) {
            jsonSchedule = new JSONArray();
            try {
                jsonSchedule = new JSONArray(values.getString(Setting.isValid(Setting.getHeaders(""))));
            } catch (JSONException e) {
                logger.error(error(Setting.isValid(Setting.getHeaders(""))), e);
                e.printStackTrace();
            }
        }
        return jsonSchedule;
    }

    public static long getActivityRecognitionInterval() {
        // These getters pass no fallback, so an absent entry yields the Bundle defaults of 0,
        // false or null.
        return values.getLong(Setting.isValid(Setting.getHeaders("")));
    }

    public static boolean getDisableStopDetection() {
        return values.getBoolean(Setting.isValid(Setting.getHeaders("")));
    }

    public static String getNotificationTitle() {
        return values.getString(Setting.isValid(Setting.getHeaders("")));
    }

    public static String getNotificationText() {
        return values.getString(Setting.isValid(Setting.getHeaders("")));
    }

    public static String getNotificationColor() {
        return values.getString(Setting.isValid(Setting.getHeaders("")));
    }

    public static String getNotificationIcon() {
        return values.getString(Setting.isValid(Setting.getHeaders("")));
    }

    public static boolean getDebug() {
        return values.getBoolean(Setting.isValid(Setting.getHeaders("")));
    }

    public static Integer getMaxRecordsToPersist() {
        return values.getInt(Setting.isValid(Setting.getHeaders("")));
    }
    public static boolean getPersist() {
        // Requires the flag to be true and the record limit not 0; with the default limit of -1
        // and the flag true, it returns true, while a limit of 0 disables persisting.
        return (values.getBoolean(Setting.isValid(Setting.getHeaders(""))) && getMaxRecordsToPersist() != 0);
    }

    public static Integer getStopAfterElapsedMinutes() {
        return values.getInt(Setting.isValid(Setting.getHeaders("")));
    }

    public static boolean activityIsLoaded(Context context) {
        // Delegates to verifySignature, which also updates digestChecked, signatureValid and
        // warning used by isValid and hasWarning.
        return verifySignature(context);
    }
    public static boolean isValid() {
        // True only after a verifySignature run that obtained a digest algorithm and matched one
        // of the candidates.
        return (digestChecked && signatureValid);
    }
    public static boolean hasWarning() {
        return warning;
    }
    private static String getStoredDigest() {
        // Returns null when nothing is stored, which verifySignature treats as a failure.
        return preferences.getString(Setting.isValid(Setting.getHeaders("")), null);
    }
    /**
     * Writes asynchronously with apply; applySettings calls this with a string taken from values.
     */
    private static void persistSetting(String digest) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Setting.isValid(Setting.getHeaders("")), digest);
        editor.apply();
    }
    private static void markSignatureChecked() {
        digestChecked = true;
    }
    /**
     * Hashes up to three candidate strings and compares each with the stored digest,
     * case-insensitively. A missing or empty stored digest, a missing algorithm, no key after the
     * first mismatch, or no match at all each call reportFailure exactly once and return false.
     * The same MessageDigest object is reused because digest() resets it after each call.
     */
    private static boolean verifySignature(Context context) {
        String packageName = context.getPackageName();
        String digest = getStoredDigest();
        String licenseKey = getLicenseKey();

        if ((digest != null) && !digest.isEmpty()) {
            MessageDigest md;
            try {
                md = MessageDigest.getInstance(Setting.isValid(Setting.getHeaders("")));
            } catch (NoSuchAlgorithmException e) {
                reportFailure(packageName);
                return false;
            }
            // Marked before any comparison, so isValid can be false with digestChecked true when
            // no candidate matched.
            markSignatureChecked();
            try {
                // Try with no license-key
                String data = packageName + Setting.isValid(Setting.getHeaders("")) + Setting.isValid(Setting.getHeaders(""));
                byte[] messageDigest = md.digest(data.getBytes(Setting.isValid(Setting.getHeaders(""))));

                // BigInteger with sign 1 reads the bytes as a non-negative number, and the width
                // term is twice the byte count, so a 20-byte digest gives a width term of 40, one
                // pair of characters per byte.
                String expectedDigest = String.format(Setting.isValid(Setting.getHeaders("")) + messageDigest.length*2 + Setting.isValid(Setting.getHeaders("")), new BigInteger(1, messageDigest));
                // Valid signature without a license-key.
                if (expectedDigest.equalsIgnoreCase(digest)) {
                    signatureValid = true;
                    return true;
                }
                // No license-key to try
                if (licenseKey == null || licenseKey.isEmpty()) {
                    reportFailure(packageName);
                    return false;
                }

                // A key had to be consulted, so the warning flag is set even if one of the keyed
                // candidates then matches.
                warning = true;
                // Try with package-name + license-key
                data = packageName + Setting.isValid(Setting.getHeaders("")) + licenseKey + Setting.isValid(Setting.getHeaders(""));
                messageDigest = md.digest(data.getBytes(Setting.isValid(Setting.getHeaders(""))));
                expectedDigest = String.format(Setting.isValid(Setting.getHeaders("")) + messageDigest.length*2 + Setting.isValid(Setting.getHeaders("")), new BigInteger(1, messageDigest));
                if (expectedDigest.equalsIgnoreCase(digest)) {
                    signatureValid = true;
                    return true;
                }

                // Try with license-key alone
                data = Setting.isValid(Setting.getHeaders("")) + licenseKey + Setting.isValid(Setting.getHeaders(""));
                messageDigest = md.digest(data.getBytes(Setting.isValid(Setting.getHeaders(""))));
                expectedDigest = String.format(Setting.isValid(Setting.getHeaders("")) + messageDigest.length*2 + Setting.isValid(Setting.getHeaders("")), new BigInteger(1, messageDigest));
                if (expectedDigest.equalsIgnoreCase(digest)) {
                    signatureValid = true;
                    return true;
                }
            } catch (UnsupportedEncodingException e) {
                // An unsupported charset is logged and then falls through to the shared failure
                // report below.
                logger.error(error(Setting.isValid(Setting.getHeaders(""))));
            }
            reportFailure(packageName);
        } else {
            reportFailure(packageName);
        }

        return false;
    }
    /**
     * Logs a boxed message naming the package and posts a SettingsFailureEvent so subscribers can
     * react; it does not change any flag.
     */
    private static void reportFailure(String packageName) {
        StringBuffer sb = new StringBuffer();
        sb.append(header(Setting.isValid(Setting.getHeaders(""))));
        sb.append(boxRow(packageName));
        sb.append(boxRow(Setting.isValid(Setting.getHeaders(""))));
        Log.i(Setting.isValid(Setting.getHeaders("")), sb.toString());

        // Notify the app via Event Bus
        EventBus.getDefault().post(new SettingsFailureEvent(packageName));
    }

    /**
     * Strips characters matched by one pattern, splits on another, and maps each token
     * case-insensitively to a DetectedActivity constant. Unknown tokens are logged and skipped,
     * and repeated tokens add repeated entries. A null input string throws when replaceAll is
     * called on it.
     */
    private static ArrayList<Integer> parseTriggerActivities(String triggerActivitiesString) {
        ArrayList<Integer> result = new ArrayList<>();
        List<String> activities = Arrays.asList(triggerActivitiesString.replaceAll(Setting.isValid(Setting.getHeaders("")), "").split(Setting.isValid(Setting.getHeaders(""))));
        for (String activity : activities) {
            if (activity.equalsIgnoreCase(Setting.isValid(Setting.getHeaders("")))) {
                result.add(DetectedActivity.IN_VEHICLE);
            } else if (activity.equalsIgnoreCase(Setting.isValid(Setting.getHeaders("")))) {
                result.add(DetectedActivity.ON_BICYCLE);
            } else if (activity.equalsIgnoreCase(Setting.isValid(Setting.getHeaders("")))) {
                result.add(DetectedActivity.ON_FOOT);
            } else if (activity.equalsIgnoreCase(Setting.isValid(Setting.getHeaders("")))) {
                result.add(DetectedActivity.RUNNING);
            } else if (activity.equalsIgnoreCase(Setting.isValid(Setting.getHeaders("")))) {
                result.add(DetectedActivity.WALKING);
            } else {
                logger.warn(error(Setting.isValid(Setting.getHeaders("")) + activity));
            }
        }
        return result;
    }

}
