/*
 * Configures one advanced weather widget, picked by the widget id passed in the launching intent.
 * onCreate loads the shared MainPrefs and this widget's WidgetPrefs, then fills the location list,
 * the four position slots, the launcher-app click action, the background, the clock style and the
 * icon set, and adds listeners that write straight into the WidgetPrefs fields and set the
 * activity result. Choices marked "download" and adding a location open sub-activities, and
 * onActivityResult copies their replies into prefs and refreshes the summaries. onBackPressed
 * saves prefs and then either redraws this widget directly or broadcasts a refresh, depending on
 * updateWidget and whether the location key changed since the screen opened.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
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

public class AdvancedWeatherWidgetPreferences extends PreferenceActivity
{
	private static final String TAG = "AdvancedWeatherWidgetPreferences";
	/**
	 * Kept as a field so onActivityResult can restart this screen for the same widget and
	 * onBackPressed can redraw it.
	 */
	private int w_id;
	private MainPrefs mainPrefs = null;
	private WidgetPrefs prefs = null;// Widget specific
	/**
	 * First key from mainPrefs.getLocationKeys(), used when the widget has no location of its own;
	 * stays empty if reading the keys throws.
	 */
	private String defaultLocationKey = "";
	/**
	 * Location key as it was when the screen opened; onBackPressed compares against it to pick how
	 * the widget is refreshed.
	 */
	private String prevLocationKey = "";
	/**
	 * Created only when the click-action list is tapped while the app list is still loading; the
	 * loader thread dismisses it when it finishes.
	 */
	private ProgressDialog pd = null;
	/** Set by the loader thread, under the same lock as pd, once the list is in place. */
	private boolean applicationsLoaded = false;
	private ListPreference clockAction = null;
	/**
	 * Set only by the four position listeners on a real change; it makes onBackPressed broadcast a
	 * refresh instead of redrawing one widget.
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
		int wId = 0;
		try
		{
			// A null extras bundle throws here and ends onCreate early; a bundle without the key
			// yields 0, which every widgetId check below treats as cancel.
			wId = b.getInt("soft.wmd.wmdweather.widgetId");
		}
		catch(Exception e)
		{
			return;
		}
		w_id = wId;

		// Final copy so the anonymous listeners can capture it.
		final int widgetId = wId;
		defaultLocationKey = "";
		mainPrefs = MainPrefs.getInstance(this);
		prefs = WidgetPrefs.getInstance(this, WidgetPrefs.TYPE_ADVANCED, widgetId);
		// Returning here, before addPreferencesFromResource, leaves the screen with no preferences
		// at all.
		if(prefs == null)
		{
			return;
		}
		prevLocationKey = prefs.locationKey;

		if(mainPrefs != null && prefs != null)
		{
			try
			{
				List<String> locationKeys = mainPrefs.getLocationKeys();
				// With no saved locations onCreate also returns before inflating the screen; an
				// exception here is swallowed and setup goes on with an empty default key.
				if(locationKeys.size() <= 0)
				{
					return;
				}
				defaultLocationKey = locationKeys.get(0);
				setResult(RESULT_OK);
			}
			catch(Exception e)
			{
			}

			// Inflated only once prefs exist and a default location is known, so every
			// findPreference below expects these keys in the XML.
			addPreferencesFromResource(R.xml.advanced_weather_widget_preferences);

			// Locations
			ListPreference location = (ListPreference)findPreference("location");
			// Entries must be set before setValue so the stored key can match one of them.
			setLocations();
			// A widget with no valid location is shown on the first saved location.
			if(prefs.locationKey == Params.INVALID_LOCATION_KEY)
			{
				location.setValue(defaultLocationKey);
			}
			else
			{
				location.setValue(prefs.locationKey);
			}
			location.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, final Object key)
				{
					boolean res = false;
					// Returning false for widget id 0 keeps the old value shown in the list.
					if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
					{
						prefs.locationKey = (String)key;
						setResult(RESULT_OK);
						res = true;
					}
					else
					{
						setResult(RESULT_CANCELED);
					}
					return res;
				}
			});

			// Widget click action
			clockAction = (ListPreference)findPreference("widgetClockAction");

			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory( Intent.CATEGORY_LAUNCHER);
			final PackageManager pm = getPackageManager();
			final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
			// Empty arrays give the list valid entries until the loader thread replaces them.
			String[] ar = {};
			clockAction.setEntryValues(ar);
			clockAction.setEntries(ar);
			// Building the label list runs off the UI thread because it works through every
			// launcher activity found above.
			final Thread getApplicationsThread = new Thread(new Runnable() {
				public void run()
				{
					String[] ar = Utils.getApplicationList(AdvancedWeatherWidgetPreferences.this, pkgAppsList);
					clockAction.setEntryValues(ar);
					clockAction.setEntries(ar);
					synchronized(AdvancedWeatherWidgetPreferences.this)
					{
						applicationsLoaded = true;
						if(pd != null)
						{
							pd.dismiss();
						}
					}
				}
			});
			getApplicationsThread.start();
			clockAction.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// While loading, a non-cancelable indeterminate dialog is shown; returning
					// false lets the list's own dialog open as usual.
					synchronized(AdvancedWeatherWidgetPreferences.this)
					{
						if(!applicationsLoaded)
						{
							pd = ProgressDialog.show(AdvancedWeatherWidgetPreferences.this, "", "Applications list still loading...\n\nSelect the Widget Clock Action again when loading has finished.", true, false);
						}
					}
					return false;
				}
			});
			clockAction.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
					{
						String appName = (String)newValue;
						// Entries hold labels only, so the pick is mapped back by comparing each
						// launcher activity's label; with two apps of the same label the earlier
						// one in pkgAppsList wins.
						for (int i = 0; i < pkgAppsList.size(); i++)
						{
							ResolveInfo r = pkgAppsList.get(i);
							if(appName.equals(r.activityInfo.applicationInfo.loadLabel(pm).toString()))
							{
								// Package and activity class are stored with the label so the
								// chosen app can be started later.
								String clickActionPackage = r.activityInfo.applicationInfo.packageName;
								String clickActionName = r.activityInfo.name;
								prefs.action = appName;
								prefs.actionName = clickActionName;
								prefs.actionPackage = clickActionPackage;
								setResult(RESULT_OK);
								return true;
							}
						}
					}
					// Reached for widget id 0 or a label with no match; returning true still lets
					// the list show the new choice.
					setResult(RESULT_CANCELED);
					return true;
				}
			});

			// Locations
			String[] locationKeys = mainPrefs.getLocationKeysArray();
			// Each array has one extra slot: index 0 is the fixed "Forecast" entry and location i
			// goes to i + 1, so two locations give {"Forecast", name0, name1}.
			String[] positionNames1 = new String[locationKeys.length + 1];
			String[] positionValues1 = new String[locationKeys.length + 1];
			String[] positionNames2 = new String[locationKeys.length + 1];
			String[] positionValues2 = new String[locationKeys.length + 1];
			String[] positionNames3 = new String[locationKeys.length + 1];
			String[] positionValues3 = new String[locationKeys.length + 1];
			String[] positionNames4 = new String[locationKeys.length + 1];
			String[] positionValues4 = new String[locationKeys.length + 1];
			positionNames1[0] = "Forecast";
			positionValues1[0] = "Forecast";
			positionNames2[0] = "Forecast";
			positionValues2[0] = "Forecast";
			positionNames3[0] = "Forecast";
			positionValues3[0] = "Forecast";
			positionNames4[0] = "Forecast";
			positionValues4[0] = "Forecast";
			if(locationKeys.length > 0)
			{
				for(int i = 0; i < locationKeys.length; i++)
				{
					String l;
					// The user's own location is marked with a trailing asterisk in the shown
					// name; the stored value stays the plain key.
					if(mainPrefs.getMyLocationKey() != Params.INVALID_LOCATION_KEY && locationKeys[i].equals(mainPrefs.getMyLocationKey()))
					{
						l = mainPrefs.getLocationName(locationKeys[i]) + "*";
					}
					else
					{
						l = mainPrefs.getLocationName(locationKeys[i]);
					}
					positionNames1[i + 1] = l;
					positionValues1[i + 1] = locationKeys[i];
					positionNames2[i + 1] = l;
					positionValues2[i + 1] = locationKeys[i];
					positionNames3[i + 1] = l;
					positionValues3[i + 1] = locationKeys[i];
					positionNames4[i + 1] = l;
					positionValues4[i + 1] = locationKeys[i];
				}
			}

			// First position
			final ListPreference pos1 = (ListPreference)findPreference("firstPos");
			pos1.setEntries(positionNames1);
			pos1.setEntryValues(positionValues1);
			pos1.setValue(prefs.firstPos);
			pos1.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, final Object key)
				{
					boolean res = false;
					// Choosing the value already stored is rejected and cancels, so only a real
					// change sets updateWidget.
					if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !prefs.firstPos.equals(key))
					{
						prefs.firstPos = (String)key;
						// Tells onBackPressed to broadcast a full refresh rather than redraw this
						// widget alone.
						updateWidget = true;
						setResult(RESULT_OK);
						res = true;
					}
					else
					{
						setResult(RESULT_CANCELED);
					}
					return res;
				}
			});

			// Second position
			final ListPreference pos2 = (ListPreference)findPreference("secondPos");
			pos2.setEntries(positionNames2);
			pos2.setEntryValues(positionValues2);
			pos2.setValue(prefs.secondPos);
			pos2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, final Object key)
				{
					boolean res = false;
					// Same rule as the first slot: only a real change is stored and marks the
					// widget for refresh.
					if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !prefs.secondPos.equals(key))
					{
						prefs.secondPos = (String)key;
						updateWidget = true;
						setResult(RESULT_OK);
						res = true;
					}
					else
					{
						setResult(RESULT_CANCELED);
					}
					return res;
				}
			});

			// Third position
			final ListPreference pos3 = (ListPreference)findPreference("thirdPos");
			pos3.setEntries(positionNames3);
			pos3.setEntryValues(positionValues3);
			pos3.setValue(prefs.thirdPos);
			pos3.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, final Object key)
				{
					boolean res = false;
					// Same rule as the first slot, applied to the third position.
					if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !prefs.thirdPos.equals(key))
					{
						prefs.thirdPos = (String)key;
						updateWidget = true;
						setResult(RESULT_OK);
						res = true;
					}
					else
					{
						setResult(RESULT_CANCELED);
					}
					return res;
				}
			});

			// Forth position
			final ListPreference pos4 = (ListPreference)findPreference("forthPos");
			pos4.setEntries(positionNames4);
			pos4.setEntryValues(positionValues4);
			pos4.setValue(prefs.forthPos);
			pos4.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, final Object key)
				{
					boolean res = false;
					// Same rule as the first slot, applied to the fourth position.
					if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !prefs.forthPos.equals(key))
					{
						prefs.forthPos = (String)key;
						updateWidget = true;
						setResult(RESULT_OK);
						res = true;
					}
					else
					{
						setResult(RESULT_CANCELED);
					}
					return res;
				}
			});
			
			// Use location time
			final CheckBoxPreference clockUseLocationTime = (CheckBoxPreference)findPreference("clockUseLocationTime");
			clockUseLocationTime.setChecked(prefs.useLocationTime);
			// Checkbox listeners always return true so the box toggles, but the value is stored
			// only for a nonzero widget id; it is not saved until onBackPressed or update weather.
			clockUseLocationTime.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, final Object newValue)
				{
					if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
					{
						prefs.useLocationTime = ((Boolean)newValue).booleanValue();
						setResult(RESULT_OK);
					}
					else
					{
						setResult(RESULT_CANCELED);
					}
					return true;
				}
			});
			
			// Show last update time
			final CheckBoxPreference clockShowLastUpdateTime = (CheckBoxPreference)findPreference("clockShowLastUpdateTime");
			clockShowLastUpdateTime.setChecked(prefs.showLastUpdateTime);
			clockShowLastUpdateTime.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, final Object newValue)
				{
					if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
					{
						prefs.showLastUpdateTime = ((Boolean)newValue).booleanValue();
						setResult(RESULT_OK);
					}
					else
					{
						setResult(RESULT_CANCELED);
					}
					return true;
				}
			});
			
			// Show hour leading zero
			final CheckBoxPreference clockShowHourLeadingZero = (CheckBoxPreference)findPreference("clockShowHourLeadingZero");
			clockShowHourLeadingZero.setChecked(prefs.showHourLeadingZero);
			clockShowHourLeadingZero.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, final Object newValue)
				{
					if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
					{
						prefs.showHourLeadingZero = ((Boolean)newValue).booleanValue();
						setResult(RESULT_OK);
					}
					else
					{
						setResult(RESULT_CANCELED);
					}
					return true;
				}
			});
			
			// Show next alarm
			final CheckBoxPreference clockShowNextAlarm = (CheckBoxPreference)findPreference("clockShowNextAlarm");
			clockShowNextAlarm.setChecked(prefs.showNextAlarm);
			clockShowNextAlarm.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, final Object newValue)
				{
					if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
					{
						prefs.showNextAlarm = ((Boolean)newValue).booleanValue();
						setResult(RESULT_OK);
					}
					else
					{
						setResult(RESULT_CANCELED);
					}
					return true;
				}
			});
			
			// Background
			background = (ListPreference)findPreference("background");
			background.setValue(prefs.background);
			// Summary shows the localized "none" text when no named background has been chosen.
			if(prefs.backgroundName == null)
			{
				background.setSummary(getResources().getString(R.string.widget_background_long) + " "+getString(R.string.none));
			}
			else
			{
				background.setSummary(getResources().getString(R.string.widget_background_long) + " "+prefs.backgroundName);
			}
			background.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
					{
						prefs.background = (String)newValue;
						// "download" opens the selector for a 4x2 background; its name and path
						// arrive later in onActivityResult, while any other value clears both.
						if(prefs.background.equals("download"))
						{
							Intent i = new Intent(getBaseContext(), BackgroundSelector.class);
							i.putExtra("soft.wmd.wmdweather.backgroundSize", "4x2");
							// A string resource id serves as the request code, which
							// onActivityResult switches on.
							startActivityForResult(i, R.string.background_selector_intent_id);
						}
						else
						{
							prefs.backgroundName = null;
							prefs.backgroundPath = null;
						}
						setResult(RESULT_OK);
					}
					else
					{
						setResult(RESULT_CANCELED);
					}
					return true;
				}
			});

			// Show date
			final CheckBoxPreference clockShowDate = (CheckBoxPreference)findPreference("clockShowDate");
			clockShowDate.setChecked(prefs.showDate);
			clockShowDate.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, final Object newValue)
				{
					if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
					{
						prefs.showDate = ((Boolean)newValue).booleanValue();
						setResult(RESULT_OK);
					}
					else
					{
						setResult(RESULT_CANCELED);
					}
					return true;
				}
			});
			
			// Clock style
			clockStyle = (ListPreference)findPreference("clockStyle");
			clockStyle.setValue(prefs.clockStyle);
			// Summary appends the current clock style name, which may come from a downloaded
			// style.
			clockStyle.setSummary(getResources().getString(R.string.clock_style_long) + " " + prefs.clockStyleName);
			clockStyle.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
					{
						prefs.clockStyle = (String)newValue;
						// "download" defers name and path to onActivityResult; any other value
						// resets the name to the text_default string and clears the path.
						if(prefs.clockStyle.equals("download"))
						{
							Intent i = new Intent(getBaseContext(), ClockStyleSelector.class);
							startActivityForResult(i, R.string.clock_style_selector_intent_id);
						}
						else
						{
							prefs.clockStyleName = Params.getStringResourceByName(AdvancedWeatherWidgetPreferences.this, "text_default");
							prefs.clockStylePath = null;
						}
						setResult(RESULT_OK);
					}
					else
					{
						setResult(RESULT_CANCELED);
					}
					return true;
				}
			});

			// Add location
			Preference addLocation = findPreference("addLocation");
			addLocation.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Request code add_location sends the reply to the add-location branch of
					// onActivityResult.
					startActivityForResult(new Intent(AdvancedWeatherWidgetPreferences.this, AddLocation.class), R.string.add_location);
					return true;
				}
			});

			// Update weather
			Preference updateWeather = findPreference("updateWeather");
			// Update is offered only when the widget already exists per prefs.isPresent().
			if(!prefs.isPresent())
			{
				updateWeather.setEnabled(false);
			}
			else
			{
				updateWeather.setEnabled(true);
				updateWeather.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						// finish() here bypasses onBackPressed, so the settings are saved first.
						prefs.save();
						sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
						finish();
						return true;
					}
				});
			}

			// Done
			Preference done = findPreference("done");
			if(prefs.isPresent())
			{
				// Done goes through onBackPressed, so it saves prefs and refreshes the widget.
				done.setTitle(R.string.click_here_to_update_widget);
			}
			done.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					onBackPressed();
					return true;
				}
			});

			// Weather icons
			weatherIcons = (ListPreference)findPreference("weatherIcons");
			weatherIcons.setValue(prefs.weatherIconsPath);
			weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long) + " " + prefs.weatherIconsName);
			weatherIcons.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// Unlike the other listeners this one has no widget id check and saves prefs
					// immediately when a non-download value is chosen.
					String value = (String)newValue;
					if(value.equals("download"))
					{
						Intent i = new Intent(getBaseContext(), WeatherIconsSelector.class);
						startActivityForResult(i, R.string.weather_icons_selector_intent_id);
					}
					else
					{
						prefs.weatherIconsName = Params.getStringResourceByName(AdvancedWeatherWidgetPreferences.this, "text_default");
						prefs.weatherIconsPath = null;
						prefs.save();
					}
					setResult(RESULT_OK);
					return true;
				}
			});
		}
	}

	/**
	 * Fills the location list from MainPrefs, with names as entries and keys as values; with no
	 * locations the list is left as it was. Called at startup and after a location is added.
	 */
	private void setLocations()
	{
		if(mainPrefs != null)
		{
			ListPreference location = (ListPreference)findPreference("location");
			List<String> locationKeys = mainPrefs.getLocationKeys();
			if(locationKeys.size() > 0)
			{
				location.setEntries(mainPrefs.getLocationNamesArray());
				location.setEntryValues(mainPrefs.getLocationNamesKeysArray());
			}
		}
	}

	/**
	 * Request codes are string resource ids set in the listeners above; a result that is not
	 * RESULT_OK leaves prefs as they were.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		// Preference
		case R.string.clock_style_selector_intent_id:
			if(resultCode == Activity.RESULT_OK)
			{
				String styleName = data.getStringExtra("soft.wmd.wmdweather.clockStyleName");
				String stylePath = data.getStringExtra("soft.wmd.wmdweather.clockStylePath");
				// Clock style and background replies only change prefs in memory; they are saved
				// when onBackPressed runs.
				prefs.clockStyleName = styleName;
				prefs.clockStylePath = stylePath;
				clockStyle.setSummary(getResources().getString(R.string.clock_style_long) + " "+prefs.clockStyleName);
			}
			break;
		case R.string.background_selector_intent_id:
			if(resultCode == Activity.RESULT_OK)
			{
				String backgroundName = data.getStringExtra("soft.wmd.wmdweather.backgroundName");
				String backgroundPath = data.getStringExtra("soft.wmd.wmdweather.backgroundPath");
				prefs.backgroundName = backgroundName;
				prefs.backgroundPath = backgroundPath;
				background.setSummary(getResources().getString(R.string.widget_background_long) + " "+prefs.backgroundName);
			}
			break;
		case R.string.weather_icons_selector_intent_id:
			if(resultCode == Activity.RESULT_OK)
			{
				String styleName = data.getStringExtra("soft.wmd.wmdweather.weatherIconsName");
				String stylePath = data.getStringExtra("soft.wmd.wmdweather.weatherIconsPath");
				prefs.weatherIconsName = styleName;
				prefs.weatherIconsPath = stylePath;
				// Icon choices are saved at once, matching the icon listener's own immediate save.
				prefs.save();
				// A reply without a name shows the localized "none" text instead.
				if(prefs.weatherIconsName == null)
				{
					weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long)+" "+getString(R.string.none));
				}
				else
				{
					weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long)+" "+prefs.weatherIconsName);
				}
			}
			break;
		
		// Add Location
		case R.string.add_location:
			// Stays false unless a new key comes back, which selects the cancel path below.
			boolean locationSelected = false;
			try
			{
				if(resultCode == Activity.RESULT_OK)
				{
					String newLocationKey = null;
					// The key is read only when the extra is present, so a reply without data
					// counts as no selection.
					if(data != null && data.hasExtra("soft.wmd.wmdweather.newLocationKey"))
					{
						newLocationKey = data.getStringExtra("soft.wmd.wmdweather.newLocationKey");
					}
					if(newLocationKey != null)
					{
						locationSelected = true;
						Intent i = new Intent(Params.UPDATE_WEATHER_EVENT).putExtra("soft.wmd.wmdweather.locationKey", newLocationKey);
						// Asks for a weather update so the new location has data, then refreshes
						// the list entries and points this widget at the new key.
						sendBroadcast(i);
						setLocations();
						prefs.locationKey = newLocationKey;
						setResult(RESULT_OK);
						// When embedded in a parent activity the result must be set on the parent
						// for it to reach the caller.
						if(getParent() == null)
						{
							setResult(RESULT_OK);
						}
						else
						{
							getParent().setResult(RESULT_OK);
						}
					}
				}
				if(!locationSelected)
				{
					if(getParent() == null)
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
					// Saving first lets the restarted screen, opened for the same widget id, load
					// the new key and rebuild every list with the added location.
					prefs.save();
					Intent i = new Intent(this, AdvancedWeatherWidgetPreferences.class);
					i.putExtra("soft.wmd.wmdweather.widgetId", w_id);
					startActivity(i);
					finish();
				}
			}
			catch(Exception e)
			{
				// Any failure is logged and the screen stays open with its current state.
				Utils.Log(TAG, "Exception in widget after adding new location", e);
			}
			break;
		}
	}

	/**
	 * Does not call the superclass; finish() at the end closes the screen once the widget has been
	 * updated.
	 */
	public void onBackPressed()
	{
		if(prefs == null)
		{
			finish();
			return;
		}
		try
		{
			if(prefs.locationKey == null)
			{
				// Guarantees a non-null key for the equals check below, as long as
				// defaultLocationKey was read.
				prefs.locationKey = defaultLocationKey;
			}
			setResult(RESULT_OK);
		}
		catch(Exception e)
		{
		}
		// Saved before either update path runs, so both see the new settings.
		prefs.save();
		// Example: changing only the date checkbox keeps updateWidget false and the same key, so
		// only this widget is redrawn; changing a position slot or the location sends
		// REFRESH_WIDGET_EVENT instead.
		if(!updateWidget && prefs.locationKey.equals(prevLocationKey))
		{
			AdvancedWeatherWidgetProvider.updateWidget(this, AppWidgetManager.getInstance( this ), w_id);
		}
		else
		{
			Intent i = new Intent(Params.REFRESH_WIDGET_EVENT);
			sendBroadcast(i);
		}
		finish();
	}
}
