/*
 * Builds and refreshes home-screen widgets that combine an image-based digital clock with the
 * weather for one saved location. System callbacks and the app's own broadcasts reach onUpdate or
 * onReceive, which walk the widget ids and call updateWidget for each. updateWidget reads the
 * widget's WidgetPrefs and the app's MainPrefs, loads the cached weather for the widget's
 * location, and fills city, temperatures, icons and the last-update text. It then has
 * updateWidgetClock draw into the same RemoteViews and pushes everything with one updateAppWidget
 * call. updateClock runs updateWidgetClock alone, which builds and pushes its own views, and
 * deleting a widget erases its stored preferences.
 */
package soft.wmd.wmdweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ClockWidgetProvider extends AppWidgetProvider {
	
	/**
	 * Tag passed to Utils.Log for every message logged here.
	 */
	private static String TAG = "ClockWidgetProvider";
	
	/**
	 * A null locationKey means no location filter, so the widget is redrawn whatever location it
	 * shows.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int widgetId) {
		updateWidget(context, appWidgetManager, widgetId, null);	
	}
	
	/**
	 * Redraws one widget only when its prefs exist, name a location and report present, and
	 * locationKey is null or equals that location; a refresh for one location therefore skips
	 * widgets showing other locations. Any exception is logged and nothing is pushed, so the
	 * widget keeps its last content.
	 */
	@SuppressWarnings("deprecation")
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int widgetId, String locationKey) {
		try {
			WidgetPrefs prefs = WidgetPrefs.getInstance(context,
					WidgetPrefs.TYPE_CLOCK, widgetId);
			if ((prefs != null)
					&& (prefs.locationKey != null)
					&& prefs.isPresent()
					&& ((locationKey == null) || prefs.locationKey
							.equals(locationKey))) {

				MainPrefs mp = MainPrefs.getInstance(context);

				if (mp != null) {
					// Get the layout for the App Widget
					RemoteViews remoteViews = new RemoteViews(
							context.getPackageName(),
							R.layout.weather_clock_widget);

					try {
						// A null background leaves the view untouched, an empty string hides it,
						// and any other value loads the image from backgroundPath when that is
						// set. Errors are only logged so the rest of the widget still draws.
						if (prefs.background != null) {
							if (prefs.background.equals("")) {
								remoteViews.setViewVisibility(R.id.WidgetBackground,
										View.GONE);
							} else if (prefs.backgroundPath != null) {
                                remoteViews.setViewVisibility(R.id.WidgetBackground,
                                        View.VISIBLE);
								remoteViews.setImageViewUri(R.id.WidgetBackground,
										Uri.parse(prefs.backgroundPath));
							}
						}
					} catch(Exception e) {
						Utils.Log(TAG, "Exception setting background: " 
								+ prefs.backgroundPath, e);

					}
					
					WmdWeatherData wmdWeatherData = WmdWeatherData
							.getInstance(context, prefs.locationKey);

					if (wmdWeatherData != null) {
						WmdWeatherDataFields data = wmdWeatherData.getData();
						if (data != null) {
							
							// Copied before the clock is drawn because updateWidgetClock formats
							// location time from timezoneId in the WidgetPrefs it fetches itself.
							prefs.timezoneId = data.timezoneId;

							// Passing remoteViews makes updateWidgetClock only fill the views; the
							// single updateAppWidget call below sends clock and weather together.
							updateWidgetClock(
									context,
									appWidgetManager,
									widgetId,
									remoteViews);
							
							String cityName = data.localCity;
							// Falls back to the location name stored in MainPrefs when the weather
							// data carries no city.
							if ((cityName == null) || (cityName.length() <= 0)) {
								cityName = mp.getLocationName(prefs.locationKey);
							}

							String myLocationKey = mp.getMyLocationKey();

							// Trim location name
							if ((cityName != null)&&(cityName.length()>15)) {
								cityName = cityName.substring(0, 12) + "..";
							}
							// Add * symbol for my location widgets
							if ((myLocationKey != Params.INVALID_LOCATION_KEY)
									&& (prefs.locationKey.equals(myLocationKey))) {
								cityName += "*";
							}
							remoteViews.setTextViewText(R.id.WidgetTxtCity,
									cityName);


							String unitStr = data.unitTemp;
							// Prefixes the degree sign, so "C" becomes "°C"; an empty unit stays
							// empty and temperatures then show no unit.
							if (unitStr.length() > 0) {
								unitStr = "\u00B0"
										+ unitStr;
							}

							// Position of today in data.forecast. With an invalid offset every
							// temperature, icon and forecast update is skipped, but the
							// last-update text and the push below still happen.
							int index = Utils.getTodaysOffset(data);

							if (index != Utils.INVALID_TODAY_OFFSET) {
								
								remoteViews
								.setTextViewText(
										R.id.ClockWidgetTxtHiLo,
										"H: "
												+ data.forecast[index]
														.getDayTempHi()
												+ "\u00B0"
												+ "\n" 
												+ "L: "
												+ data.forecast[index]
														.getDayTempLo()
												+ "\u00B0");								
								
								
								String weatherText = "";
								String realFeel = "";

								long diff = System.currentTimeMillis()
										- data.lastUpdated;

								// Live conditions are shown only when today is the first forecast
								// entry and the data is under four hours old (4*60*60*1000 =
								// 14,400,000 ms). Otherwise the day's high and low are shown, such
								// as "25/14°C", and the feels-like text stays empty.
								if ((index == 0)
										&& (diff < (4 * 60 * 60 * 1000))) {
									weatherText = String
											.valueOf(data.currentTemperature)
											+ unitStr;
									
									realFeel = " "
											+ Params.getStringResourceByName(
													context, "feels") + " " 
											+ data.currentRealFeel
											+ unitStr;
								} else {
									weatherText = String
											.valueOf(data.forecast[index]
													.getDayTempHi())
											+ "/"
											+ String.valueOf(data.forecast[index]
													.getDayTempLo()) + unitStr;
								}


								remoteViews.setTextViewText(R.id.WidgetTxtTemp,
										weatherText);

								// Set even when empty, so in the high/low case the feels-like view
								// shows nothing.
								remoteViews
										.setTextViewText(
												R.id.WidgetTxtRealFeel,
												realFeel);

								// Today at index 0 uses the current-conditions icon, even when the
								// data is too old for live temperatures; later days use that day's
								// forecast icon.
								String weatherIcon = data.currentWeatherIcon;
								if (index > 0) {
									weatherIcon = data.forecast[index]
											.getDayWeatherIcon();
								}
								
								// The image is looked up by the name "i" plus the icon code inside
								// weatherIconsPath.
								Utils.setImage(context, remoteViews, R.id.WidgetImg, 
										prefs.weatherIconsPath, "i" + weatherIcon);
								
								Intent intent = new Intent(context, WmdWeather.class);
					            intent.putExtra("soft.wmd.wmdweather.newLocationKey", prefs.locationKey);  
					            // PendingIntents are matched on the intent's data but not its
					            // extras, so a data URI per location keeps widgets for different
					            // locations from sharing one PendingIntent and its location extra
					            // under the same request code.
					            Uri uri = Uri.withAppendedPath(
				        			Uri.parse("wmdweather://location/key/"), prefs.locationKey);
					    		intent.setData(uri);
					            PendingIntent pendingIntent = PendingIntent.getActivity(context, 
					            		R.string.clock_weather_widget_provider_intent_id, intent, 0);
					            remoteViews.setOnClickPendingIntent(R.id.WidgetImg, pendingIntent);

								// Moves to the next day. Its tile is drawn only while the new
								// index is below 9; today at 8 gives 9, and the tile is left
								// unset.
								index++;
								if (index < 9) {
									Utils.setImage(context, remoteViews, R.id.WidgetImgForecast, 
											prefs.weatherIconsPath, "i" + data.forecast[index]
																			.getDayWeatherIcon());

									intent = new Intent(context, WmdWeather.class);
									intent.putExtra("soft.wmd.wmdweather.widgetId", widgetId); 
									intent.putExtra("soft.wmd.wmdweather.newLocationKey", prefs.locationKey);
									uri = Uri.withAppendedPath(
								        Uri.parse("wmdweather://widget/id/"), String.valueOf(widgetId));
									intent.setData(uri);
									intent.putExtra("soft.wmd.wmdweather.forecastId", index);
									uri = Uri.withAppendedPath(
									      Uri.withAppendedPath(uri, prefs.locationKey), String.valueOf(index));
									intent.setData(uri);

									pendingIntent = PendingIntent
											.getActivity(
													context,
													R.string.clock_weather_widget_provider_intent_id,
													intent, 0);

									remoteViews
											.setOnClickPendingIntent(
													R.id.WidgetImgForecast,
													pendingIntent);

									remoteViews
											.setTextViewText(
													R.id.WidgetTxtForecastTemp,
													String.valueOf(data.forecast[index].getDayTempHi())
														+ "/"
														+ String.valueOf(data.forecast[index]
															   .getDayTempLo()) + unitStr);
								}
							}
							
			                // Shows the age of the data as h:mm. For example 3,900 seconds gives
			                // hrs 1 and min (3900-3600)/60 = 5, so "1:05". Hours are not wrapped,
			                // so 30 hours shows "30:00".
			                if (prefs.showLastUpdateTime) {
			                	long diffSeconds = (System.currentTimeMillis() 
			                			- data.lastUpdated)/1000;
			                	long hrs = diffSeconds/3600;
			                	long min = (diffSeconds-(3600*hrs))/60;
			                	String txt = String.valueOf(hrs) + ":";
			                	if (min < 10) {
			                		txt += "0" + String.valueOf(min);
			                	} else {
			                		txt += String.valueOf(min);
			                	}
			                	remoteViews.setViewVisibility(R.id.WidgetTxtLastUpdated, 
			                			View.VISIBLE);
			                	remoteViews.setTextViewText(R.id.WidgetTxtLastUpdated, txt);
			                } else {
			                	remoteViews.setViewVisibility(R.id.WidgetTxtLastUpdated, 
			                			View.GONE);
			                }

							// Sends the views filled here and in updateWidgetClock in one call.
							appWidgetManager.updateAppWidget(
									widgetId,
									remoteViews);

						}
					}
				}
			}
		} catch (Exception ee) {
			// Any failure above leaves the widget as it was, and it is only logged.
			Utils.Log(TAG, "Exception in updateWidget", ee);
		}
	}

	/**
	 * With null views, updateWidgetClock builds its own RemoteViews and pushes them itself.
	 */
	public static void updateWidgetClock(Context context, AppWidgetManager appWidgetManager,
            int widgetId) {
		updateWidgetClock(context, appWidgetManager, widgetId, null);
	}

	/**
	 * Draws the time as digit images, the alarm or date line, the am/pm image and the click
	 * targets. When given views it only fills them and the caller pushes them; when given null it
	 * creates views and pushes them at the end. Nothing happens unless the widget's prefs exist
	 * and report present.
	 */
	public static void updateWidgetClock(Context context, AppWidgetManager appWidgetManager,
            int widgetId, RemoteViews remoteViews) {
		
		WidgetPrefs prefs = WidgetPrefs.getInstance(context, 
					WidgetPrefs.TYPE_CLOCK, widgetId);

		if (prefs != null) {
			if (prefs.isPresent()) {

				Date now = new Date();
				
				boolean updateAppWidget = false;
				if (remoteViews == null) {
					remoteViews = new RemoteViews(
							context.getPackageName(), R.layout.weather_clock_widget);
					updateAppWidget = true;
				}

				// Set Alarm Text
				String alarm = "";
				try {
					// Reads the next-alarm text from the system setting and shows "no_alarm" when
					// it is null or empty. The alarm icon is looked up by name at runtime, and any
					// exception hides it.
					if (prefs.showNextAlarm) {
						alarm = Settings.System.getString(
								context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
						if (alarm == null || alarm.length() <= 0) {
							alarm = Params.getStringResourceByName(context, "no_alarm");
						} else {
							alarm = Utils.formatNextAlarm(alarm);
						}
						int rid = context.getResources().getIdentifier((
								context.getPackageName() + ":drawable/alarm"), null, null);
						remoteViews.setImageViewResource(R.id.ImageView01, rid);
						remoteViews.setViewVisibility(R.id.ImageView01, View.VISIBLE);
					} else {
						remoteViews.setViewVisibility(R.id.ImageView01, View.GONE);
					}
				} catch(Exception e) {
					remoteViews.setViewVisibility(R.id.ImageView01, View.GONE);
				}
				
				// Written before the date is built, because the same alarm variable is reused
				// below for the date text.
				remoteViews
						.setTextViewText(R.id.WeatherClockNextAlarm, alarm);

				// java.sql.Time extends Date, so it formats the same instant as now.
				Time sqlNow = new Time(now.getTime());
				String txt = "";
				
				SimpleDateFormat dft;
				// The pattern follows the device's 24-hour setting and the leading-zero pref. At
				// 21:05 the four cases give "21:05", "21:05", "09:05 pm" and "9:05 pm" after
				// lowercasing. Markers that do not contain am or pm leave the am/pm image hidden.
				if (DateFormat.is24HourFormat(context)) {
					if (prefs.showHourLeadingZero) {
						dft = new SimpleDateFormat("HH:mm");
					} else	{
						dft = new SimpleDateFormat("H:mm");
					}
				} else {
					if (prefs.showHourLeadingZero) {
						dft = new SimpleDateFormat("hh:mm aa");
					} else	{
						dft = new SimpleDateFormat("h:mm aa");
					}
				}

				try {
					// Formats the time and date in the location's zone. The date uses the MEDIUM
					// style when the alarm is also shown and LONG otherwise. An unknown zone id
					// gives GMT, and any exception falls back to the device zone in the catch
					// block.
					if (prefs.useLocationTime) {
						dft.setTimeZone(TimeZone.getTimeZone(prefs.timezoneId));
						txt = dft.format(sqlNow).toLowerCase();
						if (prefs.showDate) {
							if (prefs.showNextAlarm) {
								java.text.DateFormat dt = java.text.DateFormat
										.getDateInstance(java.text.DateFormat.MEDIUM);
								dt.setTimeZone(TimeZone.getTimeZone(prefs.timezoneId));
								alarm = dt.format(sqlNow);
							} else {
								java.text.DateFormat dt = java.text.DateFormat
										.getDateInstance(java.text.DateFormat.LONG);
								dt.setTimeZone(TimeZone.getTimeZone(prefs.timezoneId));
								alarm = dt.format(sqlNow);
							}
						}
					} else {
						// Uses the device's default zone when location time is off.
						txt = dft.format(now).toLowerCase();
						if (prefs.showDate) {
							if (prefs.showNextAlarm) {
								alarm = java.text.DateFormat.getDateInstance(
										java.text.DateFormat.MEDIUM).format(now);
							} else {
								alarm = java.text.DateFormat.getDateInstance(
										java.text.DateFormat.LONG).format(now);
							}
						}
					}
				} catch (Exception e) {
					txt = dft.format(now).toLowerCase();
					if (prefs.showDate) {
						if (prefs.showNextAlarm) {
							alarm = java.text.DateFormat.getDateInstance(
									java.text.DateFormat.MEDIUM).format(now);
						} else {
							alarm = java.text.DateFormat.getDateInstance(
									java.text.DateFormat.LONG).format(now);
						}
					}
				}

				// Set Date Text
				if (prefs.showDate) {
					remoteViews.setTextViewText(
							R.id.WeatherClockWidgetTxtDate, alarm);
					remoteViews.setViewVisibility(
							R.id.WeatherClockWidgetTxtDate, View.VISIBLE);
				} else {
					remoteViews.setViewVisibility(
							R.id.WeatherClockWidgetTxtDate, View.GONE);
				}

				// "9:05 pm" splits into "9" and "05 pm". The hour gives digit0_inv and digit9, and
				// the first two characters of the minute part give digit0 and digit5.
				String separator = ":";
				String []arTime;

				arTime = txt.split(separator);
				if (arTime.length <1) {
					separator = ".";
					arTime = txt.split(separator);
				}

				// With fewer than two parts no digits, am/pm image or click targets are set.
				if (arTime.length > 1 ) {
					String hour = arTime[0];
					String min = arTime[1];
					String hour1 = "";
					String hour2 = "";
					String min1 = "";
					String min2 = "";
					String amPm = "";

					if (txt.contains("pm")) {
						amPm = "p";
					} else if (txt.contains("am")){
						amPm = "a";
					}
					if (hour.length() > 1) {
						hour1 = "digit" + hour.charAt(0);
						hour2 = "digit" + hour.charAt(1);
					} else {
						hour1 = "digit0_inv";
						hour2 = "digit" + hour.charAt(0);
					}
					if (min.length() > 1) {
						min1 = "digit" + min.charAt(0);
						min2 = "digit" + min.charAt(1);
					}

					// The digit, separator, am and pm images are all looked up by name in
					// clockStylePath.
					String path = prefs.get("clockStylePath", null);

					Utils.setImage(context, remoteViews, 
							R.id.WidgetDigit1, path, hour1);
					
					Utils.setImage(context, remoteViews, 
							R.id.WidgetDigit2, path, hour2);
					
					Utils.setImage(context, remoteViews, 
							R.id.WidgetDigit3, path, min1);
					
					Utils.setImage(context, remoteViews, 
							R.id.WidgetDigit4, path, min2);

					Utils.setImage(context, remoteViews, 
							R.id.WidgetDigitSep, path, "digitsep");

					if (amPm.length() == 0) {
						remoteViews.setViewVisibility(R.id.WidgetDigitAmPm, View.GONE);
					} else if (amPm.equals("p")) {
						Utils.setImage(context, remoteViews, 
								R.id.WidgetDigitAmPm, path, "digitpm");
						remoteViews.setViewVisibility(R.id.WidgetDigitAmPm, View.VISIBLE);
					} else {
						Utils.setImage(context, remoteViews, 
								R.id.WidgetDigitAmPm, path, "digitam");
						remoteViews.setViewVisibility(R.id.WidgetDigitAmPm, View.VISIBLE);
					}

					//Set clock action
					String actionName = prefs.get("clockActionName", null);
					String actionPackage = prefs.get("clockActionPackage", null);
					if ((actionName != null) && (actionPackage != null)) {
						Intent callAlarmIntent = new Intent();
					    callAlarmIntent.setComponent(
					    		new ComponentName(actionPackage, actionName));
					    PendingIntent pendingIntent = PendingIntent.getActivity(
					    		context, 0, callAlarmIntent, 0);
					    remoteViews.setOnClickPendingIntent(R.id.WidgetDigit3, pendingIntent);
					    remoteViews.setOnClickPendingIntent(R.id.WidgetDigit4, pendingIntent);
					}

					// Tapping either hour digit opens this widget's preferences; the per-widget
					// URI keeps each widget's PendingIntent and widgetId extra separate.
					Intent intentClockWeatherWidgetPreferences = new Intent(
							context,
							ClockWidgetPreferences.class);
	        		intentClockWeatherWidgetPreferences.putExtra("soft.wmd.wmdweather.widgetId", widgetId);  
	        		Uri uri = Uri.withAppendedPath(
	        		        Uri.parse("wmdweather://widget/id/"), String.valueOf(widgetId));
	        		intentClockWeatherWidgetPreferences.setData(uri);
					PendingIntent pendingIntent = PendingIntent
							.getActivity(
									context,
									R.string.clock_weather_widget_provider_intent_id,
									intentClockWeatherWidgetPreferences,
									0);
					remoteViews.setOnClickPendingIntent(
							R.id.WidgetDigit1, pendingIntent);
								remoteViews.setOnClickPendingIntent(
										R.id.WidgetDigit2, pendingIntent);
				}
				
				// Pushes only views created here; views passed in are pushed by the caller.
				if (updateAppWidget) {
				    appWidgetManager.updateAppWidget(widgetId, remoteViews);
				}
			}
		}
	}

	/**
	 * System update callback: every listed widget is redrawn with no location filter.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] widgetIds) {
		onUpdate(context, appWidgetManager,	widgetIds, null);		
	}
	
	/**
	 * Ids without stored prefs are skipped. An exception on one widget is logged and the loop goes
	 * on to the next.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] widgetIds, String locationKey) {

		int N = widgetIds.length;
		for (int i = 0; i < N; i++) {
			try {
				if (WidgetPrefs.isPresent(context, widgetIds[i])) {
					updateWidget(context, appWidgetManager, widgetIds[i], locationKey);
				}
			} catch(Exception e) {
				Utils.Log(TAG, "Exception when updating widget.", e);
			}
		}
	}

	@Override
	public void onEnabled(Context context) {
		// Marks this provider component enabled without killing the app process.
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(
				new ComponentName(context.getPackageName(), 
						ClockWidgetProvider.class.getName()),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
				PackageManager.DONT_KILL_APP);
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Erases the stored prefs of each deleted widget. The first exception stops the cleanup of
		// the remaining ids, but the superclass is still called.
		for (int appWidgetId : appWidgetIds) {
			try {
				WidgetPrefs prefs = WidgetPrefs.getInstance(context, 
						WidgetPrefs.TYPE_CLOCK, appWidgetId);
				if (prefs != null) {
					prefs.deleteAll();
				}
			} catch(Exception e) {
				Utils.Log(TAG, "Exception in onDeleted()", e);
				break;
			}
		}
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * The two app-specific actions are handled here; every other action goes to
	 * AppWidgetProvider's own dispatch, which reaches onUpdate, onDeleted and the other callbacks.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (context != null) {

			AppWidgetManager appWidgetManager;

			try {
				appWidgetManager = AppWidgetManager.getInstance(context);
			} catch(Exception e) {
				Utils.Log(TAG, "Error initializing AppWidgetManager.", e);
				return;
			}

			if (intent == null) {
				return;
			}
			
			if (intent.getAction().equals(Params.REFRESH_WIDGET_EVENT)
					|| intent.getAction().equals(Params.CLOCK_UPDATED_EVENT)) {
				final int N;
				int[] appWidgetIds;
				ComponentName thisWidget = new ComponentName(context.getPackageName(), 
						ClockWidgetProvider.class.getName());
				final AppWidgetManager mgr = appWidgetManager;
				appWidgetIds = mgr.getAppWidgetIds(thisWidget);
				N = appWidgetIds.length;
				// The updates run on a new thread, and only when at least one widget of this
				// provider exists.
				if(N != 0) {
					final String action = intent.getAction(); 
					final Context ctx = context;
					final Intent in = intent;
					Thread t = new Thread(new Runnable() {
		            	public void run() {
		        			Utils.Log(TAG, "Widget intent action received: " 
		        					+ action);
		        			// A clock event redraws every widget in full. A refresh event limits
		        			// the redraw to the location key in the extra, and a missing extra
		        			// redraws all of them.
		        			if (action.equals(Params.CLOCK_UPDATED_EVENT)) {
				        		updateWidgets(ctx, mgr);
				        	} else if(action.equals(Params.REFRESH_WIDGET_EVENT)) {
				        		String locationKey = in.getStringExtra(
				        				"soft.wmd.wmdweather.locationKey");
				        		updateWidgets(ctx, mgr, locationKey);
				        	}
		            	}
		            });
		            t.start();
				}
			} else {
				super.onReceive(context, intent);
			}
		}
	}

	/** 
	 * Refreshes the clock of every clock widget.
	 * 
	 * @param context
	 * @param appWidgetManager
	 */	
	public void updateClock(Context context, AppWidgetManager appWidgetManager) {
		// Each id is checked with GenericWidgetPrefs.isPresent before its clock is redrawn and
		// pushed; errors are logged per widget.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				context.getPackageName(), ClockWidgetProvider.class.getName()));
		updateClock(context, appWidgetManager, appWidgetIds);
	}

	public void updateClock(Context context, AppWidgetManager appWidgetManager,
			int []appWidgetIds) {

		int N = appWidgetIds.length;
		if(N != 0) {
			for (int i = 0; i < N; i++) {
				try {
					if (GenericWidgetPrefs.isPresent(context, appWidgetIds[i])) {
						updateWidgetClock(
								context,
								appWidgetManager,
								appWidgetIds[i]);
					}
				} catch(Exception e) {
					Utils.Log(TAG, "Exception updating widget clock", e);
				}
			}
		}
	}
	
	public void updateWidgets(Context context, 
			AppWidgetManager appWidgetManager) {
		updateWidgets(context, appWidgetManager, null);
	}
	
	public void updateWidgets(Context context, 
			AppWidgetManager appWidgetManager, String locationKey) {
		// Once the licence check reports expiry nothing is redrawn, and widgets keep their last
		// content.
		if (Params.licenceExpired(context))	{
			return;
		}
		
		int[] appWidgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context
						.getPackageName(), ClockWidgetProvider.class
						.getName()));

		int N = appWidgetIds.length;
		if(N != 0) {
			onUpdate(context, appWidgetManager, appWidgetIds, locationKey);
		}
	}

	/**
	 * An empty key starts the main activity through a PendingIntent and returns null. Otherwise it
	 * returns the cached data for the location, or null when none is loaded or MainPrefs is
	 * unavailable.
	 */
	public WmdWeatherDataFields getWidgetData(Context context, 
			String locationKey) {
		MainPrefs mainPrefs = MainPrefs.getInstance(context);
		WmdWeatherDataFields data = null;
		if (mainPrefs != null) {
			if(locationKey.length() <= 0) {
				Intent intentAddLocation = new Intent(context, WmdWeather.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, 
						intentAddLocation, 0);
				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					Utils.Log(TAG, "Exception in getWidgetData()", e);
				}
			} else {
				WmdWeatherData wmdWeatherData = WmdWeatherData.getInstance(context, locationKey);
				if (wmdWeatherData != null) {
					data = wmdWeatherData.getData();
				}
			}

		}
		return data;
	}
}
