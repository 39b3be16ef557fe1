/*
 * Configures one clock widget instance, whose id arrives as an extra on the launching intent,
 * through a preference screen. onCreate loads the shared MainPrefs and this widget's WidgetPrefs,
 * inflates the preference XML, and seeds each control from the stored widget fields. It then
 * attaches listeners that write every user change back into that same WidgetPrefs object. Style,
 * background, icon and add-location choices start other activities, and onActivityResult copies
 * their returned names, paths or keys into the object and refreshes the summaries. onBackPressed
 * saves the object, then either broadcasts a refresh or redraws only this widget, depending on
 * whether the location changed.
 */
package soft.wmd.wmdweather;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import java.util.List;

public class ClockWidgetPreferences extends PreferenceActivity 
{	
	private static final String TAG = "ClockWidgetPreferences"; 

	/**
	 * App-wide preferences, used here only as the source of the stored location keys and names.
	 */
	private MainPrefs mainPrefs = null;
	/**
	 * Per-widget settings that every listener mutates in memory; they reach storage only through
	 * save(), called on back, on update weather, on weather icon changes and after a location is added.
	 */
	private WidgetPrefs prefs  = null;
	/**
	 * First stored location key, used as the fallback location for a widget that has none yet.
	 */
	private String defaultLocationKey = "";
	/**
	 * Copy of the widget id for onActivityResult and onBackPressed, which cannot reach onCreate's
	 * local variable.
	 */
	private int w_id;
	/**
	 * Location key as it was when the screen opened; onBackPressed compares against it to choose
	 * between a full refresh broadcast and a single-widget update.
	 */
	private String prevLocationKey = "";
	/**
	 * Set only when the clock action is tapped while the application list is still loading; the
	 * loader thread dismisses it when finished.
	 */
	private ProgressDialog pd = null;
	/** Set by the loader thread, under the same lock as pd, once the list is in place. */
	private boolean applicationsLoaded = false;
	/**
	 * These four lists are fields because onActivityResult rewrites their summaries after a
	 * selector activity returns.
	 */
	private ListPreference clockAction = null;
	private ListPreference clockStyle = null; 
	private ListPreference background = null; 
	private ListPreference weatherIcons = null; 
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
		// A null extras bundle makes getInt throw; the catch then returns before any preferences
		// are inflated.
		final Bundle b = getIntent().getExtras();
		final int widgetId;
		try 
		{
			int tempId = b.getInt("soft.wmd.wmdweather.widgetId");
			// Held in a final local so the anonymous listeners below can capture it.
			widgetId = tempId;
		} 
		catch(Exception e) 
		{ 
			return; 
		}
		w_id = widgetId;

		this.defaultLocationKey = "";
		
		mainPrefs = MainPrefs.getInstance(this);
		prefs = WidgetPrefs.getInstance(this, WidgetPrefs.TYPE_CLOCK, widgetId);
		// Without widget settings there is nothing to edit, so the screen is left without
		// preferences.
		if (prefs == null)
		{
			return;
		}
		prevLocationKey = prefs.locationKey;
		try
		{
			List<String> locations = mainPrefs.getLocationKeys();
			// With no stored locations onCreate returns here, so OK is only reported when at least
			// one location exists.
			if (locations.size() <= 0)
			{
				return;
			}
			defaultLocationKey = locations.get(0);
			setResult(RESULT_OK);
		}
		catch(Exception e)
		{
			// !!! handle widget without location 
		}
		
