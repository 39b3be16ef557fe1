/*
 * Configures one instance of the advanced widget. It first sets a canceled result, then reads the
 * widget id from the launching intent and finishes if there is none. With no locations stored it
 * launches AddLocation first; otherwise it opens the per-widget preferences screen.
 * onActivityResult chains AddLocation into preferences. After preferences it reads the widget's
 * location key, draws the widget, broadcasts a refresh for this id, and returns RESULT_OK with the
 * id.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class AdvancedWeatherWidgetConfigurator extends Activity {
	private static final String TAG = "AdvancedWeatherWidgetConfigurator";
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setting canceled first means the widget host discards the widget if the user leaves
		// before setup completes.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.advanced_weather_widget_config);

		MainPrefs prefs = MainPrefs.getInstance(this);
		if (prefs == null) return;

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if ((widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) && (prefs != null)) {
			if (prefs.getLocationKeys().size() <= 0) {
				// We have no locations configured.
				// Launch the ADD Locations activity:
				Intent i = new Intent(this, AddLocation.class);
				// String resource ids double as request codes, so onActivityResult can tell the
				// add-location result from the preferences result.
				startActivityForResult(i, R.string.add_location);
			}
			else {
				// We have locations configured.
				// Launch the Settings activity:
				Intent settingsActivity = new Intent(getBaseContext(), AdvancedWeatherWidgetPreferences.class);
				settingsActivity.putExtra("soft.wmd.wmdweather.widgetId", widgetId);
				startActivityForResult(settingsActivity, R.string.preferences);			
			}		
		}
		else {
			finish();
		}
	}

	/**
	 * Static entry point that only delegates drawing to the provider.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
		Utils.Log(TAG, "Configurator calls the Provider's updateWidget");
		AdvancedWeatherWidgetProvider.updateWidget(context, appWidgetManager, widgetId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
		case R.string.preferences:
			// Backing out of preferences finishes with the canceled result set in onCreate.
			if (resultCode == RESULT_CANCELED) {
				finish();
				break;
			}
			
			WidgetPrefs widgetPrefs = WidgetPrefs.getInstance(this, WidgetPrefs.TYPE_ADVANCED, widgetId);
			if(widgetPrefs == null) {
				TextView tvGeneralError = (TextView) findViewById(R.id.AdvancedWeatherWidgetTxtConfig); 
				tvGeneralError.setText("Error configuring widget...");
				setResult(RESULT_CANCELED);
				break;
			}
			// Defaults to "" when this widget has no stored key.
			String locationKey = widgetPrefs.get("locationKey", "");
			
			try {
				// If we have a weather object we can add the widget
				if(locationKey != Params.INVALID_LOCATION_KEY) {
					WmdWeatherData wmi = WmdWeatherData.getInstance(this, locationKey);
					// With no weather data, nothing is drawn and the activity stays open with its
					// canceled result.
					if (wmi != null) {
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
						AdvancedWeatherWidgetProvider.updateWidget(this, appWidgetManager, widgetId);
		
						Intent i = new Intent(Params.REFRESH_WIDGET_EVENT);
						Uri data = Uri.withAppendedPath(Uri.parse("wmdweather://widget/id/"), String.valueOf(widgetId));
						i.setData(data);
						sendBroadcast(i);
						
						Intent resultValue = new Intent();
						resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
						setResult(RESULT_OK, resultValue);
						finish();
					}
				}
				else {
					TextView tvGeneralError = (TextView) findViewById(R.id.AdvancedWeatherWidgetTxtConfig); 
					tvGeneralError.setText("Error configuring widget...");
					setResult(RESULT_CANCELED);			
				}
			} catch (Exception e) {
				Utils.Log(TAG, "Exception adding widget", e);
			}

			
			break;
			
		case R.string.add_location:
			// User came back from the Add Location activity.
			// If we have a location, continue to settings and ask for a weather update;
			// if not, close.
			MainPrefs mainPrefs = MainPrefs.getInstance(this);
			if (mainPrefs != null) {
				if (mainPrefs.getLocationKeys().size() > 0) {
					Intent settingsActivity = new Intent(getBaseContext(), AdvancedWeatherWidgetPreferences.class);
					settingsActivity.putExtra("soft.wmd.wmdweather.widgetId", widgetId);
					startActivityForResult(settingsActivity, R.string.preferences);
					// Sent right after the preferences screen is launched, asking for a weather
					// update now that a location exists.
					Intent i = new Intent(Params.UPDATE_WEATHER_EVENT);
					sendBroadcast(i);
				}
				else {
					finish();
				}
			}
			break;
			
		default:
			// If we get here, something went seriously wrong.
			// cancel the activity. Hopefully this will have the desired effect
			TextView tvGeneralError = (TextView) findViewById(R.id.AdvancedWeatherWidgetTxtConfig); 
			tvGeneralError.setText("Error configuring widget...");
			setResult(RESULT_CANCELED);
		}
	}

}
