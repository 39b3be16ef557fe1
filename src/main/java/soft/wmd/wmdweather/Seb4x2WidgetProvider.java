package soft.wmd.wmdweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Widget provider for the Seb 4x2 weather clock widget.
 *
 */
public class Seb4x2WidgetProvider extends AppWidgetProvider
{
	private static String TAG = "Seb4x2WidgetProvider";
	
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) 
	{
		updateWidget(context, appWidgetManager, appWidgetId, null);
	}
		
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String locationKey) 
	{
        try
        {
        	if (!GenericWidgetPrefs.isPresent(context, appWidgetId))
        		return;
        	
        	//Retrieve saved preferences
    		WidgetPrefs wp = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_IN_STYLE, appWidgetId);
    		if (wp==null || wp.locationKey==null)
    			return;
        		
    		//check if the run was just to refresh a particular location (do not refresh)
    		//Handles the case where the locationKey notifies one location has been updated
    		if (locationKey!=null && !wp.locationKey.equals(locationKey))
    			return;
    		
    		MainPrefs prefs = MainPrefs.getInstance(context);
    		if (prefs==null)
    			return;
    		
    		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.seb_4x2_widget);
 

    		//Set the screen background
            try
            {
                if (wp.background!=null)
                {
                	if (wp.background.equals(""))
                	{
                		//No background
                    	updateViews.setViewVisibility(R.id.imgSebBackground, View.GONE);	                		
                	}
                	else if (wp.backgroundPath!=null)
                	{
                		//Set the background
                    	updateViews.setViewVisibility(R.id.imgSebBackground, View.VISIBLE);
                    	updateViews.setImageViewUri(R.id.imgSebBackground, Uri.parse(wp.backgroundPath));	                		
                	}
                }
            }
            catch (Exception ee)
            {
                Utils.Log(TAG, "Exception setting background: "+wp.backgroundPath, ee);
            }

    		String location = null;

    		//Get the weather for this location
    		WmdWeatherData wwd = WmdWeatherData.getInstance(context, wp.locationKey);
    		WmdWeatherDataFields wf = wwd.getData();
    		
    		location = wf.localCity;
    		
    		if (location==null || location.length()<=0)
        		location = prefs.getLocationName(wp.locationKey);
    		
    		//Set the location name on the widget
    		if (location!=null && location.length()>15)
    			location = location.substring(0, 13)+"..";
    		
       		try
    		{
       			//Make visual difference between default location and others
    			if (prefs.getMyLocationKey()!=Params.INVALID_LOCATION_KEY && wp.locationKey.equals(prefs.getMyLocationKey()))
       				location += "*";
    		}
    		catch (Exception ee)
    		{
                Utils.Log(TAG, "Problem with locationKey or myLocationKey", ee);
    		}

    		if (location!=null)
      			updateViews.setTextViewText(R.id.txtSebLocation, location);

    		//Save the timezone id to widget prefs
    		wp.timezoneId = wf.timezoneId;
    		
    		// Set the time on the Clock Face
    		updateWidgetClock(context, appWidgetManager, appWidgetId, updateViews);
		
    		//Determine the unit of temperature... appending with ° is necessary
    		String unitOfTemperature = wf.unitTemp;
    		if (unitOfTemperature.length()>0)
    			unitOfTemperature = "°"+unitOfTemperature;
    		
    		//Determine what forecast corresponds to today (could be tomorrow in the evening)
    		//If it is not today't forecast, only display that forecast without current temperatures	
    		int forecastIndex = Utils.getTodaysOffset(wf);
    		boolean displayingCurrentConditions = true;
    		if (forecastIndex!=Utils.INVALID_TODAY_OFFSET)
    		{		    		
    			if (forecastIndex<wf.forecast.length && forecastIndex==0)
    			{
    				//Today's high and low temperatures
    				updateViews.setTextViewText(R.id.txtSebForecastTemp, "H: "+wf.forecast[forecastIndex].getDayTempHi()+"°\nL: "+wf.forecast[forecastIndex].getDayTempLo()+"°");

    				//display current conditions if available or today's forecast otherwise
    				long timeSinceUpdate = System.currentTimeMillis()-wf.lastUpdated;
    				//Show current conditions if the age of the forecast is lower than 4 hours
    				if (timeSinceUpdate>(4*60*60*1000))
    					displayingCurrentConditions = false;

    				if (displayingCurrentConditions)
    				{
    					//Load current temperature and weather
    					updateViews.setTextViewText(R.id.txtSebCurrentConditions, wf.currentWeatherText);
    					updateViews.setTextViewText(R.id.txtSebCurrentTemp, wf.currentTemperature+unitOfTemperature);

    					String feelsActualLabel = Params.getStringResourceByName(context, "feels");
    					updateViews.setTextViewText(R.id.txtSebRealFeel, feelsActualLabel+" "+wf.currentRealFeel+"°");

    					//Set weather Icon with current conditions
    					setWeatherImage(context, updateViews, wp.locationKey, R.id.imgWeatherIcon, wf.currentWeatherIcon, forecastIndex, appWidgetId);
    				}
    				else
    				{
    					//Load forecast (Forecast Label, empty temperature)
    					//Load today's weather Icon if current conditions not possible
    					updateViews.setTextViewText(R.id.txtSebCurrentConditions, wf.forecast[forecastIndex].getDayTxtShort());
    					updateViews.setTextViewText(R.id.txtSebCurrentTemp, "");
    					updateViews.setTextViewText(R.id.txtSebRealFeel, "");

    					//Set weather Icon with today's forecast
    					setWeatherImage(context, updateViews, wp.locationKey, R.id.imgWeatherIcon, wf.forecast[forecastIndex].getDayWeatherIcon(), forecastIndex, appWidgetId);
    				}
    			}
    			else
    			{
    				//Load forecast (Forecast Label, forecast temperatures)
    				updateViews.setTextViewText(R.id.txtSebCurrentConditions, wf.forecast[forecastIndex].getDayTxtShort());
    				updateViews.setTextViewText(R.id.txtSebCurrentTemp, wf.forecast[forecastIndex].getDayTempHi()+"/"+wf.forecast[forecastIndex].getDayTempLo()+unitOfTemperature);
    	    		updateViews.setTextViewText(R.id.txtSebRealFeel, "");

    				//Set weather Icon with the forecast
    				setWeatherImage(context, updateViews, wp.locationKey, R.id.imgWeatherIcon, wf.forecast[forecastIndex].getDayWeatherIcon(), forecastIndex, appWidgetId);
    			}
    		}

    		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }
        catch (Exception ee)
        {
            Utils.Log(TAG, "Exception when updating the Seb Weather widget", ee);
        }
    }
	
	/**
	 * Overloaded version of updateWidgetClock() that only updates the time.
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetId
	 */
	public static void updateWidgetClock(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
	{
		updateWidgetClock(context, appWidgetManager, appWidgetId, null);
	}

	public static void updateWidgetClock(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews updateViews)
	{
		//Check if the widget exists in the location-weather preferences
		if (!GenericWidgetPrefs.isPresent(context, appWidgetId))
			return;

		WidgetPrefs wp = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_IN_STYLE, appWidgetId);
		if (wp==null)
			return;

		//Prepare use to update the widget
		boolean refreshWidget = false;
		if (updateViews==null)
		{
			refreshWidget = true;
			updateViews = new RemoteViews(context.getPackageName(), R.layout.seb_4x2_widget);
		}

		Date dNow = new Date();
		Date dLocation = new Date();

		SimpleDateFormat dtf;
		
		if (DateFormat.is24HourFormat(context))
		{
			//Display ISO time according to preference
			if (wp.showHourLeadingZero)
				dtf = new SimpleDateFormat("HH:mm");
			else
				dtf = new SimpleDateFormat("H:mm");
				
		}
		else
		{
			//Display US 12 hour time according to preferences (aMpM or 0Ampm)
			if (wp.showHourLeadingZero)
				dtf = new SimpleDateFormat("hh:mm aa");
			else
				dtf = new SimpleDateFormat("h:mm aa");
		}
		
		//Default time and date formatted to the current phone time & setting.
		//Tweak it later.
		String time = dtf.format(dNow).toLowerCase();;
		String date = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(dLocation);
		
		//If needed, adjust the time and date to that of the locationKey
		try
		{
			if (wp.useLocationTime && wp.timezoneId.length()>0)
			{
				//Use the location timezone information to extract its time and then its date.
				dtf.setTimeZone(TimeZone.getTimeZone(wp.timezoneId));
				time = dtf.format(dLocation).toLowerCase();

				//Display the location full Date according to locale
				java.text.DateFormat dftLongDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);
				dftLongDate.setTimeZone(TimeZone.getTimeZone(wp.timezoneId));
				date = dftLongDate.format(dLocation);
			}
		}
		catch (Exception ee)
		{
			//Problem with location specific time/date, going with default phone time/date
			time = dtf.format(dNow).toLowerCase();
			date = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(dLocation);
		}

		//Update the Date if necessary
		if (wp.showDate)
		{
			updateViews.setTextViewText(R.id.txtSebDate, date);
			updateViews.setViewVisibility(R.id.txtSebDate, View.VISIBLE);
		}
		else
		{
			updateViews.setViewVisibility(R.id.txtSebDate, View.GONE);	                		
		}
                	
		
		
		//Split the time to show one image per digit
		String[] arTime = time.split(":");
		if (arTime.length<1)
			arTime = time.split(".");

		if (arTime.length>1)
		{
			String h = arTime[0];
			String m = arTime[1];
			
			String hDigit1;
			String hDigit2;
			String mDigit1 = "";
			String mDigit2 = "";
			String hmAmPmDigits = "";

			if (time.contains("pm"))
				hmAmPmDigits = "p";
			else if (time.contains("am"))
				hmAmPmDigits = "a";

			if (h.length()>1)
			{
				hDigit1 = "digit"+h.charAt(0);
				hDigit2 = "digit"+h.charAt(1);	
			}
			else
			{
				//Single digit hour: the first hour digit gets hidden
				hDigit1 = "digit0_inv";
				hDigit2 = "digit"+h.charAt(0);	
			}

			
			//Set the digits
			if (m.length()>1)
			{
				mDigit1 = "digit"+m.charAt(0);
				mDigit2 = "digit"+m.charAt(1);
			}



			String clockStylePath = wp.get("clockStylePath", null);
			
			//Refresh the hour digits
			if (hDigit1.equals("digit0_inv"))
			{
			    updateViews.setViewVisibility(R.id.imgSebDigit0, View.GONE);
			}
			else
			{
			    updateViews.setViewVisibility(R.id.imgSebDigit0, View.VISIBLE);
				Utils.setImage(context, updateViews, R.id.imgSebDigit0, clockStylePath, hDigit1);				
			}
			
			Utils.setImage(context, updateViews, R.id.imgSebDigit1, clockStylePath, hDigit2);
			
			//Refresh the minutes digits
			Utils.setImage(context, updateViews, R.id.imgSebDigit2, clockStylePath, mDigit1);
			Utils.setImage(context, updateViews, R.id.imgSebDigit3, clockStylePath, mDigit2);

			//Refresh the hour minutes digits
			Utils.setImage(context, updateViews, R.id.imgSebDigitSep, clockStylePath, "digitsep");
			
			//Refresh AmPm image
			if (hmAmPmDigits.length()==0)
			{
				updateViews.setViewVisibility(R.id.imgSebAmPm, View.GONE);
			}
			else if (hmAmPmDigits.equals("p"))
			{
				Utils.setImage(context, updateViews, R.id.imgSebAmPm, clockStylePath, "digitpm");
				updateViews.setViewVisibility(R.id.imgSebAmPm, View.VISIBLE);
			}
			else
			{
				Utils.setImage(context, updateViews, R.id.imgSebAmPm, clockStylePath, "digitam");
				updateViews.setViewVisibility(R.id.imgSebAmPm, View.VISIBLE);
			}

		
			//Set the 'launch clock app on tap' options (only for the minutes digits)
			String sClockActionName = wp.get("clockActionName", null);
			String sClockActionPackage = wp.get("clockActionPackage", null);
	        if (sClockActionName!=null && sClockActionPackage!=null)
	        {
	        	Intent intent = new Intent();
	        	intent.setComponent(new ComponentName(sClockActionPackage, sClockActionName));
	        	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        	
	        	updateViews.setOnClickPendingIntent(R.id.layoutSebMinutesDigits, pendingIntent);
	        }


	        //Set the access to preferences panel by tapping on hour digits
			Intent intent = new Intent(context, Seb4x2WidgetPreferences.class);
			
			//Set the widget ID as an extra
			intent.putExtra("soft.wmd.wmdweather.widgetId", appWidgetId);
			
			
			Uri referenceUri  = Uri.parse("wmdweather://widget/id/");
			referenceUri = Uri.withAppendedPath(referenceUri, String.valueOf(appWidgetId));
			intent.setData(referenceUri);

	    	PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.clock_weather_widget_provider_intent_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	
	    	updateViews.setOnClickPendingIntent(R.id.layoutSebHourDigits, pendingIntent);
		}

		if (refreshWidget)
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}


	/**
	 * Updates every given widget that has saved preferences.
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetIds
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		if (appWidgetIds == null || appWidgetIds.length==0)
			return;
		
        for (int i = 0; i < appWidgetIds.length; i++) 
        {
	        try
	        {
	        	if (!WidgetPrefs.isPresent(context, appWidgetIds[i]))
	        		continue;

        		updateWidget(context, appWidgetManager, appWidgetIds[i]);
	        }
	        catch (Exception ee)
            {
                Utils.Log(TAG, "SebWidgetProvider.onUpdate()", ee);
            }
        }
	}
	
    /**
     * Our first instance is created
     */
    public void onEnabled(Context context)
    {
         super.onEnabled(context);
    }

    /**
     * Last instance just deleted
     */
    public void onDisabled(Context context)
    {
         super.onDisabled(context);
    }    
    

    public void onDeleted(Context context, int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds) 
        {
	        try 
	        {
	        	//Get current weather widget pref
	        	WidgetPrefs wp = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_IN_STYLE, appWidgetId);
	        	if (wp!=null)
	        	{
		    		wp.deleteAll();
	        	}
	        } 
	        catch (Exception e) 
	        {
	            Utils.Log(TAG, "Exception in onDeleted()", e);
	            break;
	        }
        }		
    	
    	super.onDeleted(context, appWidgetIds);
    }
       
    
    
    /**
     * Process widget refresh and clock update broadcasts
     */
    public void onReceive(Context context, Intent intent)
    {
    	if (context==null)
    		return;
    	
    	AppWidgetManager appWidgetManager;
    	
    	try
    	{
    		appWidgetManager = AppWidgetManager.getInstance(context);
    		
    		if (intent==null)
    			return;
    	}
        catch (Exception ee)
    	{
    		Utils.Log(TAG, "Error initializing AppWidgetManager.", ee);
    		return;
    	}
    	
    	
    	if (intent.getAction().equals(Params.REFRESH_WIDGET_EVENT) || intent.getAction().equals(Params.CLOCK_UPDATED_EVENT))
    	{
    		//Update All If:
    		//1) widgetId not specified,
    		//2) widget's location is the one containing a forecast update
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), Seb4x2WidgetProvider.class.getName()));
            final int N = allWidgetIds.length;
            if (N==0)
            	return;
              
            final AppWidgetManager mgr = appWidgetManager;
            final Context ctx = context;
            final Intent in = intent;
            final String action = intent.getAction();

    		Thread t = new Thread(new Runnable() {
                public void run() 
                {
                	//If not taking care of a weather update, then the only action we needed to execute was Clock update
                	if (action.equals(Params.CLOCK_UPDATED_EVENT))
                		Seb4x2WidgetProvider.this.updateWidgets(ctx, mgr);
                	else if (action.equals(Params.REFRESH_WIDGET_EVENT))
                	{
                		String locationKey = in.getStringExtra("soft.wmd.wmdweather.locationKey");
                		Seb4x2WidgetProvider.this.updateWidgets(ctx, mgr, locationKey);
                	}
                }
            });
    		t.start();
    	}
    	else
    	{
    		super.onReceive(context, intent);
    	}
    }
    
    
    
	public  void updateClock(Context context, AppWidgetManager appWidgetManager)
	{
	    if (Params.licenceExpired(context))
	        return;

	    ComponentName thisWidget = new ComponentName(context.getPackageName(), Seb4x2WidgetProvider.class.getName());
	  
	    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	    final int N = allWidgetIds.length;
	    if (N==0)
	    	return;

	    for (int i=0; i<N; i++) 
	    {
	        int appWidgetId = allWidgetIds[i];
	
	        try
	        {
	        	if (!GenericWidgetPrefs.isPresent(context, appWidgetId))
	        		continue;
	
	        	updateWidgetClock(context, appWidgetManager, appWidgetId);
	        }
	        catch (Exception ee)
	        {
	            Utils.Log(TAG, "Exception in updateClock", ee);
	        }
	    }
	}
	
	public void updateWidgets(Context context, AppWidgetManager appWidgetManager)
	{
		updateWidgets(context, appWidgetManager, null);
	}
	
	public void updateWidgets(Context context, AppWidgetManager appWidgetManager, String locationKey)
	{
	    ComponentName thisWidget = new ComponentName(context.getPackageName(), Seb4x2WidgetProvider.class.getName());
	  
	    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	    if (Params.licenceExpired(context))
	        return;

	    final int N = allWidgetIds.length;
	    if (N==0)
	    	return;
	    
	    for (int i=0; i<N; i++) 
	    {
	        int appWidgetId = allWidgetIds[i];
	        if (!GenericWidgetPrefs.isPresent(context, appWidgetId))
	        	continue;
	     
            updateWidget(context, appWidgetManager, appWidgetId, locationKey);
	    }
	}
	
	
	


	
	/**
	 * Set the image and add the click event to load WmdWeather with that forecastId
	 * @param context
	 * @param updateViews
	 * @param locationKey
	 * @param imageViewId
	 * @param weatherIcon
	 * @param forecastIndex
	 * @param appWidgetId
	 */
	private static void setWeatherImage(Context context, RemoteViews updateViews, String locationKey, int imageViewId, String weatherIcon, int forecastIndex, int appWidgetId)
	{
		try
		{
			if (imageViewId==-1 || weatherIcon==null)
				return;
			
			MainPrefs prefs = MainPrefs.getInstance(context);
			
			if (prefs==null)
				return;
				
			WidgetPrefs wp = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_IN_STYLE, appWidgetId);
			if (wp==null)
				return;

			Utils.setImage(context, updateViews, imageViewId, wp.weatherIconsPath, "i"+weatherIcon);	
			
			
			//Use a different preference panel for the forecast icon
			Intent intent;
			if (imageViewId==R.id.WidgetImgForecast)
			{
				intent = new Intent(context, Seb4x2WidgetPreferences.class);
				//Set in the widget ID as an extra
				intent.putExtra("soft.wmd.wmdweather.widgetId", appWidgetId);     
			}
			else
			{
				intent = new Intent(context, WmdWeather.class);
		
				//Put the location key as an extra
				if (locationKey!=null)
				{
					intent.putExtra("soft.wmd.wmdweather.newLocationKey", locationKey);
		        	
					Uri forecastUri  = Uri.parse("wmdweather://location/key/");
					forecastUri = Uri.withAppendedPath(forecastUri, locationKey);
					intent.setData(forecastUri);    
				}
				
				if (imageViewId!=R.id.WidgetImg)
				{
					if (forecastIndex!=(WidgetPrefs.INVALID_FORECAST_INDEX))
					{
						//Put the forecastId as well
						intent.putExtra("soft.wmd.wmdweather.forecastId", forecastIndex);
						Uri referenceUri  = Uri.parse("wmdweather://location/key/" + locationKey + "/forecastId/");
						referenceUri = Uri.withAppendedPath(referenceUri, String.valueOf(forecastIndex));
						intent.setData(referenceUri);
					}
				}
			}

			PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.clock_weather_widget_provider_intent_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(imageViewId, pendingIntent);
		}
		catch (Exception ee)
		{
			Utils.Log(TAG, "Exception in setWeatherImage()", ee);
		}
	}
}
