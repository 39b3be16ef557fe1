/*
 * Lets the user configure one 4x1 weather widget instance, whose id arrives as an extra on the
 * launching intent. onCreate loads the app-wide location list and this widget's settings object,
 * fills the list preferences (location, four slots, background, icons) and attaches listeners that
 * write choices into that shared settings object. Background, icon and add-location choices open
 * other activities whose replies land in onActivityResult. onBackPressed saves the settings and
 * either redraws this widget directly or broadcasts a refresh, depending on what changed.
 */
package soft.wmd.wmdweather;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import java.util.List;

/*
 * Preferences activity for the 4x1 widget
 */
public class Seb4x1WeatherWidgetPreferences extends PreferenceActivity 
{
	/**
	 * Log tag for the exception caught while handling a newly added location.
	 */
	private final static String TAG = "Seb4x1WeatherWidgetPreferences";
	
	/**
	 * Holds the app-wide list of stored locations, names and the user's own location key.
	 */
	private MainPrefs mainPrefs = null;
	/**
	 * Per-widget settings for this widget id; every listener mutates it in memory, and it reaches
	 * storage only through save().
	 */
	private WidgetPrefs prefs = null;
	
	/**
	 * First stored location key, used to preselect the location list and as the fallback when the
	 * widget has no location on back press.
	 */
	private String defaultLocationKey = "";
	/**
	 * Location key as it was when the screen opened; onBackPressed compares against it to choose
	 * between a direct redraw and a refresh broadcast.
	 */
	private String prevLocationKey = "";
	private ProgressDialog pd = null;
	/**
	 * Widget id from the launching intent, reused to redraw this widget and to relaunch this
	 * screen after a location is added.
	 */
	private int w_id;
	
	private ListPreference clockAction = null;
	/**
	 * Set by any slot listener that accepts a different value, which forces the refresh broadcast
	 * in onBackPressed instead of a direct redraw.
	 */
	private boolean updateWidget = false; 
	private ListPreference clockStyle = null;
	private ListPreference background = null;
	private ListPreference weatherIcons = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
		
		int wId;
		try{
			// Without extras b is null and getInt throws, so onCreate returns before any
			// preference exists; a missing key instead yields 0.
			wId = b.getInt("soft.wmd.wmdweather.widgetId");
		}catch(Exception e){
			return;
		}
		w_id = wId;
		// Final copy so the anonymous listeners below can read the widget id.
		final int widgetId = w_id;
		
		defaultLocationKey = "";
		mainPrefs = MainPrefs.getInstance(this);
		prefs = WidgetPrefs.getInstance(this, WidgetPrefs.TYPE_ADVANCED, widgetId);
		if(prefs == null) return;
		
		// Snapshot taken before any listener can change prefs.locationKey.
		prevLocationKey = prefs.locationKey;
		
		if(mainPrefs == null || prefs == null)
		{
			return;
		}
		
		try{
			List<String> locationKeys = mainPrefs.getLocationKeys();
			// With no stored locations onCreate stops here, so the screen shows no preferences and
			// the result is never set to OK.
			if(locationKeys.size() <= 0){
				return;
			}
			
			defaultLocationKey = locationKeys.get(0);
			
			// Reports success up front, so leaving the screen without changes still returns OK to
			// the caller.
			setResult(RESULT_OK);
		}catch(Exception e){}
		
		
		addPreferencesFromResource(R.xml.seb_4x1_weather_widget_preferences);
		
		final ListPreference location = (ListPreference)findPreference("location");
		// Entries must be filled before setValue so the chosen key matches one of them.
		setLocations();
		
		if(prefs.locationKey == Params.INVALID_LOCATION_KEY) {
			location.setValue(defaultLocationKey);
		}
		else {
			location.setValue(prefs.locationKey);
		}
		
