/*
 * Fetches the weather for one widget instance from an XML forecast feed, stores it in that
 * instance's SharedPreferences file, and reads it back when no refresh is possible. getWeatherInfo
 * chooses between a network refresh through getWeatherInfoEx and a restore through
 * restoreWeatherInfo. getWeatherInfoEx can first resolve a location code from coordinates, then
 * parses the forecast with SAX handlers that are given this object, fills in the timezone from a
 * cache or a timezone service, picks the city name, translates texts and calls saveWeatherInfo.
 * The private fields are the state these steps share, and they must be filled before
 * saveWeatherInfo persists them under the short keys that restoreWeatherInfo reads back.
 */
package soft.wmd.wmdweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * One instance serves one widget instance, identified by locationKey; the public setters receive
 * parsed values, and the getters and the saved WmdWeatherDataFields hand them on.
 */
public class WmdWeatherDataUpdater {
	/**
	 * Written to the preferences under "ver" on every save, so stored data records which layout of
	 * field keys produced it.
	 */
	private final int version = 2;						// Version of weather data fields
	/**
	 * Templates whose %NAME% placeholders are filled with replaceAll: the first fetches the
	 * forecast by location code, the second resolves a location code from latitude and longitude.
	 */
	private final String urlByLocation = "http://forecastfox.accuweather.com/adcbin/forecastfox/weather_data.asp?location=%ACTUAL_LOCATION%&metric=%ACTUAL_METRIC%&partner=forecastfox";
	private final String urlByCoord = "http://thale.accu-weather.com/widget/thale/weather-data.asp?slat=%ACTUAL_LATITUDE%&slon=%ACTUAL_LONGITUDE%&metric=%ACTUAL_METRIC%";

	/**
	 * Three timezone request templates that differ only in the account parameter; getTimeZoneInfo
	 * picks one at random and falls back to another when a request yields nothing.
	 */
	private final static String urlTimezone1 = "http://api.geonames.org/timezone?lat=%ACTUAL_LATITUDE%&lng=%ACTUAL_LONGITUDE%&username=GEONAMES_USERNAME_1";    
	private final static String urlTimezone2 = "http://api.geonames.org/timezone?lat=%ACTUAL_LATITUDE%&lng=%ACTUAL_LONGITUDE%&username=GEONAMES_USERNAME_2";    
	private final static String urlTimezone3 = "http://api.geonames.org/timezone?lat=%ACTUAL_LATITUDE%&lng=%ACTUAL_LONGITUDE%&username=GEONAMES_USERNAME_3";    
	
	/**
	 * Compared against retries in the IOException handler of getWeatherInfoEx: a new request is
	 * made only while the failure count is below this value, otherwise the no-internet toast
	 * branch runs.
	 */
	private final int MAX_RETRIES = -1;
	private int retries = 0;
	/**
	 * Stays null when no code is stored for this widget and no lookup sets one; saveWeatherInfo
	 * refuses to save while it is null.
	 */
	private String locationCode = null;
	/**
	 * Also names the preferences file, "data_" plus this key, and the cached radar image file.
	 */
	private String locationKey = Params.INVALID_LOCATION_KEY;	// Unique key of the widget instance
	/**
	 * True only when the constructor was given a valid position; it makes every update resolve the
	 * location code from coordinates first and always redo the timezone lookup.
	 */
	private boolean lookupByCoordinates = false;
	private WmdPosition position = null;
	/**
	 * Holds "1" for Celsius and "0" otherwise, the value put into the request URLs in place of
	 * %ACTUAL_METRIC%.
	 */
	private String metric = "0";
	private String widgetPrefsName = "";
	private static final String TAG = "WmdWeatherDataUpdater";
	private boolean useOriginalWeatherTexts = false;

	private SharedPreferences prefs = null;
	private Context context = null;
	
	/**
	 * Default returned by restoreWeatherInfo for "ldg" when no GMT difference was ever stored.
	 */
	public static float INVALID_GMT_DIFF = 9999;	// Default difference with GMT if not applicable
	/**
	 * Reset to false before each forecast parse and set through setUpdateSucceeded; only a true
	 * value lets getWeatherInfoEx save the new data.
	 */
	private boolean updateSucceeded = false;
 	
	// Weather field values
	private String unitTemp = "";
	private String unitDistance = "";
	private String unitSpeed = "";
	private String unitPressure = "";
	private String unitPrecipationAmount = "";
	private String unitSnowAmount = "";
	private String localCity = "";
	private String localState = "";
	private String localTime = "";
	private String longitude = "";
	private String latitude = "";
	private String timezoneId = "";
	private int gmtOffset = 0;
	private float localGmtDiff = 0;
	private int localDaylightSavings = 0;
	private String sunRise = "", sunSet = "", moonRise = "", moonSet = "", radar = "", radarLarge = "";

	private String currentTemperature = "";
	private String currentPressure = "";
	private String currentPressureState = "";
	private String currentRealFeel = "";
	private String currentHumidity = "";
	private String currentWeatherText = "";
	/**
	 * "99" is the icon code used for "no icon"; restoreWeatherInfo and setCurrentWeatherIcon fall
	 * back to the same value.
	 */
	private String currentWeatherIcon = "99";		// Empty
	private String currentWindGusts = "";
	private String currentWindGustsKph = "";
	private String currentWindSpeed = "";
	private String currentWindSpeedKph = "";
	private String currentWindDirection = "";
	private String currentUvIndex = "";
	private String currentPrecipationAmount = "";
	private String currentVisibility = "";
	private String currentRadarUrl = "";
	
	private int treePollen = 0, weedPollen = 0, grassPollen = 0, moldPollen = 0, airQuality = 0;
	/**
	 * Nine forecast slots; the save, copy and restore loops all walk indices 0 to 8 and skip null
	 * slots when saving.
	 */
	public WmdWeatherInfoForecast[] forecast = new WmdWeatherInfoForecast[9];
 
	/**
	 * Set to the current time only after a successful parse and stored as "lastUpdated".
	 */
	private long lastUpdated = 0;
	private MainPrefs mainPrefs = null;

	/**
	 * Built on first use by getUrlRadarUsByState and shared by all instances; it maps two-letter
	 * state codes to regional map images.
	 */
	private static Map<String, String> urlRadarUsByState = null;

/**
 * WmdWeatherDataUpdater constructor.
 * 
 * Coordinate lookup is only used if a valid position is given.
 * 
 * @param context
 * @param locationKey
 * @param pos
 */
	public WmdWeatherDataUpdater(Context context, String locationKey, WmdPosition pos) {
		// The context is needed later for preferences, string resources, the data directory and
		// toasts.
		this.context = context;
		
		// A stored location code for this widget is adopted only when it differs from the invalid
		// marker, otherwise locationCode stays null.
		mainPrefs = MainPrefs.getInstance(context);
		if (mainPrefs.getLocationCode(locationKey) != Params.INVALID_LOCATION_KEY) 
			locationCode = mainPrefs.getLocationCode(locationKey);
		
		this.locationKey = locationKey;
		// Coordinate lookup is assumed first and then switched off when the position is missing or
		// invalid, so position is never left holding an invalid value.
		this.lookupByCoordinates = true;
		this.position = pos;
		if (position == null || !position.isValid()) {
			position = null;
			lookupByCoordinates = false;
		}

		// Read once here; a change in the main preferences takes effect only for updaters created
		// afterwards.
		useOriginalWeatherTexts = mainPrefs.useOriginalWeatherTexts();

		// "1" for Celsius, "0" otherwise
		metric = mainPrefs.getMetrics();
		// The comparison ignores case, so "C" and "c" both give "1"; any other setting, including
		// Fahrenheit, gives "0".
		if (metric.toLowerCase().equals("c"))
			metric = "1"; 
		else
			metric = "0";
	}

