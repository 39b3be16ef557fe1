/*
 * Builds and pushes the RemoteViews for a 4x1 home-screen weather widget. Refresh broadcasts and
 * system update callbacks flow through onReceive or onUpdate, and from there updateWidgets and the
 * static updateWidget. updateWidget reads the widget's WidgetPrefs and the cached
 * WmdWeatherDataFields and fills a header with the location plus current or day-forecast text. It
 * then fills up to four slots through setPositionInfo, and each slot shows either the next
 * forecast day of the widget's own location or the weather of another stored location. The
 * forecast day index is passed from slot to slot so that consecutive forecast slots advance day by
 * day, and setWeatherImage attaches a click intent to each icon.
 */
package soft.wmd.wmdweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

public class Seb4x1WeatherWidgetProvider extends AppWidgetProvider {
	private static String TAG = "Seb4x1WeatherWidgetProvider";
	
	/**
	 * Compared with Display.getOrientation(), which returns a Surface rotation constant. Rotation
	 * 0 counts as portrait and 90 as landscape, so 180 and 270 match neither: they get the
	 * 30-character location limit but no truncation of the conditions text.
	 */
	private static int ORIENTATION_PORTRAIT = Surface.ROTATION_0;
	private static int ORIENTATION_LANDSCAPE = Surface.ROTATION_90;
	
