package soft.wmd.wmdweather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class ClockWidgetConfigurator extends Activity {

	private static final String TAG = "ClockWidgetConfigurator";

	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private MainPrefs prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the result to CANCELED. This will cause the widget host to cancel the out if the user backs out.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.weather_clock_widget_config);
		
		prefs = MainPrefs.getInstance(this);
		
		// Check if we were called with an existing widget
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		if ((widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) || (prefs == null) ) {
			finish();
		} 
		// Check for saved locations
		else if (prefs.getLocationKeys().size() <= 0) {
			// Get new location
			Intent addLocationIntent = new Intent(this, AddLocation.class);
			startActivityForResult(addLocationIntent, R.string.add_location);
		}
		// If all is well then select a location for our new widget
		else {
			Intent settingsActivity = new Intent(getBaseContext(), ClockWidgetPreferences.class);
		    settingsActivity.putExtra("soft.wmd.wmdweather.widgetId", widgetId);
		    startActivityForResult(settingsActivity, R.string.preferences);
		}
	}

	/**
	 * Update the given widget through the clock widget provider.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// Update the widget from saved settings
		Utils.Log(TAG, "Configurator calls the Provider's updateWidget");
		ClockWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case R.string.preferences:
			// If cancelled we are done!
			if (resultCode == RESULT_CANCELED) {
		    	finish();
		    	break;
			}
		    // Make sure we got the prefs
		    WidgetPrefs widgetPrefs = WidgetPrefs.getInstance(this,WidgetPrefs.TYPE_CLOCK, widgetId);
		    if (widgetPrefs == null) {
		    	((TextView)findViewById(R.id.WeatherClockWidgetTxtConfig)).setText("Error configuring widget...");
		    	setResult(RESULT_CANCELED);
		    	break;
		    }
		    // Check if we have a valid location, if yes then update the widget
			String locationKey = widgetPrefs.get("locationKey","");
			try {
				if (locationKey == Params.INVALID_LOCATION_KEY) {
					((TextView)findViewById(R.id.WeatherClockWidgetTxtConfig)).setText("Error configuring widget...");
			    	setResult(RESULT_CANCELED);
					break;
				}
				WmdWeatherData wmi = WmdWeatherData.getInstance(this, locationKey);
				if (wmi != null) {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
				    ClockWidgetProvider.updateWidget(this, appWidgetManager, widgetId);
					Intent i = new Intent(Params.REFRESH_WIDGET_EVENT);
					Uri data = Uri.withAppendedPath(Uri.parse("wmdweather://widget/id/"), String.valueOf(widgetId));
					i.setData(data);
					sendBroadcast(i);
					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					setResult(RESULT_OK, resultValue);
					finish();
				}
			} catch (Exception e) {
				Utils.Log(TAG, "Exception on activity result", e);
			}
			break;
		case R.string.add_location:
		    // If no locations found, quit
			if (prefs.getLocationKeys().size() <= 0) {
				finish(); break;
			}
			// Select a location for our new widget
			Intent settingsActivity = new Intent(getBaseContext(), ClockWidgetPreferences.class);
		    settingsActivity.putExtra("soft.wmd.wmdweather.widgetId", widgetId);
		    startActivityForResult(settingsActivity, R.string.preferences);
			// Update the weather after adding the new location
			sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));			
			break;
		default:
			((TextView)findViewById(R.id.WeatherClockWidgetTxtConfig)).setText("Error configuring widget...");
	    	setResult(RESULT_CANCELED);
			break;
		}
	}

}
