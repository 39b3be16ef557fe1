/*
 * Configuration screen for one in-style home screen widget, whose id arrives in the launching
 * intent's "soft.wmd.wmdweather.widgetId" extra. onCreate loads the shared location list
 * (MainPrefs) and this widget's settings (WidgetPrefs), fills each preference from those settings,
 * and attaches listeners that copy user changes back into the WidgetPrefs fields. Choosing
 * "download" for background, clock style or weather icons, or tapping add location, starts a
 * selector activity whose answer is written into prefs in onActivityResult. The back key and the
 * done item both save prefs and redraw the widget through InStyleWidgetProvider.updateWidget.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;

import java.util.List;

public class InStyleWidgetPreferences extends PreferenceActivity {

	private static final String TAG = "InStyleWidgetPreferences";
	/**
	 * Widget id from the launching intent; onActivityResult uses it to relaunch this screen for
	 * the same widget, and onBackPressed uses it to redraw that widget.
	 */
	private int w_id;
	private MainPrefs mainPrefs = null;
	/**
	 * Stays null when onCreate returns early, which is why onBackPressed checks it before saving.
	 */
	private WidgetPrefs prefs = null;
	/**
	 * First stored location key, used when the widget has no location of its own; stays empty if
	 * no locations exist or the lookup throws.
	 */
	private String defaultLocationKey = "";
	/**
	 * Progress dialog shown while launcher apps are still loading; read and written only while
	 * holding this activity's lock, shared by the loader thread and the click handler.
	 */
	private ProgressDialog pd = null;
	/** Set by the loader thread, under the same lock as pd, once the list is in place. */
	private boolean applicationsLoaded = false;
	/**
	 * Kept as fields because onActivityResult rewrites the summaries of the style, background and
	 * icon lists after a selector returns.
	 */
	private ListPreference clockAction = null;
	private ListPreference clockStyle = null;
	private ListPreference background = null;
	private ListPreference weatherIcons = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// Without extras nothing is inflated and the screen stays empty.
		if (b != null) {
			int w_id;
			try {
				w_id = b.getInt("soft.wmd.wmdweather.widgetId");
			} catch (Exception e) {
				// If the id cannot be read, setup stops here and the activity result is left
				// untouched.
				return;
			}
			this.w_id = w_id;
			// Final copy so the anonymous listeners below can capture it.
			final int widgetId = w_id;
			defaultLocationKey = "";
			mainPrefs = MainPrefs.getInstance(this);
			prefs = WidgetPrefs
					.getInstance(this, WidgetPrefs.TYPE_IN_STYLE, widgetId);
			if (prefs != null && mainPrefs != null) {
				if (prefs != null) {
					try {
						List<String> locationKeys = mainPrefs
								.getLocationKeys();
						// With no saved locations the method returns before any preference is
						// inflated; an exception from the lookup is swallowed and setup continues
						// with an empty default key.
						if (locationKeys.size() > 0) {
							defaultLocationKey = locationKeys.get(0);
							setResult(RESULT_OK);
						} else {
							return;
						}
					} catch (Exception e) {
					}
					addPreferencesFromResource(R.xml.in_style_widget_preferences);
					ListPreference location = (ListPreference) findPreference("location");
					// Entries are filled before setValue so the chosen key matches one of the
					// entry values.
					setLocations();
					if (prefs.locationKey == Params.INVALID_LOCATION_KEY)
						location.setValue(defaultLocationKey);
					else
						location.setValue(prefs.locationKey);
					location.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							boolean done = false;
							// Returning false when the id is invalid rejects the change, so the
							// list keeps its previous value.
							if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
								prefs.locationKey = (String) newValue;
								setResult(Activity.RESULT_OK);
								done = true;
							} else {
								setResult(Activity.RESULT_CANCELED);
							}
							return done;
						}
					});

					clockAction = (ListPreference) findPreference("widgetClockAction");
					// Every launcher activity is listed once here; pkgAppsList is kept so the
					// change listener can map a chosen label back to a package and activity class.
					final Intent mainIntent = new Intent(Intent.ACTION_MAIN,
							null);
					mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					final PackageManager pm = getPackageManager();
					final List<ResolveInfo> pkgAppsList = pm
							.queryIntentActivities(mainIntent, 0);
					// Empty arrays give the list something to show until the loader thread fills
					// it.
					clockAction.setEntryValues(new String[] {});
					clockAction.setEntries(new String[] {});

					// Launcher application names are loaded in the background
					final Thread getApplicationsThread = new Thread(
							new Runnable() {
								@Override
								public void run() {
									String[] ar = Utils.getApplicationList(
											InStyleWidgetPreferences.this,
											pkgAppsList);

									// Entries and entry values are the same label array, so the
									// change listener receives a label, not a package name.
									clockAction.setEntryValues(ar);
									clockAction.setEntries(ar);

									// Setting the flag and dismissing the dialog under one lock
									// covers both orders: if the click came first the dialog
									// exists and is dismissed, if loading finished first the click
									// handler sees the flag and shows nothing.
									synchronized (InStyleWidgetPreferences.this) {
										applicationsLoaded = true;
										if (pd != null)
											pd.dismiss();
									}
								}
							});

					getApplicationsThread.start();

					clockAction
							.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
								public boolean onPreferenceClick(
										Preference preference) {
									synchronized (InStyleWidgetPreferences.this) {
										if (!applicationsLoaded) {
											// Indeterminate and not cancelable (the last two
											// arguments), so the user waits until the loader
											// dismisses it.
											pd = ProgressDialog
													.show(InStyleWidgetPreferences.this,
															"",
															"Applications list still loading...\n\nSelect the Widget Clock Action again when loading has finished.",
															true, false);
										}
									}
									// Returning false leaves the normal click handling in place,
									// so the list dialog still opens, possibly empty.
									return false;
								};
							});

					clockAction
							.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
								public boolean onPreferenceChange(
										Preference preference, Object newValue) {
									boolean done = false;

									if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
										String clickActionName = null;
										String clickActionPackage = null;
										String appName = (String) newValue;
										String lbl;
										// The chosen label is compared with each activity's
										// application label; the first match wins, so when two
										// launcher entries share a label the earlier one in
										// pkgAppsList is stored.
										for (int i = 0; i < pkgAppsList.size(); i++) {
											ResolveInfo r = pkgAppsList.get(i);
											lbl = r.activityInfo.applicationInfo
													.loadLabel(pm).toString();
											if (appName.equals(lbl)) {
												clickActionPackage = r.activityInfo.applicationInfo.packageName;
												clickActionName = r.activityInfo.name;
												prefs.action = appName;
												prefs.actionName = clickActionName;
												prefs.actionPackage = clickActionPackage;
												setResult(Activity.RESULT_OK);
												done = true;
												break;
											}
										}
									}
									if (!done)
										setResult(Activity.RESULT_CANCELED);
									// Returns true even without a match, so the list keeps the new
									// value while prefs.action stays unchanged and the result is
									// set to cancelled.
									return true;
								}
							});

					// Each checkbox is seeded from prefs, and its listener copies the new Boolean
					// into the matching field; returning true lets the checkbox take the new
					// state.
					CheckBoxPreference clockShowLastUpdateTime = (CheckBoxPreference) findPreference("clockShowLastUpdateTime");
					clockShowLastUpdateTime
							.setChecked(prefs.showLastUpdateTime);
					clockShowLastUpdateTime
							.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
								public boolean onPreferenceChange(
										Preference preference, Object newValue) {
									boolean done = true;
									if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
										prefs.showLastUpdateTime = (Boolean) newValue;
										setResult(Activity.RESULT_OK);
									} else {
										setResult(Activity.RESULT_CANCELED);
									}
									return done;
								}
							});

					CheckBoxPreference showCurrentConditionsIcon = (CheckBoxPreference) findPreference("showCurrentConditionsIcon");
					showCurrentConditionsIcon
							.setChecked(prefs.showCurrentConditionsIcon);
					showCurrentConditionsIcon
							.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
								public boolean onPreferenceChange(
										Preference preference, Object newValue) {
									// Unlike the other checkboxes this one starts from false, so
									// an invalid widget id refuses the change.
									boolean done = false;
									if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
										if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
											prefs.showCurrentConditionsIcon = (Boolean) newValue;
											setResult(Activity.RESULT_OK);
										} else {
											setResult(Activity.RESULT_CANCELED);
										}
										done = true;
									} else {
										setResult(Activity.RESULT_CANCELED);
									}
									return done;
								}
							});

					CheckBoxPreference clockUseLocationTime = (CheckBoxPreference) findPreference("clockUseLocationTime");
					clockUseLocationTime.setChecked(prefs.useLocationTime);
					clockUseLocationTime
							.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
								public boolean onPreferenceChange(
										Preference preference, Object newValue) {
									boolean done = true;
									if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
										prefs.useLocationTime = (Boolean) newValue;
										setResult(Activity.RESULT_OK);
									} else {
										setResult(Activity.RESULT_CANCELED);
									}
									return done;
								}
							});

					CheckBoxPreference clockShowHourLeadingZero = (CheckBoxPreference) findPreference("clockShowHourLeadingZero");
					clockShowHourLeadingZero
							.setChecked(prefs.showHourLeadingZero);
					clockShowHourLeadingZero
							.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
								public boolean onPreferenceChange(
										Preference preference, Object newValue) {
									boolean done = true;
									if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
										prefs.showHourLeadingZero = (Boolean) newValue;
										setResult(Activity.RESULT_OK);
									} else {
										setResult(Activity.RESULT_CANCELED);
									}
									return done;
								}
							});

					background = (ListPreference) findPreference("background");
					background.setValue(prefs.background);
					// A widget with no downloaded background name shows "none" after the summary
					// prefix.
					if (prefs.backgroundName == null) {
						background
								.setSummary(getResources().getString(
										R.string.widget_background_long)
										+ " " + getString(R.string.none));
					} else {
						background
								.setSummary(getResources().getString(
										R.string.widget_background_long)
										+ " " + prefs.backgroundName);
					}
					background
							.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
								public boolean onPreferenceChange(
										Preference preference, Object newValue) {
									boolean done = true;
									if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
										prefs.background = (String) newValue;
										// "download" opens BackgroundSelector for the 4x2 size;
										// the chosen name and path come back in onActivityResult
										// under background_selector_intent_id2, while any other
										// value clears the stored name and path.
										if (prefs.background
												.equals("download")) {
											Utils.Log(
													TAG,
													"Download background menu activated");
											Intent i = new Intent(
													InStyleWidgetPreferences.this.getBaseContext(),
													BackgroundSelector.class);
											String backgroundSize = "4x2";
											i.putExtra(
													"soft.wmd.wmdweather.backgroundSize",
													backgroundSize);
											startActivityForResult(
													i,
													R.string.background_selector_intent_id2);
										} else {
											prefs.backgroundName = null;
											prefs.backgroundPath = null;
										}
										setResult(Activity.RESULT_OK);
									} else {
										setResult(Activity.RESULT_CANCELED);
									}
									return done;
								}
							});

					CheckBoxPreference clockShowDate = (CheckBoxPreference) findPreference("clockShowDate");
					clockShowDate.setChecked(prefs.showDate);
					clockShowDate
							.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
								public boolean onPreferenceChange(
										Preference preference, Object newValue) {
									boolean done = true;
									if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
										prefs.showDate = (Boolean) newValue;
										setResult(Activity.RESULT_OK);
									} else {
										setResult(Activity.RESULT_CANCELED);
									}
									return done;
								}
							});

					clockStyle = (ListPreference) findPreference("clockStyle");
					clockStyle.setValue(prefs.clockStyle);
					// A null style name shows the default text after the summary prefix.
					if (prefs.clockStyleName == null) {
						clockStyle
								.setSummary(getResources().getString(
										R.string.clock_style_long)
										+ " " + getString(R.string.text_default));
					} else {
						clockStyle
								.setSummary(getResources().getString(
										R.string.clock_style_long)
										+ " " + prefs.clockStyleName);
					}
					clockStyle
							.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
								public boolean onPreferenceChange(
										Preference preference, Object newValue) {
									boolean done = true;
									if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
										prefs.clockStyle = (String) newValue;
										if (prefs.clockStyle
												.equals("download")) {
											Utils.Log(
													TAG,
													"Download clock style menu activated");
											Intent i = new Intent(
													InStyleWidgetPreferences.this.getBaseContext(),
													ClockStyleSelector.class);
											startActivityForResult(
													i,
													R.string.clock_style_selector_intent_id);
										} else {
											// A built-in style gets the default text as its name
											// rather than null, and its path is cleared.
											prefs.clockStyleName = Params.getStringResourceByName(
													InStyleWidgetPreferences.this,
													"text_default");
											prefs.clockStylePath = null;
										}
										setResult(Activity.RESULT_OK);
									} else {
										setResult(Activity.RESULT_CANCELED);
									}
									return done;
								}
							});

					final Preference addLocation = findPreference("addLocation");
					addLocation
							.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

								public boolean onPreferenceClick(
										Preference preference) {
									// The new location key comes back in onActivityResult under
									// the add_location request code.
									startActivityForResult(new Intent(
											InStyleWidgetPreferences.this,
											AddLocation.class),
											R.string.add_location);
									return true;
								}
							});
					final Preference updateWeather = findPreference("updateWeather");
					// Update weather is offered only when prefs.isPresent(); its click saves,
					// broadcasts UPDATE_WEATHER_EVENT and closes the screen without calling
					// updateWidget directly.
					if (!prefs.isPresent()) {
						updateWeather.setEnabled(false);
					} else {
						updateWeather.setEnabled(true);
						updateWeather
								.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
									public boolean onPreferenceClick(
											Preference preference) {
										prefs.save();
										sendBroadcast(new Intent(
												Params.UPDATE_WEATHER_EVENT));

										finish();
										return true;
									}
								});
					}
					final Preference done = findPreference("done");
					if (prefs.isPresent()) {
						done.setTitle(R.string.click_here_to_update_widget);
					}
					// Routed through onBackPressed so this item saves and redraws the widget
					// exactly as the back key does.
					done.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						public boolean onPreferenceClick(Preference preference) {
							onBackPressed();
							return true;
						}
					});

					weatherIcons = (ListPreference) findPreference("weatherIcons");
					weatherIcons.setValue(prefs.weatherIconsPath);
					if (prefs.weatherIconsName == null) {
						weatherIcons
								.setSummary(getResources().getString(
										R.string.weather_icons_long)
										+ " " + getString(R.string.text_default));
					} else {
						weatherIcons
								.setSummary(getResources().getString(
										R.string.weather_icons_long)
										+ " " + prefs.weatherIconsName);
					}
					weatherIcons
							.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
								public boolean onPreferenceChange(
										Preference preference, Object newValue) {
									boolean done = true;
									// This listener does not check the widget id, and for a
									// non-download choice it saves at once, whereas the other
									// listeners leave saving to back or done.
									if (((String) newValue)
											.equals("download")) {
										Utils.Log(TAG,
												"Download weather icons menu activated");
										Intent i = new Intent(
												InStyleWidgetPreferences.this
														.getBaseContext(),
												WeatherIconsSelector.class);
										startActivityForResult(
												i,
												R.string.weather_icons_selector_intent_id);
									} else {
										prefs.weatherIconsName = Params
												.getStringResourceByName(
														InStyleWidgetPreferences.this,
														"text_default");
										prefs.weatherIconsPath = null;
										prefs.save();
									}
									setResult(Activity.RESULT_OK);
									return done;
								}
							});
				}
			}
		}
	}

	/**
	 * Entries show location names and entry values hold the matching keys; with no stored
	 * locations the list is left unchanged.
	 */
	private void setLocations() {
		if (mainPrefs != null) {
			ListPreference location = (ListPreference) findPreference("location");
			List<String> locationKeys = mainPrefs.getLocationKeys();
			if (locationKeys.size() > 0) {
				location.setEntries(mainPrefs.getLocationNamesArray());
				location.setEntryValues(mainPrefs.getLocationNamesKeysArray());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK answers are handled, so a cancelled selector leaves prefs as the change
		// listener set them; for example, clockStyle stays "download" with the previous name and
		// path.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request codes here are the string resource ids passed to startActivityForResult
			// above.
			case R.string.clock_style_selector_intent_id:
				if (resultCode == RESULT_OK) {
					String styleName = data
							.getStringExtra("soft.wmd.wmdweather.clockStyleName");
					String stylePath = data
							.getStringExtra("soft.wmd.wmdweather.clockStylePath");
					prefs.clockStyleName = styleName;
					prefs.clockStylePath = stylePath;
					clockStyle
							.setSummary(getResources().getString(
									R.string.clock_style_long)
									+ " " + prefs.clockStyleName);
				}
				break;
			case R.string.background_selector_intent_id2:
				if (resultCode == RESULT_OK) {
					String backgroundName = data
							.getStringExtra("soft.wmd.wmdweather.backgroundName");
					String backgroundPath = data
							.getStringExtra("soft.wmd.wmdweather.backgroundPath");
					prefs.backgroundName = backgroundName;
					prefs.backgroundPath = backgroundPath;
					background
							.setSummary(getResources().getString(
									R.string.widget_background_long)
									+ " " + prefs.backgroundName);
				}
				break;
			case R.string.weather_icons_selector_intent_id:
				if (resultCode == RESULT_OK) {
					String styleName = data
							.getStringExtra("soft.wmd.wmdweather.weatherIconsName");
					String stylePath = data
							.getStringExtra("soft.wmd.wmdweather.weatherIconsPath");
					prefs.weatherIconsName = styleName;
					prefs.weatherIconsPath = stylePath;
					// A selector that returns no name shows "none" in the summary.
					if (prefs.weatherIconsName == null) {
						weatherIcons.setSummary(getResources().getString(
								R.string.weather_icons_long)
								+ " " + getString(R.string.none));
					} else {
						weatherIcons.setSummary(getResources().getString(
								R.string.weather_icons_long)
								+ " " + prefs.weatherIconsName);
					}
				}
				break;
			// Requires both RESULT_OK and a non-null "newLocationKey" extra; otherwise the result
			// is set to cancelled on this activity or on its parent.
			case R.string.add_location:
				boolean locationSelected = false;
				try {
					if (resultCode == Activity.RESULT_OK) {
						String newLocationKey = null;

						if (data != null
								&& data.hasExtra("soft.wmd.wmdweather.newLocationKey")) {
							newLocationKey = data
									.getStringExtra("soft.wmd.wmdweather.newLocationKey");
						}

						if (newLocationKey != null) {
							locationSelected = true;

							// The broadcast carries the new key so a weather update can start for
							// that location.
							sendBroadcast(new Intent(
									Params.UPDATE_WEATHER_EVENT)
									.putExtra(
											"soft.wmd.wmdweather.locationKey",
											newLocationKey));
							// The entries are refreshed first so the new key exists among the
							// list's entry values.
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
					if (!locationSelected) {
						if (getParent() == null) {
							setResult(RESULT_CANCELED);
						} else {
							getParent().setResult(RESULT_CANCELED);
						}
					} else {
						// Prefs are saved before relaunching, so the new instance for the same
						// widget id reads the added location; finish then closes this instance.
						prefs.save();
						Intent i = new Intent(this,
								InStyleWidgetPreferences.class);
						i.putExtra("soft.wmd.wmdweather.widgetId", w_id);
						startActivity(i);
						finish();
					}
				} catch (Exception e) {
					Utils.Log(
							TAG,
							"Exception in widget after adding new location",
							e);
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// prefs is null when onCreate returned before loading it, so there is nothing to save.
		if (prefs == null) {
			finish();
			return;
		}
		try {
			// A widget that never received a location falls back to the first stored one, or to an
			// empty key if none exist.
			if (prefs.locationKey == null)
				prefs.locationKey = defaultLocationKey;
			setResult(RESULT_OK);
		} catch (Exception e) {
			// nop
		}
		prefs.save();
		Context context = this;
		// Saved settings are applied right away by redrawing this widget through the provider, and
		// then the screen closes without calling the superclass's back handling.
		InStyleWidgetProvider.updateWidget(context,
				AppWidgetManager.getInstance(context), w_id);
		finish();
	}
}