	/**
	 * Refreshes one widget whatever location it shows, by passing a null filter key.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		Seb4x1WeatherWidgetProvider.updateWidget(context,
				appWidgetManager,
				appWidgetId,
				null);
	}
	
	/**
	 * Redraws one widget. A non-null locationKey skips the widget unless its configured location
	 * matches, so a location-specific refresh only touches widgets that show that place. Nothing
	 * is pushed unless the prefs, the main prefs, a weather data instance and its data all exist,
	 * and any exception is logged instead of thrown.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String locationKey) {
		int max_len_locationName = 0;
		PendingIntent pending;
		Intent intent;
		WmdWeatherDataFields data = null;
		WmdWeatherData wmd = null;
		String currentTemperature = "";
		String currentConditions = "";
		String currentRealFeel = "";
		Uri p = null;
		
		try {
			if (GenericWidgetPrefs.isPresent(context, appWidgetId)) {
				WidgetPrefs prefs = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_ADVANCED, appWidgetId);
				// Passes when no filter is given or when the filter equals the widget's own
				// location key.
				if (prefs != null && prefs.locationKey != null &&
						(locationKey != null && prefs.locationKey.equals(locationKey) || locationKey == null)) {

					MainPrefs mainPrefs = MainPrefs.getInstance(context);
					if (mainPrefs != null) {
						RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.seb_4x1_weather_widget);

						try {
							if (prefs.background != null) {
								// An empty background string hides the background image, a
								// non-empty one shows the image at backgroundPath, and null leaves
								// the layout's default.
								if (prefs.background.equals("")) {
									updateViews.setViewVisibility(R.id.WidgetBackground, View.GONE);
								} else {
									if (prefs.backgroundPath != null) {
										updateViews.setViewVisibility(R.id.WidgetBackground, View.VISIBLE);
										updateViews.setImageViewUri(R.id.WidgetBackground, Uri.parse(prefs.backgroundPath));
									}
								}
							}
						} catch(Exception e) {
							Utils.Log(TAG, "Exception setting background: " + prefs.backgroundPath, e);
						}
						
						wmd = WmdWeatherData.getInstance(context, prefs.locationKey);
						
						if (wmd != null) {
							data = wmd.getData();
							
							if (data != null) {
								WindowManager dp = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);
								Display d = dp.getDefaultDisplay();
								int orientation = d.getOrientation();
								
								String locationName = data.localCity;
								// Falls back to the name stored in main prefs when the data
								// carries no city.
								if (locationName == null || locationName.length() <= 0)
									locationName = mainPrefs.getLocationName(prefs.locationKey);
								
								// Example: in portrait a 20-character name exceeds 14, so the
								// first 12 characters are kept and "..." is added, giving 15
								// characters; other rotations allow 30.
								max_len_locationName = 30;
								if (orientation == ORIENTATION_PORTRAIT)
									max_len_locationName = 14;
								
								if (locationName != null && locationName.length() > max_len_locationName)
									locationName = locationName.substring(0, max_len_locationName - 2) + "...";
								
								try {
									// Appends an asterisk when this widget shows the main prefs'
									// own location. The check runs after truncation, so the marker
									// is never cut off.
									if (mainPrefs.getMyLocationKey() != Params.INVALID_LOCATION_KEY && prefs.locationKey.equals(mainPrefs.getMyLocationKey()))
										locationName += "*";
								} catch(Exception e) {
									Utils.Log(TAG, "Problem with locationKey or myLocationKey", e);
								}
								
								if (locationName != null) {
									updateViews.setTextViewText(R.id.txtSebWidgetLocation, locationName);
									
									intent = new Intent(context, Seb4x1WeatherWidgetPreferences.class);
									intent.putExtra("soft.wmd.wmdweather.widgetId", appWidgetId);
									// The widget id goes into the data URI because PendingIntents
									// whose intents differ only in extras are treated as the same
									// one; without it, widgets would share one intent and one
									// widget id.
									p = Uri.withAppendedPath(Uri.parse("soft.wmd.wmdweather.widgetId://widget/id/"), String.valueOf(appWidgetId));
									intent.setData(p);
									pending = PendingIntent.getActivity(context,
																		R.string.advanced_weather_widget_configurator_name,
																		intent,
																		0);
									
									updateViews.setOnClickPendingIntent(R.id.txtSebWidgetLocation, pending);
								}
								
								String unitTemp = data.unitTemp;
								// Adds the degree sign only when a unit is present, so "C" becomes
								// "°C".
								if (unitTemp.length() > 0)
									unitTemp = "°" + unitTemp;
								
								// index starts at today's forecast entry and is later advanced by
								// setPositionInfo.
								int index = Utils.getTodaysOffset(data);

								if (index != Utils.INVALID_TODAY_OFFSET) {
									if (index < data.forecast.length) {
										// Live current readings are used only when today is the
										// first forecast entry and the data was updated within the
										// last 4 hours (14,400,000 ms); otherwise today's forecast
										// high/low values are shown.
										if (index == 0 && System.currentTimeMillis() - data.lastUpdated < 14400000L) {
											currentTemperature = String.valueOf(data.currentTemperature);
											currentConditions = data.currentWeatherText;
											currentRealFeel = String.valueOf(data.currentRealFeel);
											
											// In landscape, conditions longer than 20 characters
											// are cut to 18 and "..." is added, so a 25-character
											// text becomes 21 characters.
											if (orientation == ORIENTATION_LANDSCAPE && currentConditions.length() > 20) {
												currentConditions = currentConditions.substring(0, 18) + "...";
											}
											
											updateViews.setTextViewText(R.id.txtSebWidgetCurrentConditions,
													currentConditions);

											// Get the current temperature
											updateViews.setTextViewText(R.id.txtSebWidgetCurrentTemp,
													currentTemperature + unitTemp);
											
											// Get the RealFeel
											updateViews.setTextViewText(R.id.txtSebWidgetRealFeel,
													Params.getStringResourceByName(context, "feels") + " " + currentRealFeel + "°");
										} else {
											// Get the current conditions
											currentConditions = data.forecast[index].getDayTxtShort();
											
											if (orientation == ORIENTATION_LANDSCAPE && currentConditions.length() > 20) {
												currentConditions = currentConditions.substring(0, 18) + "...";
											}
											
											updateViews.setTextViewText(R.id.txtSebWidgetCurrentConditions,
													currentConditions );

											// Get the current temperature
											updateViews.setTextViewText(R.id.txtSebWidgetCurrentTemp,
													data.forecast[index].getDayTempHi() +
													"/" + data.forecast[index].getDayTempLo() + unitTemp);
											
											// Get the RealFeel
											updateViews.setTextViewText(R.id.txtSebWidgetRealFeel,
													Params.getStringResourceByName(context, "feels") + " " + data.forecast[index].getDayRealFeelHi() + "/" + data.forecast[index].getDayRealFeelLo() + "°");
										}
										
										// Each call returns index plus one when it used a forecast
										// day, so slots set to Forecast show consecutive days
										// starting from today's entry. A slot that shows another
										// location returns index unchanged.
										index = setPositionInfo(context, data, prefs.firstPos,
												prefs.locationKey, index, R.id.txtSebWidgetTitle1,
												R.id.txtSebWidgetTemp1, R.id.txtSebWidgetIcon1,
												updateViews, mainPrefs, appWidgetId);

										// Later slots are filled only while index is at most 9,
										// and skipped slots keep the layout's default content.
										if (index <= 9)
											index = setPositionInfo(context, data, prefs.secondPos,
													prefs.locationKey, index, R.id.txtSebWidgetTitle2,
													R.id.txtSebWidgetTemp2, R.id.txtSebWidgetIcon2,
													updateViews, mainPrefs, appWidgetId);

										if (index <= 9)
											index = setPositionInfo(context, data, prefs.thirdPos,
													prefs.locationKey, index,
													R.id.txtSebWidgetTitle3, R.id.txtSebWidgetTemp3,
													R.id.txtSebWidgetIcon3, updateViews, mainPrefs, appWidgetId);

										if (index <= 9)
											setPositionInfo(context, data, prefs.forthPos,
													prefs.locationKey, index,
													R.id.txtSebWidgetTitle4, R.id.txtSebWidgetTemp4,
													R.id.txtSebWidgetIcon4, updateViews, mainPrefs, appWidgetId);
									}
								}
								
								// Reached only when data exists; otherwise the widget keeps its
								// previous views.
								appWidgetManager.updateAppWidget(appWidgetId, updateViews);
							}
						}
					}
				}
			}
		} catch(Exception e){
			Utils.Log(TAG, "Exception when updating the Seb 4x1 Weather widget", e);
		}
	}
	
	/**
	 * Fills one slot's title, temperature and icon, and returns the index for the next slot. A
	 * position of "Forecast", or one that is not a stored location key, shows data.forecast[index]
	 * and advances index. Otherwise the slot shows the other location's current reading (when
	 * today is its first entry) or today's forecast, titled with its city. If that location has no
	 * data or no valid today offset, empty strings are set.
	 */
	private static int setPositionInfo(Context context, WmdWeatherDataFields data, String position,
			String currentLocationKey, int index, int titleViewID, int tempViewID, int iconViewID, RemoteViews updateViews,
			MainPrefs prefs, int appWidgetId) {
		boolean condition = false;
		WmdWeatherDataFields aData;
		String posIcon = "";
		String posTemp = "";
		String posTitle = "";
		int forecastIndex = index;
		
		if (position.equals("Forecast") || !prefs.hasLocationKey(position))
			condition = true;

		if (condition) {
			// Past the end of the forecast array the slot stays blank and index is not advanced.
			if (index < data.forecast.length) {
				posIcon = data.forecast[index].getDayWeatherIcon();
				posTemp = data.forecast[index].getDayTempHi() +
						"/" + data.forecast[index].getDayTempLo() +
						"°" + data.unitTemp;
				posTitle =data.forecast[index].getDayCode();
				
				index += 1;
			}
		} else if ((aData = Seb4x1WeatherWidgetProvider.getWidgetData(context, position)) != null) {
			int offset = Utils.getTodaysOffset(aData);
			
			if (offset != Utils.INVALID_TODAY_OFFSET) {
				if (offset == 0) {
					posIcon = aData.currentWeatherIcon;
					posTemp = aData.currentTemperature + "°" + aData.unitTemp;
				} else {
					posIcon = aData.forecast[offset].getDayWeatherIcon();
					posTemp = aData.forecast[offset].getDayTempHi() + "/" + aData.forecast[offset].getDayTempLo() + "°" + aData.unitTemp;
				}
				
				posTitle = aData.localCity;
				
				// Marks the icon click as carrying no forecast day, and the next line points it at
				// the slot's own location instead of the widget's.
				forecastIndex = WidgetPrefs.INVALID_FORECAST_INDEX;
				currentLocationKey = position;
			}
		}
		
		updateViews.setTextViewText(titleViewID, posTitle);
		updateViews.setTextViewText(tempViewID, posTemp);
		// An empty icon name still reaches setWeatherImage, which skips only null names.
		setWeatherImage(context, updateViews, currentLocationKey, iconViewID, posIcon, forecastIndex, appWidgetId);

		return (index);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		this.onUpdate(context, appWidgetManager, appWidgetIds, null);
	}
	
