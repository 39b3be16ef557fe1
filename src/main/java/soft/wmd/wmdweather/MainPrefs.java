/*
 * Holds the app's global settings in one lazily created, process-wide object backed by the default
 * SharedPreferences. Construction first migrates a legacy "cities" layout (updateVersion), then
 * loads every stored value into fields (readAll). After that, getters read memory and setters
 * change only memory until save() writes all fields back in one commit. Saved locations are kept
 * as an ordered key list plus two maps from key to display name and from key to location code,
 * stored under "locName_"+key and "locCode_"+key. preferencesChanged() discards the instance so
 * the next getInstance reloads from storage.
 */
package soft.wmd.wmdweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MainPrefs {
    /**
     * Static rather than per instance, so the logging flag outlives preferencesChanged() and can
     * be read without an instance; readAll and setAllowLogging both overwrite it.
     */
    public static boolean allowLogging = false;
    public static final String ALLOW_LOGGING = "allowLogging";
    public static final String APP_VERSION = "appVersion";
    public static final String AUTO_UPDATE = "autoUpdate";
    public static final String BACKGROUND_UPDATES = "backgroundUpdates";
    public static final String CITIES = "cities";
    public static final String CURRENT_LOCATION = "currentLocation";
    public static final String HAS_CLOCK_WIDGET = "hasClockWidget";
    public static final String LAST_SCHEDULED_ALARM = "lastScheduledAlarm";
    public static final String LOCATION_CODE = "locCode_";
    public static final String LOCATION_KEYS = "locKeys";
    public static final String LOCATION_NAME = "locName_";
    public static final String METRICS = "metrics";
    public static final String METRICS_CELCIUS = "C";
    public static final String METRICS_FAHRENHEIT = "F";
    public static final String MY_LOCATION_KEY = "followMeKey";
    public static final String MY_LOCATION_LATITUDE = "myLocLat";
    public static final String MY_LOCATION_LONGITUDE = "myLocLon";
    private static final String TAG = "MainPrefs";
    public static final String THEME = "theme";
    public static final String UPDATE_FREQUENCY = "updateFrequency";
    public static final String UPDATE_LOCATION_ON_START = "updateLocationOnStart";
    public static final String USE_ORIGINAL_WEATHER_TEXTS = "useOriginalWeatherTexts";
    public static final String VERSION = "version";
    public static final String WEATHER_ICONS_NAME = "iconsName";
    public static final String WEATHER_ICONS_PATH = "iconsPath";
    private static MainPrefs instance = null;
    private int appVersion;
    private Theme currentTheme;
    private boolean hasClockWidget;
    private boolean useOriginalWeatherTexts;
    private long lastScheduledAlarm;
    private String weatherIconsName;
    private String weatherIconsPath;
    public SharedPreferences prefs = null;

    /**
     * These initial values are replaced in the constructor by readAll, whose own defaults apply
     * for absent keys; for example updateFrequency becomes "3600" rather than "7200", and
     * allowBackgroundUpdates becomes false.
     */
    private List<String> locationKeys = null;
    private String currentLocationKey = Params.INVALID_LOCATION_KEY;
    private String metrics = null;
    private boolean autoUpdate = true;
    private String updateFrequency = "7200";
    private boolean updateLocationOnStart = true;
    private boolean allowBackgroundUpdates = true;
    private String myLocationKey = Params.INVALID_LOCATION_KEY;
    private double myLocationLatitude = Params.INVALID_LATITUDE;
    private double myLocationLongitude = Params.INVALID_LONGITUDE;

    /**
     * Both maps use the same keys as locationKeys; save() writes every entry, and removeLocation
     * deletes a key from all three.
     */
    private Map<String, String> locationNames = new HashMap<String, String>();
    private Map<String, String> locationCodes = new HashMap<String, String>();
    /**
     * Last value returned by createKey, compared so that two keys made in the same millisecond
     * still differ.
     */
    private String lastCreatedKey = "";
    private Context context = null;
    private int version = 1;

    private MainPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;

        // updateVersion must run before readAll, because it rewrites the legacy layout into the
        // locKeys, locName_ and locCode_ entries that readAll then loads; in the other order
        // migrated locations would not appear until a later reload.
        updateVersion();

        readAll();

        // readAll leaves metrics null when nothing is stored, so the unit is taken from the device
        // clock: a 24-hour clock gives "C", a 12-hour clock gives "F". This choice stays in memory
        // until save().
        if (metrics == null) {
            if (DateFormat.is24HourFormat(context)) {
                metrics = METRICS_CELCIUS;
            } else {
                metrics = METRICS_FAHRENHEIT;
            }
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the context of the first
     * call is kept and used later for the data directory and string resources.
     */
    public static synchronized MainPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new MainPrefs(context);
        }
        return instance;
    }

    /**
     * Drops the cached instance without saving, so fields changed since the last save() are lost
     * and the next getInstance reads storage again; holders of the old object keep using it.
     */
    public static void preferencesChanged() {
        instance = null;
    }

    private void readAll() {
        // By this point updateVersion has already committed a version, so the 0 default applies
        // only if that commit failed.
        version = prefs.getInt(VERSION, 0);

        // The list keeps the order of the stored ";"-separated string.
        locationKeys = createLocationKeys();

        currentLocationKey = prefs.getString(CURRENT_LOCATION, Params.INVALID_LOCATION_KEY);
        metrics = prefs.getString(METRICS, null);
        autoUpdate = prefs.getBoolean(AUTO_UPDATE, true);
        updateLocationOnStart = prefs.getBoolean(UPDATE_LOCATION_ON_START, true);
        updateFrequency = prefs.getString(UPDATE_FREQUENCY, "3600");
        allowBackgroundUpdates = prefs.getBoolean(BACKGROUND_UPDATES, false);
        myLocationKey = prefs.getString(MY_LOCATION_KEY, Params.INVALID_LOCATION_KEY);
        myLocationLatitude = prefs.getFloat(MY_LOCATION_LATITUDE, Params.INVALID_LATITUDE);
        myLocationLongitude = prefs.getFloat(MY_LOCATION_LONGITUDE, Params.INVALID_LONGITUDE);
        lastScheduledAlarm = prefs.getLong(LAST_SCHEDULED_ALARM, 0);
        hasClockWidget = prefs.getBoolean(HAS_CLOCK_WIDGET, false);
        useOriginalWeatherTexts = prefs.getBoolean(USE_ORIGINAL_WEATHER_TEXTS, false);
        // Stays null when no icon path was stored; the icons name falls back to the "text_default"
        // string resource.
        weatherIconsPath = prefs.getString(WEATHER_ICONS_PATH, null);
        weatherIconsName =
            prefs.getString(WEATHER_ICONS_NAME, Params.getStringResourceByName(context, "text_default"));
        appVersion = prefs.getInt(APP_VERSION, 0);
        allowLogging = prefs.getBoolean(ALLOW_LOGGING, false);

        // The theme name selects a pair of colour values passed to Theme; any name not listed,
        // including the default "black", gives the Color.BLACK and Color.WHITE pair.
        String theme = prefs.getString(THEME, "black");

        if (theme.equals("white")) {
            currentTheme = new Theme(Color.WHITE, Color.BLACK);
        } else if (theme.equals("blue")) {
            currentTheme = new Theme(0xffccffee, 0xff330066);
        } else if (theme.equals("green")) {
            currentTheme = new Theme(0xffccffaa, 0xff333300);
        } else if (theme.equals("orange")) {
            currentTheme = new Theme(0xffffdd99, 0xff880000);
        } else if (theme.equals("pink")) {
            currentTheme = new Theme(0xffffbbaa, 0xff660033);
        } else {
            currentTheme = new Theme(Color.BLACK, Color.WHITE);
        }
        //
        // Load location's detailed data
        //

        if (locationKeys.isEmpty() == false) {
            // Each key's name and code are read from "locName_"+key and "locCode_"+key; a missing
            // entry becomes "" rather than null, so a listed key without a stored name yields ""
            // from getLocationName.
            for (String k : locationKeys) {
                String name = createLocationName(k);
                locationNames.put(k, prefs.getString(name, ""));
                String code = createLocationCode(k);
                locationCodes.put(k, prefs.getString(code, ""));
            }
        }
    }

    /**
     * Timezone ids are stored under the location code string itself as the preference key, with no
     * prefix, and read as "" when unknown.
     */
    public String getTimezoneId(String locationCode) {
        return prefs.getString(locationCode, "");
    }

    /**
     * Commits at once, separately from save(), so this value is written without waiting for the
     * other fields.
     */
    public void setTimezoneId(String locationCode, String timezoneId) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(locationCode, timezoneId);
        edit.commit();
    }

    public synchronized void save() {
        // Every in-memory field and location entry goes into this single editor, and commit() at
        // the end writes synchronously, so the call blocks until storage is updated.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(VERSION, version);
        edit.putString(CURRENT_LOCATION, currentLocationKey);
        edit.putString(METRICS, metrics);

        edit.putString(MY_LOCATION_KEY, myLocationKey);

        edit.putBoolean(BACKGROUND_UPDATES, allowBackgroundUpdates);
        edit.putBoolean(UPDATE_LOCATION_ON_START, updateLocationOnStart);
        edit.putBoolean(AUTO_UPDATE, autoUpdate);
        edit.putLong(LAST_SCHEDULED_ALARM, lastScheduledAlarm);
        edit.putString(UPDATE_FREQUENCY, updateFrequency);
        // Coordinates are stored as float, so precision beyond about seven significant digits is
        // lost across a save and reload.
        edit.putFloat(MY_LOCATION_LATITUDE, new Float(myLocationLatitude));
        edit.putFloat(MY_LOCATION_LONGITUDE, new Float(myLocationLongitude));
        edit.putBoolean(HAS_CLOCK_WIDGET, hasClockWidget);
        edit.putBoolean(USE_ORIGINAL_WEATHER_TEXTS, useOriginalWeatherTexts);
        edit.putString(WEATHER_ICONS_NAME, weatherIconsName);
        edit.putString(WEATHER_ICONS_PATH, weatherIconsPath);
        edit.putInt(APP_VERSION, appVersion);
        edit.putBoolean(ALLOW_LOGGING, allowLogging);

        // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - //
        // Save location's detail data
        //
        String list = null;

        // Joins keys with ";" in list order, for example ["1000","1001"] gives "1000;1001". With
        // no keys, list stays null, and putString with null removes LOCATION_KEYS, which
        // createLocationKeys reads back as an empty list.
        for (String s : locationKeys) {
            if (list == null) {
                list = s;
            } else {
                list += ";" + s;
            }
        }

        edit.putString(LOCATION_KEYS, list);

        for (String k : locationNames.keySet()) {
            edit.putString(createLocationName(k), locationNames.get(k));
        }

        for (String k : locationCodes.keySet()) {
            edit.putString(createLocationCode(k), locationCodes.get(k));
        }

        edit.commit();
    }

    /**
     * Keys are the current time in milliseconds as decimal text. If the clock still shows the
     * millisecond of the previous key, the loop spins until it moves on, so consecutive calls give
     * distinct keys; synchronized makes this hold across threads and shares the monitor with
     * save().
     */
    public synchronized String createKey() {
        String s = String.valueOf(System.currentTimeMillis());

        while (s.equals(lastCreatedKey)) {
            s = String.valueOf(System.currentTimeMillis());
        }

        lastCreatedKey = s;
        return s;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns the live list, so changes made through it are included in what save() writes.
     */
    public List<String> getLocationKeys() {
        return locationKeys;
    }

    /**
     * Copies the keys into an array in stored order.
     */
    public String[] getLocationKeysArray() {
        String[] result = new String[locationKeys.size()];
        return locationKeys.toArray(result);
    }

    public boolean hasLocationKey(String key) {
        for (String k : locationKeys) {
            if (k.equals(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Changes the static flag for the whole process; it is persisted only by save().
     */
    public void setAllowLogging(boolean allow) {
        MainPrefs.allowLogging = allow;
    }

    public boolean getAllowLogging() {
        return MainPrefs.allowLogging;
    }

    public void setUpdateLocationOnStart(boolean update) {
        updateLocationOnStart = update;
    }

    public boolean getUpdateLocationOnStart() {
        return updateLocationOnStart;
    }

    public void setWeatherIconsName(String name) {
        weatherIconsName = name;
    }

    public String getWeatherIconsName() {
        return weatherIconsName;
    }

    public void setWeatherIconsPath(String path) {
        weatherIconsPath = path;
    }

    public String getWeatherIconsPath() {
        return weatherIconsPath;
    }

    public void setLocationCode(String key, String locationCode) {
        locationCodes.put(key, locationCode);
    }

    public void setLocationName(String key, String locationName) {
        locationNames.put(key, locationName);
    }

    /**
     * Does nothing when the key is already listed. For a new key, a name or code already present
     * in the maps (for example set earlier through setLocationName) is kept rather than
     * overwritten.
     */
    public void addLocation(String key, String locationName, String locationCode) {
        if (hasLocationKey(key) == false) {
            if (!locationKeys.contains(key)) {
                locationKeys.add(key);
            }

            if (!locationNames.containsKey(key)) {
                locationNames.put(key, locationName);
            }

            if (!locationCodes.containsKey(key)) {
                locationCodes.put(key, locationCode);
            }
        }
    }

    /**
     * A null key is ignored. If the removed key is the "my location" key, that link is reset to
     * INVALID_LOCATION_KEY too; all changes stay in memory until save().
     */
    public void removeLocation(String key) {
        if (key != null) {
            if ((myLocationKey != Params.INVALID_LOCATION_KEY) && (key.equals(myLocationKey) == true)) {
                myLocationKey = Params.INVALID_LOCATION_KEY;
            }

            if (locationKeys.contains(key)) {
                locationKeys.remove(key);
            }

            if (locationNames.containsKey(key)) {
                locationNames.remove(key);
            }

            if (locationCodes.containsKey(key)) {
                locationCodes.remove(key);
            }
        }
    }

    public String getLocationCode(String key) {
        return locationCodes.get(key);
    }

    public String getLocationName(String key) {
        return locationNames.get(key);
    }

    public Map<String, String> getLocationNames() {
        return locationNames;
    }

    /**
     * Entries follow the HashMap iteration order of locationNames, not the order of locationKeys.
     * The entry whose key equals myLocationKey is wrapped, so a name "X" becomes "My location
     * (X)".
     */
    public String[] getLocationNamesArray() {
        String[] result = new String[locationNames.size()];
        int i = 0;

        for (String key : locationNames.keySet()) {
            if (key.equals(myLocationKey)) {
                result[i] = "My location (" + locationNames.get(key) + ")";
            } else {
                result[i] = locationNames.get(key);
            }

            i++;
        }

        return result;
    }

    /**
     * Walks the same keySet as getLocationNamesArray, in HashMap order rather than list order.
     */
    public String[] getLocationNamesKeysArray() {
        String[] result = new String[locationNames.size()];
        int i = 0;

        for (String key : locationNames.keySet()) {
            result[i] = key;
            i++;
        }

        return result;
    }

    public String getCurrentLocationKey() {
        return currentLocationKey;
    }

    public void setCurrentLocationKey(String key) {
        currentLocationKey = key;
    }

    public String getMetrics() {
        return metrics;
    }

    /**
     * Values other than METRICS_CELCIUS and METRICS_FAHRENHEIT are ignored and the previous unit
     * stays.
     */
    public void setMetrics(String value) {
        if (value.equals(METRICS_CELCIUS) || value.equals(METRICS_FAHRENHEIT)) {
            metrics = value;
        }
    }

    public boolean useOriginalWeatherTexts() {
        return useOriginalWeatherTexts;
    }

    public Theme getTheme() {
        return currentTheme;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int value) {
        appVersion = value;
    }

    public boolean allowBackgroundUpdates() {
        return allowBackgroundUpdates;
    }

    public void setAllowBackgroundUpdates(boolean allow) {
        allowBackgroundUpdates = allow;
    }

    public boolean allowAutoUpdate() {
        return autoUpdate;
    }

    public void setAllowAutoUpdate(boolean allow) {
        autoUpdate = allow;
    }

    public String getUpdateFrequency() {
        return updateFrequency;
    }

    public void setUpdateFrequency(String frequency) {
        updateFrequency = frequency;
    }

    public String getMyLocationKey() {
        return myLocationKey;
    }

    public void setMyLocationKey(String key) {
        myLocationKey = key;
    }

    public double getMyLocationLatitude() {
        return myLocationLatitude;
    }

    public void setMyLocationLatitude(double lat) {
        myLocationLatitude = lat;
    }

    public double getMyLocationLongitude() {
        return myLocationLongitude;
    }

    public void setMyLocationLongitude(double lon) {
        myLocationLongitude = lon;
    }

    public long getLastScheduledAlarm() {
        return lastScheduledAlarm;
    }

    public void setLastScheduledAlarm(long alarm) {
        lastScheduledAlarm = alarm;
    }

    public boolean hasClockWidget() {
        return hasClockWidget;
    }

    public void setHasClockWidget(boolean f) {
        hasClockWidget = f;
    }

    /**
     * Splits the stored ";"-separated string; an absent entry gives an empty ArrayList that
     * addLocation can append to.
     */
    private List<String> createLocationKeys() {
        List<String> result = new ArrayList<String>();
        String k = prefs.getString(LOCATION_KEYS, null);

        if (k != null) {
            String[] keys = k.split(";");

            for (String key : keys) {
                result.add(key);
            }
        }

        return result;
    }

    /**
     * Key "1000" gives "locName_1000"; createLocationCode likewise gives "locCode_1000".
     */
    private String createLocationName(String key) {
        return LOCATION_NAME + key;
    }

    private String createLocationCode(String key) {
        return LOCATION_CODE + key;
    }

    // Checks stored version and upgrades stored data if the version is now changed
    private boolean updateVersion() {
        boolean result = false;
        // A stored version of 0, or no VERSION entry, means the legacy layout. The migration runs
        // once, because VERSION 1 is written below even when no cities were stored.
        int ver = prefs.getInt(VERSION, 0);
        String dataDir = context.getApplicationInfo().dataDir + "/shared_prefs";

        if (ver == 0) {
            ver = 1;

            // In the legacy layout "cities" holds ";"-separated city names, and each city name is
            // itself a preference key whose value is that city's location code.
            String citiesString = prefs.getString(CITIES, null);
            SharedPreferences.Editor edit = prefs.edit();

            if (citiesString != null) {
                String[] cities = citiesString.split(";");
                String currentLocation = prefs.getString(CURRENT_LOCATION, "");
                String keysList = null;
                // New keys are numbered from 1000 upward, one per non-empty city; "A;;B" gives A
                // the key 1000 and B the key 1001, with locKeys "1000;1001".
                long key = 1000;
                String sKey = String.valueOf(key);

                if (edit != null) {
                    for (String city : cities) {
                        if (city.length() > 0) {
                            edit.putString(createLocationName(sKey), city);

                            String location = prefs.getString(city, "");
                            edit.putString(createLocationCode(sKey), location);

                            // The stored current location held a location code; it is replaced by
                            // the new key of the city with that code.
                            if (location.equals(currentLocation)) {
                                edit.putString(CURRENT_LOCATION, sKey);
                            }

                            // Removal is only queued on the editor, so the prefs.getString reads
                            // in this loop still see the old values until the commit at the end.
                            edit.remove(city);

                            if (keysList == null) {
                                keysList = String.valueOf(key);
                            } else {
                                keysList += ";" + String.valueOf(key);
                            }

                            try {
                                // The per-location data file moves from "loc_" plus the code with
                                // "|" replaced by "_" and lower-cased (code "AB|12" gives
                                // "loc_ab_12.xml") to "data_"+key+".xml" in the shared_prefs
                                // directory; an exception is logged and the loop continues.
                                String oldFileName =
                                    "loc_" + location.replace("|", "_").toLowerCase() +
                                    ".xml";
                                String newFileName = "data_" + key + ".xml";
                                File fOld = new File(dataDir, oldFileName);
                                File fNew = new File(dataDir, newFileName);
                                fOld.renameTo(fNew);
                            } catch (Exception e) {
                                Utils.Log("MainPrefs", "Exception renaming old data file.", e);
                            }

                            key++;
                            sKey = String.valueOf(key);
                        }
                    }

                    edit.putString(LOCATION_KEYS, keysList);
                    edit.putBoolean(HAS_CLOCK_WIDGET, true);
                    edit.remove(CITIES);
                }

                // True only when a legacy city list was found and migrated.
                result = true;
            }

            edit.putInt(VERSION, ver);
            edit.commit();
        }

        return result;
    }
}