	/**
	 * Convenience overload with no suggested city name, so the city comes from the feed or from
	 * the previously stored data.
	 */
	public WmdWeatherDataFields getWeatherInfo(boolean update, boolean warnIfNoInternet) {
		return getWeatherInfo(update, null, warnIfNoInternet);
	}

	/**
	 * Refreshes from the network only when an update is asked for and the device reports a
	 * connection; in every other case it returns the stored data marked as not updated, or null if
	 * reading it fails.
	 */
	public WmdWeatherDataFields getWeatherInfo(boolean update, String myLocationCity, boolean warnIfNoInternet) {
		WmdWeatherDataFields w;
		
		if (update && Utils.isOnline(context))
			w = getWeatherInfoEx(update, myLocationCity, warnIfNoInternet);
		else
			try {
				w = restoreWeatherInfo(Params.UPDATE_RESULT_NOT_UPDATED);
			} catch (Exception e) {
				Utils.Log(TAG, "Exception getting weather info", e);
				w = null;
			}
		return w;
	}
	
	/**
	 * getWeatherInfoEx: can be called directly, in that case the weather data is always downloaded.
	 * 
	 * @param update; if true, the weather info is refreshed from the internet
	 * @param newCity: in case of location based retrieval, the supposed city name
	 * @param warnIfNoInternet: if true, display a toast when no internet is available.
	 * @return WmdWeatherDataFields: weather data for the selected location
	 */
	public WmdWeatherDataFields getWeatherInfoEx(boolean update, String newCity, boolean warnIfNoInternet) {
		// Stays at the failed code unless the parse succeeds; the restore at the end stamps it
		// into the returned data.
		int result = Params.UPDATE_RESULT_FAILED;
		String requestUrl = "";
		WmdWeatherData wd;
		WmdWeatherDataFields w = null;
		String currentCity = "";
		
		// The city shown at present, read from the shared data holder for this widget, is kept as
		// a fallback name for later.
		if ((wd = WmdWeatherData.getInstance(context, locationKey)) != null && wd.getData() != null)
			currentCity = wd.getData().localCity;
		// A stored city containing a comma is discarded, so the feed's own city name is used
		// instead of it.
		if (currentCity.contains(","))
			currentCity = ""; 
		
		// Restarts the failure count for each direct call; the IOException handler increments it.
		retries = 0;

		// The location code stored before this update, used later to decide whether the old city
		// name still applies.
		String currentLocationCode = mainPrefs.getLocationCode(locationKey); 

		Utils.Log(TAG, "Weather update " + currentLocationCode + ", new city = " + newCity + ", current city = " + currentCity);
		try {
			
		
			// With update false nothing is fetched and the method falls through to the restore at
			// the end.
			if (update) {
				// The weather info has to be refreshed from the internet
					if (locationCode != null || lookupByCoordinates) {
						if (lookupByCoordinates) {
							// Lookup the current location code based on coordinates
							String oldLocationCode = locationCode;
							try {
								// Example: latitude 52.37 and longitude 4.89 produce a URL with
								// slat=52.37 and slon=4.89 and the chosen metric flag.
								requestUrl = urlByCoord.replaceAll("%ACTUAL_LATITUDE%", String.valueOf(position.latitude));
								requestUrl = requestUrl.replaceAll("%ACTUAL_LONGITUDE%", String.valueOf(position.longitude));
								requestUrl = requestUrl.replaceAll("%ACTUAL_METRIC%", metric);
								
								// get locationCode based on position
								URL url = new URL(requestUrl);
								SAXParserFactory spf = SAXParserFactory.newInstance();
								spf.setNamespaceAware(true);
								SAXParser sp = spf.newSAXParser();
								XMLReader xr = sp.getXMLReader();
								
								// The handler gets this object and may set a new location code;
								// setLocationCode ignores null or empty codes, so locationCode can
								// only be null here if it was null before.
								WmdWeatherInfoViaPositionHandler infoPosHandler = new WmdWeatherInfoViaPositionHandler(this);
								xr.setContentHandler(infoPosHandler);
					
								InputSource is = new InputSource(url.openStream());
								xr.parse(is);
									
								// If the lookup gave no location code, keep the old one
								if (locationCode == null)
									locationCode = oldLocationCode;
							}
							catch (Exception e1) {
								Utils.Log(TAG, "Exception (1) in getWeatherInfoEx()", e1);
								locationCode = oldLocationCode;
							}
						}
						
						// If locationCode is still null at this point, replaceAll throws, and the
						// general catch below returns the stored data marked as failed.
						requestUrl = urlByLocation.replaceAll("%ACTUAL_LOCATION%", locationCode);
						requestUrl = requestUrl.replaceAll("%ACTUAL_METRIC%", metric);
						// Whitespace in the location code is encoded as %20 so the URL can be
						// opened.
						requestUrl = requestUrl.replaceAll("\\s", "%20");
						
						if (requestUrl == null)
							return null;
					
						URL url = new URL(requestUrl);
						SAXParserFactory spf = SAXParserFactory.newInstance();
						spf.setNamespaceAware(true);
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						
						// Cleared before parsing so that only a parse in which the handler reports
						// success counts, not a flag left over from an earlier call.
						updateSucceeded = false;
						WmdWeatherInfoHandler infoHandler = new WmdWeatherInfoHandler(this);
						xr.setContentHandler(infoHandler);
	
						// The parse fills this object's fields through the handler; when it ends
						// without success the code below is skipped and the stored data is
						// returned with the failed code.
						xr.parse(new InputSource(url.openStream()));						
	                    
	                    if (updateSucceeded) {
	                    	result = Params.UPDATE_RESULT_SUCCEEDED;
	
	                    	String widgetPrefsName = this.getWidgetPrefsName(locationKey);
	                		// The preferences of the last save supply the timezone found then, so
	                		// the timezone service is not asked again on each update.
	                		SharedPreferences prefs = context.getSharedPreferences(widgetPrefsName, Context.MODE_PRIVATE);
	                		
	                		// Get current timezone info from previous run
	                		timezoneId = prefs.getString("tz", "");
	                		gmtOffset = prefs.getInt("go", 0);
	                		
	                		// The timezone is looked up again when none was stored or when the
	                		// location follows the device, because the location may have moved
	                		// since the last save.
	                		if (timezoneId.length() <=0 || lookupByCoordinates) {
	                			// First lookup timezone id from shared prefs
	                			timezoneId = mainPrefs.getTimezoneId(locationCode);
	                			if (timezoneId.length() > 0) {
	                				TimeZone t = TimeZone.getTimeZone(timezoneId);
	                				// getOffset returns milliseconds for the current instant and
	                				// includes daylight saving; for example "Europe/Amsterdam" in
	                				// summer gives 7200000.
	                				gmtOffset = t.getOffset(System.currentTimeMillis());
	                			}
	                			else {
	                				// Compute the timezone id based on latitude and longitude
	                				try {
		                				// latitude and longitude are the strings the forecast
		                				// parse just set; an empty or non-numeric value makes
		                				// parseDouble throw, which the catch below logs.
		                				getTimeZoneInfo(Double.parseDouble(latitude), Double.parseDouble(longitude));
		                				// getTimeZoneInfo leaves its result in the timezoneId
		                				// field, which is read here; an unknown id makes TimeZone
		                				// fall back to GMT, giving an offset of 0.
		                				TimeZone t = TimeZone.getTimeZone(timezoneId);
		                				gmtOffset = t.getOffset(System.currentTimeMillis());
		                				
	                				} catch (Exception e) {
	                					String s = "";
	                					if (latitude != null && longitude != null)
	                						s = "; lat=" + latitude + ", lon=" + longitude;
	                					Utils.Log(TAG, "Exception getting the timezone" + s, e);
								    }
	                				// Store the result in prefs if found
		                			if (timezoneId.length() > 0)
		                				mainPrefs.setTimezoneId(locationCode, timezoneId);
	                			}
	                		}
	
	                		// Marks the time of this successful download; it is stored and
	                		// returned with the data.
	                		lastUpdated = System.currentTimeMillis();
					
							try {
								// Do we have the city from the newCity?
							   if (newCity != null && newCity.length() > 0)
								   localCity = newCity;
							   else {
								   // if not found, keep the current city if the location code has not changed
								   if (currentLocationCode.equals(locationCode) && currentCity.length() > 0)
									   localCity = currentCity;
							   }
							} catch(Exception e) { 
								Utils.Log(TAG, "Error getting city name", e);
							}
							
							// Translate weather texts
							if (!Locale.getDefault().getISO3Language().equals("eng"))
								translateWeatherTexts(useOriginalWeatherTexts);
							
							Utils.Log(TAG, "Weather updated for location " + this.locationKey + " (" + this.localCity + ")");

							// saveWeatherInfo returns null when the city is empty, the code is
							// null or the key is invalid; that null is returned as it is, without
							// falling back to the stored data.
							w = saveWeatherInfo(this);
							return w;
	                    }
				} // if (locationCode != null)
			}
		} // try for update

		catch (ParserConfigurationException e) {
			Utils.Log(TAG, "ParserConfigurationException in getWeatherInfoEx()", e);
		}		
		catch (SAXException e) {
			Utils.Log(TAG, "SAXException in getWeatherInfoEx()", e);
		}		
		catch (IOException e) {
			Utils.Log(TAG, "IOException in getWeatherInfoEx()", e);
			// One failed request raises the count, which decides between a new request and the
			// warning below.
			retries++;
			if (retries < MAX_RETRIES) {
				// The recursive call goes through getWeatherInfo, which checks the connection
				// again before fetching.
				w = getWeatherInfo(true, useOriginalWeatherTexts); // Retry
			}
			else {
				if (warnIfNoInternet) {
					// A toast must be shown from a thread that has a Looper, so this branch
					// expects getWeatherInfoEx to run on such a thread when warnIfNoInternet is
					// true.
					CharSequence text = "No internet connection available. Please connect to get updates.";
					int duration = Toast.LENGTH_LONG;
					
					Toast.makeText(context, text, duration).show();
				}
			}
		}
		catch (Exception e) {
			// Any other failure, including a NullPointerException from an absent location code,
			// ends up here and is logged only.
			Utils.Log(TAG, "Exception in getWeatherInfoEx()", e);
		}
		
		try {
			// Every path that did not save new data returns the stored data, stamped with the
			// failed code or with the default set at the start.
			w = restoreWeatherInfo(result);
		} catch (Exception e) {
			Utils.Log(TAG, "Exception when trying to restore the weather info", e);
		}
		
		return w;
	}

