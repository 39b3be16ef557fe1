/*
 * Draws an Android home-screen widget that pairs an image-digit clock with weather for one saved
 * location and four extra slots. Each slot shows either the next forecast day or another saved
 * location's conditions and local time. onReceive handles the refresh and clock broadcasts on a
 * new thread and routes them to updateWidgets, which redraws every widget of this provider,
 * optionally only those showing one location. updateWidget builds one RemoteViews, has
 * updateWidgetClock draw into it, fills the slots through setPositionInfo while carrying a
 * forecast index along, and pushes it once. Per-widget settings live in WidgetPrefs, and onDeleted
 * removes them.
 */
package soft.wmd.wmdweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The drawing methods are static; the broadcast and batch entry points are instance methods that
 * look up this provider's widget ids.
 */
public class AdvancedWeatherWidgetProvider extends AppWidgetProvider {
	/**
	 * Log tag passed to every Utils.Log call in this class.
	 */
	private static String TAG = "AdvancedWeatherWidgetProvider";

	/**
	 * A null key turns off the location filter, so the widget is redrawn whatever location it
	 * shows.
	 */
	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int widgetId) {
		updateWidget(context, appWidgetManager, widgetId, null);
	}

	/**
	 * Rebuilds the whole widget and pushes it; when locationKey is non-null, a widget showing a
	 * different location returns untouched. Any exception is logged, and the widget keeps whatever
	 * it showed before.
	 */
	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int widgetId, String locationKey) {
		try {

			if (GenericWidgetPrefs.isPresent(context, widgetId)) {
				
				WidgetPrefs prefs = WidgetPrefs.getInstance(context, 
						WidgetPrefs.TYPE_ADVANCED, widgetId);
				// A widget with no saved location has nothing to draw.
				if (prefs == null || prefs.locationKey == null) {
					return;
				}
				
				if (locationKey != null) {
					if (!prefs.locationKey.equals(locationKey)) {
						return;
					}
				}

				// Needed both for the fallback location name and, in setPositionInfo, to tell
				// whether a slot key is a known location.
				MainPrefs mainPrefs = MainPrefs.getInstance(context);
				if (mainPrefs == null) {
					return;
				}
				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.advanced_weather_widget);
				
				// A failure here only logs, so the weather part is still drawn.
				try {
					if (prefs.background != null) {
						// An empty background name hides the image; a non-empty name with no path
						// leaves the view as the layout sets it.
						if (prefs.background.equals("")) {
							//no background image
							views.setViewVisibility(R.id.WidgetBackground, View.GONE);
						} else if (prefs.backgroundPath != null) {
							views.setViewVisibility(R.id.WidgetBackground, View.VISIBLE);
							views.setImageViewUri(R.id.WidgetBackground, Uri.parse(prefs.backgroundPath));
						}
					}
				} catch (Exception e) {
					Utils.Log(TAG, "Exception setting background: " + prefs.backgroundPath, e);
				}
				// If either the data object or its fields are null, nothing is pushed and the
				// widget keeps its old content.
				WmdWeatherData wmd = WmdWeatherData.getInstance(context, 
						prefs.locationKey);
				if (wmd != null) {
					WmdWeatherDataFields data = wmd.getData();
					if (data != null) {

						// Must come before the clock is drawn, because updateWidgetClock formats
						// the time from prefs.timezoneId when useLocationTime is set.
						prefs.timezoneId = data.timezoneId;

						// Passing views makes the clock draw into this same RemoteViews without
						// pushing it; the single updateAppWidget at the end sends both.
						updateWidgetClock(context, appWidgetManager, widgetId,
								views);

						// The city reported with the weather data wins; the name stored in the
						// main prefs is the fallback.
						String locName = "";
						if (data.localCity != null && data.localCity.length() > 0) {
							locName = data.localCity;
						} else {
							locName = mainPrefs.getLocationName(prefs.locationKey);
						}
						String myLocationKey = mainPrefs.getMyLocationKey();

						String text = "";
						// Names longer than 15 characters are cut to 12 plus "..", so a
						// 20-character name shows as 14 characters.
						if (locName != null && locName.length() > 15) {
							text = locName.substring(0, 12) + "..";
						} else {
							text = locName;
						}
						// The trailing star marks the location the app holds as the device's own.
						if (myLocationKey != Params.INVALID_LOCATION_KEY
								&& prefs.locationKey.equals(myLocationKey)) {
							text += "*";
						}

						views.setTextViewText(R.id.WidgetTxtCity, text);

						views.setViewVisibility(R.id.linearLayoutNoData,
								View.GONE);

						// The degree sign is added only when a unit exists, e.g. "C" becomes "°C",
						// so an empty unit leaves no stray sign.
						String unitTemp = data.unitTemp;
						if (unitTemp.length() > 0) {
							unitTemp = "\u00B0" + unitTemp;
						}

						// When no entry for today is found, the hi/lo text, main icon and all four
						// slots are left as the fresh layout defines them.
						int i = Utils.getTodaysOffset(data);
						if (i != Utils.INVALID_TODAY_OFFSET) {
							views.setTextViewText(
									R.id.AdvancedWidgetTxtHiLo,
									"H: " + data.forecast[i].getDayTempHi() + "\u00B0"
											+ "\nL: " + data.forecast[i].getDayTempLo()
											+ "\u00B0");

							long elapsedTime = System.currentTimeMillis()
									- data.lastUpdated;

							String temp = "";
							String realFeel = "";
							String weather_icon = "";
							// Current readings are used only when today is the first forecast
							// entry and the data is under 4 hours (14,400,000 ms) old; otherwise
							// temperature and feels-like stay blank and today's forecast icon is
							// shown.
							if (i == 0 && elapsedTime < 4 * 3600 * 1000) {
								// current conditions are recent enough to be shown for today
								temp = data.currentTemperature + unitTemp;
								realFeel = " "
										+ Params.getStringResourceByName(context,
												"feels")
										+ " " + data.currentRealFeel + "\u00B0";
								weather_icon = data.currentWeatherIcon;
							} else {
								weather_icon = data.forecast[i].getDayWeatherIcon();
							}

							views.setTextViewText(R.id.WidgetTxtTemp, temp);
							views.setTextViewText(R.id.WidgetTxtRealFeel,
									realFeel);

							// The invalid forecast index means a tap on the main icon opens the
							// app without selecting a forecast day.
							setWeatherImage(context, views, prefs.locationKey, 
									R.id.WidgetImg, weather_icon, 
									WidgetPrefs.INVALID_FORECAST_INDEX,
									widgetId);

							// Fill the four position slots, starting after today
							i++;

							boolean show_hour_leading_zero = prefs.showHourLeadingZero;

							// process forecasted times (if any)
							if (i <= 9) {
								// Each call returns the index for the next slot: a forecast slot
								// uses up one day, a location slot does not. With today at 0 and
								// slots Forecast, a city, Forecast, Forecast, the days shown are
								// 1, 2 and 3. Once the index passes 9 the remaining slots are not
								// filled.
								i = setPositionInfo(context, data,
										show_hour_leading_zero, prefs.firstPos,
										prefs.locationKey, i,
										R.id.AdvancedWidgetTitle1,
										R.id.AdvancedWidgetTxtClock1,
										R.id.AdvancedWidgetTemp1,
										R.id.AdvancedWidgetIcon1, views,
										mainPrefs, widgetId);
							}

							if (i <= 9) {
								i = setPositionInfo(context, data,
										show_hour_leading_zero, prefs.secondPos,
										prefs.locationKey, i,
										R.id.AdvancedWidgetTitle2,
										R.id.AdvancedWidgetTxtClock2,
										R.id.AdvancedWidgetTemp2,
										R.id.AdvancedWidgetIcon2, views,
										mainPrefs, widgetId);
							}

							if (i <= 9) {
								i = setPositionInfo(context, data,
										show_hour_leading_zero, prefs.thirdPos,
										prefs.locationKey, i,
										R.id.AdvancedWidgetTitle3,
										R.id.AdvancedWidgetTxtClock3,
										R.id.AdvancedWidgetTemp3,
										R.id.AdvancedWidgetIcon3, views,
										mainPrefs, widgetId);
							}

							if (i <= 9) {
								i = setPositionInfo(context, data,
										show_hour_leading_zero, prefs.forthPos,
										prefs.locationKey, i,
										R.id.AdvancedWidgetTitle4,
										R.id.AdvancedWidgetTxtClock4,
										R.id.AdvancedWidgetTemp4,
										R.id.AdvancedWidgetIcon4, views,
										mainPrefs, widgetId);
							}

						}

						// Shows the data's age as hours:minutes, e.g. 3,900 s gives 1 hour and
						// (3900 - 3600) / 60 = 5 minutes, shown as "1:05"; hours are not capped,
						// so 30 hours shows "30:00".
						if (prefs.showLastUpdateTime) {
							// Show the last updated time

							long updateTime = (System.currentTimeMillis() - data.lastUpdated) / 1000;
							long updateTimeHours = updateTime / 3600;
							long updateTimeMinutes = (updateTime - (3600 * updateTimeHours)) / 60;
							String txtUpdatedTmp = updateTimeHours + ":";
							if (updateTimeMinutes < 10) {
								txtUpdatedTmp += "0";
							}
							txtUpdatedTmp += updateTimeMinutes;

							views.setViewVisibility(R.id.WidgetTxtLastUpdated,
									View.VISIBLE);
							views.setTextViewText(R.id.WidgetTxtLastUpdated,
									txtUpdatedTmp);

						} else {
							views.setViewVisibility(R.id.WidgetTxtLastUpdated,
									View.GONE);
						}

						// The only push of the full redraw, covering weather and clock together.
						appWidgetManager.updateAppWidget(widgetId, views);
					}
				}

			}

		} catch (Exception ee) {
			Utils.Log(TAG, "Exception when updating the Advanced Weather widget", ee);
		}
	}

	/**
	 * Clock-only redraw that creates and pushes its own views.
	 */
	public static void updateWidgetClock(Context context,
			AppWidgetManager appWidgetManager, int widgetId) {
		updateWidgetClock(context, appWidgetManager, widgetId, null);
	}

	/**
	 * Draws the alarm line, date, time digits and tap actions into remoteViews. When remoteViews
	 * is null it creates its own and pushes them; otherwise the caller must push.
	 */
	public static void updateWidgetClock(Context context,
			AppWidgetManager appWidgetManager, int widgetId,
			RemoteViews remoteViews) {
		if (GenericWidgetPrefs.isPresent(context, widgetId)) {
			
			WidgetPrefs prefs = WidgetPrefs.getInstance(context, 
					WidgetPrefs.TYPE_ADVANCED, widgetId);
			if (prefs != null) {
				
				boolean doUpdate = false;
				RemoteViews views = remoteViews;
				if (views == null) {
					doUpdate = true;
					views = new RemoteViews(context.getPackageName(),
							R.layout.advanced_weather_widget);
				}

				// With the alarm shown, a null or empty system value shows the "no_alarm" string.
				// An exception hides the alarm icon, but the text below is still set from whatever
				// next_alarm holds.
				String next_alarm = "";
				try {
					if (prefs.showNextAlarm) {
						next_alarm = Settings.System.getString(
								context.getContentResolver(),
								"next_alarm_formatted");

						if (next_alarm == null || next_alarm.length() <= 0) {
							next_alarm = Params.getStringResourceByName(
									context, "no_alarm");
						} else {
							next_alarm = Utils.formatNextAlarm(next_alarm);
						}

						// Looks up the drawable named "alarm" in this package by name at run time.
						int alarm_icon = context
								.getResources()
								.getIdentifier(
										(context.getPackageName()
												+ ":drawable/alarm"), null, null);
						views.setImageViewResource(R.id.ImageView01, alarm_icon);
						views.setViewVisibility(R.id.ImageView01, View.VISIBLE);
					} else {
						views.setViewVisibility(R.id.ImageView01, View.GONE);
					}
				} catch (Exception e) {
					views.setViewVisibility(R.id.ImageView01, View.GONE);
				}

				views.setTextViewText(R.id.WeatherClockNextAlarm,
						next_alarm);

				// Both dates hold the same instant; the zone is applied by the formatter, not by
				// the Date.
				java.util.Date now = new Date();
				java.util.Date dateWithTimezone = new Date();
				String txt_date = "";
				String formatted_time = "";

				boolean is24Format = DateFormat.is24HourFormat(context);
				

				// show the time and (optionally) date
				java.text.SimpleDateFormat df;
				// Pattern picks 24-hour or 12-hour and the leading zero; e.g. 21:05 in 12-hour
				// form without a zero becomes "9:05 pm" after lowercasing.
				if (is24Format) {
					if (prefs.showHourLeadingZero) {
						df = new java.text.SimpleDateFormat("HH:mm");
					} else {
						df = new java.text.SimpleDateFormat("H:mm");
					}
				} else {
					if (prefs.showHourLeadingZero) {
						df = new java.text.SimpleDateFormat("hh:mm aa");
					} else {
						df = new java.text.SimpleDateFormat("h:mm aa");
					}
				}

				// Location time is used only when useLocationTime is set and a zone id is known; a
				// null timezoneId throws here, and the catch below falls back to device time.
				try {
					if (prefs.useLocationTime
							&& prefs.timezoneId.length() > 0) {
						df.setTimeZone(TimeZone
								.getTimeZone(prefs.timezoneId));
						formatted_time = df
								.format(dateWithTimezone)
								.toLowerCase();

						// With the alarm also shown the MEDIUM date style is used, otherwise LONG.
						if (prefs.showDate) {
							if (prefs.showNextAlarm) {
								java.text.DateFormat dft = java.text.DateFormat
										.getDateInstance(java.text.DateFormat.MEDIUM);
								dft.setTimeZone(TimeZone
										.getTimeZone(prefs.timezoneId));
								txt_date = dft.format(dateWithTimezone);
							} else {
								java.text.DateFormat dft = java.text.DateFormat
										.getDateInstance(java.text.DateFormat.LONG);
								dft.setTimeZone(TimeZone
										.getTimeZone(prefs.timezoneId));
								txt_date = dft.format(dateWithTimezone);
							}
						}
					} else {
						// Device time and the default zone are used for both time and date.
						formatted_time = df.format(now)
								.toLowerCase();
						if (prefs.showDate) {
							if (prefs.showNextAlarm) {
								txt_date = java.text.DateFormat
										.getDateInstance(java.text.DateFormat.MEDIUM)
										.format(dateWithTimezone);
							} else {
								txt_date = java.text.DateFormat
										.getDateInstance(java.text.DateFormat.LONG)
										.format(dateWithTimezone);
							}
						}
					}
				} catch (Exception e) {
					formatted_time = df.format(now).toLowerCase();
					if (prefs.showDate) {
						if (prefs.showNextAlarm) {
							txt_date = java.text.DateFormat
									.getDateInstance(
											java.text.DateFormat.MEDIUM).format(
											dateWithTimezone);
						} else {
							txt_date = java.text.DateFormat
									.getDateInstance(java.text.DateFormat.LONG)
									.format(dateWithTimezone);
						}
					}
				}

				if (prefs.showDate) {
					views.setTextViewText(R.id.WeatherClockWidgetTxtDate,
							txt_date);
					views.setViewVisibility(R.id.WeatherClockWidgetTxtDate,
							View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.WeatherClockWidgetTxtDate,
							View.GONE);
				}

				// Make the clock digits using images
				String[] arTime = formatted_time.split(":");
				if (arTime.length < 1) {
					arTime = formatted_time.split(".");
				}
				// With fewer than two parts no digit, separator or am/pm image is set.
				if (arTime.length > 1) {
					String hour = arTime[0];
					String min = arTime[1];

					String digit1 = "", digit2 = "", digit3 = "", digit4 = "";
					String amOrPm = "";
					// Works because the time string was lowercased above.
					if (formatted_time.contains("pm")) {
						amOrPm = "p";
					} else if (formatted_time.contains("am")) {
						amOrPm = "a";
					}

					// A one-digit hour puts "digit0_inv" in the first slot, so "9" gives
					// digit0_inv and digit9.
					if (hour.length() > 1) {
						digit1 = "digit" + hour.charAt(0);
						digit2 = "digit" + hour.charAt(1);
					} else {
						digit1 = "digit0_inv";
						digit2 = "digit" + hour.charAt(0);
					}

					if (min.length() > 1) {
						digit3 = "digit" + min.charAt(0);
						digit4 = "digit" + min.charAt(1);
					}

					// Utils.setImage picks each digit image by name from the chosen clock style
					// path.
					String clockStylePath = prefs.get("clockStylePath", null);
					Utils.setImage(context, views, R.id.WidgetDigit1, clockStylePath, digit1);
					Utils.setImage(context, views, R.id.WidgetDigit2, clockStylePath, digit2);
					Utils.setImage(context, views, R.id.WidgetDigit3, clockStylePath, digit3);
					Utils.setImage(context, views, R.id.WidgetDigit4, clockStylePath, digit4);
					Utils.setImage(context, views, R.id.WidgetDigitSep, clockStylePath, "digitsep");

					if (amOrPm.length() == 0) {
						views.setViewVisibility(R.id.WidgetDigitAmPm, View.GONE);
					} else if (amOrPm.equals("p")) {
						Utils.setImage(context, views, R.id.WidgetDigitAmPm, clockStylePath, "digitpm");
						views.setViewVisibility(R.id.WidgetDigitAmPm, View.VISIBLE);
					} else {
						Utils.setImage(context, views, R.id.WidgetDigitAmPm, clockStylePath, "digitam");
						views.setViewVisibility(R.id.WidgetDigitAmPm, View.VISIBLE);
					}
					
					String actionName = prefs.get("clockActionName", null);
					String actionPackage = prefs.get("clockActionPackage", null);

					// A tap on the minutes starts the chosen activity only when both its class
					// name and package are saved.
					if (actionName != null && actionPackage != null) {
						Intent intent = new Intent();
				
						ComponentName cn = new ComponentName(actionPackage, actionName);
				        intent.setComponent(cn);
				        PendingIntent pendingIntent = PendingIntent.getActivity(context, 
				        		0, intent, 0);
				        views.setOnClickPendingIntent(R.id.advancedWidgetMinutesDigits, pendingIntent);
					}
			        // Launch the configurator activity if the hour digits are clicked
			        Intent intent = new Intent(context, AdvancedWeatherWidgetPreferences.class);
					intent.putExtra("soft.wmd.wmdweather.widgetId", widgetId);
					// The per-widget data URI keeps the PendingIntents of different widgets apart,
					// since intent matching compares data but ignores extras; FLAG_UPDATE_CURRENT
					// then refreshes the widgetId extra.
					Uri data = Uri.withAppendedPath(
							Uri.parse("wmdweather://widget/id/"), 
							String.valueOf(widgetId));
					intent.setData(data);
					
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 
							R.string.advanced_weather_widget_configurator_name, 
							intent, PendingIntent.FLAG_UPDATE_CURRENT);
			        views.setOnClickPendingIntent(R.id.advancedWidgetHourDigits, pendingIntent);
					
				}

				// Pushes only views this method created; the caller pushes views it passed in.
				if (doUpdate) {
					appWidgetManager.updateAppWidget(widgetId, views);
				}
			}
		}
	}

	/**
	 * Fills one slot from key, which is "Forecast" or a location key, and returns the forecast
	 * index for the next slot.
	 */
	@SuppressWarnings("unused")
	private static int setPositionInfo(
			Context context,
			WmdWeatherDataFields data,
			boolean show_hour_leading_zero,
			String key,
			String locationKey,
			int index,
			int txtViewTitleId,
			int txtViewClockId,
			int txtViewTempId,
			int imgViewIconId,
			RemoteViews view,
			MainPrefs mainPrefs,
			int widgetId) {

		String timezoneId = "";
		String temp = "";
		String title = "";
		String weather_icon = "";

		boolean isForecast = key.equals("Forecast");
		// unknown location keys fall back to the forecast
		boolean useForecast = true;
		if (!isForecast && mainPrefs.hasLocationKey(key)) {
			useForecast = false;
		}
		// Kept for the tap action; a location slot replaces it with the invalid index so its icon
		// opens no forecast day.
		int forecastIndex = index;

		// Weekday in the device zone, compared later with the weekday at the slot's location.
		SimpleDateFormat sdfDay = new SimpleDateFormat("E");
		Date now = new Date();
		Date dateWithTimezone = new Date();
		String currentDay = sdfDay.format(dateWithTimezone);

		if (useForecast) {	// values will be from forecast
			// Past the end of the forecast, the slot stays blank and the index does not advance.
			if (index < data.forecast.length) {
				weather_icon = data.forecast[index].getDayWeatherIcon();
				temp = data.forecast[index].getDayTempHi() + "/" 
						+ data.forecast[index].getDayTempLo() + "\u00B0" + data.unitTemp;
				title = data.forecast[index].getDayCode() + " ";
				index++;
			}
		} else {	// values will be from location current conditions
			// Loads the other location's own data; an empty key makes getWidgetData open the app
			// and return null.
			WmdWeatherDataFields wmdData2 = getWidgetData(context, key);
			if (wmdData2 != null) {
				int i = Utils.getTodaysOffset(wmdData2);
				if (i != Utils.INVALID_TODAY_OFFSET) {
					// Today at the first entry shows the current temperature; otherwise today's
					// forecast hi/lo is shown.
					if (i == 0) {
						weather_icon = wmdData2.currentWeatherIcon;
						temp = wmdData2.currentTemperature + "\u00B0" + wmdData2.unitTemp;
					} else {
						weather_icon = wmdData2.forecast[i].getDayWeatherIcon();
						temp = wmdData2.forecast[i].getDayTempHi() + "/" 
								+ wmdData2.forecast[i].getDayTempLo() + "\u00B0" + wmdData2.unitTemp;
					}
					// City names over 11 characters are cut to 10 plus "...".
					title = truncate(wmdData2.localCity, 10) + " ";
					timezoneId = wmdData2.timezoneId;
					forecastIndex = WidgetPrefs.INVALID_FORECAST_INDEX;
				}
			}
		}

		// Any key other than "Forecast" shows a local clock, and its icon tap opens that location.
		if (!isForecast) {
			locationKey = key;
			// show the local time of the location
			try {
				java.text.SimpleDateFormat df;

				boolean is24Format = DateFormat.is24HourFormat(context);

				if (is24Format) {
					if (show_hour_leading_zero) {
						df = new java.text.SimpleDateFormat("HH:mm");
					} else {
						df = new java.text.SimpleDateFormat("H:mm");
					}
				} else {
					if (show_hour_leading_zero) {
						// No space before the marker here, so the slot reads e.g. "9:05pm".
						df = new java.text.SimpleDateFormat("hh:mma");
					} else {
						df = new java.text.SimpleDateFormat("h:mma");
					}
				}

				String formatted_time = "";
				try {
					if (timezoneId.length() > 0) {
						df.setTimeZone(TimeZone.getTimeZone(timezoneId));
						formatted_time = df.format(dateWithTimezone).toLowerCase();
					} else {
						formatted_time = df.format(now).toLowerCase();
					}
				} catch (Exception e) {
					formatted_time = df.format(now).toLowerCase();
				}

				// When the location's weekday differs from the device's, it is appended, e.g.
				// "9:05pm, Tue"; on the same day nothing is added.
				sdfDay.setTimeZone(TimeZone.getTimeZone(timezoneId));
				String day = sdfDay.format(dateWithTimezone);
				if (day.equals(currentDay)) {
					day = "";
				} else {
					day = ", " + day;
				}
				view.setTextViewText(txtViewClockId, formatted_time + day);
				view.setViewVisibility(txtViewClockId, View.VISIBLE);
			} catch (Exception e) {
				Utils.Log(TAG, "Exception", e);
			}
		} else {
			// Forecast slots have no clock line.
			view.setViewVisibility(txtViewClockId, View.GONE);
		}

		view.setTextViewText(txtViewTitleId, title);
		view.setTextViewText(txtViewTempId, temp);

		// The slot's location key and forecast index decide what a tap on its icon opens.
		setWeatherImage(context, view, locationKey, imgViewIconId, weather_icon,
				forecastIndex, widgetId);
		return index;
	}

	/**
	 * System-driven update, with no location filter.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		onUpdate(context, appWidgetManager, appWidgetIds, null);
	}
	
	/**
	 * Each widget is updated in its own try, so one failure does not stop the others.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds, String locationKey) {
		if (appWidgetIds == null || appWidgetIds.length == 0) {
			return;
		}
		// Perform any operations on all widgets
		for (int j = 0; j < appWidgetIds.length; j++) {
			try {
				int widgetId = appWidgetIds[j];
				if (WidgetPrefs.isPresent(context, widgetId)) {
					updateWidget(context, appWidgetManager, widgetId, locationKey);
				}
			} catch (Exception e) {
				Utils.Log(TAG, "AdvancedWeatherWidgetProvider.onUpdate()", e);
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

	/**
	 * Removes each widget's saved settings; the first exception ends the loop, so later ids keep
	 * theirs.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			try {
				WidgetPrefs prefs = WidgetPrefs.getInstance(context,
						WidgetPrefs.TYPE_ADVANCED, widgetId);
				if (prefs != null) {
					prefs.deleteAll();
				}
			} catch (Exception e) {
				Utils.Log(TAG, "Exception in onDeleted()", e);
				break;
			}
		}
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Refresh and clock broadcasts both lead to a full redraw on a new thread, the refresh one
	 * honouring an optional locationKey extra. All other actions go to
	 * AppWidgetProvider.onReceive, which dispatches to onUpdate, onDeleted and the others.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {

		if (context != null) {
			AppWidgetManager appWidgetManager;
			try {
				appWidgetManager = AppWidgetManager.getInstance(context);
				if (intent == null) {
					return;
				}
			} catch (Exception e) {
				Utils.Log(TAG, "Error initializing AppWidgetManager.", e);
				return;
			}

			if (intent.getAction().equals(Params.REFRESH_WIDGET_EVENT)
					|| intent.getAction().equals(Params.CLOCK_UPDATED_EVENT)) {
				final AppWidgetManager mgr = appWidgetManager;
				final ComponentName cn = new ComponentName(context.getPackageName(),
						AdvancedWeatherWidgetProvider.class.getName());
				final Context ctx = context;
				final String action = intent.getAction();
				final Intent in = intent;

				// No thread is started when no widget of this provider exists.
				int[] appWidgetIds = mgr.getAppWidgetIds(cn);
				int appWidgetCount = appWidgetIds.length;
				if (appWidgetCount != 0) {
					new Thread(new Runnable() {
						public void run() {
							if (action.equals(Params.CLOCK_UPDATED_EVENT)) {
								updateWidgets(ctx, mgr);
							} else if (action.equals(Params.REFRESH_WIDGET_EVENT)) {
								String locationKey = in.getStringExtra("soft.wmd.wmdweather.locationKey");
								updateWidgets(ctx, mgr, locationKey);
							}
						}
					}).start();
				}
			} else {
				super.onReceive(context, intent);
			}
		}
	}

	/**
	 * Clock-only redraw of every widget of this provider.
	 */
	public void updateClock(Context context, AppWidgetManager appWidgetManager) {
		ComponentName cn = new ComponentName(context.getPackageName(),
				AdvancedWeatherWidgetProvider.class.getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
		updateClock(context, appWidgetManager, appWidgetIds);
	}

	public void updateClock(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		int appWidgetCount = appWidgetIds.length;

		if (appWidgetCount != 0) {
			for (int j = 0; j < appWidgetCount; j++) {
				try {
					int widgetId = appWidgetIds[j];
					if (GenericWidgetPrefs.isPresent(context, widgetId)) {
						updateWidgetClock(context, appWidgetManager, widgetId);
					}
				} catch (Exception e) {
					Utils.Log(TAG, "Exception in updateClock", e);
				}
			}
		}
	}

	public void updateWidgets(Context context,
			AppWidgetManager appWidgetManager) {
		updateWidgets(context, appWidgetManager, null);
	}
	
	/**
	 * Redraws every widget of this provider, but does nothing at all once Params.licenceExpired
	 * returns true.
	 */
	public void updateWidgets(Context context,
			AppWidgetManager appWidgetManager, String locationKey) {

		ComponentName cn = new ComponentName(context.getPackageName(),
				AdvancedWeatherWidgetProvider.class.getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
		if (!Params.licenceExpired(context)) {
			int appWidgetCount = appWidgetIds.length;
			if (appWidgetCount != 0) {
				onUpdate(context, appWidgetManager, appWidgetIds, locationKey);
			}
		}
	}

	/**
	 * Strings up to length + 1 characters are kept whole; with length 10, an 11-character name
	 * stays and a 12-character one becomes 10 characters plus "...".
	 */
	private static String truncate(String str, int length) {
		if (str.length() > length + 1) {
			return str.substring(0, length) + "...";
		} else {
			return str;
		}

	}

	/**
	 * Sets the icon image named "i" plus the icon code from the widget's icon path, then attaches
	 * a tap action. An id of -1 or a null icon leaves the view unchanged, and errors are only
	 * logged.
	 */
	private static void setWeatherImage(Context context, RemoteViews views,
			String locationKey, int image_id, String weather_icon,
			int forecastIndex, int widgetId) {
		try {
			if (image_id == -1 || weather_icon == null) {
				return;
			}
			
			WidgetPrefs prefs = WidgetPrefs.getInstance(context, 
					WidgetPrefs.TYPE_ADVANCED, widgetId);
			if (prefs == null) {
				return;
			}
			
			Utils.setImage(context, views, image_id, prefs.weatherIconsPath, "i" + weather_icon);

			Intent intent;
			Uri data;
			// The forecast image opens the widget's settings instead of the app.
			if (image_id == R.id.WidgetImgForecast) {
				// Display the configurator rather than the app if the forecast icon is clicked
				intent = new Intent(context, AdvancedWeatherWidgetPreferences.class);
				intent.putExtra("soft.wmd.wmdweather.widgetId", widgetId);
				data = Uri.withAppendedPath(
						Uri.parse("soft.wmd.wmdweather.widgetId://widget/id/"), 
						String.valueOf(widgetId));
				intent.setData(data);
			} else {
				// Launching the app
				intent = new Intent(context, WmdWeather.class);
				// Each location gets its own data URI so its PendingIntent does not replace
				// another's.
				if (locationKey != null) {
					intent.putExtra("soft.wmd.wmdweather.newLocationKey", locationKey);
					data = Uri.withAppendedPath(
							Uri.parse("soft.wmd.wmdweather.newLocationKey://location/key/"), locationKey);
					intent.setData(data);
				}
				// The main image never carries a forecast day; when a slot does, its URI replaces
				// the location URI set above.
				if (image_id != R.id.WidgetImg && forecastIndex != WidgetPrefs.INVALID_FORECAST_INDEX) {
					intent.putExtra("soft.wmd.wmdweather.forecastId", forecastIndex);
					data = Uri.withAppendedPath(
							Uri.parse("soft.wmd.wmdweather.forecastId://location/" + locationKey + "/forecastId/"), 
							String.valueOf(forecastIndex));
					intent.setData(data);
				}
			}

			// All icons share one request code, so only the distinct data URIs keep their
			// PendingIntents apart.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 
					R.string.advanced_weather_widget_configurator_name, 
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(image_id, pendingIntent);
		} catch (Exception e) {
			Utils.Log(TAG, "Exception in setWeatherImage()", e);
		}
	}

	/**
	 * Returns the stored weather fields for locationKey, or null when prefs or data are missing.
	 * An empty key instead sends an intent that opens the app and returns null.
	 */
	public static WmdWeatherDataFields getWidgetData(Context context,
			String locationKey) {
		WmdWeatherDataFields data = null;

		MainPrefs prefs = MainPrefs.getInstance(context);
		if (prefs != null) {

			if (locationKey.length() <= 0) {
				// no location selected: open the app so one can be added
				Intent intentAddLocation = new Intent(context, WmdWeather.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(context,
						0, intentAddLocation, 0);
				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					Utils.Log(TAG, "Exception in getWidgetData()", e);
				}

			} else {
				WmdWeatherData wmd = WmdWeatherData.getInstance(context, locationKey);
				if (wmd != null) {
					data = wmd.getData();
				}
			}
		}
		return data;
	}
}
