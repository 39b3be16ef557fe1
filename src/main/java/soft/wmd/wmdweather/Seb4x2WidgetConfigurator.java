/*
 * Configures a newly placed 4x2 widget. It reads the widget id from the launching intent and sends
 * the user to add a location if none is stored, then to the widget's preferences screen. Only
 * after those screens return does it draw the widget and report success to the host. The result
 * stays RESULT_CANCELED, which makes the host drop the widget, unless preferences return with a
 * location that has a weather data instance. String resource ids serve as request codes to tell
 * the two screens apart.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class Seb4x2WidgetConfigurator extends Activity {
	private static final String TAG="Seb4x2WidgetConfigurator";
	
	/**
	 * Set in onCreate and reused by the later onActivityResult calls.
	 */
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private MainPrefs prefs = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		setResult(RESULT_CANCELED);
		
		setContentView(R.layout.seb_4x2_widget_config);

		prefs = MainPrefs.getInstance(this);
		
		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		 
		// If they gave us an intent without the widget id, just bail.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || prefs == null) {
			finish();
		} else {
			// With no stored locations the user must add one first; otherwise the preferences
			// screen opens directly.
			if (prefs.getLocationKeys().size() <= 0) {
				// ask for the location
				Intent i = new Intent(this, AddLocation.class);
				this.startActivityForResult(i, R.string.add_location);
			} else {
				Intent settingsActivity = new Intent(this.getBaseContext(), Seb4x2WidgetPreferences.class);
				settingsActivity.putExtra("soft.wmd.wmdweather.widgetId", widgetId);
				
				startActivityForResult(settingsActivity, R.string.preferences);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case R.string.add_location:
			Utils.Log(TAG, "Activity result: add_location");
			
			Intent settingsActivity = new Intent(this.getBaseContext(), Seb4x2WidgetPreferences.class);
			settingsActivity.putExtra("soft.wmd.wmdweather.widgetId", widgetId);
			
			// if the user hasn't added any location - finish the widget
			if (prefs.getLocationKeys().size() <= 0) {
				finish();
			} else {
				startActivityForResult(settingsActivity, R.string.preferences);
				// send update events to add the new location
				sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
			}
			break;
		case R.string.preferences:
			// Cancelling preferences finishes with the CANCELED result set in onCreate, so the
			// widget is not placed.
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else {
				Utils.Log(TAG, "Activity result: preferences");
				WidgetPrefs widgetPrefs = WidgetPrefs.getInstance(this, WidgetPrefs.TYPE_IN_STYLE, widgetId);
				
				if (widgetPrefs == null) {
					TextView tv = (TextView)findViewById(R.id.SebWidgetTxtConfig);
					tv.setText("Error configuring widget...");

					setResult(RESULT_CANCELED);
					break;
				}
				// An empty default is used when the widget has no locationKey yet.
				String selectedKey = widgetPrefs.get("locationKey", "");
				
				try {
					if (selectedKey != Params.INVALID_LOCATION_KEY) {
						WmdWeatherData wmi = WmdWeatherData.getInstance(this, selectedKey);
						
						// When no weather data instance exists for the key, nothing happens and
						// the activity stays open with the CANCELED result.
						if (wmi != null) {
							AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
							Seb4x2WidgetProvider.updateWidget(this, appWidgetManager, widgetId);
						
							Intent i = new Intent(Params.REFRESH_WIDGET_EVENT);
							Uri p = Uri.withAppendedPath(
									Uri.parse("wmdweather://widget/id/"), String.valueOf(widgetId));
							i.setData(p);
							
							// ask the widgets to refresh
							sendBroadcast(i);
			
							// Make sure we pass back the original appWidgetId
							Intent resultValue = new Intent();
							resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
							setResult(RESULT_OK, resultValue);
			
							finish();
						}
					} else {
						TextView tv = (TextView)findViewById(R.id.SebWidgetTxtConfig);
						tv.setText("Error configuring widget...");
	
						setResult(RESULT_CANCELED);
					}
				} catch (Exception e) {
					Utils.Log(TAG, "Exception on activity result", e);
					((TextView)findViewById(R.id.SebWidgetTxtConfig)).setText("Error configuring widget...");
				}
			}
			break;
		// Any other request code shows an error and keeps the CANCELED result.
		default:
			Utils.Log(TAG, "Activity result: default");
			TextView tv = (TextView)findViewById(R.id.SebWidgetTxtConfig);
			tv.setText("Error configuring widget...");

			setResult(RESULT_CANCELED);
			break;
		}			
	}
	
	/**
	 * Delegates drawing of one widget to the 4x2 provider.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		Utils.Log(TAG, "Configurator calls the Provider's updateWidget");
		Seb4x2WidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
	}
}