	/**
	 * Translate current weather conditions and forecasts to Android strings,
	 * looked up by the weather icon codes.

	 * @param original: if true, takes weather descriptions as returned by Accuweather
	 */

	private void translateWeatherTexts(boolean original) {
		// A failing resource lookup stops the translation of the remaining entries; texts already
		// translated are kept and the exception is logged.
		try {
			// Current weather text
			if (!original)
				currentWeatherText = Params.getStringResourceByName(context, "i" + currentWeatherIcon + "_short");
			
			// Weather for all forecast days
			for(WmdWeatherInfoForecast f : forecast) {
				// Forecast slots the feed did not fill stay null and are skipped.
				if (f == null)
					continue;
				
				// The day codes are translated even when the original texts are wanted; each code
				// is itself used as a resource name.
				f.setDayCode(Params.getStringResourceByName(context, f.getDayCode()));
				f.setDayCodeShort(Params.getStringResourceByName(context, f.getDayCodeShort()));
	
				// Weather descriptions are taken from resources by icon code only when the
				// original feed texts are not wanted, in long and short forms for day and night.
				if (!original) {
					f.setDayTxtLong(Params.getStringResourceByName(context, "i" + f.getDayWeatherIcon() + "_long"));
					f.setDayTxtShort(Params.getStringResourceByName(context, "i" + f.getDayWeatherIcon() + "_short"));
					f.setNightTxtLong(Params.getStringResourceByName(context, "i" + f.getNightWeatherIcon() + "_long"));
					f.setNightTxtShort(Params.getStringResourceByName(context, "i" + f.getNightWeatherIcon() + "_short"));
				}
			}
		}
		catch(Exception e) {
			Utils.Log(TAG, "Exception translating weather texts", e);
		}
	}	

	/**
	 * Starts a lookup on a randomly chosen service that may retry once with another service.
	 */
	private String getTimeZoneInfo(double latitude, double longitude) {
		return getTimeZoneInfo(latitude, longitude, true, 0);
	}
	
	/**
	 * Returns the timezone id found, or null when every attempt failed; retry false limits the
	 * call to a single request.
	 */
	private String getTimeZoneInfo(double latitude, double longitude, boolean retry, int forcedService) {
		int currentService = 0;
		
		String result = null;
		String requestUrl = "";		
		
		Random ran = new Random();
		// nextInt(30) gives 0 to 29, so each service is picked with equal chance when none is
		// forced: 0-9 gives service 1, 10-19 service 2, 20-29 service 3.
		int choice = ran.nextInt(30);
		
		// A forced service is checked in the same chain as the random choice; for example
		// forcedService 3 with a random 14 still selects service 2.
		if (forcedService == 1 || choice < 10) {
			currentService = 1;
			requestUrl = urlTimezone1;
		}
		else if (forcedService == 2 || choice < 20) {
			currentService = 2;
			requestUrl = urlTimezone2;
		}
		else {
			currentService = 3;
			requestUrl = urlTimezone3;
		}
		
		requestUrl = requestUrl.replaceAll("%ACTUAL_LATITUDE%", String.valueOf(latitude));
		requestUrl = requestUrl.replaceAll("%ACTUAL_LONGITUDE%", String.valueOf(longitude));
		
		try {
			// get timezone based on position
			URL url = new URL(requestUrl);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			// The handler gets this object; after the parse the method reads whatever timezoneId
			// holds.
			WmdWeatherGeoNamesHandler geoNamesHandler = new WmdWeatherGeoNamesHandler(this);
			xr.setContentHandler(geoNamesHandler);

			xr.parse(new InputSource(url.openStream()));
			// If the response carries no timezone, timezoneId keeps its earlier value, which may
			// be an empty string and is not null, so no retry follows.
			result = timezoneId;
		}
		catch (ParserConfigurationException e) {
			Utils.Log(TAG, "ParserConfigurationException in getTimeZoneInfo()", e);
		}		
		catch (SAXException e) {
			Utils.Log(TAG, "SAXException in getTimeZoneInfo()", e);
		}		
		catch (IOException e) {
			// A network failure turns the fallback off, so an offline device does not make a
			// second request.
			retry = false;
			Utils.Log(TAG, "IOException in getTimeZoneInfo()", e);
		}
		catch (Exception e) {
			Utils.Log(TAG, "Exception in getTimeZoneInfo()", e);
	    }
		// Retry once with another service (there are 3 services, selected at random)
		if (retry && result == null) {
			if (currentService == 1)
				result = getTimeZoneInfo(latitude, longitude, false, 2);
			else if (currentService == 2)
				result = getTimeZoneInfo(latitude, longitude, false, 3);
			else
				result = getTimeZoneInfo(latitude, longitude, false, 1);
		}
		
		return result;
	}
	
	/**
	 * Each widget instance has its own preferences file, for example key "5" gives "data_5".
	 */
	private static String getWidgetPrefsName(String locationKey) {
		return "data_" + locationKey;
	}
	
