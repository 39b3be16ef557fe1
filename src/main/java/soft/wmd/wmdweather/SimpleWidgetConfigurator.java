package soft.wmd.wmdweather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/**
 * When widget is added by user, this Activity configures the widget and saves it to permanent storage.
 *
 */
public class SimpleWidgetConfigurator extends Activity
{
    /**
     * Identify the Configurator
     */
    private static final String TAG = "SimpleWidgetConfigurator";

    /**
     * Hold widgetId assigned by the Launcher
     */
    private int widgetId;
    
    /**
     * Secondary reference to widget preferences
     */
    private MainPrefs prefs;

    /**
     * Constructor
     */
    public SimpleWidgetConfigurator() 
    {
        super();
        this.widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        this.prefs = null;
    }
    
    
    /**
     * Configurator started: Get the widgetId assigned by Launcher.
     * Launch WeatherPreferences for user to configure a valid location on the widget.
     */
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
         
        setResult(RESULT_CANCELED);           
        setContentView(R.layout.weather_widget_config);

        prefs = MainPrefs.getInstance(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        if (extras != null) 
        {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || prefs==null) 
        {
            finish();
        } 
        else 
        {
            //Without any location, the user has to add one first
        	if (prefs.getLocationKeys().size()<=0)
        	{
                Intent settingsActivity = new Intent(this, AddLocation.class);
    	        startActivityForResult(settingsActivity, R.string.add_location);
    		}
        	else
        	{
        		//Got a locationKey, now, the user needs to pick the widget style.
                Intent settingsActivity = new Intent(getBaseContext(), SimpleWidgetPreferences.class);
    			
    			//Set in the widget ID as an extra
    			settingsActivity.putExtra("soft.wmd.wmdweather.widgetId", widgetId);     
    			
                startActivityForResult(settingsActivity, R.string.preferences);    		    			        		
        	}
        }
    }

    
    /**
     * Updates the widget through the SimpleWidgetProvider.
     * @param context
     * @param appWidgetManager
     * @param appWidgetId
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) 
    {
    	//Update the widget directly instead of calling the Provider's onUpdate().
		Utils.Log(TAG, "Configurator calls the Provider's updateWidget");
		SimpleWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * Handles the results of the preferences panel and of AddLocation
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        Intent resultValue;

		switch (requestCode) 
        {
	        case R.string.preferences:
	        {
	            //Abort if user canceled
	            if (resultCode==Activity.RESULT_CANCELED) 
	            {
	                finish();
	                return;
	            }
	
	            //There is now a locationKey associated to "This" widgetId
	            WidgetPrefs widgetPrefs = WidgetPrefs.getInstance(this, WidgetPrefs.TYPE_SIMPLE, widgetId);
	            
	            if (widgetPrefs==null)
	            {
			        TextView v = (TextView)findViewById(R.id.WeatherClockWidgetTxtConfig);
			        v.setText("Error configuring widget...");
			        setResult(RESULT_CANCELED);	
			        break;
	            }
	            
	    		String locationKey = widgetPrefs.get("locationKey", "");
	    		
	    		//Set the view once we got a locationKey and using the widgetId
	    		try
	    		{
		    		if (locationKey==Params.INVALID_LOCATION_KEY || locationKey.length()<=0)
		    		{
				        TextView v = (TextView)findViewById(R.id.WeatherClockWidgetTxtConfig);
				        v.setText("Error configuring widget...");
		
				        //Abort since we don't have a location
		                setResult(RESULT_CANCELED);	
		                break;
		    		}
		    		
		    		//Initialize the Weather with the new location (either from AddLocation or preferences)
		    		WmdWeatherData wmi = WmdWeatherData.getInstance(this, locationKey);
		    		if (wmi==null)
		    			break;
		    		
		            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	
		            //Update the widget with current info
		    		SimpleWidgetProvider.updateWidget(this, appWidgetManager, widgetId);
	
		    		//Launch an async refresh as well
			  		Intent updateWidgetIntent = new Intent(Params.REFRESH_WIDGET_EVENT);
	
			  		//Set the widget ID on the Intent's data URL to make it IDentifiable
			  		Uri referenceUri  = Uri.parse("wmdweather://widget/id/");
			  		referenceUri = Uri.withAppendedPath(referenceUri, String.valueOf(widgetId));
			  		updateWidgetIntent.setData(referenceUri);
	
	        		sendBroadcast(updateWidgetIntent);
	                
		    		//Send back the widget ID for creation
		    		resultValue = new Intent();
		    		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		    		setResult(RESULT_OK, resultValue);
		    		finish();
	    		}
	    		catch (Exception ee)
	    		{
	                Utils.Log(TAG, "Error adding widget", ee);
	    		}
	    		
	            break; //break out of the startActivityResult
	        }
	        
	        case R.string.add_location:
            {
                if (prefs.getLocationKeys().size()<=0)
                {
                	finish();
                	return;
                }
                
                //Got a location so now pick the widget style
                Intent settingsActivity = new Intent(getBaseContext(), SimpleWidgetPreferences.class);
    			
    			//Set in the widget ID as an extra
    			settingsActivity.putExtra("soft.wmd.wmdweather.widgetId", widgetId);     
    			
                startActivityForResult(settingsActivity, R.string.preferences);    		    			        		
                
                //If there is now a locationKey, lets request an update right away
                Intent updateWeatherIntent = new Intent(Params.UPDATE_WEATHER_EVENT);
		  		sendBroadcast(updateWeatherIntent);
	    	    
                break;
            }
	        
	        default:
	        {
		        TextView v = (TextView)findViewById(R.id.WeatherClockWidgetTxtConfig);
		        v.setText("Error configuring widget...");
		        setResult(RESULT_CANCELED);
	        }
    	}
    }
}