	/**
	 * Updates each listed widget that has stored prefs. Failures are logged per widget, so one
	 * failing widget does not stop the rest.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String locationKey) {
		int N = 0;
		
		if (appWidgetIds == null || (N = appWidgetIds.length) == 0)
			return;
		
		for (int i = 0; i < N; i++) {
			try {
				if (WidgetPrefs.isPresent(context, appWidgetIds[i])) {
					Seb4x1WeatherWidgetProvider.updateWidget(context, appWidgetManager, appWidgetIds[i], locationKey);
				}
			} catch(Exception e) {
				Utils.Log(TAG, "Seb4x1WeatherWidgetProvider.onUpdate()", e);
			}
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		try {
			WidgetPrefs prefs;
			
			// Removes the stored prefs of each deleted widget before the base class handles the
			// deletion.
			for(int appWidgetId: appWidgetIds) {
				prefs = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_ADVANCED, appWidgetId);
				if (prefs != null)
					prefs.deleteAll();
			}
		} catch (Exception e) {
			Utils.Log(TAG, "Exception in onDeleted()", e);
		}
		
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if(context != null) {
			final AppWidgetManager appWidgetManager;
			ComponentName componentName;
			
			try {
				appWidgetManager = AppWidgetManager.getInstance(context);

				if(intent == null)
					return;
			} catch(Exception e) {
				Utils.Log(TAG, "Error initializing AppWidgetManager.", e);			
				return;
			}

			final String action = intent.getAction();
			
			// A refresh broadcast updates every instance of this provider on a new thread. The
			// optional locationKey extra limits the update to widgets that show that location.
			// Other actions go to the base class, which dispatches them to callbacks such as
			// onUpdate and onDeleted.
			if(action.equals(Params.REFRESH_WIDGET_EVENT)) {
				componentName = new ComponentName(context.getPackageName(), Seb4x1WeatherWidgetProvider.class.getName());
				int[] ids = appWidgetManager.getAppWidgetIds(componentName);
				
				// With no placed widgets there is nothing to redraw.
				if (ids.length == 0) {
					return;
				}

				final AppWidgetManager mgr = appWidgetManager;
				final Context ctx = context;
				final Intent in = intent;

				new Thread(new Runnable() {
				    public void run() {
				        if (action.equals(Params.REFRESH_WIDGET_EVENT)) {
				        	String locationKey = in.getStringExtra("soft.wmd.wmdweather.locationKey");

							updateWidgets(ctx, mgr, locationKey);
						}
				    }
				}).start();
			} else
				super.onReceive(context, intent);
		}
	}

	public void updateWidgets(Context context, AppWidgetManager appWidgetManager) {
		this.updateWidgets(context, appWidgetManager, null);
	}

	public void updateWidgets(Context context, AppWidgetManager appWidgetManager, String locationKey) {
		ComponentName componentName = new ComponentName(context.getPackageName(), Seb4x1WeatherWidgetProvider.class.getName());
		int ids[] = appWidgetManager.getAppWidgetIds(componentName);
		
		// When Params.licenceExpired reports true, no widget is redrawn.
		if(Params.licenceExpired(context))
			return;

		if (ids.length != 0)
			this.onUpdate(context, appWidgetManager, ids, locationKey);
	}
	
	/**
	 * Example: truncate("Amsterdam", 6) keeps 4 characters and adds "..", giving "Amst.."; a
	 * truncated result is exactly length characters long.
	 */
	private static String truncate(String s, int length) {
		if (s.length() > length) {
			return s.substring(0, length - 2) + "..";
		} else {
			return s;
		}
	}
	