        addPreferencesFromResource(R.xml.clock_widget_preferences);
        final ListPreference location = (ListPreference)findPreference("location");
        // Entries and values must be installed before setValue, so that the chosen key matches one
        // of the list's values.
        setLocations();		
		// This only changes what the list shows; prefs.locationKey changes only through the
		// listener, a newly added location, or the null fallback in onBackPressed.
		if (prefs.locationKey == Params.INVALID_LOCATION_KEY)
		{
			location.setValue(defaultLocationKey);
		}
		else
		{
			location.setValue(prefs.locationKey);
		}
		location.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object object)
			{
				boolean result = true;
				// The same guard appears in every listener. Only the location listener returns
				// false on an invalid id, which rejects the change and keeps the old value; the
				// others return true, so the control updates even when the result is canceled.
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				{
					prefs.locationKey = (String) object;
					setResult(RESULT_OK);	
					result = true;
				}
				else
				{	
					setResult(RESULT_CANCELED);	
					result = false;
				}
				return result;
			}
        });

        clockAction = (ListPreference)findPreference("widgetClockAction");
		// Launcher activities are queried once on the UI thread; the change listener below reuses
		// this list to map the chosen label back to a package and activity class.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		final PackageManager pm = getPackageManager();
		final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
		// Empty arrays keep the list usable until the worker thread fills it.
		String[] ar = {};
		clockAction.setEntryValues(ar);
		clockAction.setEntries(ar);

		// The worker sets one array as both entries and values, so the value the listener receives
		// is the application label itself.
		Thread getApplicationsThread = new Thread(new Runnable() {
			public void run() 
			{
				String[] ar = Utils.getApplicationList(ClockWidgetPreferences.this, pkgAppsList);
				clockAction.setEntryValues(ar);
				clockAction.setEntries(ar);
				synchronized (ClockWidgetPreferences.this)
				{
					applicationsLoaded = true;
					if (pd != null)
					{
						pd.dismiss();
					}
				}
			}
		});
		getApplicationsThread.start();
		clockAction.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference)
			{
				synchronized (ClockWidgetPreferences.this)
				{
					if (!applicationsLoaded)
					{
						// Shown only while the list is loading, and not cancelable by the user, so it
						// stays until the worker's dismiss call.
						pd = ProgressDialog.show(ClockWidgetPreferences.this, "",
								"Applications list still loading...\n\nSelect the Widget Clock Action again when loading has finished.", 
								true, false);
					}
				}
				// Returning false leaves the click unhandled, so the list dialog still opens as
				// usual.
				return false;
			}
		});
		clockAction.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object object)
			{
				boolean result = true;
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				{
					String appName = (String)object;
					String clickActionPackage = null;
					String clickActionName = null;
					boolean appFound = false;
					// Linear scan comparing each launcher activity's application label with the
					// chosen label; the first match wins. For example, if two activities both
					// carry the label "Clock", the one listed first by the package manager
					// supplies the package and class.
					for (int i = 0; i < pkgAppsList.size(); ++i) 
					{
						ResolveInfo ri = pkgAppsList.get(i);
						String label = ri.activityInfo.applicationInfo.loadLabel(pm).toString(); 
						if (appName.equals(label))
						{
							clickActionPackage = new String(ri.activityInfo.applicationInfo.packageName);
							clickActionName = new String(ri.activityInfo.name);
							appFound = true;
							break;
						}
					}
					// When no label matches, the stored action fields keep their old values and
					// the result is canceled, yet the new list value is still accepted.
					if (appFound)
					{
						prefs.action = appName;
						prefs.actionName = clickActionName;
						prefs.actionPackage = clickActionPackage;
						setResult(RESULT_OK);	
						result = true;
					}
					else
					{
						setResult(RESULT_CANCELED);	
						result = true;
					}
				}
				else
				{	
					setResult(RESULT_CANCELED);	
					result = true;
				}
				return result;
			}
        });
		
		final CheckBoxPreference clockUseLocationTime = (CheckBoxPreference)findPreference("clockUseLocationTime");
		clockUseLocationTime.setChecked(prefs.useLocationTime);
		clockUseLocationTime.setEnabled(true);
		clockUseLocationTime.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object object)
			{
				boolean result = true;
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				{
					// CheckBoxPreference delivers its new state as a Boolean, which is unboxed
					// into the widget field.
					prefs.useLocationTime = (Boolean)object;
					setResult(RESULT_OK);	
					result = true;
				}
				else
				{	
					setResult(RESULT_CANCELED);	
					result = true;
				}
				return result;
			}
		});
		
		final CheckBoxPreference clockShowHourLeadingZero = (CheckBoxPreference)findPreference("clockShowHourLeadingZero");
		clockShowHourLeadingZero.setChecked(prefs.showHourLeadingZero);
		clockShowHourLeadingZero.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object object)
			{
				boolean result = true;
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				{
					prefs.showHourLeadingZero = (Boolean)object;
					setResult(RESULT_OK);	
					result = true;
				}
				else
				{	
					setResult(RESULT_CANCELED);	
					result = true;
				}
				return result;
			}
		});
		
		final CheckBoxPreference clockShowNextAlarm = (CheckBoxPreference)findPreference("clockShowNextAlarm");
		clockShowNextAlarm.setChecked(prefs.showNextAlarm);
		clockShowNextAlarm.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object object)
			{
				boolean result = true;
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				{
					prefs.showNextAlarm = (Boolean)object;
					setResult(RESULT_OK);	
					result = true;
				}
				else
				{	
					setResult(RESULT_CANCELED);	
					result = true;
				}
				return result;
			}
		});

        background = (ListPreference)findPreference("background");
        background.setValue(prefs.background);
        // A null background name shows the "none" string instead of a name.
        if (prefs.backgroundName == null)
        {
    		background.setSummary(getResources().getString(R.string.widget_background_long) + " " + getString(R.string.none));
        }
        else
        {
    		background.setSummary(getResources().getString(R.string.widget_background_long) + " " + prefs.backgroundName);
        }
		background.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object object)
			{
				boolean result = true;
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				{
					prefs.background = (String)object;
					// The value "download" opens BackgroundSelector for a 4x1 size; the chosen
					// name and path arrive later in onActivityResult. Any other value clears both
					// stored fields.
					if (prefs.background.equals("download"))
					{
						Intent backgroundSelectorIntent = new Intent(getBaseContext(), BackgroundSelector.class);
						backgroundSelectorIntent.putExtra("soft.wmd.wmdweather.backgroundSize", "4x1");
						startActivityForResult(backgroundSelectorIntent, R.string.background_selector_intent_id);
					}
					else
					{
						prefs.backgroundName = null;
						prefs.backgroundPath = null;
					}
					setResult(RESULT_OK);	
					result = true;
				}
				else
				{	
					setResult(RESULT_CANCELED);	
					result = true;
				}
				return result;
			}
        });

		final CheckBoxPreference clockShowDate = (CheckBoxPreference)findPreference("clockShowDate");
		clockShowDate.setChecked(prefs.showDate);
		clockShowDate.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object object)
			{
				boolean result = true;
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				{
					prefs.showDate = (Boolean)object;
					setResult(RESULT_OK);	
					result = true;
				}
				else
				{	
					setResult(RESULT_CANCELED);	
					result = true;
				}
				return result;
			}
		});
		
		final CheckBoxPreference clockShowLastUpdateTime = (CheckBoxPreference)findPreference("clockShowLastUpdateTime");
		clockShowLastUpdateTime.setChecked(prefs.showLastUpdateTime);
		clockShowLastUpdateTime.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object object)
			{
				boolean result = true;
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				{
					prefs.showLastUpdateTime = (Boolean)object;
					setResult(RESULT_OK);	
					result = true;
				}
				else
				{	
					setResult(RESULT_CANCELED);	
					result = true;
				}
				return result;
			}
		});

        clockStyle = (ListPreference)findPreference("clockStyle");
        clockStyle.setValue(prefs.clockStyle);
		// The summary shows the stored style name as it is, unlike background and
		// onActivityResult, which substitute "none" for a null name.
		clockStyle.setSummary(getResources().getString(R.string.clock_style_long) + " " + prefs.clockStyleName);
		clockStyle.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object object)
			{
				boolean result = true;
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				{
					prefs.clockStyle = (String)object;
					// As with background, "download" defers the name and path to
					// ClockStyleSelector's result; any other value resets them to the default text
					// resource and a null path.
					if (prefs.clockStyle.equals("download"))
					{
						Intent clockStyleSelectorIntent = new Intent(getBaseContext(), ClockStyleSelector.class);
						startActivityForResult(clockStyleSelectorIntent, R.string.clock_style_selector_intent_id);
					}
					else
					{
						prefs.clockStyleName = Params.getStringResourceByName(ClockWidgetPreferences.this, "text_default");
						prefs.clockStylePath = null;
					}
					setResult(RESULT_OK);	
					result = true;
				}
				else
				{	
					setResult(RESULT_CANCELED);	
					result = true;
				}
				return result;
			}
        });

        
        Preference addLocation = findPreference("addLocation");
		addLocation.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference)
			{
				// The request code is a string resource id, matched by the add_location case in
				// onActivityResult.
				startActivityForResult(new Intent(ClockWidgetPreferences.this, AddLocation.class), R.string.add_location);
				return true;
			}
		});

		Preference updateWeather = findPreference("updateWeather");
		// Weather update is offered only when prefs.isPresent() is true; its click saves, broadcasts
		// the update event and closes via finish(), bypassing the refresh in onBackPressed.
		if (prefs.isPresent() == false)
		{
			updateWeather.setEnabled(false);
		}
		else
		{
			updateWeather.setEnabled(true);	
			updateWeather.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					prefs.save();
					Intent intent = new Intent(Params.UPDATE_WEATHER_EVENT);
					sendBroadcast(intent);
					finish();
					return true;
				}
			});
		}
		
		final Preference done = findPreference("done");
		if (prefs.isPresent())
		{
			done.setTitle(R.string.click_here_to_update_widget);			
		}
		// Done runs the same save and refresh path as the back key.
		done.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference preference)
			{
				onBackPressed();
				return true;
			}
		});

        weatherIcons = (ListPreference)findPreference("weatherIcons");
        weatherIcons.setValue(prefs.weatherIconsPath);
		weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long) + " " + prefs.weatherIconsName);
		// This listener has no widget id guard, and its non-download branch saves immediately,
		// whereas the other listeners leave saving to onBackPressed or update weather.
		weatherIcons.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object object)
			{
				String path = (String)object;
				if (path.equals("download"))
				{
					Intent sintent = new Intent(getBaseContext(), WeatherIconsSelector.class);
					startActivityForResult(sintent, R.string.weather_icons_selector_intent_id);
				}
				else
				{
					prefs.weatherIconsName = Params.getStringResourceByName(ClockWidgetPreferences.this, "text_default");
					prefs.weatherIconsPath = null;
					prefs.save();
				}
				setResult(RESULT_OK);	
				return true;
			}
        });
	}
		
	/**
	 * Fills the location list with display names as entries and keys as values; it does nothing
	 * when mainPrefs is null or no locations exist, leaving whatever the XML defined. It runs
	 * again after a location is added.
	 */
	private void setLocations()
	{
		if (mainPrefs != null)
		{
			ListPreference location = (ListPreference)findPreference("location");
			List<String> locations = mainPrefs.getLocationKeys();
			if (locations.size() <= 0)
			{
				return;
			}
			
			CharSequence[] entries = mainPrefs.getLocationNamesArray();
			CharSequence[] values = mainPrefs.getLocationNamesKeysArray();
			location.setEntries(entries);
			location.setEntryValues(values);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes are string resource ids reused as integers, and each branch acts only on
		// RESULT_OK, so a cancelled selector leaves prefs unchanged.
		switch(requestCode)
		{
		case R.string.clock_style_selector_intent_id:
			if (resultCode == RESULT_OK)
			{
				// Name and path are copied as returned, so a missing extra stores null and the
				// summary shows "none".
				String clockStyleName = data.getStringExtra("soft.wmd.wmdweather.clockStyleName");
				String clockStylePath = data.getStringExtra("soft.wmd.wmdweather.clockStylePath");
				prefs.clockStyleName = clockStyleName;
				prefs.clockStylePath = clockStylePath;
				if (prefs.clockStyleName == null)
				{
					clockStyle.setSummary(getResources().getString(R.string.clock_style_long) + " " + getString(R.string.none));
				}
				else
				{
					clockStyle.setSummary(getResources().getString(R.string.clock_style_long) + " " + prefs.clockStyleName);
				}
			}
			break;
		case R.string.background_selector_intent_id:
			if (resultCode == RESULT_OK)
			{
				String backgroundName = data.getStringExtra("soft.wmd.wmdweather.backgroundName");
				String backgroundPath = data.getStringExtra("soft.wmd.wmdweather.backgroundPath");
				prefs.backgroundName = backgroundName;
				prefs.backgroundPath = backgroundPath;
				if (prefs.backgroundName == null)
				{
					background.setSummary(getResources().getString(R.string.widget_background_long) + " " + getString(R.string.none));
				}
				else
				{
					background.setSummary(getResources().getString(R.string.widget_background_long) + " " + prefs.backgroundName);
				}
			}
			break;
		case R.string.weather_icons_selector_intent_id:
			if (resultCode == RESULT_OK)
			{
				String weatherIconsName = data.getStringExtra("soft.wmd.wmdweather.weatherIconsName");
				String weatherIconsPath = data.getStringExtra("soft.wmd.wmdweather.weatherIconsPath");
				prefs.weatherIconsName = weatherIconsName;
				prefs.weatherIconsPath = weatherIconsPath;
				// Icon choices are saved at once, matching the immediate save in the icons
				// listener.
				prefs.save();
				if (prefs.weatherIconsName == null)
				{
					weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long) + " " + getString(R.string.none));
				}
				else
				{
					weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long) + " " + prefs.weatherIconsName);
				}
			}
			break;
		case R.string.add_location:
			if (resultCode == RESULT_OK)
			{
				boolean isLocationAdded = false;
				try
				{
					if (resultCode == RESULT_OK)
					{	
						String newLocationKey = null;
						// The new key is read only when data carries the extra; without it the
						// location counts as not added and the result becomes canceled.
						if (data != null)
						{
							if (data.hasExtra("soft.wmd.wmdweather.newLocationKey") == true)
							{
								newLocationKey = data.getStringExtra("soft.wmd.wmdweather.newLocationKey");
							}
						}
						if (newLocationKey != null)
						{
							isLocationAdded = true;
							
							// The update broadcast carries the new key, and setLocations reloads
							// the list so it includes the new key before the key is assigned to
							// the widget.
							this.sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT).putExtra("soft.wmd.wmdweather.locationKey", newLocationKey));
							setLocations();
							prefs.locationKey = newLocationKey;
							setResult(RESULT_OK);	
							// When the activity is embedded in a parent, the result is reported on
							// the parent as well.
							if (getParent() == null)
							{
								setResult(RESULT_OK);	
							}
							else
							{
								getParent().setResult(RESULT_OK);	
							}
						}
					}
					
					if (isLocationAdded == false)
					{
						if (getParent() == null)
						{
							setResult(RESULT_CANCELED);	
						}
						else
						{
							getParent().setResult(RESULT_CANCELED);	
						}
					}
					else
					{
						// The settings are saved and the screen is restarted with the same widget
						// id, so every control is rebuilt from the updated settings.
						prefs.save();
						// !!! run activity one more to show correct preferences
						Intent sintent = new Intent(ClockWidgetPreferences.this, ClockWidgetPreferences.class);
						sintent.putExtra("soft.wmd.wmdweather.widgetId", w_id);
						startActivity(sintent);
						finish();
					}
				}	
				catch (Exception e)
				{
					// Any exception is only logged; the screen stays open with whatever settings
					// were already applied.
					Utils.Log(TAG, "Exception in widget after adding new location", e);
				}
			}
			break;
		}		
	}

	@Override
	public void onBackPressed()
	{
		if (prefs == null)
		{
			finish();
			return;
		}
		try
		{
			// Falls back to the first stored location when the widget still has none;
			// super.onBackPressed is never called, and the finish() at the end closes the screen.
			if (prefs.locationKey == null)
			{
				prefs.locationKey = defaultLocationKey;
			}
			setResult(RESULT_OK);	
		}
		catch (Exception e)
		{
		}
		prefs.save();
		// A refresh is broadcast when either key is null or the location changed; otherwise only
		// this widget is redrawn. For example, with prevLocationKey "A" and locationKey "A" the
		// provider updates w_id directly, while "A" followed by "B" sends REFRESH_WIDGET_EVENT.
		if (prevLocationKey == null || prefs.locationKey == null ||
			prefs.locationKey.equals(prevLocationKey) == false)
		{
			Intent intent = new Intent(Params.REFRESH_WIDGET_EVENT);
			sendBroadcast(intent);
		}
		else 
		{
			ClockWidgetProvider.updateWidget(ClockWidgetPreferences.this, AppWidgetManager.getInstance(this), w_id);
		}
		finish();
	}
}