		location.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				boolean v = false;
				// Returning false makes the ListPreference reject the change, so an invalid widget
				// id leaves the shown value as it was.
				if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
					prefs.locationKey = (String)newValue;
					setResult(RESULT_OK);
					v = true;
				}else{
					setResult(RESULT_CANCELED);
				}
				return v;
			}
		});
		
		// Multi locations position
		String[] lKeys = mainPrefs.getLocationKeysArray();
		
		// Each slot array is one longer than the key list: index 0 is the fixed "Forecast" entry
		// and key i sits at i+1, so two keys give ["Forecast", nameA, nameB].
		String[] positionNames1 = new String[lKeys.length + 1];
		String[] positionValues1 = new String[lKeys.length + 1];
		
		String[] positionNames2 = new String[lKeys.length + 1];
		String[] positionValues2 = new String[lKeys.length + 1];
		
		String[] positionNames3 = new String[lKeys.length + 1];
		String[] positionValues3 = new String[lKeys.length + 1];
		
		String[] positionNames4 = new String[lKeys.length + 1];
		String[] positionValues4 = new String[lKeys.length + 1];
		
		positionNames1[0] = "Forecast";
		positionValues1[0] = "Forecast";
		
		positionNames2[0] = "Forecast";
		positionValues2[0] = "Forecast";
		
		positionNames3[0] = "Forecast";
		positionValues3[0] = "Forecast";
		
		positionNames4[0] = "Forecast";
		positionValues4[0] = "Forecast";
		
		if(lKeys.length > 0)
		{
			for(int i = 0; i < lKeys.length; i++)
			{
				String l = "";
				// The user's own location, when one is set, shows its name with a trailing "*";
				// the stored value stays the plain key.
				if(mainPrefs.getMyLocationKey() != Params.INVALID_LOCATION_KEY &&
						lKeys[i].equals(mainPrefs.getMyLocationKey()))
				{
					l = mainPrefs.getLocationName(lKeys[i]) + "*";
				}else{
					l = mainPrefs.getLocationName(lKeys[i]);
				}
				
				positionNames1[i+1] = l; 
		    	positionValues1[i+1] = lKeys[i];
		    	
		    	positionNames2[i+1] = l; 
		    	positionValues2[i+1] = lKeys[i];
		    	
		    	positionNames3[i+1] = l; 
		    	positionValues3[i+1] = lKeys[i];
		    	
		    	positionNames4[i+1] = l; 
		    	positionValues4[i+1] = lKeys[i];
			}
		}
		
		final ListPreference pos1 = (ListPreference)findPreference("firstPos");
		pos1.setEntries(positionNames1);
		pos1.setEntryValues(positionValues1);
    	pos1.setValue(prefs.firstPos);
    	pos1.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				boolean v = false;
				// The change is accepted only for a valid widget id and a value different from the
				// current one; the other three slots follow the same rule for their own fields.
				if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !prefs.firstPos.equals(newValue)){
					v = true;
					prefs.firstPos = (String)newValue;
					updateWidget = true;
					setResult(RESULT_OK);
				}else{
					setResult(RESULT_CANCELED);
				}
				return v;
			}
		});
    	
    	final ListPreference pos2 = (ListPreference)findPreference("secondPos");
		pos2.setEntries(positionNames2);
		pos2.setEntryValues(positionValues2);
    	pos2.setValue(prefs.secondPos);
    	pos2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				boolean v = false;
				if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !prefs.secondPos.equals(newValue)){
					v = true;
					prefs.secondPos = (String)newValue;
					updateWidget = true;
					setResult(RESULT_OK);
				}else{
					setResult(RESULT_CANCELED);
				}
				return v;
			}
		});
    	
    	final ListPreference pos3 = (ListPreference)findPreference("thirdPos");
		pos3.setEntries(positionNames3);
		pos3.setEntryValues(positionValues3);
    	pos3.setValue(prefs.thirdPos);
    	pos3.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				boolean v = false;
				if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !prefs.thirdPos.equals(newValue)){
					v = true;
					prefs.thirdPos = (String)newValue;
					updateWidget = true;
					setResult(RESULT_OK);
				}else{
					setResult(RESULT_CANCELED);
				}
				return v;
			}
		});
    	
    	final ListPreference pos4 = (ListPreference)findPreference("forthPos");
		pos4.setEntries(positionNames4);
		pos4.setEntryValues(positionValues4);
    	pos4.setValue(prefs.forthPos);
    	pos4.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				boolean v = false;
				if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !prefs.forthPos.equals(newValue)){
					v = true;
					prefs.forthPos = (String)newValue;
					updateWidget = true;
					setResult(RESULT_OK);
				}else{
					setResult(RESULT_CANCELED);
				}
				return v;
			}
		});
    	
    	
    	background = (ListPreference)findPreference("background");
    	background.setValue(prefs.background);
    	// With no background name chosen the summary ends with the "none" string.
    	if(prefs.backgroundName == null){
	    	background.setSummary(getResources().getString(R.string.widget_background_long) + " " 
	    			+ getString(R.string.none));
	    }else{
	    	background.setSummary(getResources().getString(R.string.widget_background_long) + " " + prefs.backgroundName);
	    }
    	background.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				{
					prefs.background = (String)newValue;
					
					// Choosing "download" opens the selector and the name and path arrive later in
					// onActivityResult; any other choice clears both. The listener returns true
					// either way, so the list value changes even for an invalid widget id.
					if(prefs.background.equals("download")){
						Intent i = new Intent(getBaseContext(), BackgroundSelector.class);
						i.putExtra("soft.wmd.wmdweather.backgroundSize", "4x2");
						// The request code is a string resource id, matched by the switch in
						// onActivityResult.
						startActivityForResult(i, R.string.background_selector_intent_id);
					}else{
						prefs.backgroundName = null;
						prefs.backgroundPath = null;
					}
					
					setResult(RESULT_OK);
				}else{
					setResult(RESULT_CANCELED);
				}
				return true;
			}
		});
    	
		// Prefs elements listeners
		Preference addLocation = findPreference("addLocation");
		addLocation.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent i = new Intent(Seb4x1WeatherWidgetPreferences.this, AddLocation.class);
				// The reply is handled by the add_location case of onActivityResult.
				startActivityForResult(i, R.string.add_location);
				
				return true;
			}
		});
		
		Preference updateWeather = findPreference("updateWeather");
		// The update button saves, broadcasts a weather update and finishes without passing
		// through onBackPressed, so no redraw or refresh broadcast happens on that path.
		if(prefs.isPresent() == false){
			updateWeather.setEnabled(false);
		}else{
			updateWeather.setEnabled(true);
			updateWeather.setOnPreferenceClickListener(new OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					prefs.save();
					Seb4x1WeatherWidgetPreferences.this.sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
					finish();
					return true;
				}
			});
		}
		
		Preference done = findPreference("done");
		if(prefs.isPresent()){
			done.setTitle(R.string.click_here_to_update_widget);
		}
		// Routes through onBackPressed so the done button saves and updates the widget the same
		// way as the back key.
		done.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				onBackPressed();
				return true;
			}
		});
		
		weatherIcons = (ListPreference)findPreference("weatherIcons");
		weatherIcons.setValue(prefs.weatherIconsPath);
		weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long) +
				" " + prefs.weatherIconsName);
		weatherIcons.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) 
			{
				final String v = (String)newValue;
				// Non-download choices reset to the default icon name with a null path and save at
				// once, unlike the slot and location listeners, whose values are saved only on
				// back press.
				if(v.equals("download"))
				{
					Intent i = new Intent(getBaseContext(), WeatherIconsSelector.class);
					startActivityForResult(i, R.string.weather_icons_selector_intent_id);
				}else{
					prefs.weatherIconsName = Params.getStringResourceByName(Seb4x1WeatherWidgetPreferences.this, "text_default");
					prefs.weatherIconsPath = null;
					prefs.save();
				}
				
				setResult(RESULT_OK);
				
				return true;
			}
		});
	}
	
	/**
	 * Rebuilds the location list from mainPrefs; when no keys are stored the entries from the XML
	 * resource are left untouched.
	 */
	private void setLocations()
	{
		if(mainPrefs != null)
		{
			ListPreference location = (ListPreference)findPreference("location");
			List<String> locationKeys = mainPrefs.getLocationKeys();
			if(locationKeys.size() > 0){
				location.setEntries(mainPrefs.getLocationNamesArray());
				location.setEntryValues(mainPrefs.getLocationNamesKeysArray());
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed replies from any selector are dropped here, leaving the settings
		// unchanged.
		if(resultCode != RESULT_OK){
			return;
		}
		
		switch(requestCode)
		{
		case R.string.clock_style_selector_intent_id:
			if(resultCode == RESULT_OK){
				String styleName = data.getStringExtra("soft.wmd.wmdweather.clockStyleName");
				String stylePath = data.getStringExtra("soft.wmd.wmdweather.clockStylePath");
				
				prefs.clockStyleName = styleName;
				prefs.clockStylePath = stylePath;
				
				clockStyle.setSummary(getResources().getString(R.string.clock_style_long) + 
						" " + prefs.clockStyleName);
			}
			break;
		case R.string.background_selector_intent_id:
			if(resultCode == RESULT_OK){
				String backgroundName = data.getStringExtra("soft.wmd.wmdweather.backgroundName");
				String backgroundPath = data.getStringExtra("soft.wmd.wmdweather.backgroundPath");
				
				prefs.backgroundName = backgroundName;
				prefs.backgroundPath = backgroundPath;
				
				background.setSummary(getResources().getString(R.string.widget_background_long) + 
						" " + prefs.backgroundName);
			}
			break;
		case R.string.weather_icons_selector_intent_id:
			if(resultCode == RESULT_OK){
				String styleName = data.getStringExtra("soft.wmd.wmdweather.weatherIconsName");
				String stylePath = data.getStringExtra("soft.wmd.wmdweather.weatherIconsPath");
				
				prefs.weatherIconsName = styleName;
				prefs.weatherIconsPath = stylePath;
				// Icon choices are saved immediately, while a background reply only updates the
				// in-memory settings until back press.
				prefs.save();
				
				if(prefs.weatherIconsName == null){
					weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long) + 
							" " + getString(R.string.none));
				}else{
					weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long) + 
							" " + prefs.weatherIconsName);
				}
			}
			break;
		case R.string.add_location:
			boolean locationSelected = false;
			try{
				if(resultCode == RESULT_OK)
				{		
					String newLocationKey = null;
					// The key is read only when data carries the extra; null data or a missing key
					// leaves locationSelected false, so the result becomes cancelled.
					if(data != null && data.hasExtra("soft.wmd.wmdweather.newLocationKey")){
						newLocationKey = data.getStringExtra("soft.wmd.wmdweather.newLocationKey");
					}
					
					if(newLocationKey != null)
					{
						locationSelected = true;
						
						// Asks for weather for the new key, then refreshes the entries and points
						// this widget at the new location.
						Intent i = new Intent(Params.UPDATE_WEATHER_EVENT);
						i.putExtra("soft.wmd.wmdweather.locationKey", newLocationKey);
						sendBroadcast(i);
					
						setLocations();
						prefs.locationKey = newLocationKey;
						
						setResult(RESULT_OK);
						if(this.getParent() == null){
							setResult(RESULT_OK);
						}else{
							this.getParent().setResult(RESULT_OK);
						}
					}
				}
				
				if(!locationSelected){
					if(this.getParent() == null){
						setResult(RESULT_CANCELED);
					}else{
						this.getParent().setResult(RESULT_CANCELED);
					}
				}else{
					// Saving first lets the relaunched screen load the new key from storage; it
					// receives the same widget id and rebuilds its lists with the added location,
					// and this instance finishes.
					prefs.save();
					
					// Recreate Activity here
					Intent i = new Intent(this, Seb4x1WeatherWidgetPreferences.class);
					i.putExtra("soft.wmd.wmdweather.widgetId", w_id);
					this.startActivity(i);
					this.finish();
				}
			}catch(Exception e){
				// Any failure in this branch is only logged; the result set before the failure
				// stays in place.
				Utils.Log(TAG, "Exception in widget after adding new location", e);
			}
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// prefs is null when onCreate returned early, so there is nothing to save.
		if(prefs == null){
			finish();
			return;
		}
		try{
			// A null location falls back to the first stored key, or to the empty string if
			// onCreate stopped before reading it.
			if(prefs.locationKey == null) {
				prefs.locationKey = defaultLocationKey;
			}
			
			setResult(RESULT_OK);
		}catch(Exception e){}
		
		prefs.save();
		
		// Only when no slot changed and the location is the same as at opening is this widget
		// redrawn directly; changing only the background takes this path, while changing a slot or
		// the location sends the refresh broadcast instead.
		if(!updateWidget && prefs.locationKey.equals(prevLocationKey))
		{
			// Redraw this widget directly
			Seb4x1WeatherWidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), w_id);
		}else{
			Intent i = new Intent(Params.REFRESH_WIDGET_EVENT);
			
			this.sendBroadcast(i);
		}
		
		finish();
	}
}