	/**
	 * Draws the icon file, prefixed with "i", from the widget's icon path and attaches a click
	 * PendingIntent. The forecast image view opens this widget's preferences. Other views open the
	 * main activity, carrying the location key and, except for R.id.WidgetImg, the forecast index.
	 * Each extra is also written into the data URI, and the last setData call wins. A view id of
	 * -1 or a null icon name leaves the view unchanged.
	 */
	private static void setWeatherImage(Context context, RemoteViews updateViews, String locationKey, int imageViewId, String iconFilename, int forecastIndex, int appWidgetId) {
		Intent intent;
		PendingIntent pending;
		WidgetPrefs prefs;

		try {
			if (imageViewId != -1 && iconFilename != null) {
				prefs = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_ADVANCED, appWidgetId);
				
				if (prefs != null) {
					Utils.setImage(context, updateViews, imageViewId, prefs.weatherIconsPath, "i" + iconFilename);

					if (imageViewId == R.id.WidgetImgForecast) {
						intent = new Intent(context, Seb4x1WeatherWidgetPreferences.class);
						intent.putExtra("soft.wmd.wmdweather.widgetId", appWidgetId);

						Uri data = Uri.withAppendedPath(
								Uri.parse("soft.wmd.wmdweather.widgetId://widget/id/"), String.valueOf(appWidgetId));
						intent.setData(data);
					} else {
						intent = new Intent(context, WmdWeather.class);

						if (locationKey != null) {
							intent.putExtra("soft.wmd.wmdweather.newLocationKey", locationKey);
							Uri data = Uri.withAppendedPath(
									Uri.parse("soft.wmd.wmdweather.newLocationKey://location/key/"), locationKey);
							intent.setData(data);
						}
						
						if (imageViewId != R.id.WidgetImg && forecastIndex != WidgetPrefs.INVALID_FORECAST_INDEX) {
							intent.putExtra("soft.wmd.wmdweather.forecastId", forecastIndex);
							Uri data = Uri.withAppendedPath(
									Uri.parse("soft.wmd.wmdweather.forecastId://location/key/" + locationKey + "/forecastId/"), String.valueOf(forecastIndex));
							intent.setData(data);
						}
					}
					// Every click intent uses the same request code, so only the differing data
					// URIs keep these PendingIntents apart.
					pending = PendingIntent.getActivity(context, 
							R.string.advanced_weather_widget_configurator_name, intent, 0);
					
					updateViews.setOnClickPendingIntent(imageViewId, pending);
				}
			}
		} catch(Exception e) {
			Utils.Log(TAG, "Exception in setWeatherImage()", e);
		}
	}
	
	// Returns weather data for specified locationKey
	public static WmdWeatherDataFields getWidgetData(Context context, String locationKey) {
		MainPrefs prefs;
		WmdWeatherDataFields data = null;
		WmdWeatherData wmd = null;
		Intent intentAddLocation;
		PendingIntent pendingIntent;
		
		if ((prefs = MainPrefs.getInstance(context)) != null) {
			// An empty key launches the main activity through a PendingIntent so that a location
			// can be added, and null is returned. Otherwise the cached data for the key is
			// returned, or null when no instance or no MainPrefs exists.
			if (locationKey.length() <= 0) {
				intentAddLocation = new Intent(context, WmdWeather.class);
				pendingIntent = PendingIntent.getActivity(context, 0,
						intentAddLocation, 0);
				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					Utils.Log(TAG, "Exception in getWidgetData()", e);
				}
			} else {
				wmd = WmdWeatherData.getInstance(context, locationKey);
				if (wmd !=null)
					data = wmd.getData();
			}
		}
		return data;
	}
}
