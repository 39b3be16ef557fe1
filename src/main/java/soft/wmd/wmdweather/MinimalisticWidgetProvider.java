/*
 * Shows a home-screen widget with one location's weather next to a clock drawn from per-digit
 * images. Refresh and clock broadcasts are handled on a background thread. That thread runs each
 * of this provider's widgets through onUpdate, which calls updateWidget for each widget whose
 * WidgetPrefs are present. updateWidget fills in the city, high/low, current temperature, icon and
 * tap action, then has updateWidgetClock add the time digits to the same RemoteViews before a
 * single publish. updateWidgetClock can also run alone, building and publishing its own
 * RemoteViews. Per-widget settings come from clock-type WidgetPrefs, and removing a widget deletes
 * them.
 */
package soft.wmd.wmdweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MinimalisticWidgetProvider extends AppWidgetProvider {
	private static String TAG = "MinimalisticWidgetProvider";
	
    /**
     * A null key turns off the location filter, so the widget is refreshed whatever location it
     * shows.
     */
    public static void updateWidget(Context c, AppWidgetManager am, int appWidgetId) {
    	updateWidget(c, am, appWidgetId, null);
    }
    
    /**
     * Returns without change when the prefs, their location key or the main prefs are missing, or
     * when the widget shows a location other than locationKey. Exceptions are logged, not thrown,
     * so a batch caller goes on to the next widget.
     */
    public static void updateWidget(Context c, AppWidgetManager am, int appWidgetId, String locationKey) {
 		try {
			WidgetPrefs wp = WidgetPrefs.getInstance(c, WidgetPrefs.TYPE_CLOCK, appWidgetId);
			if ((wp == null) || (wp.locationKey == null) || !wp.isPresent())
				return;
			// Skip if locationKey is passed and we're not talking about this locationKey
			if ((locationKey != null) && (!wp.locationKey.equals(locationKey)))
				return;
			MainPrefs mainPrefs = MainPrefs.getInstance(c);
			if (mainPrefs == null)
				return;
			RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.minimalistic_widget);
			
			// A null background keeps the layout's default, an empty string hides the image, and
			// any other value loads the image from backgroundPath when that is set.
			if (wp.background != null) {
				try {
					if (wp.background.equals("")) {
						views.setViewVisibility(R.id.WidgetBackground, View.GONE);
					}
					else if (wp.backgroundPath != null) {
						views.setViewVisibility(R.id.WidgetBackground, View.VISIBLE);
				        views.setImageViewUri(R.id.WidgetBackground, Uri.parse(wp.backgroundPath));
					}
				}
				catch (Exception e) { Utils.Log(TAG, "Exception setting background: " + wp.backgroundPath, e); }
			}			
			
			WmdWeatherData wmd = WmdWeatherData.getInstance(c, wp.locationKey);
			if (wmd != null) {
	  			WmdWeatherDataFields wData = wmd.getData();
	  			if (wData != null) {
					wp.timezoneId = wData.timezoneId;
					String locationName = wData.localCity;
		  			if ((locationName == null) || (locationName.length() <= 0))
		  				locationName = mainPrefs.getLocationName(wp.locationKey);
					String myLocationKey = mainPrefs.getMyLocationKey(); 
					// Names longer than 10 characters are cut to 8 plus "..": "Amsterdam-Noord"
					// (15 chars) becomes "Amsterda..", which keeps the label at 10 characters.
					if ((locationName != null) && (locationName.length() > 10))
						locationName = locationName.substring(0, 8) + "..";
					// The asterisk marks a widget that follows the location key that main prefs
					// keep as the user's own.
					if ((myLocationKey != Params.INVALID_LOCATION_KEY) && (wp.locationKey.equals(myLocationKey)))
						locationName = "*" + locationName;
					views.setTextViewText(R.id.WidgetTxtCity,  locationName);
					String unit = wData.unitTemp;
					String unitTemp = "";
					if (unit.length() > 0)
						unitTemp = "°" + unit;
					// With the invalid marker, every weather field keeps its old value, but the
					// clock is still drawn and the widget still published below.
					int todaysOffset = Utils.getTodaysOffset(wData);
					
					if (todaysOffset != Utils.INVALID_TODAY_OFFSET) {
						String hiLo = "H: " + wData.forecast[todaysOffset].getDayTempHi() + "°\n" + 
								"L: " + wData.forecast[todaysOffset].getDayTempLo() + "°";
						views.setTextViewText(R.id.ClockWidgetTxtHiLo, hiLo);
						long refreshDelta = System.currentTimeMillis() - wData.lastUpdated;
						String currentTemp = "";
						// current temperature is only shown when the data is less than 4 hours old
						if ((todaysOffset == 0) && (refreshDelta < 14400000L))
							currentTemp = wData.currentTemperature + "°";
						views.setTextViewText(R.id.WidgetTxtTemp, currentTemp);
					
						String weatherIcon = wData.currentWeatherIcon;
						// With a positive offset the icon comes from today's forecast entry
						// instead of the current conditions.
						if (todaysOffset > 0) {
							weatherIcon = wData.forecast[todaysOffset].getDayWeatherIcon();
						}
						// Icon images are named "i" plus the icon code and looked up under the
						// widget's icon path.
						Utils.setImage(c, views, R.id.WidgetImg, wp.weatherIconsPath, "i" + weatherIcon);					
						
						Intent locationIntent = new Intent(c, WmdWeather.class);
						locationIntent.putExtra("soft.wmd.wmdweather.newLocationKey", wp.locationKey);
						// Appending the key to the data URI makes intents for different locations
						// unequal, so their PendingIntents stay apart despite the shared request
						// code. FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
						Uri data = Uri.withAppendedPath(Uri.parse("wmdweather://location/key/"), wp.locationKey);
						locationIntent.setData(data);					
						
						PendingIntent locationPendingIntent = PendingIntent.getActivity(c, R.string.minimalistic_widget_configurator_name, 
					 			locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.WeatherClockLayoutClock, locationPendingIntent);
					}
					// Drawing the clock into the same views lets one updateAppWidget call publish
					// weather and time together.
					updateWidgetClock(c, am, appWidgetId, views);
					am.updateAppWidget(appWidgetId, views);					
	  			}
			}
 		}
 		catch(Exception ee) {
 			Utils.Log(TAG, "Exception in updateWidget", ee);
 		}
    }
    
    public static void updateWidgetClock(Context c, AppWidgetManager am, int appWidgetId) {
    	updateWidgetClock(c, am, appWidgetId, null);
    }
    
    /**
     * With null views, a fresh RemoteViews is built and published here. With the caller's views,
     * this only fills them in and leaves publishing to the caller.
     */
    public static void updateWidgetClock(Context c, AppWidgetManager am, int appWidgetId, RemoteViews views) {
 		WidgetPrefs wp = WidgetPrefs.getInstance(c, WidgetPrefs.TYPE_CLOCK, appWidgetId);
		if ((wp == null) || !wp.isPresent())
			return;
 		Date dt = new Date();
        boolean publish = false;
 		if (views == null) {	
 			views = new RemoteViews(c.getPackageName(), R.layout.minimalistic_widget);
 		    publish = true;
 		}
		// java.sql.Time holds the same millisecond instant as dt, and SimpleDateFormat formats it
		// like any Date.
		Time currentTime = new Time(dt.getTime());
		SimpleDateFormat formatter;

		// The pattern follows the device's 12/24-hour setting. For 9:05 in the morning in an
		// English locale, the four patterns give "09:05", "9:05", "09:05 am" and "9:05 am" after
		// lowercasing.
		if (DateFormat.is24HourFormat(c)) {
			if (wp.showHourLeadingZero)
				formatter = new SimpleDateFormat("HH:mm");
			else
				formatter = new SimpleDateFormat("H:mm");
		} else {
			if (wp.showHourLeadingZero)
				formatter = new SimpleDateFormat("hh:mm aa");
			else
				formatter = new SimpleDateFormat("h:mm aa");
		}
		String formattedTime;

		try {
		// With useLocationTime the time is shown in the location's zone. TimeZone.getTimeZone
		// yields GMT for an unknown ID. Any exception here, such as a null ID, falls back to the
		// device zone in the catch block.
		if(wp.useLocationTime) {
			formatter.setTimeZone(TimeZone.getTimeZone(wp.timezoneId));
			formattedTime = formatter.format(currentTime).toLowerCase();
			java.text.DateFormat dateFormat; 
			if (wp.showDate) {
				if (wp.showNextAlarm) {
					dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
					dateFormat.setTimeZone(TimeZone.getTimeZone(wp.timezoneId));
					dateFormat.format(currentTime);
				}
				else {
					dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);
					dateFormat.setTimeZone(TimeZone.getTimeZone(wp.timezoneId));
					dateFormat.format(currentTime);
				}					
			}
		} else {
			formattedTime = formatter.format(dt).toLowerCase();
			java.text.DateFormat dateFormat; 
			if (wp.showDate) {
				if (wp.showNextAlarm) {
					dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
					dateFormat.format(dt);
				}
				else {
					dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);
					dateFormat.format(dt);
				}					
			}
		}
		}
		catch (Exception e) {
			formattedTime = formatter.format(dt).toLowerCase();
			java.text.DateFormat dateFormat; 
			if (wp.showDate) {
				if (wp.showNextAlarm) {
					dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
					dateFormat.format(dt);
				}
				else {
					dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);
					dateFormat.format(dt);
				}					
			}
		}

	    // "9:05 am" splits into "9" and "05 am". Minute digits are taken by charAt(0) and
	    // charAt(1), so the suffix never reaches the digit images.
	    String arTime[] = formattedTime.split(":");
		if (arTime.length < 1)
			arTime = formattedTime.split(".");
		if (arTime.length > 1) {
			String hh = arTime[0];
			String mm = arTime[1];
			String apm = "";
			String dh1 = "";
			String dh2 = "";
			String dm1 = "";
			String dm2 = "";
		    // The am/pm check works on the lowercased output, so it depends on the locale's marker
		    // text containing "am" or "pm".
		    if (formattedTime.contains("pm"))
				apm = "p";
		    else if (formattedTime.contains("am"))
				apm = "a";
		    
			// A one-digit hour puts "digit0_inv" in the first slot, so "9" becomes digit0_inv and
			// digit9.
			if (hh.length() > 1) {
				dh1 = "digit" + hh.charAt(0);
				dh2 = "digit" + hh.charAt(1);				
			} else {
				dh1 = "digit0_inv";
				dh2 = "digit" + hh.charAt(0);
			}
			if (mm.length() > 1) {
				dm1 = "digit" + mm.charAt(0);
				dm2 = "digit" + mm.charAt(1);
			}
			
			// Digit images come from the clock style path in the widget prefs, and null is passed
			// on as is.
			String clockPath = wp.get("clockStylePath", null);
			
			Utils.setImage(c, views, R.id.WidgetDigit1, clockPath, dh1);
			Utils.setImage(c, views, R.id.WidgetDigit2, clockPath, dh2);
			Utils.setImage(c, views, R.id.WidgetDigit3, clockPath, dm1);
			Utils.setImage(c, views, R.id.WidgetDigit4, clockPath, dm2);
			Utils.setImage(c, views, R.id.WidgetDigitSep, clockPath, "digitsep");
			// When no marker was found, as in 24-hour output, the am/pm image is hidden.
			if (apm.length() == 0)
				views.setViewVisibility(R.id.WidgetDigitAmPm, View.GONE);
			else if (apm.equals("p")) {
				Utils.setImage(c, views, R.id.WidgetDigitAmPm, clockPath, "digitpm");
				views.setViewVisibility(R.id.WidgetDigitAmPm, View.VISIBLE);
			} else {
				Utils.setImage(c, views, R.id.WidgetDigitAmPm, clockPath, "digitam");
				views.setViewVisibility(R.id.WidgetDigitAmPm, View.VISIBLE);
			}
			
			String actionName = wp.get("clockActionName", null);
			String actionPackage = wp.get("clockActionPackage", null);
			
			// Tapping the minute digits starts the activity chosen in the prefs, and only when
			// both its name and package are set.
			if ((actionName != null) && (actionPackage != null)) {
				Intent clockIntent = new Intent();
				clockIntent.setComponent(new ComponentName(actionPackage, actionName));

			 	PendingIntent clockPendingIntent = PendingIntent.getActivity(c, R.string.minimalistic_widget_configurator_name, 
			 			clockIntent, 0);

			 	views.setOnClickPendingIntent(R.id.WidgetDigit3, clockPendingIntent);
			 	views.setOnClickPendingIntent(R.id.WidgetDigit4, clockPendingIntent);
			}
			
			// Tapping the hour digits opens this widget's settings. The widget id in the data URI
			// keeps each widget's PendingIntent separate.
			Intent minimalisticWidgetConfiguratorIntent = new Intent(c, MinimalisticWidgetPreferences.class);
	        minimalisticWidgetConfiguratorIntent.putExtra("soft.wmd.wmdweather.widgetId", appWidgetId);
	        Uri data = Uri.withAppendedPath(Uri.parse("wmdweather://widget/id/"), String.valueOf(appWidgetId));
	        minimalisticWidgetConfiguratorIntent.setData(data);
		 	PendingIntent minimalisticWidgetConfiguratorPendingIntent = PendingIntent.getActivity(c, R.string.minimalistic_widget_configurator_name, 
		 			minimalisticWidgetConfiguratorIntent, 0);
		 	views.setOnClickPendingIntent(R.id.WidgetDigit1, minimalisticWidgetConfiguratorPendingIntent);
		 	views.setOnClickPendingIntent(R.id.WidgetDigit2, minimalisticWidgetConfiguratorPendingIntent);
		}
		
		if (publish)
			am.updateAppWidget(appWidgetId, views);
    }
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		onUpdate(context, appWidgetManager, appWidgetIds, null);
	}
	
	/**
	 * Each id with stored prefs is updated. An exception on one id is logged and the loop moves
	 * on.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String locationKey) {
		int N = appWidgetIds.length;

	    for (int i=0; i<N; i++) {
			try {
				if (WidgetPrefs.isPresent(context, appWidgetIds[i])) {
			        updateWidget(context, appWidgetManager, appWidgetIds[i], locationKey);
				}
			} catch (Exception e) {
				Utils.Log(TAG, "Exception when updating widget.", e);				
			}
		}
	}
	
	@Override
	public void onEnabled(Context context) {
		PackageManager pm = context.getPackageManager();
        // Marks this provider component enabled without killing the running app.
        pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(), 
        		MinimalisticWidgetProvider.class.getName()), 
        		PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);		
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}


	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Stored prefs are deleted for each removed widget. The first exception ends the loop,
		// leaving later ids' prefs in place.
		for (int i : appWidgetIds) {
			try {
				WidgetPrefs wp = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_CLOCK, i);
				if (wp != null)
					wp.deleteAll();
			} catch (Exception e) {
				Utils.Log(TAG, "Exception in onDeleted()", e);
				break;
			}
		}
		super.onDeleted(context, appWidgetIds);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null)
			return;
		AppWidgetManager am;
		
		try {
			am = AppWidgetManager.getInstance(context);
			if (intent == null)
				return;
		} catch (Exception e) {
			Utils.Log(TAG, "Error initializing AppWidgetManager.", e);
			return;
		}

		// Only the refresh and clock events are handled here, and every other action goes to the
		// base class's standard widget dispatch.
		if ((intent.getAction().equals(Params.REFRESH_WIDGET_EVENT)) || (intent.getAction().equals(Params.CLOCK_UPDATED_EVENT))) {
			ComponentName widget = new ComponentName(context.getPackageName(), MinimalisticWidgetProvider.class.getName());
			int[] widgetIds = am.getAppWidgetIds(widget);		
			if (widgetIds.length == 0)
				return;
			final AppWidgetManager mgr = am;
			final Context ctx = context;
			final String action = intent.getAction();
			final Intent in = intent;
			// The updates run on a new thread, so onReceive returns at once. Clock events redraw
			// every widget, and refresh events redraw only widgets showing the extra's location
			// key, or all widgets when the extra is absent.
			new Thread(new Runnable() {
			    public void run() {
					Utils.Log(TAG, "Widget intent action received: " + action);
					if (action.equals(Params.CLOCK_UPDATED_EVENT))
						updateWidgets(ctx, mgr);
					else if (action.equals(Params.REFRESH_WIDGET_EVENT)) {
						String locationKey = in.getStringExtra("soft.wmd.wmdweather.locationKey");
						updateWidgets(ctx, mgr, locationKey);
					}
			    }
			  }).start();
		} else
			super.onReceive(context, intent);
	}

	public void updateClock(Context context, AppWidgetManager am) {
		ComponentName widget = new ComponentName(context.getPackageName(), MinimalisticWidgetProvider.class.getName());
		int[] widgetIds = am.getAppWidgetIds(widget);
		updateClock(context, am, widgetIds);
	}

	/**
	 * Redraws only the time, widget by widget, and each call publishes its own RemoteViews.
	 * Presence is checked through GenericWidgetPrefs here.
	 */
	public void updateClock(Context context, AppWidgetManager am, int[] widgetIds) {
		int N = widgetIds.length;
		if (N == 0)
			return;
		for (int i=0; i<N; i++) {
			try {
				if (GenericWidgetPrefs.isPresent(context, widgetIds[i])) {
					updateWidgetClock(context, am, widgetIds[i]);
				}
			} catch (Exception e) {
				Utils.Log(TAG, "Exception updating widget clock", e);				
			}
		}
	}
	
	public void updateWidgets(Context context, AppWidgetManager am) {
		updateWidgets(context, am, null);
	}
	public void updateWidgets(Context context, AppWidgetManager am, String locationKey) {
		// Once the licence has expired, no widget is refreshed.
		if (Params.licenceExpired(context))
			return;
		ComponentName widget = new ComponentName(context.getPackageName(), MinimalisticWidgetProvider.class.getName());
		int[] widgetIds = am.getAppWidgetIds(widget);
		int N = widgetIds.length;
		if (N != 0)
			onUpdate(context, am, widgetIds, locationKey);
	}
	
	/**
	 * An empty key starts the main activity, presumably so a location can be added, and returns
	 * null. Otherwise it returns the stored data for the key, or null when there is none.
	 */
	public WmdWeatherDataFields getWidgetData(Context c, String locationKey) {
		WmdWeatherDataFields wData = null;
		MainPrefs mainPrefs = MainPrefs.getInstance(c);
		if (mainPrefs == null)
			return wData;
	 	if (locationKey.length() <= 0) {
	 		Intent intentAddLocation = new Intent(c, WmdWeather.class);
	 		PendingIntent pendingIntentAddLocation = PendingIntent.getActivity(c, 0, 
	 				intentAddLocation, 0);
			try {
				pendingIntentAddLocation.send();
			} catch (PendingIntent.CanceledException e) {
				Utils.Log(TAG, "Exception in getWidgetData()", e);
			}
	 	}
	 	else {
	 		WmdWeatherData wmd = WmdWeatherData.getInstance(c, locationKey);
	 		if (wmd != null)
	 			wData = wmd.getData();
	 	}
	 	return wData;
	}	
}
