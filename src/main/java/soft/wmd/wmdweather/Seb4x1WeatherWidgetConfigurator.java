/*
 * Configuration activity launched by the widget host when a 4x1 weather widget is placed. onCreate
 * reads the widget id from the intent. It then starts AddLocation if no location exists yet, or
 * otherwise opens Seb4x1WeatherWidgetPreferences for that widget. onActivityResult chains these
 * steps: after a location is added it opens the preferences and broadcasts UPDATE_WEATHER_EVENT.
 * After the preferences it loads the weather data for the chosen location, draws the widget
 * through the provider, broadcasts a refresh and returns RESULT_OK with the original widget id.
 * The request codes reuse string resource ids as distinct integers.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class Seb4x1WeatherWidgetConfigurator extends Activity
{
    private static final String TAG = "Seb4x1WeatherWidgetConfigurator";
	/**
	 * Starts out invalid so that a launch without the extra ends in finish().
	 */
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	  
	    // Set the result to CANCELED.  This will cause the widget host to cancel
	    // out of the widget placement if the user presses the back button.
	    setResult(RESULT_CANCELED);
        setContentView(R.layout.seb_4x1_weather_widget_config);
        MainPrefs prefs = MainPrefs.getInstance(this);
 		
		// If MainPrefs cannot be obtained, the activity starts nothing and never finishes, and the
		// result stays CANCELED.
		if ( prefs != null )
		{
	        Intent intent = getIntent();
	        Bundle extras = intent.getExtras();
	        
	        if (extras != null) 
	        {
	            // The default INVALID_APPWIDGET_ID covers an extras bundle that lacks the id.
	            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
	        }        

	        
	     // If they gave us an intent without the widget id, just get out
			if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || prefs == null)
			{
	            finish();
	        }
	        else
	        {
				// Without any location, let the user add one first
	            if (prefs.getLocationKeys().size() <= 0)
	            {
					Intent i = new Intent(this, AddLocation.class);					
					// The request code R.string.add_location is matched again in onActivityResult.
					startActivityForResult(i, R.string.add_location);	            	
	            }
	            else
	            {
				Intent settingsActivity = new Intent(getBaseContext(),Seb4x1WeatherWidgetPreferences.class);
				settingsActivity.putExtra(Params.WIDGET_ID, widgetId);
	            startActivityForResult(settingsActivity,R.string.preferences);
	            }
	       }
		}
		}
	    
	     
	    /**
	     * Static helper that touches no activity state and only delegates drawing to the provider.
	     */
	    public static void updateAppWidget(Context context,
	                                AppWidgetManager appWidgetManager,
	                                int widgetId) {
	    	

            Utils.Log(TAG, "Configurator calls the Provider's updateWidget");
	    	Seb4x1WeatherWidgetProvider.updateWidget(context, appWidgetManager, widgetId);
	    }
	    
	    
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	    {
		
			switch (requestCode) 
			{
				case R.string.preferences:
					// Backing out of the preferences ends the whole configuration; the CANCELED
					// result set in onCreate still applies.
					if ( resultCode == RESULT_CANCELED)
					{
						finish();
					}
					else
					{						
				        // The advanced preferences for this widget id hold the location key that
				        // the preferences screen stored.
				        WidgetPrefs widgetPrefs = WidgetPrefs.getInstance(this,WidgetPrefs.TYPE_ADVANCED,widgetId); // get advanced prefs			    	 
				        if ( widgetPrefs == null )
				        {
							((TextView)findViewById(R.id.Seb4x1WidgetTxtConfig)).setText("Error configuring widget...");
							setResult(RESULT_CANCELED);
							// Leaves the switch without calling finish(), so the activity stays
							// open showing the error text.
							break;
				        }
				        String locationKey = widgetPrefs.get("locationKey","");
						try 
						{
						        if ( locationKey == Params.INVALID_LOCATION_KEY )
						        {
									((TextView)findViewById(R.id.Seb4x1WidgetTxtConfig)).setText("Error configuring widget...");
									setResult(RESULT_CANCELED);
						        }
						        else
						        {
							        
	
							        // If no weather data is returned for the key, nothing finishes
							        // and no OK result is set.
							        WmdWeatherData wmi = WmdWeatherData.getInstance(this, locationKey); // make sure weatherdata has been read
							        if ( wmi != null )
							        {
										// Push widget update to surface
										AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
							        	// The widget is drawn first, then the refresh is
							        	// broadcast, and only then is the result set and the
							        	// activity finished.
							        	Seb4x1WeatherWidgetProvider.updateWidget(this, appWidgetManager, widgetId);
	
							        	// refresh widget
										Intent i = new Intent(Params.REFRESH_WIDGET_EVENT);
										Uri data = Uri.withAppendedPath(Uri.parse(Params.URI_SCHEME + "://widget/id/"), String.valueOf(widgetId));
										i.setData(data);
										sendBroadcast(i);
										
										
							            // Make sure we pass back the original appWidgetId
							            Intent resultValue = new Intent();
							            // The widget host expects the same EXTRA_APPWIDGET_ID in
							            // the RESULT_OK intent before it accepts the placement.
							            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
							            setResult(RESULT_OK, resultValue);
		
							         	// Finish the activity
							            finish();
							        }
						        }
							}
							catch ( Exception e)
						{
								// Exceptions are only logged; the activity stays open with
								// whatever result was set before.
								Utils.Log(TAG, "Exception adding widget", e);			            
						}

											
					}
					break;
				case R.string.add_location:
	            // Built before the location check but used only when at least one location exists.
	            Intent settingsActivity = new Intent(getBaseContext(),Seb4x1WeatherWidgetPreferences.class);
				settingsActivity.putExtra(Params.WIDGET_ID, widgetId);
				// Still no location: get out of here
				MainPrefs prefs = MainPrefs.getInstance(this);
				if ( prefs != null)
				{
					// The user came back from AddLocation without adding any location.
					if (prefs.getLocationKeys().size() <= 0)
					{
						finish();
					}
					else
					{
						startActivityForResult(settingsActivity,R.string.preferences);
						// Request weather data for the newly added location
						sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
					}
				}
					break;
	    		// An unexpected request code shows an error and cancels, but does not finish the
	    		// activity.
	    		default:
					((TextView)findViewById(R.id.Seb4x1WidgetTxtConfig)).setText("Error configuring widget...");
					setResult(RESULT_CANCELED);
	    			break;
			}			
	    }	
}