	/**
	 * Returns a map image for US locations, chosen by state, or a national image for other US or
	 * purely numeric codes, and null for every other location.
	 */
	private static String getUrlRadarUsByState(String locationCode, String state) {
		// The map is filled once on first use and reused by later calls in the process.
		if (urlRadarUsByState == null) {
			urlRadarUsByState = new HashMap<String, String>();
			// NW:
			urlRadarUsByState.put("AK", "http://i.imwx.com/images/sat/aksat_720x486.jpg");
			urlRadarUsByState.put("WA", "http://image.weather.com/images/maps/current/cur_nw_720x486.jpg");
			urlRadarUsByState.put("OR", "http://image.weather.com/images/maps/current/cur_nw_720x486.jpg");
			urlRadarUsByState.put("ID", "http://image.weather.com/images/maps/current/cur_nw_720x486.jpg");
			urlRadarUsByState.put("MT", "http://image.weather.com/images/maps/current/cur_nw_720x486.jpg");
			urlRadarUsByState.put("WY", "http://image.weather.com/images/maps/current/cur_nw_720x486.jpg");
			// WC:
			urlRadarUsByState.put("CA", "http://image.weather.com/images/maps/current/cur_wc_720x486.jpg");
			urlRadarUsByState.put("NV", "http://image.weather.com/images/maps/current/cur_wc_720x486.jpg");
			urlRadarUsByState.put("UT", "http://image.weather.com/images/maps/current/cur_wc_720x486.jpg");
			urlRadarUsByState.put("AZ", "http://image.weather.com/images/maps/current/cur_wc_720x486.jpg");
			urlRadarUsByState.put("CO", "http://image.weather.com/images/maps/current/cur_wc_720x486.jpg");
			urlRadarUsByState.put("NM", "http://image.weather.com/images/maps/current/cur_wc_720x486.jpg");
			// SE:
			urlRadarUsByState.put("LA", "http://image.weather.com/images/maps/current/cur_se_720x486.jpg");
			urlRadarUsByState.put("AR", "http://image.weather.com/images/maps/current/cur_se_720x486.jpg");
			urlRadarUsByState.put("MS", "http://image.weather.com/images/maps/current/cur_se_720x486.jpg");
			urlRadarUsByState.put("AL", "http://image.weather.com/images/maps/current/cur_se_720x486.jpg");
			urlRadarUsByState.put("GA", "http://image.weather.com/images/maps/current/cur_se_720x486.jpg");
			urlRadarUsByState.put("FL", "http://image.weather.com/images/maps/current/cur_se_720x486.jpg");
			urlRadarUsByState.put("SC", "http://image.weather.com/images/maps/current/cur_se_720x486.jpg");
			urlRadarUsByState.put("TN", "http://image.weather.com/images/maps/current/cur_se_720x486.jpg");
			urlRadarUsByState.put("NC", "http://image.weather.com/images/maps/current/cur_se_720x486.jpg");
			// SC:
			urlRadarUsByState.put("TX", "http://image.weather.com/images/maps/current/cur_sc_720x486.jpg");
			// NE:
			urlRadarUsByState.put("ME", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("NH", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("VT", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("NY", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("PA", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("WV", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("RI", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("MA", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("CT", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("NJ", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("DE", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("MD", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("DC", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("IN", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("KY", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("VA", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("OH", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			urlRadarUsByState.put("MI", "http://image.weather.com/images/maps/current/cur_ne_720x486.jpg");
			// NC:
			urlRadarUsByState.put("WI", "http://image.weather.com/images/maps/current/cur_nc_720x486.jpg");
			urlRadarUsByState.put("IL", "http://image.weather.com/images/maps/current/cur_nc_720x486.jpg");
			urlRadarUsByState.put("MN", "http://image.weather.com/images/maps/current/cur_nc_720x486.jpg");
			urlRadarUsByState.put("IA", "http://image.weather.com/images/maps/current/cur_nc_720x486.jpg");
			urlRadarUsByState.put("ND", "http://image.weather.com/images/maps/current/cur_nc_720x486.jpg");
			urlRadarUsByState.put("SD", "http://image.weather.com/images/maps/current/cur_nc_720x486.jpg");
			urlRadarUsByState.put("MO", "http://image.weather.com/images/maps/current/cur_nc_720x486.jpg");
			urlRadarUsByState.put("NE", "http://image.weather.com/images/maps/current/cur_nc_720x486.jpg");
			// Central
			urlRadarUsByState.put("KS", "http://image.weather.com/images/maps/current/cur_cen_720x486.jpg");
			urlRadarUsByState.put("OK", "http://image.weather.com/images/maps/current/cur_cen_720x486.jpg");
			// A key put a second time replaces the earlier value, so only the last mapping for a
			// state remains.
			urlRadarUsByState.put("CO", "http://image.weather.com/images/maps/current/cur_cen_720x486.jpg");
			// Hawaii:
			urlRadarUsByState.put("HI", "http://image.weather.com/web/radar/us_hawaii_radar_plus_usen.jpg");
		}
		
		String result = null;
		
		// Reformat the state code to a postal code if necessary
		if (locationCode.startsWith("NAM|US") && state.length() != 2)
			state = locationCode.substring(7, 9);
		if (urlRadarUsByState.containsKey(state))
			result = urlRadarUsByState.get(state);
		else if (locationCode.startsWith("NAM|US"))
			result = "http://image.weather.com/images/sat/ussat_600x405.jpg"; 
		else {
			// A location code that parses as an integer is treated as a US code and gets the
			// national image; any other code falls through with null.
			try {
				Integer.parseInt(locationCode);
				result = "http://image.weather.com/images/sat/ussat_600x405.jpg";
			} catch (Exception e) { }
		}
		return result;
	}
	
	/**
	 * Save the current weather info to the internal storage (SharedPreferences).
	 * 
	 * saveWeatherInfo saves the fields that are actually stored in this class.
	 * @return the saved data, or null if nothing could be saved
	 */
	private static synchronized WmdWeatherDataFields saveWeatherInfo(WmdWeatherDataUpdater instance) {
		// Static and synchronized, so saves from all instances run one at a time on the class
		// lock.
		if (instance.localCity.length() <= 0 ||
				instance.locationCode == null || instance.locationKey == Params.INVALID_LOCATION_KEY)
			return null;
		
		instance.widgetPrefsName = instance.getWidgetPrefsName(instance.locationKey);
		// The preferences file is opened again for each save, so the instance's locationKey at
		// this moment decides where the data goes.
		instance.prefs = instance.context.getSharedPreferences(instance.widgetPrefsName, Context.MODE_PRIVATE);
    	
		WmdWeatherDataFields data = new WmdWeatherDataFields();
		
		// Radar images are picked and downloaded only outside the lite version; the lite version
		// saves whatever radar value the parse set.
		if (!Params.isLiteVersion()) {
			// Get radar by state
			String radarUrlUs = getUrlRadarUsByState(instance.locationCode, instance.localState);
			if (radarUrlUs != null)
				instance.radar = radarUrlUs;
			else {
				if (instance.locationCode.startsWith("EUR|IT"))
					instance.radar = "http://image.weather.com/images/sat/italy_sat_600x405.jpg";
				else if (instance.locationCode.startsWith("EUR|FR"))
					instance.radar = "http://image.weather.com/images/sat/france_sat_720x486.jpg";
				else if (instance.locationCode.startsWith("EUR|UK"))
					instance.radar = "http://image.weather.com/images/sat/uksat_600x405.jpg";
				else if (instance.locationCode.startsWith("EUR|SE") || instance.locationCode.startsWith("EUR|NO") ||
						instance.locationCode.startsWith("EUR|FI"))
					instance.radar = "http://image.weather.com/images/sat/scand_sat_600x405.jpg";
				else if (instance.locationCode.startsWith("EUR"))
					instance.radar = "http://image.weather.com/images/sat/europesat_600x405.jpg";
				else if (instance.locationCode.startsWith("ASI|RU"))
					instance.radar = "http://image.weather.com/images/sat/russia_sat_600x405.jpg";
				else if (instance.locationCode.startsWith("ASI|JP"))
					instance.radar = "http://image.weather.com/images/sat/japan_sat_600x405.jpg";
				else if (instance.locationCode.startsWith("ASI|IN"))
					instance.radar = "http://image.weather.com/images/sat/india_sat_600x405.jpg";
				else if (instance.locationCode.startsWith("ASI"))
					instance.radar = "http://image.weather.com/images/sat/asiasat_600x405.jpg";
				else if (instance.locationCode.startsWith("AFR"))
					instance.radar = "http://image.weather.com/images/sat/africasat_600x405.jpg";
				else if (instance.locationCode.startsWith("OCN|AU"))
					instance.radar = "http://image.weather.com/images/sat/aussiesat_600x405.jpg";
				else if (instance.locationCode.startsWith("OCN|NZ"))
					instance.radar = "http://image.weather.com/images/sat/new_zealsat_720x486.jpg";
				else if (instance.locationCode.startsWith("CAC"))
					instance.radar = "http://image.weather.com/images/sat/cenamersat_600x405.jpg";
				else if (instance.locationCode.startsWith("SAM"))
					instance.radar = "http://image.weather.com/images/sat/sasat_600x405.jpg";
				else if (instance.locationCode.startsWith("NAM|CA"))
					instance.radar = "http://image.weather.com/images/sat/canadasat_720x486.jpg";
				else if (instance.locationCode.startsWith("NAM"))
					instance.radar = "http://image.weather.com/images/sat/mexsat_600x405.jpg";
			}
			
			// A final copy is needed for the anonymous Runnable to refer to the instance.
			final WmdWeatherDataUpdater _instance = instance;
			
			// Download the radar image in the background and store it in the app data dir
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (_instance.radar != null && _instance.radar.length() > 0) {
							URL myFileUrl = new URL(_instance.radar);
		
		    				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
		    				// A read that stalls for 15 seconds fails with an exception, which the
		    				// catch below logs.
		    				conn.setReadTimeout(15000);
		    				conn.setDoInput(true);
		    				conn.connect();
		    				
	                		InputStream is = conn.getInputStream();
	                		Bitmap bmImg = BitmapFactory.decodeStream(is);
	        				String filepath = _instance.context.getApplicationInfo().dataDir;
	        				FileOutputStream fos = new FileOutputStream(filepath + "/radar_" + _instance.locationKey + ".gif");
	        				// The image is written in PNG format; the quality value 75 is ignored
	        				// by Android for PNG, which is lossless.
	        				bmImg.compress(Bitmap.CompressFormat.PNG, 75, fos);
	        				fos.flush();
	        				fos.close();
						}
						
					}
					catch (Exception e) {
						// Logs the URL when one was set, so a failing image address can be
						// identified.
						if (_instance.radar != null && _instance.radar.length() > 0)
							Utils.Log(TAG, "Exception saving radar image, url: " + _instance.radar, e);	
						else
							Utils.Log(TAG, "Exception saving radar image", e);	
					}
				}
				
			}).start();
		}
		
		// All values go through a single editor and are written together by the commit at the end.
		SharedPreferences.Editor edit = instance.prefs.edit();
		edit.putInt("ver", instance.version);
		edit.putLong("lastUpdated", instance.lastUpdated);
		
		// The returned object mirrors the values put into the preferences below, marked as a
		// successful update.
		data.updateResult = Params.UPDATE_RESULT_SUCCEEDED;
		data.lastUpdated = instance.lastUpdated;
		data.locationCode = instance.locationCode;
		data.unitDistance = instance.unitDistance;
		data.unitPrecipationAmount = instance.unitPrecipationAmount;
		data.unitSnowAmount = instance.unitSnowAmount;
		data.unitPressure = instance.unitPressure;
		data.unitSpeed = instance.unitSpeed;
		data.unitTemp = instance.unitTemp;
		data.localCity = instance.localCity;
		data.localDaylightSavings = instance.localDaylightSavings;
		data.localGmtDiff = instance.localGmtDiff;
		data.timezoneId = instance.timezoneId;
		data.gmtOffset = instance.gmtOffset;
		data.localState = instance.localState;
		data.localTime = instance.localTime;
		data.longitude = instance.longitude;
		data.latitude = instance.latitude;
		// radar is trimmed both here and in the stored value, so the returned and persisted values
		// match; it is never null because setRadar turns null into an empty string.
		data.radar = instance.radar.trim();
		data.grassPollen = instance.grassPollen;
		data.treePollen = instance.treePollen;
		data.weedPollen = instance.weedPollen;
		data.moldPollen = instance.moldPollen;
		data.airQuality = instance.airQuality;
		
		data.sunRise = instance.sunRise;
		data.sunSet = instance.sunSet;
		data.moonRise = instance.moonRise;
		data.moonSet = instance.moonSet;
		data.currentHumidity = instance.currentHumidity;
		data.currentPrecipationAmount = instance.currentPrecipationAmount;
		data.currentPressure = instance.currentPressure;
		data.currentPressureState = instance.currentPressureState;
		data.currentRealFeel = instance.currentRealFeel;
		data.currentTemperature = instance.currentTemperature;
		data.currentUvIndex = instance.currentUvIndex;
		data.currentVisibility = instance.currentVisibility;
		// Prefixing with an empty string turns the icon value into a string and makes a null icon
		// "null".
		data.currentWeatherIcon = "" + instance.currentWeatherIcon;
		data.currentWeatherText = instance.currentWeatherText;
		data.currentWindDirection = instance.currentWindDirection;
		data.currentWindGusts = instance.currentWindGusts;
		data.currentWindGustsKph = instance.currentWindGustsKph;
		data.currentWindSpeed = instance.currentWindSpeed;
		data.currentWindSpeedKph = instance.currentWindSpeedKph;
		data.currentRadarUrl = instance.currentRadarUrl;
		
		// Each key must match the one restoreWeatherInfo reads; renaming one here without the
		// other loses that field on restore.
		edit.putString("ud", instance.unitDistance);
		edit.putString("upa", instance.unitPrecipationAmount);
		edit.putString("ups", instance.unitSnowAmount);
		edit.putString("up", instance.unitPressure);
		edit.putString("us", instance.unitSpeed);
		edit.putString("ut", instance.unitTemp);
		edit.putString("lc", instance.localCity);
		edit.putInt("lds", instance.localDaylightSavings);
		edit.putFloat("ldg", instance.localGmtDiff);
		edit.putString("tz", instance.timezoneId);
		edit.putInt("go", instance.gmtOffset);
		edit.putString("ls", instance.localState);
		edit.putString("lt", instance.localTime);
		edit.putString("lon", instance.longitude);
		edit.putString("lat", instance.latitude);
		edit.putString("rdr", instance.radar.trim());
		edit.putInt("gpo", instance.grassPollen);
		edit.putInt("tpo", instance.treePollen);
		edit.putInt("wpo", instance.weedPollen);
		edit.putInt("mpo", instance.moldPollen);
		edit.putInt("aqu", instance.airQuality);
		
		// "sr" and "ss" hold today's sunrise and sunset, distinct from the per-day keys "sr0" to
		// "ss8" written in the loop below.
		edit.putString("sr", instance.sunRise);
		edit.putString("ss", instance.sunSet);
		edit.putString("mr", instance.moonRise);
		edit.putString("ms", instance.moonSet);
		edit.putString("ch", instance.currentHumidity);
		edit.putString("cpa", instance.currentPrecipationAmount);
		edit.putString("cp", instance.currentPressure);
		edit.putString("cps", instance.currentPressureState);
		edit.putString("crf", instance.currentRealFeel);
		edit.putString("ct", instance.currentTemperature);
		edit.putString("cuv", instance.currentUvIndex);
		edit.putString("cv", instance.currentVisibility);
		edit.putString("cwi", "" + instance.currentWeatherIcon);
		edit.putString("cwt", instance.currentWeatherText);
		edit.putString("cwd", instance.currentWindDirection);
		edit.putString("cwg", instance.currentWindGusts);
		edit.putString("cwgk", instance.currentWindGustsKph);
		edit.putString("cws", instance.currentWindSpeed);
		edit.putString("cwsk", instance.currentWindSpeedKph);
		edit.putString("cru", instance.currentRadarUrl);
		
		// A null slot writes nothing, so the values saved earlier for that day remain in the file.
		for(int i = 0; i < 9; i++) {
			if (instance.forecast[i] == null)
				continue;
		
			// The returned data shares the forecast objects of this instance, so a later change to
			// one shows in both.
			data.forecast[i] = instance.forecast[i];
			edit.putString("dc" + i, instance.forecast[i].getDayCode());
			edit.putString("dcs" + i, instance.forecast[i].getDayCodeShort());
			edit.putString("od" + i, instance.forecast[i].getObservationDate());
			edit.putString("sr" + i, instance.forecast[i].getSunRise());
			edit.putString("ss" + i, instance.forecast[i].getSunSet());
			edit.putString("dmuv" + i, instance.forecast[i].getDayMaxUv());
			edit.putString("dpa" + i, instance.forecast[i].getDayPrecipAmount());
			edit.putString("dra" + i, instance.forecast[i].getDayRainAmount());
			edit.putString("drhi" + i, instance.forecast[i].getDayRealFeelHi());
			edit.putString("drlo" + i, instance.forecast[i].getDayRealFeelLo());
			edit.putString("dsn" + i, instance.forecast[i].getDaySnowAmount());
			edit.putString("dhi" + i, instance.forecast[i].getDayTempHi());
			edit.putString("dlo" + i, instance.forecast[i].getDayTempLo());
			edit.putString("dtsp" + i, instance.forecast[i].getDayTStormProb());
			edit.putString("dtl" + i, instance.forecast[i].getDayTxtLong());
			edit.putString("dts" + i, instance.forecast[i].getDayTxtShort());
			edit.putString("dwi" + i, "" + instance.forecast[i].getDayWeatherIcon());
			edit.putString("dwd" + i, instance.forecast[i].getDayWindDirection());
			edit.putString("dwg" + i, instance.forecast[i].getDayWindGust());
			edit.putString("dws" + i, instance.forecast[i].getDayWindSpeed());

			edit.putString("nmuv" + i, instance.forecast[i].getNightMaxUv());
			edit.putString("npa" + i, instance.forecast[i].getNightPrecipAmount());
			edit.putString("nra" + i, instance.forecast[i].getNightRainAmount());
			edit.putString("nrhi" + i, instance.forecast[i].getNightRealFeelHi());
			edit.putString("nrlo" + i, instance.forecast[i].getNightRealFeelLo());
			edit.putString("nsn" + i, instance.forecast[i].getNightSnowAmount());
			edit.putString("nhi" + i, instance.forecast[i].getNightTempHi());
			edit.putString("nlo" + i, instance.forecast[i].getNightTempLo());
			edit.putString("ntsp" + i, instance.forecast[i].getNightTStormProb());
			edit.putString("ntl" + i, instance.forecast[i].getNightTxtLong());
			edit.putString("nts" + i, instance.forecast[i].getNightTxtShort());
			edit.putString("nwi" + i, "" + instance.forecast[i].getNightWeatherIcon());
			edit.putString("nwd" + i, instance.forecast[i].getNightWindDirection());
			edit.putString("nwg" + i, instance.forecast[i].getNightWindGust());
			edit.putString("nws" + i, instance.forecast[i].getNightWindSpeed());
		}
		
		// commit writes synchronously, so the data is on disk when this method returns.
		edit.commit();
		
		return data;
	}
	
	/**
	 * copyWeatherInfo: used to override actual weather data from the input parameter.
	 * It is assumed that the object instance in which this method
	 * is performed already is initialized with the correct locationKey and info.
	 * 
	 * @param data		Weather data to restore.
	 * @return			Restored data
	 */
	public WmdWeatherDataFields copyWeatherInfo(WmdWeatherDataFields data) {
		// Returns null for null input without touching the preferences.
		if (data == null)
			return null;
		
		widgetPrefsName = getWidgetPrefsName(locationKey);
		// The target file is chosen by this instance's locationKey, not by anything in data, so
		// data from one widget can be stored for another.
		prefs = context.getSharedPreferences(widgetPrefsName, Context.MODE_PRIVATE);
		
		// All scalar fields are taken from data as they are, without the null checks the setters
		// apply.
		lastUpdated = data.lastUpdated;		
		locationCode = data.locationCode;
		unitDistance = data.unitDistance;
		unitPrecipationAmount = data.unitPrecipationAmount;
		unitSnowAmount = data.unitSnowAmount;
		unitPressure = data.unitPressure;
		unitSpeed = data.unitSpeed;
		unitTemp = data.unitTemp;
		localCity = data.localCity;
		localDaylightSavings = data.localDaylightSavings;
		localGmtDiff = data.localGmtDiff;
		timezoneId = data.timezoneId;
		gmtOffset = data.gmtOffset;
		localState = data.localState;
		localTime = data.localTime;
		longitude = data.longitude;
		latitude = data.latitude;
		radar = data.radar;
		grassPollen = data.grassPollen;
		treePollen = data.treePollen;
		weedPollen = data.weedPollen;
		moldPollen = data.moldPollen;
		airQuality = data.airQuality;
		sunRise = data.sunRise;
		sunSet = data.sunSet;
		moonRise = data.moonRise;
		moonSet = data.moonSet;
		
		currentHumidity = data.currentHumidity;
		currentPrecipationAmount = data.currentPrecipationAmount;
		currentPressure = data.currentPressure;
		currentPressureState = data.currentPressureState;
		currentRealFeel = data.currentRealFeel;
		currentTemperature = data.currentTemperature;
		currentUvIndex = data.currentUvIndex;
		currentVisibility = data.currentVisibility;
		currentWeatherIcon = data.currentWeatherIcon;
		currentWeatherText = data.currentWeatherText;
		currentWindDirection = data.currentWindDirection;
		currentWindGusts = data.currentWindGusts;
		currentWindGustsKph = data.currentWindGustsKph;
		currentWindSpeed = data.currentWindSpeed;
		currentWindSpeedKph = data.currentWindSpeedKph;
		currentRadarUrl = data.currentRadarUrl;

		// Slots that are null in data keep this instance's existing forecast for that day.
		for (int i = 0; i < 9; i++) {
			if (data.forecast[i] != null)
				forecast[i] = data.forecast[i];
		}
		
		// Save the data
		return saveWeatherInfo(this);
	}
	
	/**
	 * Restores forecast info from local storage...
	 */
	public WmdWeatherDataFields restoreWeatherInfo() {
		// Any exception while reading yields null instead of reaching the caller.
		WmdWeatherDataFields wd = null;
		
		try {
			wd = restoreWeatherInfo(Params.UPDATE_RESULT_NOT_UPDATED);
		} catch (Exception e) {
			Utils.Log(TAG, "Restoring weather data failed.", e);
		}
		return wd;
	}

	/**
	 * Restores data from last run, in case the service is currently not available.
	 * 
	 * NB; it is assumed that the object instance in which this method
	 * is performed already is initialized with the correct locationKey.
	 * 
	 * @param updateResult	// Update result code stored in the returned data
	 * 						// 1 = updated, 2 = update failed, 3 = no update done
	 * @return				Restored data
	 */
	private WmdWeatherDataFields restoreWeatherInfo(int updateResult) {
		WmdWeatherDataFields data = null;
		
		// Without a valid key there is no preferences file to read from.
		if (locationKey == Params.INVALID_LOCATION_KEY)
			return null;
		
		data = new WmdWeatherDataFields();
		widgetPrefsName = getWidgetPrefsName(locationKey);
		SharedPreferences myPrefs = context.getSharedPreferences(widgetPrefsName, Context.MODE_PRIVATE);
		// Fields never saved fall back to the defaults below: empty strings, zero, "99" for icons
		// and INVALID_GMT_DIFF for the GMT difference.
		if (myPrefs == null)
			return null;
		
		// Only the caller's result code is stamped here; nothing read from the file says whether
		// the last update succeeded.
		data.updateResult = updateResult;

		data.lastUpdated = myPrefs.getLong("lastUpdated", 0);
		data.unitDistance  = myPrefs.getString("ud", "");
		data.unitPrecipationAmount  = myPrefs.getString("upa", "");
		data.unitSnowAmount  = myPrefs.getString("ups", "");
		data.unitPressure  = myPrefs.getString("up", "");
		data.unitSpeed  = myPrefs.getString("us", "");
		data.unitTemp  = myPrefs.getString("ut", "");
		data.localCity = myPrefs.getString("lc", "");
		data.localDaylightSavings = myPrefs.getInt("lds", 0);
		data.localGmtDiff = myPrefs.getFloat("ldg", INVALID_GMT_DIFF);
		data.timezoneId = myPrefs.getString("tz", "");
		data.gmtOffset = myPrefs.getInt("go", 0);
		data.localState = myPrefs.getString("ls", "");
		data.localTime = myPrefs.getString("lt", "");
		data.longitude = myPrefs.getString("lon", "");
		data.latitude = myPrefs.getString("lat", "");
		data.radar = myPrefs.getString("rdr", "");
		data.sunRise = myPrefs.getString("sr", "");
		data.sunSet = myPrefs.getString("ss", "");
		data.moonRise = myPrefs.getString("mr", "");
		data.moonSet = myPrefs.getString("ms", "");
		data.grassPollen = myPrefs.getInt("gpo", 0);
		data.treePollen = myPrefs.getInt("tpo", 0);
		data.weedPollen = myPrefs.getInt("wpo", 0);
		data.moldPollen = myPrefs.getInt("mpo", 0);
		data.airQuality = myPrefs.getInt("aqu", 0);
		
		data.currentHumidity = myPrefs.getString("ch", "");
		data.currentPrecipationAmount = myPrefs.getString("cpa", "");
		data.currentPressure = myPrefs.getString("cp", "");
		data.currentPressureState = myPrefs.getString("cps", "");
		data.currentRealFeel = myPrefs.getString("crf", "");
		data.currentTemperature = myPrefs.getString("ct", "");
		data.currentUvIndex = myPrefs.getString("cuv", "");
		data.currentVisibility = myPrefs.getString("cv", "");
		data.currentWeatherIcon = myPrefs.getString("cwi", "99");
		data.currentWeatherText = myPrefs.getString("cwt", "");
		data.currentWindDirection = myPrefs.getString("cwd", "");
		data.currentWindGusts = myPrefs.getString("cwg", "");
		data.currentWindGustsKph = myPrefs.getString("cwgk", "");
		data.currentWindSpeed = myPrefs.getString("cws", "");
		data.currentWindSpeedKph = myPrefs.getString("cwsk", "");
		data.currentRadarUrl = myPrefs.getString("cru", "");

		// All nine slots are always filled with new objects, even when no forecast was ever saved,
		// so callers get empty entries instead of null.
		for(int i = 0; i < 9; i++) {
			data.forecast[i] = new WmdWeatherInfoForecast();
			data.forecast[i].setDayCode(myPrefs.getString("dc" + i, ""));
			data.forecast[i].setDayCodeShort(myPrefs.getString("dcs"+ i, ""));
			data.forecast[i].setObservationDate(myPrefs.getString("od"+ i, ""));
			data.forecast[i].setSunRise(myPrefs.getString("sr" + i, ""));
			data.forecast[i].setSunSet(myPrefs.getString("ss" + i, ""));
			data.forecast[i].setDayMaxUv(myPrefs.getString("dmuv" + i, ""));
			data.forecast[i].setDayPrecipAmount(myPrefs.getString("dpa" + i, ""));
			data.forecast[i].setDayRainAmount(myPrefs.getString("dra" + i, ""));
			data.forecast[i].setDayRealFeelHi(myPrefs.getString("drhi" + i, ""));
			data.forecast[i].setDayRealFeelLo(myPrefs.getString("drlo" + i, ""));
			data.forecast[i].setDaySnowAmount(myPrefs.getString("dsn" + i, ""));
			data.forecast[i].setDayTempHi(myPrefs.getString("dhi" + i, ""));
			data.forecast[i].setDayTempLo(myPrefs.getString("dlo" + i, ""));
			data.forecast[i].setDayTStormProb(myPrefs.getString("dtsp" + i, ""));
			data.forecast[i].setDayTxtLong(myPrefs.getString("dtl" + i, ""));
			data.forecast[i].setDayTxtShort(myPrefs.getString("dts" + i, ""));
			data.forecast[i].setDayWeatherIcon(myPrefs.getString("dwi" + i, "99"));
			data.forecast[i].setDayWindDirection(myPrefs.getString("dwd" + i, ""));
			data.forecast[i].setDayWindGust(myPrefs.getString("dwg" + i, ""));
			data.forecast[i].setDayWindSpeed(myPrefs.getString("dws" + i, ""));

			data.forecast[i].setNightMaxUv(myPrefs.getString("nmuv" + i, ""));
			data.forecast[i].setNightPrecipAmount(myPrefs.getString("npa" + i, ""));
			data.forecast[i].setNightRainAmount(myPrefs.getString("nra" + i, ""));
			data.forecast[i].setNightRealFeelHi(myPrefs.getString("nrhi" + i, ""));
			data.forecast[i].setNightRealFeelLo(myPrefs.getString("nrlo" + i, ""));
			data.forecast[i].setNightSnowAmount(myPrefs.getString("nsn" + i, ""));
			data.forecast[i].setNightTempHi(myPrefs.getString("nhi" + i, ""));
			data.forecast[i].setNightTempLo(myPrefs.getString("nlo" + i, ""));
			data.forecast[i].setNightTStormProb(myPrefs.getString("ntsp" + i, ""));
			data.forecast[i].setNightTxtLong(myPrefs.getString("ntl" + i, ""));
			data.forecast[i].setNightTxtShort(myPrefs.getString("nts" + i, ""));
			data.forecast[i].setNightWeatherIcon(myPrefs.getString("nwi" + i, "99"));
			data.forecast[i].setNightWindDirection(myPrefs.getString("nwd" + i, ""));
			data.forecast[i].setNightWindGust(myPrefs.getString("nwg" + i, ""));
			data.forecast[i].setNightWindSpeed(myPrefs.getString("nws" + i, ""));
		}
		// The location code is not part of the saved keys; the value of this instance is used,
		// which is null when the constructor found no stored code.
		data.locationCode = locationCode;
		
		return data;
	}

	public String getLocationCode() {
		return locationCode;
	}
	
	/**
	 * Null or empty codes are ignored, which lets getWeatherInfoEx keep the previous code when a
	 * lookup returns nothing.
	 */
	public void setLocationCode(String code) {
		if (code != null && code.length() > 0)
			this.locationCode = code;
	}
	
	/**
	 * Called with true to report a successful parse; only then does getWeatherInfoEx save the
	 * data.
	 */
	public void setUpdateSucceeded(boolean flag) {
		updateSucceeded = flag;
	}
	
	public long getDateLastUpdated() {
		return lastUpdated;
	}
	
	public String getUnitTemp() {
		return unitTemp;
	}
	
	/**
	 * Like the other string setters, null is stored as an empty string so the later saves and
	 * length checks never see null.
	 */
	public void setUnitTemp(String t) {
		unitTemp = t == null ? "" : t;
	}
	
	public String getUnitDistance() {
		return unitDistance;
	}
	
	public void setUnitDistance(String t) {
		unitDistance = t == null ? "" : t;
	}

	public String getUnitSpeed() {
		return unitSpeed;
	}
	
	public void setUnitSpeed(String t) {
		unitSpeed = t == null ? "" : t;
	}
	
	public String getUnitPressure() {
		return unitPressure;
	}
	
	public void setUnitPressure(String t) {
		unitPressure = t == null ? "" : t;
	}
	public String getUnitPrecipationAmount() {
		return unitPrecipationAmount;
	}
	
	/**
	 * The stored precipitation unit is what getUnitPrecipationAmount returns, and it is also
	 * written as "upa".
	 */
	public void setUnitRainAmount(String t) {
		t = t == null ? "" : t;
		// a unit of cm is stored as mm
		if (t.toLowerCase().equals("cm"))
			t = "mm";
		unitPrecipationAmount = t;
	}
	
	public String getUnitSnowAmount() {
		return unitSnowAmount;
	}
	
	public void setUnitSnowAmount(String t) {
		unitSnowAmount = t == null ? "" : t;
	}
	
	public String getLocalCity() {
		return localCity;
	}
	
	public void setLocalCity(String t) {
		localCity = t == null ? "" : t;
	}
	
	public String getRadar() {
		return radar;
	}
	
	public void setRadar(String t) {
		radar = t == null ? "" : t;
	}
	
	public String getRadarLarge() {
		return radarLarge;
	}
	
	public void setRadarLarge(String t) {
		radarLarge = t == null ? "" : t;
	}
	
	public String getLocalState() {
		return localState;
	}
	
	public void setLocalState(String t) {
		localState = t == null ? "" : t;
	}
	
	public String getLocalTime() {
		return localTime;
	}
	
	public void setLocalTime(String t) {
		localTime = t == null ? "" : t;
	}
	
	public String getTimezoneId() {
		return timezoneId;
	}
	
	public void setTimezoneId(String t) {
		timezoneId = t == null ? "" : t;
	}
	
	public int getGmtOffset() {
		return gmtOffset;
	}
	
	public void setGmtOffset(int t) {
		gmtOffset = t;
	}
	
	public String getLongitude() {
		return longitude;
	}
	
	public void setLongitude(String t) {
		longitude = t == null ? "" : t;
	}
	
	public String getLatitude() {
		return latitude;
	}
	
	public void setLatitude(String t) {
		latitude = t == null ? "" : t;
	}
	
	public float getLocalGmtDiff() {
		return localGmtDiff;
	}
	
	public void setLocalGmtDiff(float t) {
		localGmtDiff = t;
	}
	
	public int getLocalDaylightSavings() {
		return localDaylightSavings;
	}
	
	public void setLocalDaylightSavings(int t) {
		localDaylightSavings = t;
	}
	
	public String getSunRise() {
		return sunRise;
	}
	
	public void setSunRise(String t) {
		sunRise = t == null ? "" : t;
	}
	
	public String getSunSet() {
		return sunSet;
	}
	
	public void setSunSet(String t) {
		sunSet = t == null ? "" : t;
	}
	
	public String getMoonRise() {
		return moonRise;
	}
	
	public void setMoonRise(String t) {
		moonRise = t == null ? "" : t;
	}
	
	public String getMoonSet() {
		return moonSet;
	}
	
	public void setMoonSet(String t) {
		moonSet = t == null ? "" : t;
	}
	
	public String getCurrentRadarUrl() {
		return currentRadarUrl;
	}
	
	public void setCurrentRadarUrl(String t) {
		currentRadarUrl = t == null ? "" : t;
	}
	
	public String getCurrentTemperature() {
		return currentTemperature;
	}
	
	public void setCurrentTemperature(String t) {
		currentTemperature = t == null ? "" : t;
	}
	
	public String getCurrentPressure() {
		return currentPressure;
	}
	
	public void setCurrentPressure(String t) {
		currentPressure = t == null ? "" : t;
	}
	
	public String getCurrentPressureState() {
		return currentPressureState;
	}
	
	public void setCurrentPressureState(String t) {
		currentPressureState = t == null ? "" : t;
	}
	
	public String getCurrentRealFeel() {
		return currentRealFeel;
	}
	
	public void setCurrentRealFeel(String t) {
		currentRealFeel = t == null ? "" : t;
	}
	
	public String getCurrentHumidity() {
		return currentHumidity;
	}
	
	public void setCurrentHumidity(String t) {
		currentHumidity = t == null ? "" : t;
	}
	
	public String getCurrentWeatherText() {
		return currentWeatherText;
	}
	
	public void setCurrentWeatherText(String t) {
		currentWeatherText = t == null ? "" : t;
	}
	
	public String getCurrentWeatherIcon() {
		return currentWeatherIcon;
	}

	public void setCurrentWeatherIcon(String t) {
		// A null icon becomes "99", the no-icon code used by the field default and by
		// restoreWeatherInfo.
		currentWeatherIcon = t == null ? "99" : t;
	}
	
	public String getCurrentWindGusts() {
		return currentWindGusts;
	}
	
	public void setCurrentWindGusts(String t) {
		currentWindGusts = t == null ? "" : t;
	}
	
	public void setCurrentWindGustsKph(String t) {
		currentWindGustsKph = t == null ? "" : t;
	}
	
	public String getCurrentWindSpeed() {
		return currentWindSpeed;
	}
	
	public void setCurrentWindSpeed(String t) {
		currentWindSpeed = t == null ? "" : t;
	}

	public void setCurrentWindSpeedKph(String t) {
		currentWindSpeedKph = t == null ? "" : t;
	}

	public String getCurrentWindDirection() {
		return currentWindDirection;
	}
	
	public void setCurrentWindDirection(String t) {
		currentWindDirection = t == null ? "" : t;
	}
	
	public String getCurrentUvIndex() {
		return currentUvIndex;
	}
	
	public void setCurrentUvIndex(String t) {
		currentUvIndex = t == null ? "" : t;
	}
	
	public String getCurrentPrecipationAmount() {
		return currentPrecipationAmount;
	}
	
	public void setCurrentPrecipationAmount(String t) {
		currentPrecipationAmount = t == null ? "" : t;
	}
	
	public String getCurrentVisibility() {
		return currentVisibility;
	}
	
	public void setCurrentVisibility(String t) {
		currentVisibility = t == null ? "" : t;
	}
	
	public int getTreePollen() {
		return treePollen;
	}
	
	public void setTreePollen(String t) {
		// The pollen and air quality setters keep only the number in parentheses, via
		// getPollenValue.
		treePollen = getPollenValue(t);
	}
	
	public int getWeedPollen() {
		return weedPollen;
	}
	
	public void setWeedPollen(String t) {
		weedPollen = getPollenValue(t);
	}
	
	public int getGrassPollen() {
		return grassPollen;
	}
	
	public void setGrassPollen(String t) {
		grassPollen = getPollenValue(t);
	}
	public int getMoldPollen() {
		return moldPollen;
	}
	
	public void setMoldPollen(String t) {
		moldPollen = getPollenValue(t);
	}
	public int getAirQuality() {
		return airQuality;
	}
	
	public void setAirQuality(String t) {
		airQuality = getPollenValue(t);
	}
	
	// Parses the number between parentheses, e.g. "Low (12)" gives 12
	private int getPollenValue(String t) {
		// Any text without a well-formed pair of parentheses or with a non-numeric content yields
		// 0.
		int result = 0;
		
		// Text shorter than four characters cannot hold a word and a number in parentheses, and
		// returns 0 at once.
		if (t == null || t.length() < 4)
			return 0;
		
		try {
			// Example: "Low (12)" has '(' at 4 and ')' at 7, so substring(5, 7) gives "12";
			// without '(' s is -1 and the substring starts at the beginning of the text.
			int s = t.indexOf('(');
			int e = t.indexOf(')');
			
			// A missing ')' makes e -1 and substring throw, which the catch turns into 0.
			String v = t.substring(s+1,e);
			result = Integer.parseInt(v);
		}catch(Exception ee) {}		
		
		return result;
	}
}
