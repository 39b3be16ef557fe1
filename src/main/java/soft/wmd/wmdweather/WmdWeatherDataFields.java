/*
 * Plain holder for one location's weather report: units, local time details, sun and moon times,
 * current conditions, pollen and air quality counts, and forecast entries. The constructor starts
 * every string at empty rather than null and the weather icon at "99". isDayTime compares the
 * current instant with sunrise and sunset, which getSunRise and getSunSet build by parsing the
 * stored "h:mm a" times for today's date in the location's time zone.
 */
package soft.wmd.wmdweather;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class WmdWeatherDataFields {

	/**
	 * Starts as not updated until an update sets another result code.
	 */
	public int updateResult = Params.UPDATE_RESULT_NOT_UPDATED;
	
	public String locationCode = null;
	// geo-position
	public String latitude;
	public String longitude;
	// weather information
	public String	unitTemp;
	public String	unitDistance;
	public String	unitSpeed;
	public String	unitPressure;
	public String	unitPrecipationAmount;
	public String	unitSnowAmount;
	
	public String localCity = "";
	public String localState = "";
	public String localTime = "";

	public String timezoneId;
	public int gmtOffset;
	public float localGmtDiff;
	public int localDaylightSavings;
	public String sunRise;
	public String sunSet;
	public String moonRise;
	public String moonSet;
	public String radar;
	public String radarLarge;

	public String currentTemperature;
	public String currentPressure;
	public String currentPressureState;
	public String currentRealFeel;
	public String currentHumidity;
	public String currentWeatherText;
	public String currentWeatherIcon;
	public String currentWindGusts;
	public String currentWindGustsKph;
	public String currentWindSpeed;
	public String currentWindSpeedKph;
	public String currentWindDirection;
	public String currentUvIndex;
	public String currentPrecipationAmount;
	public String currentVisibility;
	public String currentRadarUrl;
	public int treePollen;
	public int weedPollen;
	public int grassPollen;
	public int moldPollen;
	public int airQuality;
	
	/**
	 * Epoch milliseconds of the last refresh; 0 means never, and WmdWeatherData.update compares it
	 * with the current time.
	 */
	public long lastUpdated = 0;
	
	/**
	 * Nine slots, each null until filled.
	 */
	public WmdWeatherInfoForecast[] forecast = new WmdWeatherInfoForecast[9];
	
	/**
	 * Reports "km/h" when the stored unit is "m/s"; any other unit is returned unchanged.
	 */
	public String getUnitSpeed() {
		return unitSpeed.equals("m/s") ? "km/h" : unitSpeed;
	}
	public WmdWeatherDataFields() {
		unitTemp = "";
		unitDistance = "";
		unitSpeed = "";
		unitPressure = "";
		unitPrecipationAmount = "";
		unitSnowAmount = "";
		localCity = "";
		localState = "";
		localTime = "";

		timezoneId = "";
		gmtOffset = 0;
		localGmtDiff = 0f;
		localDaylightSavings = 0;
		sunRise = "";
		sunSet = "";
		moonRise = "";
		moonSet = "";
		radar = "";
		radarLarge = "";

		currentTemperature = "";
		currentPressure = "";
		currentPressureState = "";
		currentRealFeel = "";
		currentHumidity = "";
		currentWeatherText = "";
		currentWeatherIcon = "99";
		currentWindGusts = "";
		currentWindGustsKph = "";
		currentWindSpeed = "";
		currentWindSpeedKph = "";

		currentWindDirection = "";
		currentUvIndex = "";
		currentPrecipationAmount = "";
		currentVisibility = "";
		currentRadarUrl = "";
		
		treePollen = 0;
		weedPollen = 0;
		grassPollen = 0;
		moldPollen = 0;
		airQuality = 0;
		
		lastUpdated = 0;
	}
	
	/**
	 * Strictly between sunrise and sunset. If sunset fails to parse, its fallback lies in year 1,
	 * so the result is false.
	 */
	public boolean isDayTime() {
		long now = System.currentTimeMillis();
		return now > getSunRise() && now < getSunSet();
	}
	
	public long getSunRise() {
		// Fallback when parsing fails: month index 2 is March, giving 06:00 on March 5 of year 1
		// in the default zone.
		GregorianCalendar gc = new GregorianCalendar(1, 2, 5, 6, 0, 0);
		
		try {
			// today at the location, at the feed's time (e.g. "6:45 AM")
			DateFormat df = new SimpleDateFormat("M/d/yyyy h:mm a", Locale.US);
			// An unknown zone id makes TimeZone fall back to GMT.
			df.setTimeZone(TimeZone.getTimeZone(timezoneId));
			// Takes the date part of now in the location's zone and appends the sunrise text, e.g.
			// "6:45 AM", then parses the combined string in the same zone into an instant.
			String s = df.format(new Date()).split(" ")[0] + " " + sunRise;
			Date d = df.parse(s);
			gc.setTime(d);
		} catch (Exception ex) {
			ex.getMessage();
		}
		return gc.getTimeInMillis(); 
	}
	
	public long getSunSet() {
		// Same approach as getSunRise, with a fallback of 21:00 on the same year-1 date.
		GregorianCalendar gc = new GregorianCalendar(1, 2, 5, 21, 0, 0);
		try {
			DateFormat df = new SimpleDateFormat("M/d/yyyy h:mm a", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone(timezoneId));
			gc.setTime(df.parse(df.format(new Date()).split(" ")[0] + " " + sunSet));
		} catch (Exception ex) {
			ex.getMessage();
		}
		return gc.getTimeInMillis(); 
	}
}
