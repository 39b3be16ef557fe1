/*
 * Central constants for the app: broadcast action names, intent-extra and preference keys,
 * directory names, update result codes and sentinel values, plus two kinds of static helper. The
 * lite flag is worked out once from the package name by isLiteVersion(Context) and cached in a
 * static field. The no-argument overload only reads that cache, so it reports false until the
 * Context version has run at least once. getStringResourceByName looks up a string resource by
 * name and falls back to an empty result on any failure.
 */
package soft.wmd.wmdweather;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Params {
	private static final String TAG = "Params";
	public static final boolean DEBUG = false;
	public static final boolean isDebugVersion = false;
	/**
	 * Compile-time constant that is true only if DEBUG or isDebugVersion is true; with both false
	 * here it is false.
	 */
	public static final boolean allowLogging = DEBUG || isDebugVersion;
	public static final boolean isPersonalizedVersion = false;
	/**
	 * Three-state cache: null means not yet worked out; only isLiteVersion(Context) sets it.
	 */
	private static Boolean fIsLiteVersion = null;
	private static Boolean hasAllowedEmailAddress = null;
	private static List<String> personalizedTo = Arrays.asList(
			"person01@mail.example", "person02@mail.example", "person03@mail.example", 
			"person04@mail.example", "person05@mail.example",
			"person06@mail.example", "person07@mail.example", "person08@mail.example",
			"person09@mail.example", "person10@mail.example","person11@mail.example","person12@mail.example",
			"person13@mail.example", "person14@mail.example", "person15@mail.example", "person16@mail.example",
			"person17@mail.example", "person18@mail.example", "person19@mail.example");

	/**
	 * Three distinct codes 0, 1 and 2; these fields are not final, so any class can reassign them
	 * at runtime.
	 */
	public static int NOT_FORCED = 0;
	public static int APP_FORCED = 1;
	public static int WIDGET_FORCED = 2;

	/**
	 * Broadcast action strings; a sender and its receivers match only when they use exactly the
	 * same string.
	 */
	public static String UPDATE_WEATHER_EVENT = "soft.wmd.WmdWeather.UPDATE_WEATHER_EVENT";
	public static String UPDATE_APP_WEATHER_EVENT = "soft.wmd.WmdWeather.UPDATE_APP_WEATHER_EVENT";
	public static String UPDATE_WEATHER_FAILED_EVENT = "soft.wmd.WmdWeather.UPDATE_WEATHER_FAILED_EVENT";
	public static String WEATHER_UPDATED_EVENT = "soft.wmd.WmdWeather.WEATHER_UPDATED_EVENT";
	public static String WEATHER_LOCATION_UPDATED_EVENT = "soft.wmd.WmdWeather.WEATHER_LOCATION_UPDATED_EVENT";
	public static String CLOCK_UPDATED_EVENT = "soft.wmd.WmdWeather.CLOCK_UPDATED_EVENT";
	public static String TIME_TICK_EVENT = "soft.wmd.WmdWeather.TIME_TICK_EVENT";
	public static String WAKE_UP_EVENT = "soft.wmd.WmdWeather.WAKE_UP_EVENT";
	public static String REFRESH_WIDGET_EVENT = "soft.wmd.WmdWeather.REFRESH_WIDGET_EVENT";
	public static String CONNECTION_AVAILABLE_EVENT = "soft.wmd.WmdWeather.CONNECTION_AVAILABLE_EVENT";
	public static String LOCATION_REMOVED_EVENT = "soft.wmd.WmdWeather.LOCATION_REMOVED_EVENT";
	
	/**
	 * Keys for intent extras and stored preferences, namespaced with the package prefix so they do
	 * not clash with other extras.
	 */
	public static final String WEED_POLLEN = "soft.wmd.wmdweather.weedPollen";
	public static final String TREE_POLLEN = "soft.wmd.wmdweather.treePollen";
	public static final String GRASS_POLLEN = "soft.wmd.wmdweather.grassPollen";
	public static final String MOLD_POLLEN = "soft.wmd.wmdweather.moldPollen";
	public static final String AIR_QUALITY = "soft.wmd.wmdweather.airQuality";
	public static final String WIDGET_ID = "soft.wmd.wmdweather.widgetId";
	public static final String UPDATE_TYPE = "soft.wmd.wmdweather.updatePreferences";
	public static final String UPDATE_RESULT = "soft.wmd.wmdweather.updateResult";
	public static final String LOCATION_KEY = "soft.wmd.wmdweather.locationKey";
	public static final String MY_LOCATION_KEY = "soft.wmd.wmdweather.myLocationKey";
	public static final String NEW_LOCATION_KEY = "soft.wmd.wmdweather.newLocationKey";
	/**
	 * A null key marks a missing or invalid location, so comparing against it amounts to a null
	 * check.
	 */
	public static final String INVALID_LOCATION_KEY = null;
	public static final String FORECAST_ID = "soft.wmd.wmdweather.forecastId";
	public static final String WEATHER_ICONS_NAME = "soft.wmd.wmdweather.weatherIconsName";
	public static final String WEATHER_ICONS_PATH = "soft.wmd.wmdweather.weatherIconsPath";
	public static final String BACKGROUND_NAME = "soft.wmd.wmdweather.backgroundName";
	public static final String BACKGROUND_PATH = "soft.wmd.wmdweather.backgroundPath";
	public static final String CLOCK_STYLE_NAME = "soft.wmd.wmdweather.clockStyleName";
	public static final String CLOCK_STYLE_PATH = "soft.wmd.wmdweather.clockStylePath";
	/**
	 * Bare directory names without separators, to be joined onto a base path elsewhere.
	 */
	public static final String BACKGROUNDS_DIR = "backgrounds";
	public static final String WEATHER_ICONS_DIR = "weather-icons";
	public static final String CLOCK_STYLES_DIR = "clockstyles";
	public static final String TEMP_DIR = "temp";
	public static final String DATA_DIR = "WMD-Weather";
	public static final String IMAGES_DIR = "images";
	public static final String LOCATION_PREF = "location";
	public static final String BACKGROUND_SIZE = "soft.wmd.wmdweather.backgroundSize";
	public static final String BACKGROUND_SIZE_2x1 = "2x1";
	public static final String BACKGROUND_SIZE_4x1 = "4x1";
	public static final String BACKGROUND_SIZE_4x2 = "4x2";
	public static final String DATE = "soft.wmd.wmdweather.date";
	public static final String UNIT_TEMP = "soft.wmd.wmdweather.unitTemp";
	public static final String METRICS = "soft.wmd.wmdweather.metrics";
	public static final int LOG_ERROR = 0;
	public static final int LOG_DEBUG = 1;
	public static final String LOG_ERROR_NUMBER = "errNr";
	public static final String LOG_ERROR_TEXT = "errTxt";
	/**
	 * 9999 is outside the valid ranges of -90..90 for latitude and -180..180 for longitude, so it
	 * can never be mistaken for a real coordinate.
	 */
	public static final float INVALID_LATITUDE = 9999.0f;
	public static final float INVALID_LONGITUDE = 9999.0f;
	public static final String BACKGROUND_NONE = "";

	/**
	 * Codes 1 to 6 index updateResultCodes directly; for example UPDATE_RESULT_FAILED (2) maps to
	 * "failed".
	 */
	public static final int UPDATE_RESULT_SUCCEEDED = 1;
	public static final int UPDATE_RESULT_FAILED = 2;
	public static final int UPDATE_RESULT_NOT_UPDATED = 3;
	public static final int UPDATE_RESULT_MAX_RETRIES_EXCEEDED = 4;
	public static final int UPDATE_RESULT_ALREADY_UPDATING = 5;
	public static final int UPDATE_RESULT_JUST_UPDATED = 6;

	/**
	 * Value 7 follows the result codes; slot 7 of updateResultCodes carries no descriptive label.
	 */
	public static final int UPDATE_PREFERENCES = 7;

	public static final int MAX_LOCATIONS = 2;

	public static final String URI_SCHEME = "wmdweather";
	/**
	 * Eight entries, indexed 0 to 7 by result code; only slots 1 to 6 carry text, and any code
	 * above 7 throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] updateResultCodes = new String[] { "", "succeeded", "failed", "not updated", "max retries exceeded", "already updating", "just updated", "" };

	public static final int MAX_ERRORS = 10;
	/**
	 * Mutable static state shared by every caller in the process.
	 */
	public static int errorNumber = 0;

	public static boolean isLiteVersion(Context context)
	{
		// Computed only on the first call; later calls return the cached value whatever context is
		// passed.
		if ( fIsLiteVersion == null )
		{
			context.getPackageName();
			
			// A package name such as "soft.wmd.wmdweather.lite" or one that extends that prefix
			// marks the lite build.
			if ( context.getPackageName().startsWith("soft.wmd.wmdweather.lite")
					)			
			{
				fIsLiteVersion = true;
			}
			else
			{
				fIsLiteVersion = false;
			}
		}
		
		return fIsLiteVersion.booleanValue();
	}

	/**
	 * Does no check of its own; returns false until isLiteVersion(Context) has filled the cache.
	 */
	public static boolean isLiteVersion()
	{
		return fIsLiteVersion == null ? false : fIsLiteVersion.booleanValue();
	}


	/**
	 * Runs the lite check, which caches the flag as a side effect, and then returns false in every
	 * case.
	 */
	public static boolean licenceExpired(Context context)
	{	
		if ( isLiteVersion(context) )
		{
		}
		
		return false;
	}
	
	
	public static String getStringResourceByName(Context context, String aString) 
	{
		String s = "" ;
		try 
		{  
			String packageName = context.getPackageName() ;  
			// The name is lowercased and then resolved among the app's "string" resources; for
			// example "Sunny" looks up the resource named sunny. getIdentifier returns 0 when no
			// such resource exists, and getString(0) then throws Resources.NotFoundException.
			int resId = context.getResources().getIdentifier(
				aString.toLowerCase(), "string", packageName) ;
			{
				s = context.getString(resId) ;  
			}
		} 
		catch (Exception e) 
		{        
			
		}
		// Still holds its initial value when the lookup threw, for example on an unknown name or a
		// null name, because the catch block swallows every exception.
		return s ;
    }      
	
    
}
