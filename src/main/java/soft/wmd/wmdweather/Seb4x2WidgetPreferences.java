/*
 * Configures one instance of the 4x2 home-screen widget, identified by the widget id passed as an
 * extra in the launching intent. onCreate loads the shared MainPrefs and this widget's
 * WidgetPrefs, inflates the preference screen, seeds each control from the stored values and
 * attaches listeners that write changes into the shared prefs object. Choosing "download" in a
 * list hands off to a selector activity, and onActivityResult copies that activity's result into
 * prefs and the matching summary. prefs.save() is called when leaving through onBackPressed, after
 * a new location is added, and when weather icons revert to default; onBackPressed also redraws
 * the widget.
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

public class Seb4x2WidgetPreferences extends PreferenceActivity {
	private static final String TAG = "Seb4x2WidgetPreferences";
	/**
	 * Kept as a field so that onActivityResult and onBackPressed, which run after onCreate, can
	 * reach the widget id.
	 */
	private int w_id;
	private MainPrefs mainPrefs = null;
	private WidgetPrefs prefs = null;
	/**
	 * Set to the first stored location key; it stays empty if that list cannot be read.
	 */
	private String defaultLocationKey = "";
    /**
     * Created only when the clock action is clicked while the application list is still loading;
     * the loader thread dismisses it.
     */
    private ProgressDialog pd = null;
    /** Set by the loader thread, under the same lock as pd, once the list is in place. */
    private boolean applicationsLoaded = false;
	/**
	 * These list fields are kept so that onActivityResult can rewrite their summaries after a
	 * selector returns.
	 */
	private ListPreference clockAction = null;
	private ListPreference clockStyle = null;
	private ListPreference background = null;
	private ListPreference weatherIcons = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();

		if (b != null) {
			int wId;
			try {
				// Bundle.getInt yields 0 when the extra is missing, and the change listeners below
				// treat 0 as no widget and answer RESULT_CANCELED.
				wId = b.getInt("soft.wmd.wmdweather.widgetId");
			} catch (Exception e1) {
				return;
			}
			w_id = wId;
			final int widgetId = wId;
			defaultLocationKey = "";

			mainPrefs = MainPrefs.getInstance(this);
			prefs = WidgetPrefs.getInstance(this,WidgetPrefs.TYPE_IN_STYLE,widgetId);

			if (prefs != null && mainPrefs != null && prefs != null) {
				try {
					List<String> locationKeys = mainPrefs.getLocationKeys();
					// With no stored locations, onCreate returns before the preference screen is
					// inflated.
					if (locationKeys.size() <= 0) {
						return;
					}
					defaultLocationKey = locationKeys.get(0);
					// RESULT_OK is set as soon as a default location exists, so leaving without
					// changes still counts as configured.
					setResult(RESULT_OK);
				} catch (Exception e) {
				}

				// Reached even if reading the location keys threw; defaultLocationKey then stays
				// empty.
				addPreferencesFromResource(R.xml.seb_4x2_widget_preferences);
				
				ListPreference location = (ListPreference)findPreference("location");
				// Entries come from the main preferences before the value is chosen; a widget
				// without a location falls back to the first stored key.
				setLocations();
				if (prefs.locationKey == Params.INVALID_LOCATION_KEY){
					//Set the location to default
					location.setValue(defaultLocationKey);
				} else {
					//Load the location from prefs
					location.setValue(prefs.locationKey);
				}
				location.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						boolean rc = false;
						// The change is accepted only for a non-zero widget id; returning false
						// keeps the old selection on screen.
						if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
							prefs.locationKey = (String) newValue;
							setResult(RESULT_OK);
							rc = true;
						} else {
							setResult(RESULT_CANCELED);
						}
						return rc;
					}
				});				
				
				clockAction = (ListPreference)findPreference("widgetClockAction");
            		// Launcher activities are queried once, and pkgAppsList is shared by the
            		// loader thread and the change listener, which maps a chosen label back to a
            		// package and an activity.
            		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            		final PackageManager pm = getPackageManager();
            		final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
            		
            		// Empty arrays give the list valid, if empty, entries until the loader thread
            		// replaces them.
            		String[] ar = new String[0];
            		clockAction.setEntryValues(ar);
            		clockAction.setEntries(ar);
            		
            		//This loads the activity list async
            		final Runnable getApplicationsList = new Runnable() {
						// Runs on a plain background Thread; the same label array becomes both
						// entries and values, so the change listener receives an application
						// label.
						public void run() {
							String[] ar = Utils.getApplicationList(Seb4x2WidgetPreferences.this, pkgAppsList);
							clockAction.setEntryValues(ar);
		            		clockAction.setEntries(ar);
		            		// pd is non-null only if the user clicked while loading was still
		            		// running.
		            		synchronized (Seb4x2WidgetPreferences.this) {
		            			applicationsLoaded = true;
		            			if (pd != null){
		            				pd.dismiss();
		            			}
		            		}
						}
            		};
            		final Thread getApplicationsThread = new Thread(getApplicationsList);
            		getApplicationsThread.start();

					clockAction.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference p1) {
							// Returning false leaves the click unhandled, so the list dialog still
							// opens after the progress dialog appears.
							synchronized (Seb4x2WidgetPreferences.this) {
								if (!applicationsLoaded){
		                            pd = ProgressDialog.show(Seb4x2WidgetPreferences.this, "", 
		                        		"Applications list still loading...\n\nSelect the Widget Clock Action again when loading has finished.", true, false);
								}
							}
							return false;
						}
					});

            		clockAction.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference p, Object newValue) {
							boolean rc = false;
							if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
								String applicationName = (String) newValue;

								// Linear search by application label; the first match in query
								// order wins. For example, choosing "Clock" stores "Clock" as the
								// action, plus the matching activity class name and package.
								for (int i=0; i < pkgAppsList.size();i++){
					            	ResolveInfo r = pkgAppsList.get(i);
					            	
						            if (applicationName.equals(r.activityInfo.applicationInfo.loadLabel(pm).toString())){
						            	String clickActionPackage = r.activityInfo.applicationInfo.packageName; 
						            	String clickActionName = r.activityInfo.name;   
					            		
							            prefs.action = applicationName;
							            prefs.actionName = clickActionName;
							            prefs.actionPackage = clickActionPackage;
								        setResult(RESULT_OK);
						            	
										rc = true;
										break;
						            }
								}
							}
							// No matching label, or widget id 0, gives RESULT_CANCELED; the
							// listener returns true either way, so the list always shows the new
							// choice.
							if (!rc) setResult(RESULT_CANCELED);
							
							return true;
						}
					});
				
				
				CheckBoxPreference clockUseLocationTime = (CheckBoxPreference)findPreference("clockUseLocationTime");
				// Checkboxes are seeded from prefs; their listeners store the new value only for a
				// non-zero widget id.
				clockUseLocationTime.setChecked(prefs.useLocationTime);
				clockUseLocationTime.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
							prefs.useLocationTime = (Boolean)newValue;
							setResult(RESULT_OK);
						} else {
							setResult(RESULT_CANCELED);
						}
						return true;
					}
				});
				
				CheckBoxPreference clockShowHourLeadingZero = (CheckBoxPreference)findPreference("clockShowHourLeadingZero");
				clockShowHourLeadingZero.setChecked(prefs.showHourLeadingZero);
				clockShowHourLeadingZero.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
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
				// The summary shows the stored background name, or "none" when no downloaded
				// background is set.
				if (prefs.backgroundName == null){
					background.setSummary(getResources().getString(R.string.widget_background_long)+" "+getString(R.string.none));
				} else {
					background.setSummary(getResources().getString(R.string.widget_background_long)+" "+prefs.backgroundName);
				}
				background.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
							prefs.background = (String)newValue;
							
							// "download" opens BackgroundSelector for the 4x2 size, and the answer
							// arrives under the same request code in onActivityResult; any other
							// value clears name and path so the list value alone describes the
							// background.
							if (prefs.background.equals("download")){
								Intent i = new Intent(getBaseContext(), BackgroundSelector.class);
								i.putExtra("soft.wmd.wmdweather.backgroundSize", "4x2");
								startActivityForResult(i, R.string.background_selector_intent_id2);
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
				if (prefs.clockStyleName == null){
					clockStyle.setSummary(getResources().getString(R.string.clock_style_long)+" "+getString(R.string.text_default));
				} else {
					clockStyle.setSummary(getResources().getString(R.string.clock_style_long)+" "+prefs.clockStyleName);
				}
				clockStyle.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
							prefs.clockStyle = (String) newValue;
							
							// Same pattern as the background: "download" defers to
							// ClockStyleSelector, and other values reset the name to the
							// "text_default" string resource and clear the path.
							if (prefs.clockStyle.equals("download")){
								Intent i = new Intent(getBaseContext(), ClockStyleSelector.class);
	                        	startActivityForResult(i, R.string.clock_style_selector_intent_id);
							} else {
								prefs.clockStyleName = Params.getStringResourceByName(Seb4x2WidgetPreferences.this, "text_default");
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
						// The new location comes back in the add_location case of
						// onActivityResult.
						startActivityForResult(new Intent(Seb4x2WidgetPreferences.this, AddLocation.class),R.string.add_location);
						return true;
					}
				});

				Preference updateWeather = findPreference("updateWeather");
				// Only a widget that isPresent reports can have its weather refreshed from here.
				if (!prefs.isPresent()){
					//Disabled when the widget is not present
					updateWeather.setEnabled(false);
				} else {
					updateWeather.setEnabled(true);
					updateWeather.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							prefs.save();
							Seb4x2WidgetPreferences.this.sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
							finish();
							return true;
						}
					});
				}
				
				Preference done = findPreference("done");
				if (prefs.isPresent()){
					done.setTitle(R.string.click_here_to_update_widget);
				}
				// Routed through onBackPressed so that "done" saves prefs and redraws the widget
				// exactly as the back key does.
				done.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						onBackPressed();
						return true;
					}
				});

				
				weatherIcons = (ListPreference)findPreference("weatherIcons");
				weatherIcons.setValue(prefs.weatherIconsPath);
				weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long)+" "+prefs.weatherIconsName);
				weatherIcons.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// Unlike the other lists, this listener does not check the widget id, and
						// the default choice is saved immediately.
						if (((String)newValue).equals("download")){
							Intent i = new Intent(getBaseContext(), WeatherIconsSelector.class);
	                        startActivityForResult(i, R.string.weather_icons_selector_intent_id);
						} else {
							prefs.weatherIconsName = Params.getStringResourceByName(Seb4x2WidgetPreferences.this, "text_default");
							prefs.weatherIconsPath = null;
							prefs.save();
						}
                        setResult(RESULT_OK);
						return true;
					}
				});
				
			}
		}
	}

	/**
	 * Called in onCreate and again after a location is added; with no stored keys the entries are
	 * left as they were.
	 */
	private void setLocations() {
		if (mainPrefs != null){
			ListPreference location = (ListPreference)findPreference("location");
			List<String> locationKeys = mainPrefs.getLocationKeys();
			if (locationKeys.size() > 0){
				location.setEntries(mainPrefs.getLocationNamesArray());
				location.setEntryValues(mainPrefs.getLocationNamesKeysArray());
			}			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes are string resource ids, used here only as distinct integers.
		switch (requestCode){
			case R.string.clock_style_selector_intent_id:
				// Only RESULT_OK copies the selector's name and path; otherwise the previous name,
				// path and summary stay.
				if (resultCode == RESULT_OK){
					String styleName = data.getStringExtra("soft.wmd.wmdweather.clockStyleName");
					String stylePath = data.getStringExtra("soft.wmd.wmdweather.clockStylePath");
					prefs.clockStyleName = styleName;
					prefs.clockStylePath = stylePath;
		        	clockStyle.setSummary(getResources().getString(R.string.clock_style_long)+" "+prefs.clockStyleName);
				}
				break;

			case R.string.background_selector_intent_id2:
				if (resultCode == RESULT_OK){
					String backgroundName = data.getStringExtra("soft.wmd.wmdweather.backgroundName");
					String backgroundPath = data.getStringExtra("soft.wmd.wmdweather.backgroundPath");
					prefs.backgroundName = backgroundName;
					prefs.backgroundPath = backgroundPath;
		        	background.setSummary(getResources().getString(R.string.widget_background_long)+" "+prefs.backgroundName);
				}
				break;

			case R.string.weather_icons_selector_intent_id:
				if (resultCode == RESULT_OK){
					String styleName = data.getStringExtra("soft.wmd.wmdweather.weatherIconsName");
					String stylePath = data.getStringExtra("soft.wmd.wmdweather.weatherIconsPath");
					prefs.weatherIconsName = styleName;
					prefs.weatherIconsPath = stylePath;
					if (prefs.weatherIconsName == null){
						weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long)+" "+getString(R.string.none));
					} else {
						weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long)+" "+prefs.weatherIconsName);
					}
				}
				break;
					
			case R.string.add_location :
				// Tracks whether a new key arrived; this decides both the result code and whether
				// the screen is relaunched.
				boolean locationSelected = false;
				try {
					if (resultCode == RESULT_OK){
						String newLocationKey = null;
						if ((data != null) && (data.hasExtra("soft.wmd.wmdweather.newLocationKey"))) {
							newLocationKey = data.getStringExtra("soft.wmd.wmdweather.newLocationKey");
		        		}
						if (newLocationKey != null){
							locationSelected = true;
							
							Intent updateWeatherIntent = new Intent(Params.UPDATE_WEATHER_EVENT);
							updateWeatherIntent.putExtra("soft.wmd.wmdweather.locationKey", newLocationKey);
		    				sendBroadcast(updateWeatherIntent);

							// Refreshes the list entries so that the new location can be shown and
							// selected.
							setLocations();
							
							prefs.locationKey = newLocationKey;
							setResult(RESULT_OK);
							// When embedded in a parent activity, the result is also set on the
							// parent.
							if (getParent() == null){
								setResult(RESULT_OK);
							} else {
								getParent().setResult(RESULT_OK);
							}
						}
					}
					if (!locationSelected){
						if (getParent() == null){
			        		setResult(RESULT_CANCELED);
			        	} else {
			        		getParent().setResult(RESULT_CANCELED);
			        	}
					} else {
						// Saves, then relaunches this activity with the same widget id so onCreate
						// rebuilds the screen from the saved prefs with the new location, and
						// closes the current instance.
						prefs.save();
						
	            		Intent i = new Intent(this, Seb4x2WidgetPreferences.class);
	            		i.putExtra("soft.wmd.wmdweather.widgetId", w_id);
	            		startActivity(i);
	            		finish();
					}
				} catch (Exception e){
					Utils.Log(TAG, "Exception in widget after adding new location",e);
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		//Updates the widget when leaving the screen
		//The activity will be exited
		if (prefs == null) {
			finish();
			return;
		}
		try {
			// Example: on a first configuration where back is pressed before any location is
			// chosen, the first stored key becomes the widget's location.
			if (prefs.locationKey == null){
				//The location was not initialized and the user has pressed back
				//The default location is selected instead
				prefs.locationKey = defaultLocationKey;
			}
	    	setResult(RESULT_OK);
		} catch (Exception e){
		}
		// Kept outside the try block, so prefs are saved even if the steps above threw.
		prefs.save();
		
		// Redraws this widget from the just-saved prefs before the activity closes.
		Seb4x2WidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), w_id);
		
		finish();
	}
	
}
