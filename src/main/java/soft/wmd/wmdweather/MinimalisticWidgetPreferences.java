/*
 * Lets the user configure one clock widget, identified by the widget id in the launching intent,
 * and records each choice in that widget's WidgetPrefs object. onCreate builds the preference
 * screen, sets each control from the stored prefs and attaches listeners that copy new values into
 * prefs and set the activity result. Choosing "download" for clock style, background or weather
 * icons opens a selector activity. Its answer comes back through onActivityResult, keyed by the
 * string resource id used as the request code. Leaving through back or the done entry saves prefs,
 * then either redraws this widget directly or broadcasts a refresh when the location changed.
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

public class MinimalisticWidgetPreferences extends PreferenceActivity {

	private static final String TAG = "MinimalisticWidgetPreferences";
	
	private MainPrefs mainPrefs = null;
	private WidgetPrefs prefs = null;
	private String defaultLocationKey = "";
	/**
	 * Location key stored when the screen opened; onBackPressed compares the final key with it to
	 * choose between a direct redraw and a refresh broadcast.
	 */
	private String prevLocationKey = "";
	/**
	 * Copy of the widget id for code outside onCreate, such as the relaunch in onActivityResult
	 * and the redraw in onBackPressed.
	 */
	private int w_id;
	/**
	 * Set only when the clock action is tapped while the application list is still loading; the
	 * loading thread dismisses it when it finishes.
	 */
	private ProgressDialog pd = null;
	/** Set by the loading thread, under the same lock as pd, once the list is in place. */
	private boolean applicationsLoaded = false;

	private ListPreference clockAction = null;
	private ListPreference clockStyle = null;
	private ListPreference background = null;
	private ListPreference weatherIcons = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		final int widgetId;
		// Without extras b is null and getInt throws, so onCreate returns with no preferences
		// loaded and prefs left null.
		try {
			w_id = widgetId = b.getInt("soft.wmd.wmdweather.widgetId");
		} catch (Exception e) {
			return;
		}
		
		defaultLocationKey = "";
		mainPrefs = MainPrefs.getInstance(this);
		
		// Clock-type prefs for this widget id; when null, every control setup below is skipped.
		prefs = WidgetPrefs.getInstance(this, WidgetPrefs.TYPE_CLOCK, widgetId);
		if (prefs != null) {
			prevLocationKey = prefs.locationKey;
			
			try {
				List<String> locationKeys = mainPrefs.getLocationKeys();
				
				// With no saved locations, onCreate returns before the preference XML is added, so
				// the screen stays empty and no result is set.
				if (locationKeys.size() <= 0) {
					return;
				}
				
				// The first saved location is the fallback, used when prefs hold the invalid key
				// or onBackPressed finds a null key.
				defaultLocationKey = locationKeys.get(0);
				// Reporting OK before any change lets a configuration screen that is left
				// unchanged still keep the widget.
				setResult(RESULT_OK);
			} catch (Exception e) {}
			
			addPreferencesFromResource(R.xml.minimalistic_widget_preferences);
			
			ListPreference location = (ListPreference)findPreference("location");
			// Entries are filled before setValue so the stored key can match one of the list's
			// entry values.
			setLocations();
			if (prefs.locationKey == Params.INVALID_LOCATION_KEY) {
				location.setValue(defaultLocationKey);
			} else {
				location.setValue(prefs.locationKey);
			}
	    	location.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
		    	public boolean onPreferenceChange(Preference preference, Object newValue) {
		    		boolean result = false;
	   				
		    		// A widget id of 0 means no widget, so the change is vetoed by returning false
		    		// and the result is canceled; the other listeners return true even in that
		    		// case.
		    		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
		    			prefs.locationKey = (String)newValue;
		    			setResult(RESULT_OK);
		    			result = true;
		    		} else {
		    			setResult(RESULT_CANCELED);
		    		}
		
		    		return result;
		    	}
	    	});
	    	
	    	clockAction = (ListPreference)findPreference("widgetClockAction");
			// MAIN plus LAUNCHER matches every launchable activity; only the query runs here,
			// while building labels is left to the thread.
			final Intent i = new Intent(Intent.ACTION_MAIN, null);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			final PackageManager pm = this.getPackageManager();
			final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(i, 0);
		 	// The list starts empty so the preference is valid before the background thread fills
		 	// it.
		 	String[] ar = {};
		    clockAction.setEntryValues(ar);
		    clockAction.setEntries(ar);
		    // The application list is slow to build, so it is loaded in the background
		    final Thread getApplicationsThread = new Thread(new Runnable() {
		
		    	public void run() {
		    		String[] ar = Utils.getApplicationList(
		    				MinimalisticWidgetPreferences.this, pkgAppsList);
		    		clockAction.setEntryValues(ar);
		    		clockAction.setEntries(ar);
		    		synchronized (MinimalisticWidgetPreferences.this) {
		    			applicationsLoaded = true;
		    			if (pd != null) {
		    				pd.dismiss();
		    			}
		    		}
		    	}
		    });
		
		    getApplicationsThread.start();
		
		    clockAction.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    	public boolean onPreferenceClick(Preference arg0) {
		    		// The dialog is not cancelable and only the thread closes it; returning false
		    		// still lets the list dialog open underneath.
		    		synchronized (MinimalisticWidgetPreferences.this) {
		    			if (!applicationsLoaded) {
		    				pd = ProgressDialog.show(MinimalisticWidgetPreferences.this, "", 
		    						"Applications list still loading...\n\nSelect the Widget Clock Action again when loading has finished.",
		    						true, false);
		    			}
		    		}
		    		return false;
		    	}
		    });
		
		    clockAction.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
		    	public boolean onPreferenceChange(Preference preference, Object newValue) {
		    		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			    		String appName = (String)newValue;
			    		// The chosen label is compared with each activity's application label, and
			    		// the first match supplies the package and activity class to launch.
			    		// Example: picking "Clock" stores "Clock" as action, plus that entry's
			    		// packageName and activityInfo.name. With no match the result is canceled,
			    		// but the new value is still accepted.
			    		for (int i = 0; i < pkgAppsList.size(); i++) {
			    			ResolveInfo r = pkgAppsList.get(i);
			    			if (appName.equals(r.activityInfo.applicationInfo.
			    					loadLabel(pm).toString())) {
			    				String clickActionPackage = 
			    					r.activityInfo.applicationInfo.packageName;
			    				String clickActionName = r.activityInfo.name;
			    				prefs.action = appName;
			    				prefs.actionName = clickActionName;
			    				prefs.actionPackage = clickActionPackage;
			    				setResult(RESULT_OK);
			    				return true;
			    			}
			    		}
		    		}
	    			setResult(RESULT_CANCELED);
		    		return true;
		    	}
		    });

	    	CheckBoxPreference clockUseLocationTime = 
		    	(CheckBoxPreference)findPreference("clockUseLocationTime");
	    	clockUseLocationTime.setChecked(prefs.useLocationTime);
	    	clockUseLocationTime.setEnabled(true);
	    	clockUseLocationTime.setOnPreferenceChangeListener(
		    		new OnPreferenceChangeListener() {
		    	public boolean onPreferenceChange(Preference preference, Object newValue) {
		    		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			    		prefs.useLocationTime = (Boolean)newValue;
			    		setResult(RESULT_OK);
		    		} else {
		    			setResult(RESULT_CANCELED);
		    		}
		    		return true;
		    	}
		    });
	    	
	    	CheckBoxPreference clockShowHourLeadingZero = 
		    	(CheckBoxPreference)findPreference("clockShowHourLeadingZero");
	    	clockShowHourLeadingZero.setChecked(prefs.showHourLeadingZero);
	    	clockShowHourLeadingZero.setOnPreferenceChangeListener(
		    		new OnPreferenceChangeListener() {
		    	public boolean onPreferenceChange(Preference preference, Object newValue) {
		    		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			    		prefs.showHourLeadingZero = (Boolean)newValue;
			    		setResult(RESULT_OK);
		    		} else {
		    			setResult(RESULT_CANCELED);
		    		}
		    		return true;
		    	}
		    });
		
			background = (ListPreference)findPreference("background");
			background.setValue(prefs.background);
			// A null background name means no downloaded background, so the summary shows the
			// "none" text.
			if (prefs.backgroundName == null) {
				background.setSummary(getResources().getString(
						R.string.widget_background_long) + " " + getString(R.string.none));
			} else {
				background.setSummary(getResources().getString(
						R.string.widget_background_long) + " " + prefs.backgroundName);
			}
			background.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					
					if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						prefs.background = (String)newValue;
						// "download" opens BackgroundSelector sized 2x1, and the name and path are
						// filled in later by onActivityResult. Any other value clears them.
						if (prefs.background.equals("download")) {
							Intent i = new Intent(getBaseContext(), BackgroundSelector.class);
							i.putExtra("soft.wmd.wmdweather.backgroundSize", "2x1");
							// The request code is a string resource id, and the same constant
							// selects the case in onActivityResult.
							startActivityForResult(i, R.string.background_selector_intent_id);
						} else {
							prefs.backgroundName = null;
							prefs.backgroundPath = null;
						}
						setResult(RESULT_OK);
					} else {
						setResult(RESULT_CANCELED);
					}
					return true;
				}
			});
		
			clockStyle = (ListPreference)findPreference("clockStyle");
			clockStyle.setValue(prefs.clockStyle);
			clockStyle.setSummary(getResources().
	    			getString(R.string.clock_style_long) + " " + prefs.clockStyleName);
			clockStyle.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
						
					if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						prefs.clockStyle = (String)newValue;
						// A built-in style resets the name to the "text_default" string and clears
						// the path. "download" defers both to ClockStyleSelector.
						if (prefs.clockStyle.equals("download")) {
							Intent i = new Intent(getBaseContext(), ClockStyleSelector.class);
							startActivityForResult(i, R.string.clock_style_selector_intent_id);
						} else {
							prefs.clockStyleName = 
								Params.getStringResourceByName(MinimalisticWidgetPreferences.this,
										"text_default");
							prefs.clockStylePath = null;
						}
						setResult(RESULT_OK);
					} else {
						setResult(RESULT_CANCELED);
					}
					
					return true;
				}
			});
	    	
	    	Preference addLocation = findPreference("addLocation");
	    	addLocation.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			  	public boolean onPreferenceClick(Preference preference) {
			  		// The new location comes back under R.string.add_location and causes this
			  		// screen to restart.
			  		startActivityForResult(
			  				new Intent(MinimalisticWidgetPreferences.this, 
			  				AddLocation.class),
			  				R.string.add_location);
			  		return true;
			  	}
			});
	    	
	    	Preference updateWeather = findPreference("updateWeather");
	    	// Update is only offered once the widget's prefs are present. Clicking it saves,
	    	// broadcasts and finishes without going through onBackPressed.
	    	if (!prefs.isPresent()) {
	    		updateWeather.setEnabled(false);
	    	} else {
	    		updateWeather.setEnabled(true);
	    		updateWeather.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    			public boolean onPreferenceClick(Preference preference) {
	    				prefs.save();
	    				sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
	    				finish();
	    				return true;
	    			}
	    		});
	    	}
	
	    	Preference done = findPreference("done");
	    	if (prefs.isPresent()) {
	    		done.setTitle(R.string.click_here_to_update_widget);
	    	}
	    	done.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    		public boolean onPreferenceClick(Preference preference) {
		        	// Routes the done entry through onBackPressed so both exits save and refresh
		        	// the same way.
		        	onBackPressed();
	    			return true;
	    		}
	        });
	    	
	    	weatherIcons = (ListPreference)findPreference("weatherIcons");
	    	// Unlike background and clock style, this list's value is the icon set's path rather
	    	// than a style name.
	    	weatherIcons.setValue(prefs.weatherIconsPath);
	    	weatherIcons.setSummary(getResources().
	    			getString(R.string.weather_icons_long) + " " + prefs.weatherIconsName);
	    	weatherIcons.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	    		// No widget id check here, and a built-in icon choice is saved at once instead of
	    		// waiting for onBackPressed; the result is always OK.
	    		public boolean onPreferenceChange(Preference preference, Object newValue) {
	
	    			if (((String)newValue).equals("download")) {
	    				Intent i = new Intent(getBaseContext(), WeatherIconsSelector.class);
	    				startActivityForResult(i, R.string.weather_icons_selector_intent_id);
	    			} else {
	    				prefs.weatherIconsName = 
	    					Params.getStringResourceByName(MinimalisticWidgetPreferences.this,
    								"text_default");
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
	 * Fills the location list with display names as entries and keys as entry values. It does
	 * nothing when mainPrefs is null or there are no locations, leaving any earlier entries in
	 * place.
	 */
	private void setLocations() {
		if (mainPrefs != null) {
			ListPreference location = (ListPreference)findPreference("location");
			List<String> locationKeys = mainPrefs.getLocationKeys();
			if (locationKeys.size() > 0) {
				location.setEntries(mainPrefs.getLocationNamesArray());
				location.setEntryValues(mainPrefs.getLocationNamesKeysArray());
			}
		}
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Each case runs only on RESULT_OK, so a canceled selector leaves prefs and summaries
		// unchanged.
		switch (requestCode) {
		case R.string.clock_style_selector_intent_id:
			if (resultCode == RESULT_OK) {
				// A null style name shows "none" in the summary while the stored path is still
				// replaced.
				String styleName = data.getStringExtra("soft.wmd.wmdweather.clockStyleName");
				String stylePath = data.getStringExtra("soft.wmd.wmdweather.clockStylePath");
				prefs.clockStyleName = styleName;
				prefs.clockStylePath = stylePath;
				if (prefs.clockStyleName == null) {
					clockStyle.setSummary(getResources().getString(R.string.clock_style_long) +
							" " + getString(R.string.none));
				} else {
					clockStyle.setSummary(getResources().getString(R.string.clock_style_long) + 
							" " + prefs.clockStyleName);
				}
			}
			break;
			
		case R.string.background_selector_intent_id:
			if (resultCode == RESULT_OK) {
				String backgroundName = data.getStringExtra(
						"soft.wmd.wmdweather.backgroundName");
				String backgroundPath = data.getStringExtra(
						"soft.wmd.wmdweather.backgroundPath");
				prefs.backgroundName = backgroundName;
				prefs.backgroundPath = backgroundPath;
				if (prefs.backgroundName == null) {
					background.setSummary(getResources().getString(
							R.string.widget_background_long) + " " + getString(R.string.none));
				} else {
					background.setSummary(getResources().getString(
							R.string.widget_background_long) + " " + prefs.backgroundName);
				}
			}
			break;
			
		case R.string.weather_icons_selector_intent_id:
			if (resultCode == RESULT_OK) {
				String styleName = data.getStringExtra("soft.wmd.wmdweather.weatherIconsName");
				String stylePath = data.getStringExtra("soft.wmd.wmdweather.weatherIconsPath");
				prefs.weatherIconsName = styleName;
				prefs.weatherIconsPath = stylePath;
				// Icon choices are saved immediately, while clock style and background are saved
				// only when the screen is left.
				prefs.save();
				if (prefs.weatherIconsName == null) {
					weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long) +
							" " + getString(R.string.none));
				} else {
					weatherIcons.setSummary(getResources().getString(
							R.string.weather_icons_long) + " " + prefs.weatherIconsName);
				}
			}
			break;
			
		case R.string.add_location:
			if (resultCode == RESULT_OK) {
				boolean locationSelected = false;
				try {
					if (resultCode == RESULT_OK) {
						String newLocationKey = null;
						if (data != null) {
							if (data.hasExtra("soft.wmd.wmdweather.newLocationKey")) {
								newLocationKey = data.getStringExtra("soft.wmd.wmdweather.newLocationKey");
							}
						}
						
						// A key in the result triggers a weather update broadcast, a reload of the
						// location list and selection of the new key. The OK result goes to the
						// parent activity when this screen is embedded.
						if (newLocationKey != null) {
							locationSelected = true;
							sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT)
						    		.putExtra("soft.wmd.wmdweather.locationKey", newLocationKey));
							setLocations();
							prefs.locationKey = newLocationKey;
							setResult(RESULT_OK);
							if (getParent() == null) {
						    	setResult(RESULT_OK);
							} else {
						    	getParent().setResult(RESULT_OK);
							}
						}
					}
						
					// Ending without a key, such as a result with no data or no extra, reports
					// canceled to the parent or to this activity.
					if (!locationSelected) {
						if (getParent() == null) {
							setResult(RESULT_CANCELED);
						} else {
							getParent().setResult(RESULT_CANCELED);
						}
					} else {
						// Saving first lets the relaunched instance, which calls
						// WidgetPrefs.getInstance again for the same id, start from the stored
						// values including the new key.
						prefs.save();
						
						// Restart the screen so the new location shows up in the list
						Intent i = new Intent(MinimalisticWidgetPreferences.this,
								MinimalisticWidgetPreferences.class);
						// Uses the field because the onCreate local widgetId is out of scope here.
						i.putExtra("soft.wmd.wmdweather.widgetId", w_id);
						startActivity(i);
						finish();
					}
				} catch (Exception e) {
					// Any failure is only logged, so the result stays whatever was last set.
					Utils.Log(TAG, "Exception in widget after adding new location", e);
				}
			}
			break;
		}
	}
		
	/**
	 * Fills a null location with the default, saves prefs, then refreshes the widget before
	 * finishing. Without prefs it only finishes.
	 */
	@Override
	public void onBackPressed() {
		if (prefs == null) {
			finish();
			return;
		}
		try {
			if (prefs.locationKey == null) {
				prefs.locationKey = defaultLocationKey;
			}
			setResult(RESULT_OK);
		} catch (Exception e) {}
		prefs.save();
		
		// Example: opened with key "A" and closed with "A" redraws only this widget through
		// MinimalisticWidgetProvider. Closed with "B" instead broadcasts REFRESH_WIDGET_EVENT.
		if (prefs.locationKey.equals(prevLocationKey)) {
			MinimalisticWidgetProvider.updateWidget(this,
					AppWidgetManager.getInstance(this),
					w_id);
		} else {
			Intent i = new Intent(Params.REFRESH_WIDGET_EVENT);
			sendBroadcast(i);
		}
		finish();
	}
		
}
