/*
 * Keeps one cached settings object per widget id, loading its weather, clock and position values
 * through the preference helpers of GenericWidgetPrefs and writing them back in a single commit.
 * getInstance builds the object on first request; the constructor reads every field, migrates a
 * record with no stored version to a location key, and registers the key list for its widget type.
 * The widget type picks which key groups are read, saved and listed, so those three steps must
 * stay in step with each other. Reads and saves of every instance share one class-wide lock.
 */
package soft.wmd.wmdweather;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetPrefs extends GenericWidgetPrefs{

	/**
	 * Preference key names for each persisted field; renaming one makes existing stored values
	 * unreachable under the new name.
	 */
	public static final String LOCATION_KEY = "locationKey";
	public static final String UPDATE_TIME = "updateTime";
	public static final String UPDATE_TIME_MILLIS = "updateTimeMillis";
	public static final String TEMP = "temp";
	public static final String HI_TEMP = "hi";
	public static final String LO_TEMP = "lo";
	public static final String FEEL = "feel";
	public static final String ICON = "icon";
	public static final String FORECAST_ICON = "forecastIcon";
	public static final String FORECAST_ICON_INDEX = "forecastIconIndex";
	public static final String FORECAST_TEMP = "forecastTemp";
	public static final String SHOW_LAST_UPDATE_TIME = "clockShowLastUpdateTime";
	public static final String BACKGROUND = "background";
	public static final String BACKGROUND_NAME = "backgroundName";
	public static final String BACKGROUND_PATH = "backgroundPath";
	public static final String WEATHER_ICONS_NAME = "iconsName";
	public static final String WEATHER_ICONS_PATH = "iconsPath";
	public static final String UNIT_TEMP = "unitTemp";
	public static final String CLOCK_ACTION = "widgetClockAction";
	public static final String CLOCK_ACTION_PACKAGE = "clockActionPackage";
	public static final String CLOCK_ACTION_NAME = "clockActionName";
	public static final String CLOCK_SHOW_HOUR_LEADING_ZERO = "clockShowHourLeadingZero";
	public static final String CLOCK_SHOW_NEXT_ALARM = "clockShowNextAlarm";
	public static final String CLOCK_SHOW_DATE = "clockShowDate";
	public static final String CLOCK_USE_LOCATION_TIME = "clockUseLocationTime";
	public static final String CLOCK_STYLE = "clockStyle";
	public static final String CLOCK_STYLE_NAME = "clockStyleName";
	public static final String CLOCK_STYLE_PATH = "clockStylePath";
	public static final String TIME_ZONE_ID = "timezoneId";
	public static final String LOCAL_GMT_DIFF = "localGmtDiff";
	public static final String DAYLIGHT_SAVINGS = "localDaylightSavings";
	public static final String FIRST_POSITION = "firstPos";
	public static final String SECOND_POSITION = "secondPos";
	public static final String THIRD_POSITION = "thirdPos";
	public static final String FORTH_POSITION = "forthPos";
	public static final String POSITION_1_FORECAST_INDEX = "pos1ForecastIndex";
	public static final String POSITION_1_ICON = "pos1Icon";
	public static final String POSITION_1_TEMP = "pos1ShowTemp";
	public static final String POSITION_1_TIME = "pos1ShowTime";
	public static final String POSITION_1_TITLE = "pos1ShowTitle";
	public static final String POSITION_1_SHOW_CLOCK = "pos1ShowClock";
	public static final String POSITION_1_GMT_OFFSET = "pos1GmtOffset";
	public static final String POSITION_1_TIME_ZONE_ID = "pos1TzId";
	public static final String POSITION_2_FORECAST_INDEX = "pos2ForecastIndex";
	public static final String POSITION_2_ICON = "pos2Icon";
	public static final String POSITION_2_TEMP = "pos2ShowTemp";
	public static final String POSITION_2_TIME = "pos2ShowTime";
	public static final String POSITION_2_TITLE = "pos2ShowTitle";
	public static final String POSITION_2_SHOW_CLOCK = "pos2ShowClock";
	public static final String POSITION_2_GMT_OFFSET = "pos2GmtOffset";
	public static final String POSITION_2_TIME_ZONE_ID = "pos2TzId";
	public static final String POSITION_3_FORECAST_INDEX = "pos3ForecastIndex";
	public static final String POSITION_3_ICON = "pos3Icon";
	public static final String POSITION_3_TEMP = "pos3ShowTemp";
	public static final String POSITION_3_TIME = "pos3ShowTime";
	public static final String POSITION_3_TITLE = "pos3ShowTitle";
	public static final String POSITION_3_SHOW_CLOCK = "pos3ShowClock";
	public static final String POSITION_3_GMT_OFFSET = "pos3GmtOffset";
	public static final String POSITION_3_TIME_ZONE_ID = "pos3TzId";
	public static final String POSITION_4_FORECAST_INDEX = "pos4ForecastIndex";
	public static final String POSITION_4_ICON = "pos4Icon";
	public static final String POSITION_4_TEMP = "pos4ShowTemp";
	public static final String POSITION_4_TIME = "pos4ShowTime";
	public static final String POSITION_4_TITLE = "pos4ShowTitle";
	public static final String POSITION_4_SHOW_CLOCK = "pos4ShowClock";
	public static final String POSITION_4_GMT_OFFSET = "pos4GmtOffset";
	public static final String POSITION_4_TIME_ZONE_ID = "pos4TzId";

	/**
	 * Default stored in each of the four position slots when nothing has been saved for that slot.
	 */
	public static final String POSITION_FORECAST = "Forecast";
	
	/**
	 * Holds the record's format version; a missing value reads as 0 and triggers the migration in
	 * updateVersion.
	 */
	public static final String VERSION = "version";
	
	public static final String CITY = "city";
	/**
	 * Same text as the literal key read by updateVersion, so this entry in the key list covers the
	 * value that migration consumes.
	 */
	public static final String LOCATION = "location";
	public static final String SHOW_CURRENT_CONDITIONS_ICON = "showCurrentConditionsIcon";
	
	/**
	 * Distinct bit values, but readAll, savePreferences and createKeys compare with ==, so only
	 * one exact value selects a group. A combined value such as TYPE_CLOCK|TYPE_ADVANCED (0x06)
	 * equals none of them and gets only the common fields.
	 */
	public static int TYPE_UNDEFINED = 0x00;
	public static int TYPE_SIMPLE = 0x01;
	public static int TYPE_CLOCK = 0x02;
	public static int TYPE_ADVANCED = 0x04;
	public static int TYPE_IN_STYLE = 0x08;
	
	/**
	 * Default for every forecast index field when no index has been stored.
	 */
	public static int INVALID_FORECAST_INDEX = -1;
	
	/**
	 * Cache of one object per widget id; getInstance never removes entries, so an id keeps the
	 * same object for the life of the process.
	 */
	private static Map<Integer, WidgetPrefs> instances = new HashMap<Integer, WidgetPrefs>();
	/**
	 * The class object itself, shared by every instance, so a read or save for one widget waits
	 * for any other widget's read or save.
	 */
	private static final Object lock = WidgetPrefs.class;
	/**
	 * Fixed at construction; it decides which key groups are read, saved and listed.
	 */
	private int widgetType = TYPE_UNDEFINED;

	/**
	 * Written as VERSION on every save, whatever the in-memory version field holds.
	 */
	private static int CURRENT_VERSION = 0x01;
	
	public String locationKey;
	public long updateTime;
	public long updateTimeMillis;
	public String temp;
	public String hiTemp;
	public String loTemp;
	public String feel;
	public String icon;
	public String forecastIcon;
	/**
	 * Index into forecast data, INVALID_FORECAST_INDEX when unset.
	 */
	public int forecastIconIndex;
	public String forecastTemp;
	public boolean showLastUpdateTime;
	public String background;
	public String backgroundName;
	public String backgroundPath;
	public String weatherIconsName;
	public String weatherIconsPath;
	public String unitTemp;
	/**
	 * Read and saved only for TYPE_IN_STYLE; for other types it stays false.
	 */
	public boolean showCurrentConditionsIcon;
	
	//Clock
	public String action;
	public String actionPackage;
	public String actionName;
	public boolean showHourLeadingZero;
	public boolean showNextAlarm;
	public boolean showDate;
	public boolean useLocationTime;
	public String clockStyle;
	public String clockStyleName;
	public String clockStylePath;
	public String timezoneId;
	/**
	 * Stored as a float, so fractional hour offsets survive a save and reload.
	 */
	public float localGmtDiff;
	public int localDaylightSavings;
	
	//Advanced
	public String firstPos;
	public String secondPos;
	public String thirdPos;
	public String forthPos;
	public int pos1ForecastIndex;
	public String pos1Icon;
	public String pos1Temp;
	public String pos1Title;
	public boolean pos1ShowClock;
	public int pos1GmtOffset;
	public String pos1TzId;
	public int pos2ForecastIndex;
	public String pos2Icon;
	public String pos2Temp;
	public String pos2Title;
	public boolean pos2ShowClock;
	public int pos2GmtOffset;
	public String pos2TzId;
	public int pos3ForecastIndex;
	public String pos3Icon;
	public String pos3Temp;
	public String pos3Title;
	public boolean pos3ShowClock;
	public int pos3GmtOffset;
	public String pos3TzId;
	public int pos4ForecastIndex;
	public String pos4Icon;
	public String pos4Temp;
	public String pos4Title;
	public boolean pos4ShowClock;
	public int pos4GmtOffset;
	public String pos4TzId;
	/**
	 * Value read from storage, 0 for a record never saved with a version; updateVersion sets it to
	 * 1 after a successful migration.
	 */
	protected int version;
	
	/**
	 * On a cache hit the cached object is returned only while isPresent reports the widget's
	 * record exists, otherwise null, and the stale entry stays in the map. On a miss a new object
	 * is built and cached, so widgetType counts only on the first call for an id; later calls with
	 * another type still get the first object.
	 */
	public static WidgetPrefs getInstance(Context context, int widgetType, int widgetId){
		WidgetPrefs instance;
		if(instances.containsKey(widgetId)){
			if(isPresent(context, widgetId)){
				instance = instances.get(widgetId);
			} else {
				instance = null;
			}
		} else {
			instance = new WidgetPrefs(context, widgetType, widgetId);
			instances.put(widgetId, instance);
		}
		return instance;
	}
		
	/**
	 * Built lazily by getKeys; null until the constructor asks for it.
	 */
	protected List<String> keys = null;
	
	/**
	 * widgetType must be set before readAll because readAll branches on it. readAll must run
	 * before updateVersion, which needs the stored version and whose save writes every field back;
	 * without the read, that save would overwrite stored values with Java defaults.
	 */
	private WidgetPrefs(Context context, int widgetType, int widgetId) {
		super(context, widgetId);
		this.widgetType = widgetType;
		readAll();
		updateVersion();
		setKeyList(getKeys());
	}
	
	/**
	 * Adds instance-level synchronization around the inherited removal; this monitor is the object
	 * itself, not the class-wide lock.
	 */
	@Override
	public synchronized void deleteAll(){
		super.deleteAll();
	}
	
	/**
	 * Fields outside the groups for this widget type are not touched, so they keep their Java
	 * defaults (null, false, 0). Absent string keys fall back to "" or null as listed, and icons
	 * to "99".
	 */
	protected void readAll(){
		synchronized(lock){
			version = get(VERSION, 0);
			background = get(BACKGROUND, "");
			backgroundName = get(BACKGROUND_NAME, null);
			backgroundPath = get(BACKGROUND_PATH, null);
			locationKey = get(LOCATION_KEY, null);
			updateTime = get(UPDATE_TIME, 0L);
			updateTimeMillis = get(UPDATE_TIME_MILLIS, 0L);
			showLastUpdateTime = get(SHOW_LAST_UPDATE_TIME, false);
			unitTemp = get(UNIT_TEMP, "");
			temp = get(TEMP, "");
			feel = get(FEEL, "");
			hiTemp = get(HI_TEMP, "");
			loTemp = get(LO_TEMP, "");
			icon = get(ICON, "99");
			forecastIcon = get(FORECAST_ICON, "");
			forecastIconIndex = get(FORECAST_ICON_INDEX, INVALID_FORECAST_INDEX);
			forecastTemp = get(FORECAST_TEMP, "");
			// The default icon set and clock style are the app's "text_default" string resource,
			// resolved through the context at read time.
			weatherIconsName = get(WEATHER_ICONS_NAME, Params.getStringResourceByName(context, "text_default"));
			weatherIconsPath = get(WEATHER_ICONS_PATH, "");
			// Only in-style widgets have the current-conditions icon flag.
			if(widgetType==TYPE_IN_STYLE){
				showCurrentConditionsIcon = get(SHOW_CURRENT_CONDITIONS_ICON, false);
			}
			// Clock settings are shared by clock, advanced and in-style widgets. The three show
			// flags default to true, location time to false.
			if(widgetType==TYPE_CLOCK || widgetType==TYPE_ADVANCED || widgetType==TYPE_IN_STYLE){
				action = get(CLOCK_ACTION, null);
				actionPackage = get(CLOCK_ACTION_PACKAGE, null);
				actionName = get(CLOCK_ACTION_NAME, null);
				showHourLeadingZero = get(CLOCK_SHOW_HOUR_LEADING_ZERO, true);
				showNextAlarm = get(CLOCK_SHOW_NEXT_ALARM, true);
				showDate = get(CLOCK_SHOW_DATE, true);
				useLocationTime = get(CLOCK_USE_LOCATION_TIME, false);
				clockStyle = get(CLOCK_STYLE, Params.getStringResourceByName(context, "text_default"));
				clockStyleName = get(CLOCK_STYLE_NAME, null);
				clockStylePath = get(CLOCK_STYLE_PATH, null);
				localGmtDiff = get(LOCAL_GMT_DIFF, 0.0f);
				localDaylightSavings = get(DAYLIGHT_SAVINGS, 0);
				timezoneId = get(TIME_ZONE_ID, "");
			}
			// The four position slots exist only for advanced and in-style widgets; each slot
			// defaults to showing a forecast with no chosen index.
			if(widgetType==TYPE_ADVANCED || widgetType==TYPE_IN_STYLE){
				firstPos = get(FIRST_POSITION, POSITION_FORECAST);
				secondPos = get(SECOND_POSITION, POSITION_FORECAST);
				thirdPos = get(THIRD_POSITION, POSITION_FORECAST);
				forthPos = get(FORTH_POSITION, POSITION_FORECAST);
				pos1ForecastIndex = get(POSITION_1_FORECAST_INDEX, INVALID_FORECAST_INDEX);
				pos1Icon = get(POSITION_1_ICON, "99");
				pos1Temp = get(POSITION_1_TEMP, "");
				pos1Title = get(POSITION_1_TITLE, "");
				pos1TzId = get(POSITION_1_TIME_ZONE_ID, "");
				pos1ShowClock = get(POSITION_1_SHOW_CLOCK, false);
				pos1GmtOffset = get(POSITION_1_GMT_OFFSET, 0);
				pos2ForecastIndex = get(POSITION_2_FORECAST_INDEX, INVALID_FORECAST_INDEX);
				pos2Icon = get(POSITION_2_ICON, "99");
				pos2Temp = get(POSITION_2_TEMP, "");
				pos2Title = get(POSITION_2_TITLE, "");
				pos2TzId = get(POSITION_2_TIME_ZONE_ID, "");
				pos2ShowClock = get(POSITION_2_SHOW_CLOCK, false);
				pos2GmtOffset = get(POSITION_2_GMT_OFFSET, 0);
				pos3ForecastIndex = get(POSITION_3_FORECAST_INDEX, INVALID_FORECAST_INDEX);
				pos3Icon = get(POSITION_3_ICON, "99");
				pos3Temp = get(POSITION_3_TEMP, "");
				pos3Title = get(POSITION_3_TITLE, "");
				pos3TzId = get(POSITION_3_TIME_ZONE_ID, "");
				pos3ShowClock = get(POSITION_3_SHOW_CLOCK, false);
				pos3GmtOffset = get(POSITION_3_GMT_OFFSET, 0);
				pos4ForecastIndex = get(POSITION_4_FORECAST_INDEX, INVALID_FORECAST_INDEX);
				pos4Icon = get(POSITION_4_ICON, "99");
				pos4Temp = get(POSITION_4_TEMP, "");
				pos4Title = get(POSITION_4_TITLE, "");
				pos4TzId = get(POSITION_4_TIME_ZONE_ID, "");
				pos4ShowClock = get(POSITION_4_SHOW_CLOCK, false);
				pos4GmtOffset = get(POSITION_4_GMT_OFFSET, 0);
			}
		}
	}
	
	/**
	 * Marks the record present and stamps the current version before the fields, then commits
	 * synchronously, so once this returns getInstance's isPresent check passes for this id.
	 */
	public void save(){
		synchronized(lock){
			SharedPreferences.Editor editor = prefs.edit();
			setIsPresent(editor, true);
			put(editor, VERSION, CURRENT_VERSION);
			savePreferences(editor);
			editor.commit();
		}
	}
	
	/**
	 * Runs inside save's lock with an uncommitted editor and writes the same type-dependent groups
	 * that readAll loads. A null location key or clock action is deleted rather than written, so
	 * the next readAll gets its null default back.
	 */
	protected void savePreferences(SharedPreferences.Editor editor){
		if(locationKey!=null){
			put(editor, LOCATION_KEY, locationKey);
		} else {
			delete(editor, LOCATION_KEY);
		}
		put(editor, BACKGROUND, background);
		put(editor, BACKGROUND_NAME, backgroundName);
		put(editor, BACKGROUND_PATH, backgroundPath);
		put(editor, WEATHER_ICONS_NAME, weatherIconsName);
		put(editor, WEATHER_ICONS_PATH, weatherIconsPath);
		put(editor, UPDATE_TIME, updateTime);
		put(editor, UPDATE_TIME_MILLIS, updateTimeMillis);
		put(editor, TEMP, temp);
		put(editor, FEEL, feel);
		put(editor, HI_TEMP, hiTemp);
		put(editor, LO_TEMP, loTemp);
		put(editor, ICON, icon);
		put(editor, UNIT_TEMP, unitTemp);
		put(editor, FORECAST_ICON, forecastIcon);
		put(editor, FORECAST_ICON_INDEX, forecastIconIndex);
		put(editor, FORECAST_TEMP, forecastTemp);
		put(editor, SHOW_LAST_UPDATE_TIME, showLastUpdateTime);
		// The type conditions here must match readAll's, or a value would be saved but never
		// reloaded, or reloaded but never saved.
		if(widgetType==TYPE_IN_STYLE){
			put(editor, SHOW_CURRENT_CONDITIONS_ICON, showCurrentConditionsIcon);
		}
		if(widgetType==TYPE_CLOCK || widgetType==TYPE_ADVANCED || widgetType==TYPE_IN_STYLE){
			if(action!=null){
				put(editor, CLOCK_ACTION, action);
			} else {
				delete(editor, CLOCK_ACTION);
			}
			if(actionPackage!=null){
				put(editor, CLOCK_ACTION_PACKAGE, actionPackage);
			} else {
				delete(editor, CLOCK_ACTION_PACKAGE);
			}
			if(actionName!=null){
				put(editor, CLOCK_ACTION_NAME, actionName);
			} else {
				delete(editor, CLOCK_ACTION_NAME);
			}
			put(editor, CLOCK_SHOW_HOUR_LEADING_ZERO, showHourLeadingZero);
			put(editor, CLOCK_SHOW_NEXT_ALARM, showNextAlarm);
			put(editor, CLOCK_SHOW_DATE, showDate);
			put(editor, CLOCK_USE_LOCATION_TIME, useLocationTime);
			put(editor, CLOCK_STYLE, clockStyle);
			put(editor, CLOCK_STYLE_NAME, clockStyleName);
			put(editor, CLOCK_STYLE_PATH, clockStylePath);
			put(editor, LOCAL_GMT_DIFF, localGmtDiff);
			put(editor, DAYLIGHT_SAVINGS, localDaylightSavings);
			put(editor, TIME_ZONE_ID, timezoneId);
		}
		if(widgetType==TYPE_ADVANCED || widgetType==TYPE_IN_STYLE){
			put(editor, FIRST_POSITION, firstPos);
			put(editor, SECOND_POSITION, secondPos);
			put(editor, THIRD_POSITION, thirdPos);
			put(editor, FORTH_POSITION, forthPos);
			put(editor, POSITION_1_FORECAST_INDEX, pos1ForecastIndex);
			put(editor, POSITION_1_ICON, pos1Icon);
			put(editor, POSITION_1_TEMP, pos1Temp);
			put(editor, POSITION_1_TITLE, pos1Title);
			put(editor, POSITION_1_SHOW_CLOCK, pos1ShowClock);
			put(editor, POSITION_1_GMT_OFFSET, pos1GmtOffset);
			put(editor, POSITION_1_TIME_ZONE_ID, pos1TzId);
			put(editor, POSITION_2_FORECAST_INDEX, pos2ForecastIndex);
			put(editor, POSITION_2_ICON, pos2Icon);
			put(editor, POSITION_2_TEMP, pos2Temp);
			put(editor, POSITION_2_TITLE, pos2Title);
			put(editor, POSITION_2_SHOW_CLOCK, pos2ShowClock);
			put(editor, POSITION_2_GMT_OFFSET, pos2GmtOffset);
			put(editor, POSITION_2_TIME_ZONE_ID, pos2TzId);
			put(editor, POSITION_3_FORECAST_INDEX, pos3ForecastIndex);
			put(editor, POSITION_3_ICON, pos3Icon);
			put(editor, POSITION_3_TEMP, pos3Temp);
			put(editor, POSITION_3_TITLE, pos3Title);
			put(editor, POSITION_3_SHOW_CLOCK, pos3ShowClock);
			put(editor, POSITION_3_GMT_OFFSET, pos3GmtOffset);
			put(editor, POSITION_3_TIME_ZONE_ID, pos3TzId);
			put(editor, POSITION_4_FORECAST_INDEX, pos4ForecastIndex);
			put(editor, POSITION_4_ICON, pos4Icon);
			put(editor, POSITION_4_TEMP, pos4Temp);
			put(editor, POSITION_4_TITLE, pos4Title);
			put(editor, POSITION_4_SHOW_CLOCK, pos4ShowClock);
			put(editor, POSITION_4_GMT_OFFSET, pos4GmtOffset);
			put(editor, POSITION_4_TIME_ZONE_ID, pos4TzId);
		}
	}

	/**
	 * Runs only when no version was stored. It reads the raw "location" value and looks for the
	 * main-preferences location key whose location code equals it. Example: a stored location
	 * equal to the code of key k2 sets locationKey to k2, version to 1 and saves, so later
	 * constructions skip this. With no match the version stays 0 and the search repeats on each
	 * construction.
	 */
	protected boolean updateVersion(){
		try {
			if(version==0){
				MainPrefs mainPrefs = MainPrefs.getInstance(context);
				String location = get("location", null);
				if(mainPrefs!=null && location!=null){
					List<String> locationKeys = mainPrefs.getLocationKeys();
					for(String key: locationKeys){
						if(location.equals(mainPrefs.getLocationCode(key))){
							locationKey = key;
							version = 1;
							// save takes the class-wide lock again; Java monitors are reentrant,
							// so this is allowed even when the caller already holds it.
							save();
							break;
						}
					}
					// Returns true whenever a main-preferences object and a stored location exist,
					// even if no key matched; false otherwise.
					return true;
				}
			}
		} catch (Exception ex){
			
		}
		return false;
	}
	
	/**
	 * Builds the list once per object and returns the same list afterwards.
	 */
	private List<String> getKeys(){
		if(keys==null){
			keys = new ArrayList<String>();
			createKeys();
		}
		return keys;
	}
	
	/**
	 * The list passed to setKeyList follows the same type groups as readAll, and also names the
	 * POSITION_n_TIME keys, CITY and LOCATION, which readAll does not load into fields.
	 */
	protected void createKeys(){
		keys.add(LOCATION_KEY);
		keys.add(VERSION);
		keys.add(UPDATE_TIME);
		keys.add(UPDATE_TIME_MILLIS);
		keys.add(TEMP);
		keys.add(HI_TEMP);
		keys.add(LO_TEMP);
		keys.add(FEEL);
		keys.add(ICON);
		keys.add(FORECAST_ICON);
		keys.add(FORECAST_ICON_INDEX);
		keys.add(FORECAST_TEMP);
		keys.add(SHOW_LAST_UPDATE_TIME);
		keys.add(BACKGROUND);
		keys.add(BACKGROUND_NAME);
		keys.add(BACKGROUND_PATH);
		keys.add(WEATHER_ICONS_NAME);
		keys.add(WEATHER_ICONS_PATH);
		keys.add(UNIT_TEMP);
		// Clock keys are listed only for the three types that read and save them.
		if(widgetType==TYPE_CLOCK || widgetType==TYPE_ADVANCED || widgetType==TYPE_IN_STYLE){
			keys.add(CLOCK_ACTION_NAME);
			keys.add(CLOCK_ACTION_PACKAGE);
			keys.add(CLOCK_ACTION);
			keys.add(CLOCK_SHOW_HOUR_LEADING_ZERO);
			keys.add(CLOCK_SHOW_NEXT_ALARM);
			keys.add(CLOCK_SHOW_DATE);
			keys.add(CLOCK_USE_LOCATION_TIME);
			keys.add(CLOCK_STYLE);
			keys.add(CLOCK_STYLE_NAME);
			keys.add(CLOCK_STYLE_PATH);
			keys.add(TIME_ZONE_ID);
			keys.add(LOCAL_GMT_DIFF);
			keys.add(DAYLIGHT_SAVINGS);
		}
		// Position keys are listed only for advanced and in-style widgets, matching readAll and
		// savePreferences.
		if(widgetType==TYPE_ADVANCED || widgetType==TYPE_IN_STYLE){
			keys.add(FIRST_POSITION);
			keys.add(SECOND_POSITION);
			keys.add(THIRD_POSITION);
			keys.add(FORTH_POSITION);
			keys.add(POSITION_1_FORECAST_INDEX);
			keys.add(POSITION_1_GMT_OFFSET);
			keys.add(POSITION_1_ICON);
			keys.add(POSITION_1_SHOW_CLOCK);
			keys.add(POSITION_1_TEMP);
			keys.add(POSITION_1_TIME);
			keys.add(POSITION_1_TITLE);
			keys.add(POSITION_1_TIME_ZONE_ID);
			keys.add(POSITION_2_FORECAST_INDEX);
			keys.add(POSITION_2_GMT_OFFSET);
			keys.add(POSITION_2_ICON);
			keys.add(POSITION_2_SHOW_CLOCK);
			keys.add(POSITION_2_TEMP);
			keys.add(POSITION_2_TIME);
			keys.add(POSITION_2_TITLE);
			keys.add(POSITION_2_TIME_ZONE_ID);
			keys.add(POSITION_3_FORECAST_INDEX);
			keys.add(POSITION_3_GMT_OFFSET);
			keys.add(POSITION_3_ICON);
			keys.add(POSITION_3_SHOW_CLOCK);
			keys.add(POSITION_3_TEMP);
			keys.add(POSITION_3_TIME);
			keys.add(POSITION_3_TITLE);
			keys.add(POSITION_3_TIME_ZONE_ID);
			keys.add(POSITION_4_FORECAST_INDEX);
			keys.add(POSITION_4_GMT_OFFSET);
			keys.add(POSITION_4_ICON);
			keys.add(POSITION_4_SHOW_CLOCK);
			keys.add(POSITION_4_TEMP);
			keys.add(POSITION_4_TIME);
			keys.add(POSITION_4_TITLE);
			keys.add(POSITION_4_TIME_ZONE_ID);
		}
		// Listed for every widget type, after the type-specific groups.
		keys.add(CITY);
		keys.add(LOCATION);
	}
		
}
