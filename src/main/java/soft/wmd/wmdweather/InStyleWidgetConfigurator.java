package soft.wmd.wmdweather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/**
 * This activity configures the widget if it is started.
 */
public class InStyleWidgetConfigurator extends Activity {
    @SuppressWarnings("unused")
    final private static String TAG = "InStyleWidgetConfigurator";

    private int  widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private MainPrefs prefs = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.in_style_widget_config);
        prefs = MainPrefs.getInstance(this);
        
        // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || prefs == null) {
            finish();
        } else {
            if(prefs.getLocationKeys().size() <= 0) {
                // start AddLocation Activity
                Intent i = new Intent(this, AddLocation.class);
                this.startActivityForResult(i, R.string.add_location);
            } else {
                Intent settingsActivity = new Intent(getBaseContext(),
                        InStyleWidgetPreferences.class);
                settingsActivity.putExtra("soft.wmd.wmdweather.widgetId", widgetId);
                startActivityForResult(settingsActivity, R.string.preferences);
            }
        }
   }

    /**
     * finalize the widget configuration - this method redirects the update
     * operation to the provider's update widget method
     * 
     * @param context
     * @param appWidgetManager
     * @param appWidgetId
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        Utils.Log(TAG, "Configurator calls the Provider's updateWidget");
        InStyleWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * React on results from the activities called from this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case R.string.preferences:
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else {
                    Utils.Log(TAG, "Activity result: preferences");

            		WidgetPrefs widgetPrefs = WidgetPrefs.getInstance(this, WidgetPrefs.TYPE_IN_STYLE, widgetId);
            		if(widgetPrefs == null) {
            			((TextView)findViewById(R.id.InStyleWidgetTxtConfig)).setText("Error configuring widget...");
            			setResult(RESULT_CANCELED);
            			break;
            		}
                    String locationKey = widgetPrefs.get("locationKey", "");
                    
                    try {
                        if(!locationKey.equals(Params.INVALID_LOCATION_KEY)) {
                            WmdWeatherData wmi = WmdWeatherData.getInstance(this, locationKey);
                            if(wmi != null ) { 
                                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                                InStyleWidgetProvider.updateWidget(this, appWidgetManager, widgetId);
                                // trigger the widgets, yes, this will be called harder than it should, but
                                // safe is safe...
                                
                                Intent intent = new Intent(Params.REFRESH_WIDGET_EVENT);
                                Uri uri = Uri.withAppendedPath(
                                        Uri.parse("wmdweather://widget/id/"), String.valueOf(widgetId));
                                intent.setData(uri);
                                this.sendBroadcast(intent);
    
                                // Make sure we pass back the original appWidgetId
                                Intent resultValue = new Intent();
                                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                                setResult(RESULT_OK, resultValue);
                                finish();
                            }
                        } else {
                            ((TextView)findViewById(R.id.InStyleWidgetTxtConfig)).setText("Error configuring widget...");
                            setResult(RESULT_CANCELED);
                        }
                    } catch (Exception e) {
                        Utils.Log(TAG, "Exception on activity result", e);
                        ((TextView)findViewById(R.id.InStyleWidgetTxtConfig)).setText("Error configuring widget...");
                    }
                }
                break;
            case R.string.add_location:
                Utils.Log(TAG, "Activity result: add_location");
                {
                    if(prefs.getLocationKeys().size() > 0) {
                        // show the widget preferences after a location was added
                        Intent settingsActivity = new Intent(getBaseContext(),
                                InStyleWidgetPreferences.class);
                        settingsActivity.putExtra("soft.wmd.wmdweather.widgetId", widgetId);
                        startActivityForResult(settingsActivity, R.string.preferences);
                        // new location(s) availabale - start a refresh of the location information
                        sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
                    } else {
                        // no locations configured by the user, don't add a widget
                        finish();
                    }
                }
                break;
            default:
                Utils.Log(TAG, "Activity result: default");
                ((TextView)findViewById(R.id.InStyleWidgetTxtConfig)).setText("Error configuring widget...");
                setResult(RESULT_CANCELED);
                break;
        }
    }
}
