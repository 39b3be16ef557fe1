/*
 * Builds the settings screen for one simple weather widget, whose id comes in the launching
 * intent's extras. onCreate loads the shared MainPrefs and the per-widget WidgetPrefs, inflates
 * the preference list from XML and wires listeners that write straight into the WidgetPrefs object
 * held in the prefs field. Choices that need another screen (adding a location, picking a
 * downloaded background or icon set) go out through startActivityForResult and come back through
 * onActivityResult, keyed by string resource ids used as request codes. onBackPressed, also
 * reached from the done item, saves the prefs and then either redraws this widget directly or
 * broadcasts a refresh.
 */
package soft.wmd.wmdweather;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.List;

public class SimpleWidgetPreferences extends PreferenceActivity {
	private	static final String TAG = "SimpleWidgetPreferences";
	/**
	 * Copy of the widget id, used only to relaunch this screen for the same widget after a
	 * location has been added.
	 */
	private int	w_id;
	/**
	 * Read by onBackPressed to redraw the widget; the listeners use the final local copy made in
	 * onCreate instead.
	 */
	private int	widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * First key in the MainPrefs location list, used when the widget has no location of its own
	 * yet.
	 */
	private String defaultLocationKey	= "";
	/**
	 * Location key the widget had when the screen opened; onBackPressed compares against it to
	 * choose between a direct redraw and a broadcast refresh.
	 */
	private String	prevLocationKey = "";
	private	MainPrefs mainPrefs = null;
	private WidgetPrefs prefs	= null;
	private	ListPreference background = null;
	private ListPreference weatherIcons = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		int wId = 0;
		// If the intent has no extras, getInt throws and the id falls back to 0; finish() only
		// schedules the close, so onCreate carries on and the listeners then refuse changes
		// because the id is 0.
		try {
			wId = extras.getInt("soft.wmd.wmdweather.widgetId");
		} catch (Exception e) {
			wId = 0;
			finish();
		}
		w_id = wId;
		final int widgetId = wId;
		this.widgetId = wId;
		this.defaultLocationKey = "";

		mainPrefs = MainPrefs.getInstance(this);
		prefs = WidgetPrefs.getInstance(this, WidgetPrefs.TYPE_SIMPLE, widgetId);
		// With no prefs object the method returns before the preference XML is loaded, leaving an
		// empty screen.
		if (prefs == null)
			return;
		this.prevLocationKey = prefs.locationKey;

		// OK is reported only once at least one saved location exists; with an empty list the
		// method returns here, before any preference is built, and any exception is ignored so
		// setup continues.
		try {
			List<String> locationKeys = mainPrefs.getLocationKeys();
			if (locationKeys.size() <= 0)
				return;
			defaultLocationKey = locationKeys.get(0);
	    	if (defaultLocationKey.length() > 0)
	    		setResult(RESULT_OK);
		} catch (Exception e) {
		}

		
		addPreferencesFromResource(R.xml.simple_widget_preferences);

