/*
 * Draws and refreshes the simple weather home-screen widgets. updateWidget does the work for one
 * widget id: it loads that widget's WidgetPrefs and the shared MainPrefs, reads cached weather for
 * the widget's location, fills a RemoteViews with city, temperature, icons, next-day forecast and
 * the optional age of the data, attaches click intents and hands the views to AppWidgetManager.
 * onUpdate, updateWidgets and the REFRESH_WIDGET_EVENT branch of onReceive all fan out to it per
 * widget id, optionally limited to one location key. onDeleted removes each deleted widget's
 * stored prefs.
 */
package soft.wmd.wmdweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

public class SimpleWidgetProvider extends AppWidgetProvider {
	private static String TAG = "WmdWeather.SimpleWidgetProvider";

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int id) {
		updateWidget(context, appWidgetManager, id, null);
	}
	
	/**
	 * A non-null locationKey limits the redraw to widgets showing that location: a widget on key
	 * "A" returns early when called with "B". Widgets without prefs or a location are skipped
	 * silently.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int id, String locationKey) {
		try {
			WidgetPrefs prefs = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_SIMPLE, id);
			if (prefs == null || prefs.locationKey == null || !prefs.isPresent() || (locationKey != null && !prefs.locationKey.equals(locationKey)))
				return;
			MainPrefs mainPrefs 	= MainPrefs.getInstance(context);
			if (mainPrefs == null)
				return;
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),	R.layout.weather_widget);

			try {
				// An empty background value hides the background view; a non-empty one shows the
				// cached bitmap at backgroundPath. Failures here are logged and the rest of the
				// widget is still drawn.
				if (prefs.background != null) {
					if (prefs.background.equals(""))
						remoteViews.setViewVisibility(R.id.WidgetBackground, View.GONE);
					else {
						if (prefs.backgroundPath != null) {
							remoteViews.setViewVisibility(R.id.WidgetBackground, View.VISIBLE);
							ImageCache imageCache	= ImageCache.getInstance();
							Bitmap b = imageCache.getImage(prefs.backgroundPath, true);
							if (b != null)
								remoteViews.setImageViewBitmap(R.id.WidgetBackground, b);
						}
					}
				}
			} catch (Exception e) {
				Utils.Log(TAG, "Exception setting background: " + prefs.backgroundPath, e);
			}

			WmdWeatherData wmd = WmdWeatherData.getInstance(context, prefs.locationKey);
			if (wmd == null)
				return;
			WmdWeatherDataFields data = wmd.getData();
			if (data == null)
				return;

			// The city name from the weather data wins; the name saved in MainPrefs is the
			// fallback.
			String	locationName = data.localCity;
			if (locationName == null || locationName.length() <= 0)
				locationName = mainPrefs.getLocationName(prefs.locationKey);
			// Names over 15 characters keep their first 12 plus "..": a 20-character name becomes
			// 14 characters.
			if (locationName != null && locationName.length() > 15)
				locationName = locationName.substring(0,12) + "..";
			// Mark the user's own location with an asterisk
			String	myLocationKey = mainPrefs.getMyLocationKey();
			if (myLocationKey != Params.INVALID_LOCATION_KEY && prefs.locationKey.equals(myLocationKey))
				locationName = locationName + "*";
			remoteViews.setTextViewText(R.id.WidgetTxtCity, locationName);

			// The offset selects today's entry in the forecast array; a result of 99 ends the
			// update without drawing anything.
			int		i			= Utils.getTodaysOffset(data);
			if (i == Utils.INVALID_TODAY_OFFSET)
				return;
			String	unitTemp = data.unitTemp;
			if (unitTemp.length() > 0)
				unitTemp = "°" + unitTemp;
			i = Utils.getTodaysOffset(data);
			// Only forecast entries 0 to 8 are read; the next-day index used below is checked
			// against the same bound.
			if (i > 8)
				return;
			String strTemperature	= "";
			String	strRealFeel	= "";
			long ms = System.currentTimeMillis();
			long millis = ms - data.lastUpdated;
			// Live readings are shown only when today is forecast[0] and the data is under 4 hours
			// (14,400,000 ms) old; data 5 hours old instead puts today's high and low in the main
			// field and leaves the feels-like text empty.
			if (i == 0 && millis < 4 * 60 * 60 * 1000) {
				strTemperature = "" + data.currentTemperature + unitTemp;
				strRealFeel = " " + Params.getStringResourceByName(context, "feels") + " " + data.currentRealFeel	+ unitTemp;
				remoteViews.setTextViewText(R.id.WidgetTxtHiLo, "H: " + data.forecast[i].getDayTempHi() + "°\nL: " + data.forecast[i].getDayTempLo() + "°");
			} else {
				strTemperature = "H: " + data.forecast[i].getDayTempHi() + "°\nL: " + data.forecast[i].getDayTempLo() + "°";
				remoteViews.setTextViewText(R.id.WidgetTxtHiLo, "");
			}
			remoteViews.setTextViewText(R.id.WidgetTxtTemp, strTemperature);
			remoteViews.setTextViewText(R.id.WidgetTxtRealFeel, strRealFeel);
			// The current-conditions icon is used only for offset 0; later offsets take that day's
			// forecast icon.
			String icon = data.currentWeatherIcon;
			if (i > 0)
				icon = data.forecast[i].getDayWeatherIcon();
			// Icon resources are looked up by the icon code prefixed with "i", inside the chosen
			// icon set path.
			Utils.setImage(context, remoteViews, R.id.WidgetImg, prefs.weatherIconsPath, "i" + icon);
			
			Intent intent = new Intent(context, WmdWeather.class);
			intent.putExtra("soft.wmd.wmdweather.newLocationKey", prefs.locationKey);
			// The location key goes into the intent's data URI, so the intents of widgets on
			// different locations are kept apart even though they share a request code.
			Uri uri = Uri.withAppendedPath(Uri.parse("wmdweather://location/key/"), prefs.locationKey);
			intent.setData(uri);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.clock_weather_widget_provider_intent_id, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.WidgetImg, pendingIntent);

			// Moves to the next day; its icon and high/low fill the small forecast area when that
			// entry is within range.
			i++;
			if (i < 9) {
				Utils.setImage(context, remoteViews, R.id.WidgetImgForecast, prefs.weatherIconsPath, "i" + data.forecast[i].getDayWeatherIcon());
				Intent intent3 = new Intent(context, SimpleWidgetPreferences.class);
				intent3.putExtra("soft.wmd.wmdweather.widgetId", id);
				// The widget id in the data URI gives each widget its own settings intent, which
				// reopens SimpleWidgetPreferences for that widget.
				uri = Uri.withAppendedPath(Uri.parse("wmdweather://widget/id/"), String.valueOf(id));
				intent3.setData(uri);
				pendingIntent = PendingIntent.getActivity(context, R.string.clock_weather_widget_provider_intent_id, intent3, 0);
				remoteViews.setOnClickPendingIntent(R.id.WidgetImgForecast, pendingIntent);
				remoteViews.setTextViewText(R.id.WidgetTxtForecastTemp, data.forecast[i].getDayTempHi() + "/" + data.forecast[i].getDayTempLo() + unitTemp);
			}

			if (prefs.showLastUpdateTime) {
				// Age of the data as hours:minutes, with minutes padded to two digits: 3725
				// seconds gives 1 hour and 2 minutes, shown as "1:02".
				long diff = (System.currentTimeMillis() - data.lastUpdated) / 1000;
				long hrs = (diff) / 3600;
				long mins = (diff - 3600 * hrs) / 60;
				String timeSinceLastUpdate = hrs + ":";
				if (mins < 10)
					timeSinceLastUpdate = timeSinceLastUpdate + "0" + mins;
				else
					timeSinceLastUpdate = timeSinceLastUpdate + mins;
				remoteViews.setViewVisibility(R.id.WidgetTxtLastUpdated, View.VISIBLE);
				remoteViews.setTextViewText(R.id.WidgetTxtLastUpdated, timeSinceLastUpdate);
			} else {
				remoteViews.setViewVisibility(R.id.WidgetTxtLastUpdated, View.GONE);
			}
			appWidgetManager.updateAppWidget(id, remoteViews);		
		} catch (Exception ee) {
			Utils.Log(TAG, "Exception in updateWidget()", ee);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
		onUpdate(context, appWidgetManager, appWidgetIds, null);
	}
	
	/**
	 * Only ids that already have stored widget prefs are drawn; an exception for one id is logged
	 * and the loop moves on to the next.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[], String locationKey) {
		for (int k = 0; k < appWidgetIds.length; k++) {
			try {
				if (WidgetPrefs.isPresent(context, appWidgetIds[k]))
					updateWidget(context, appWidgetManager, appWidgetIds[k], locationKey);
			} catch (Exception e) {
				Utils.Log(TAG, "Exception in onUpdate()", e);
			}
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	/**
	 * Deletes the stored prefs of each removed widget; the first exception stops the loop, but the
	 * base class is still notified.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++)
			try {
				WidgetPrefs prefs = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_SIMPLE, appWidgetIds[i]);
				if (prefs != null)
					prefs.deleteAll();
			} catch (Exception e) {
				Utils.Log(TAG, "Exception in onDeleted()", e);
				break;
			}
		super.onDeleted(context, appWidgetIds);
	}
	
	/**
	 * A refresh event is handled on a new thread, using the optional location key extra to limit
	 * which widgets are redrawn; every other action goes to the AppWidgetProvider default
	 * handling.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (context == null)
			return;
		final AppWidgetManager appWidgetManager;
		try {
			appWidgetManager = AppWidgetManager.getInstance(context);
			if (intent == null)
				return;
		} catch (Exception e) {
			Utils.Log(TAG, "Error initializing AppWidgetManager.", e);
			return;
		}

		final String action = intent.getAction();
		if (action.equals(Params.REFRESH_WIDGET_EVENT)) {
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), SimpleWidgetProvider.class.getName()));
			final int N = appWidgetIds.length;
			if (N == 0)
				return;
			final AppWidgetManager mgr = appWidgetManager;
			final Context ctx = context;
			final Intent in = intent;
			new Thread(new Runnable() {
				public void run() {
			    	if (action.equals(Params.REFRESH_WIDGET_EVENT)) {
						String locationKey = in.getStringExtra("soft.wmd.wmdweather.locationKey");
						updateWidgets(ctx, mgr, locationKey);
			    	}
				}
			}).start();
		} else
			super.onReceive(context, intent);
	}

	public void updateWidgets(Context context, AppWidgetManager appWidgetManager) {
		updateWidgets(context, appWidgetManager, null);
	}

	/**
	 * Collects every widget id registered for this provider class and updates them all, or only
	 * those on locationKey when it is non-null.
	 */
	public void updateWidgets(Context context, AppWidgetManager appWidgetManager, String locationKey) {
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), SimpleWidgetProvider.class.getName()));
    	final int N = appWidgetIds.length;
		if (N == 0)
			return;
    	onUpdate(context, appWidgetManager, appWidgetIds, locationKey);
	}

	/**
	 * An empty location key opens the main WmdWeather activity and returns null; otherwise it
	 * returns the cached data for that key, or null when there is none.
	 */
	public WmdWeatherDataFields getWidgetData(Context context, String locationKey) {
		MainPrefs prefs 	= MainPrefs.getInstance(context);
		if (prefs == null)
			return null;
		if (locationKey.length() <= 0) {
			Intent intentAddLocation = new Intent(context, WmdWeather.class);
			PendingIntent pendingIntentAddLocation = PendingIntent.getActivity(context, 0, intentAddLocation, 0);
			try {
				pendingIntentAddLocation.send();
			} catch (PendingIntent.CanceledException e) {
				Utils.Log(TAG, "Exception in getWidgetData()", e);
			}
			return null;
		}
		WmdWeatherData wData = WmdWeatherData.getInstance(context, locationKey);
		if (wData != null)
			return wData.getData();
		return null;
	}
}