		ListPreference location = (ListPreference) findPreference("location");
		setLocations();
		// A widget with no location yet is shown with the first saved location preselected.
		if (prefs.locationKey == Params.INVALID_LOCATION_KEY)
			location.setValue(defaultLocationKey);
		else
			location.setValue(prefs.locationKey);
		location.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean ret = false;
					// Returning false for widget id 0 makes the list keep its old value and
					// reports a cancel to the caller.
					if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						prefs.locationKey = (String)newValue;
						setResult(RESULT_OK);
						ret = true;
					} else
						setResult(RESULT_CANCELED);
					return ret;
				}
			}
		);

		Preference addLocation = findPreference("addLocation");
		addLocation.setOnPreferenceClickListener(
			new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// The request code is a string resource id; onActivityResult matches the
					// add_location case on the same value.
					startActivityForResult(new Intent(SimpleWidgetPreferences.this, AddLocation.class), R.string.add_location);
					return true;
				}
			}
		);

		background = (ListPreference) findPreference("background");
		background.setValue(prefs.background);
		// The summary reads as the background label followed by the chosen name, or by the "none"
		// text when nothing was downloaded.
		if (prefs.backgroundName == null)
			background.setSummary(getResources().getString(R.string.widget_background_long) + " "
	                 + getString(R.string.none));
		else
			background.setSummary(getResources().getString(R.string.widget_background_long) + " "
					+ prefs.backgroundName);
		background.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						prefs.background = (String)newValue;
						// Choosing "download" opens BackgroundSelector for a 2x1 widget, and the
						// picked name and path arrive later in onActivityResult; any other value
						// drops a previously downloaded image.
						if (prefs.background.equals("download")) {
							Intent i = new Intent(getBaseContext(), BackgroundSelector.class);
							i.putExtra("soft.wmd.wmdweather.backgroundSize", "2x1");
							startActivityForResult(i, R.string.background_selector_intent_id);
						} else {
							prefs.backgroundName = null;
							prefs.backgroundPath = null;
						}
						setResult(RESULT_OK);
					} else
						setResult(RESULT_CANCELED);
					// Both branches return true, so the list shows the new value even when the
					// widget id is 0.
					return true;
				}
			}
		);

		CheckBoxPreference clockShowLastUpdateTime = (CheckBoxPreference) findPreference("clockShowLastUpdateTime");
		clockShowLastUpdateTime.setChecked(prefs.showLastUpdateTime);
		clockShowLastUpdateTime.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						prefs.showLastUpdateTime = (Boolean)newValue; 
						setResult(RESULT_OK);
					} else
						setResult(RESULT_CANCELED);
					return true;
				}
			}
		);
		
		Preference updateWeather = findPreference("updateWeather");
		// Forcing an update only makes sense once this widget's prefs already exist.
		if (!prefs.isPresent())
			updateWeather.setEnabled(false);
		else {
			updateWeather.setEnabled(true);
			updateWeather.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							// Any other broadcast receiver handles the update event; this screen
							// saves the settings and closes afterwards.
							prefs.save();
							sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
							finish();
							return true;
						}
					}
				);
		}

		Preference done = findPreference("done");
		// For a widget that already exists the last item is retitled to read as an update action.
		if (prefs.isPresent())
			done.setTitle(R.string.click_here_to_update_widget);
		done.setOnPreferenceClickListener(
			new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Routing through onBackPressed keeps saving and the widget redraw on a single
					// path.
					onBackPressed();
					return true;
				}
			}
		);

		weatherIcons = (ListPreference) findPreference("weatherIcons");
		weatherIcons.setValue(prefs.weatherIconsPath);
		weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long)
                				+ " " + prefs.weatherIconsName);
		weatherIcons.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Unlike the other listeners, this one skips the widget id check and saves at
					// once; "download" defers the choice to WeatherIconsSelector.
					if (((String)newValue).equals("download")) {
						Intent i = new Intent(getBaseContext(), WeatherIconsSelector.class);
						startActivityForResult(i, R.string.weather_icons_selector_intent_id);
					} else {
						// Any non-download value resets to the built-in icons, named by the
						// "text_default" string resource.
						prefs.weatherIconsName = Params.getStringResourceByName(SimpleWidgetPreferences.this, "text_default");
						prefs.weatherIconsPath = null;
						prefs.save();
					}
					setResult(RESULT_OK);
					return true;
				}
			}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Background picker result: stores the returned name and path and refreshes the summary,
		// but does not save; saving waits for onBackPressed or update weather.
		case R.string.background_selector_intent_id:
			if (resultCode == RESULT_OK) {
				String backgroundName = data.getStringExtra("soft.wmd.wmdweather.backgroundName");
				String backgroundPath = data.getStringExtra("soft.wmd.wmdweather.backgroundPath");
				prefs.backgroundName = backgroundName;
				prefs.backgroundPath = backgroundPath;
				if (prefs.backgroundName == null)
					background.setSummary(getResources().getString(R.string.widget_background_long) + " " + getString(R.string.none));
				else
					background.setSummary(getResources().getString(R.string.widget_background_long) + " " + prefs.backgroundName);
			}
			break;
		
		// Icon set picker result is saved at once, with the weather icons label in its summary.
		case R.string.weather_icons_selector_intent_id:
			if (resultCode == RESULT_OK) {
				String styleName = data.getStringExtra("soft.wmd.wmdweather.weatherIconsName");
				String stylePath = data.getStringExtra("soft.wmd.wmdweather.weatherIconsPath");
				prefs.weatherIconsName = styleName;
				prefs.weatherIconsPath = stylePath;
				prefs.save();
				if (prefs.weatherIconsName == null)
					weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long) + " " + getString(R.string.none));
				else
					weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long) + " " + prefs.weatherIconsName);
			}
			break;
		
		case R.string.add_location:
			if (resultCode == RESULT_OK) {
				boolean locationSelected = false;
				try {
			    	if (resultCode == RESULT_OK) {
			    		String newLocationKey = null;
			    		// A result without the newLocationKey extra counts as no selection and
			    		// leads to a cancel result below.
			    		if (data != null && data.hasExtra("soft.wmd.wmdweather.newLocationKey")) {
			    			newLocationKey = data.getStringExtra("soft.wmd.wmdweather.newLocationKey");
			    		}
			    		if (newLocationKey != null) {
			    			locationSelected = true;
			    			sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT).putExtra("soft.wmd.wmdweather.locationKey", newLocationKey));
			    			// Reloads the list entries so the new location is among them before
			    			// the widget is pointed at it.
			    			setLocations();
			    			prefs.locationKey = newLocationKey;
							setResult(RESULT_OK);
					    	// When this activity runs inside a parent activity, the result must be
					    	// set on the parent to reach the original caller.
					    	if (getParent() == null)
					    		setResult(RESULT_OK);
					    	else
					    		getParent().setResult(RESULT_OK);
			    		}
			    	}
			    	if (!locationSelected) {
				    	if (getParent() == null)
				    		setResult(RESULT_CANCELED);
				    	else
				    		getParent().setResult(RESULT_CANCELED);
			    	} else {
						// The new key is saved, then the screen relaunches itself for the same
						// widget id and closes, so onCreate rebuilds the list with the new
						// location selected.
						prefs.save();
						// Reopen the preferences so the new location shows up in the list
						Intent i = new Intent(this, SimpleWidgetPreferences.class);
						i.putExtra("soft.wmd.wmdweather.widgetId", w_id);
						startActivity(i);
						finish();
			    	}
				} catch (Exception e) {
					// Failures here are only logged; the screen stays open with its current state.
					Utils.Log(TAG, "Exception in widget after adding new location", e);
				}
			}
			break;
		}
	}

    /**
     * Fills the location list with display names from MainPrefs as entries and their keys as
     * values; with no saved locations the list keeps whatever the XML defined.
     */
    private void setLocations() {
    	if (mainPrefs == null)
    		return;
    	ListPreference location = (ListPreference) findPreference("location");
    	List<String> locationKeys = mainPrefs.getLocationKeys();
    	if (locationKeys.size() <= 0)
    		return;
    	location.setEntries(mainPrefs.getLocationNamesArray());
    	location.setEntryValues(mainPrefs.getLocationNamesKeysArray());
    }

    /**
     * Shared exit path for the back key and the done item.
     */
    @Override
	public void onBackPressed() {
		if (prefs == null) {
			finish();
			return;
		}
	    try {
			// A widget still without a location is given the default one, so the equals check
			// below has a key to compare.
			if (prefs.locationKey == null) {
				prefs.locationKey = defaultLocationKey;
				setResult(RESULT_OK);
			}
		} catch (Exception e) {
		}
		prefs.save();
		// Same location: only this widget is redrawn in place. Changed location: the refresh
		// broadcast carries no location key, so SimpleWidgetProvider redraws every one of its
		// widgets.
		if (prefs.locationKey.equals(this.prevLocationKey)) {
			SimpleWidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), widgetId);
		} else {
			Intent i = new Intent(Params.REFRESH_WIDGET_EVENT);
			sendBroadcast(i);
		}
		finish();
	}
}
