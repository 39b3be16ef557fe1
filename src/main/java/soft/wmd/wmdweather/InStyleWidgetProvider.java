/*
 * Draws an Android home-screen widget with a digit-image clock, current weather and up to four
 * forecast days, taking its data from per-widget preferences, main preferences and cached weather
 * data for one location. Refresh and clock broadcasts reach onReceive, which starts a thread that
 * runs updateWidgets; updateWidgets calls updateWidget for each widget id that has stored
 * preferences. updateWidget fills one RemoteViews, passes it to updateWidgetClock so the clock is
 * written into the same views, and then pushes everything with a single updateAppWidget call.
 * updateWidgetClock called on its own builds and pushes its own views, and onDeleted removes each
 * deleted widget's preferences.
 */
package soft.wmd.wmdweather;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class InStyleWidgetProvider extends AppWidgetProvider {
	/**
	 * Tag passed to every Utils.Log call in this class.
	 */
	private static String TAG = "InStyleWidgetProvider";
	
	 /**
	  * A null locationKey switches off the location filter in the four-argument version, so the
	  * widget is redrawn for whatever location it is set to.
	  */
	 public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		updateWidget(context, appWidgetManager, appWidgetId, null);
	}
	 
	/**
	 * Builds the full widget step by step: presence and preference checks, background, place name,
	 * clock, weather area and last-update text, then one push. Any exception is logged by the
	 * outer catch, and because the push is the last step the widget then keeps its previous
	 * content.
	 */
	@SuppressWarnings("deprecation")
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String locationKey) {
		try {
			// Get widget's config data
			
			if (GenericWidgetPrefs.isPresent(context, appWidgetId) == false) {
				// Widget was deleted, so exit.
				Utils.Log(TAG, "Widget with id=" + appWidgetId + " no longer exists.");
				// Returns before any views exist, so nothing is pushed for a removed widget.
				return;
			}
			WidgetPrefs wdgP = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_IN_STYLE, appWidgetId);
			// Without a configured location key there is no weather data to look up.
			if (wdgP == null || wdgP.locationKey == null) {
				Utils.Log(TAG, "WidgetPrefs instance is null or locationKey is null.");
				return;
			}
			
			// If locationKey was passed, ensure it is the one currently set for the widget.
			if (locationKey != null) {
				// A refresh broadcast names the location whose data changed; widgets set to
				// another location return here untouched.
				if (wdgP.locationKey.equals(locationKey) == false) {
					// Update is for another location key.
					Utils.Log(TAG, "Update is for another location key than this one.");
					return;
				}
			}
			
			MainPrefs mPrefs = MainPrefs.getInstance(context);
			if (mPrefs == null) {
				Utils.Log(TAG, "MainPrefs instance is null.");
				return;
			}
			
			// Get current weather conditions
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.in_style_widget);

			// Only a failure in the background is caught here, so the rest of the widget is still
			// drawn with the background left as the layout has it.
			try {
				// Bitmaps can become too big, can cause Out Of Memory to put in try catch
				if (wdgP.background != null) {
					// Three cases: a null background leaves the view alone, an empty one hides it,
					// and any other value shows the image at backgroundPath if that path is set.
					if (wdgP.background.equals("")) {
						// No background image
						views.setViewVisibility(R.id.imgInStyleBackground, View.GONE);
					} else {
						if (wdgP.backgroundPath != null) {
							views.setViewVisibility(R.id.imgInStyleBackground, View.VISIBLE);
							// The widget host loads the image from this URI when it renders the
							// views.
							views.setImageViewUri(R.id.imgInStyleBackground, Uri.parse(wdgP.backgroundPath));
						}
					}
				}
			} catch (Exception e) {
				Utils.Log(TAG, "Exception setting background: " + wdgP.backgroundPath, e);
			}
			
			
			// Gather data
			WmdWeatherData wwData = WmdWeatherData.getInstance(context, wdgP.locationKey);
			// Supplies the city, timezone, temperature unit, forecast array, last-update time and
			// current conditions read below.
			WmdWeatherDataFields wf = wwData.getData();
			
			String place = wf.localCity;
			
			// If there is no data downloaded yet, use name from preferences
			if (place == null || place.length() <= 0) {
				place = mPrefs.getLocationName(wdgP.locationKey);
			}
			
			// Long names become the first 22 characters plus "...", so a 30-character name is
			// shown as 25 characters.
			if (place != null && place.length() > 24) {
				place = place.substring(0, 22) + "...";
			}
			
			try {
				// A leading asterisk marks the widget whose location key equals the stored key of
				// the user's own location; it has its own try so a failure costs only the marker.
				if (mPrefs.getMyLocationKey() != Params.INVALID_LOCATION_KEY && wdgP.locationKey.equals(mPrefs.getMyLocationKey())) {
					place = "*" + place;
				}
			} catch (Exception e1) { Utils.Log(TAG, "Problem with locationKey or myLocationKey", e1); }
			
			// The clock is drawn into these same views by updateWidgetClock; with non-null views
			// that method does not push them, so the push at the end of this method sends clock
			// and weather together.
			if (place != null) {
				views.setTextViewText(R.id.txtInStyleLocation, place);
			}

			// Save location timezone if it is downloaded
			wdgP.timezoneId = wf.timezoneId;
	
			// Use this opportunity to update clock as well
			// Don't waste time updating clock digits twice when so much things are happening
			// Just update them in updateWidgetClock()
			updateWidgetClock(context, appWidgetManager, appWidgetId, views);
			
			// unitTemp must be non-null; "C" becomes "°C" and an empty unit stays empty.
			String unitTemp = wf.unitTemp;
			if (unitTemp.length() > 0) {
				unitTemp = '\u00B0' + unitTemp;
			}
			
			// Currently we don't know if after midnight it is night time or day time so
			// today offset will serve as a guide if day time or night time is.
			int todayOffset = Utils.getTodaysOffset(wf);
			// todayOffset is the index in wf.forecast of the entry for today.
			boolean showCurrentConditions = wdgP.showCurrentConditionsIcon;
			// isDayTime is set to true and not changed, so the day fields of each forecast entry
			// are the ones read.
			boolean isDayTime = true;
			// With an invalid offset the weather text, temperatures and forecast slots keep what
			// the layout has, and only the last-update text and the push follow.
			if (todayOffset == Utils.INVALID_TODAY_OFFSET) {
				// No data..
			} else {
				// Offset 0 means the first forecast entry is today, so live current conditions may
				// be shown; a larger offset means the data was fetched on an earlier day and entry
				// todayOffset supplies today's summary instead.
				if (todayOffset < wf.forecast.length && todayOffset == 0) {
					
					// If too much time is gone from last update then don't show current conditions, show forecast icon even if user selected otherwise
					if (System.currentTimeMillis() - wf.lastUpdated > 60 * 1000 * 60 * 4) {
						// The limit is 60 * 1000 * 60 * 4 = 14,400,000 ms; once data is older,
						// slot 1 shows the forecast icon even if current conditions were chosen.
						showCurrentConditions = false;
					}
					
					// With current conditions on, the header shows today's forecast high/low while
					// slot 1 shows "now" with the live temperature and real-feel, e.g. "21°
					// (19°)".
					if (showCurrentConditions) {
						String curConditions, curTempHigh, curTempLow;
						if (isDayTime) {
							// Daytime
							curConditions = wf.forecast[0].getDayTxtShort();
							curTempHigh = wf.forecast[0].getDayTempHi();
							curTempLow = wf.forecast[0].getDayTempLo();
						} else {
							// Night time
							curConditions = wf.forecast[0].getNightTxtShort();
							curTempHigh = wf.forecast[0].getNightTempHi();
							curTempLow = wf.forecast[0].getNightTempLo();
						}
	
						views.setTextViewText(R.id.txtInStyleCurrentConditions, curConditions);
						views.setTextViewText(R.id.txtInStyleCurrentTemp, "" + curTempHigh + "/" + curTempLow + unitTemp);
						views.setTextViewText(R.id.txtInStyleRealFeel, "");
						
						views.setTextViewText(R.id.txtInStyleInfo1, Params.getStringResourceByName(context, "now"));
							
						views.setTextViewText(R.id.txtInStyleTemp1, "" + wf.currentTemperature + (char) 0x00B0 + " (" + wf.currentRealFeel + (char) 0x00B0 + ')');
						setWeatherImage(context, views, wdgP.locationKey, R.id.imgInStyleIcon1, wf.currentWeatherIcon, todayOffset, appWidgetId);
					} else {
						// With current conditions off, the header carries the live text,
						// temperature and real-feel, e.g. "21°C" and " (feels 19°C)", and slot 1
						// is filled by the daily forecast block below.
						views.setTextViewText(R.id.txtInStyleCurrentConditions, wf.currentWeatherText);
						views.setTextViewText(R.id.txtInStyleCurrentTemp, "" + wf.currentTemperature + unitTemp);
						views.setTextViewText(R.id.txtInStyleRealFeel, " (" + Params.getStringResourceByName(context, "feels") + ' ' + wf.currentRealFeel + unitTemp + ')');
					}
				} else {
					// Reached for offsets above 0; entry todayOffset supplies the header text and
					// its high/low.
					String curConditions, curTempHigh, curTempLow;
					if (isDayTime) {
						// Daytime
						curConditions = wf.forecast[todayOffset].getDayTxtShort();
						curTempHigh = wf.forecast[todayOffset].getDayTempHi();
						curTempLow = wf.forecast[todayOffset].getDayTempLo();
					} else {
						// Night time, currently we don't know when this after midnight gets executed so night or day here may be wrong
						curConditions = wf.forecast[todayOffset].getNightTxtShort();
						curTempHigh = wf.forecast[todayOffset].getNightTempHi();
						curTempLow = wf.forecast[todayOffset].getNightTempLo();
					}
					views.setTextViewText(R.id.txtInStyleCurrentConditions, curConditions);
					views.setTextViewText(R.id.txtInStyleCurrentTemp, "" + curTempHigh + "/" + curTempLow + unitTemp);
					views.setTextViewText(R.id.txtInStyleRealFeel, "");
				}

				// Daily forecast
				if ((todayOffset > 0 || showCurrentConditions == false) && todayOffset < wf.forecast.length) {
					// Slot 1 shows day todayOffset unless it already holds current conditions,
					// which happens only at offset 0 with current conditions on.
					views.setTextViewText(R.id.txtInStyleInfo1, wf.forecast[todayOffset].getDayCodeShort());
					// Forecast slots show the day high and night low with a degree sign but no
					// unit letter.
					views.setTextViewText(R.id.txtInStyleTemp1, "" + wf.forecast[todayOffset].getDayTempHi() + "/" + wf.forecast[todayOffset].getNightTempLo() + (char) 0x00B0);
					setWeatherImage(context, views, wdgP.locationKey, R.id.imgInStyleIcon1, wf.forecast[todayOffset].getDayWeatherIcon(), todayOffset, appWidgetId);
				}
				// Slots 2 to 4 take the following days in order, each only if it exists: with
				// offset 0 and three entries, slots 2 and 3 get days 1 and 2 and slot 4 keeps its
				// layout content.
				todayOffset++;
				if (todayOffset < wf.forecast.length) {
					views.setTextViewText(R.id.txtInStyleInfo2, wf.forecast[todayOffset].getDayCodeShort());
					views.setTextViewText(R.id.txtInStyleTemp2, "" + wf.forecast[todayOffset].getDayTempHi() + "/" + wf.forecast[todayOffset].getNightTempLo() + (char) 0x00B0);
					setWeatherImage(context, views, wdgP.locationKey, R.id.imgInStyleIcon2, wf.forecast[todayOffset].getDayWeatherIcon(), todayOffset, appWidgetId);
					todayOffset++;
				}
				if (todayOffset < wf.forecast.length) {
					views.setTextViewText(R.id.txtInStyleInfo3, wf.forecast[todayOffset].getDayCodeShort());
					views.setTextViewText(R.id.txtInStyleTemp3, "" + wf.forecast[todayOffset].getDayTempHi() + "/" + wf.forecast[todayOffset].getNightTempLo() + (char) 0x00B0);
					setWeatherImage(context, views, wdgP.locationKey, R.id.imgInStyleIcon3, wf.forecast[todayOffset].getDayWeatherIcon(), todayOffset, appWidgetId);
					todayOffset++;
				}
				if (todayOffset < wf.forecast.length) {
					views.setTextViewText(R.id.txtInStyleInfo4, wf.forecast[todayOffset].getDayCodeShort());
					views.setTextViewText(R.id.txtInStyleTemp4, "" + wf.forecast[todayOffset].getDayTempHi() + "/" + wf.forecast[todayOffset].getNightTempLo() + (char) 0x00B0);
					setWeatherImage(context, views, wdgP.locationKey, R.id.imgInStyleIcon4, wf.forecast[todayOffset].getDayWeatherIcon(), todayOffset, appWidgetId);
					todayOffset++;
				}
			}
			
			// The same view is made visible or hidden on every update, so turning the option off
			// hides any text left from an earlier update.
			if (wdgP.showLastUpdateTime) {
				// time since last update
				long lastUpdated = (System.currentTimeMillis() - wf.lastUpdated) / 1000; 
				// For 5,430 seconds, hours is 1 and minutes is (5430 - 3600) / 60 = 30, giving
				// "1:30"; 3,900 seconds gives "1:05". Hours are not capped, so two days show as
				// "48:00".
				long hours = lastUpdated/3600; // Hours
				long minutes = (lastUpdated-hours*3600)/60; // Minutes
				
				String timeSinceLastUpdate = "" + hours + ':';
				if (minutes < 10) {
					timeSinceLastUpdate += "0" + minutes;			
				} else {
					timeSinceLastUpdate += minutes;
				}
				
				views.setViewVisibility(R.id.WidgetTxtLastUpdated, View.VISIBLE);
				views.setTextViewText(R.id.WidgetTxtLastUpdated, timeSinceLastUpdate);
			} else {
				views.setViewVisibility(R.id.WidgetTxtLastUpdated, View.GONE);
			}
			
			// The only push in this method; each earlier return leaves the widget as it was.
			appWidgetManager.updateAppWidget(appWidgetId, views);
			Utils.Log(TAG, "Widget updated.");
		} catch (Exception ee) {
			Utils.Log(TAG, "Exception when updating the In Style Weather widget", ee);
		}
	}
	/**
	 * A null views argument makes the four-argument version build its own RemoteViews and push
	 * them.
	 */
	public static void updateWidgetClock(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		updateWidgetClock(context, appWidgetManager, appWidgetId, null);
	}
	
	
	/**
	 * Formats the time by the system 12/24-hour setting and the leading-zero preference,
	 * optionally in the location's timezone, splits it into four digit images and an am/pm image,
	 * and sets click targets on the hour and minute digits.
	 */
	@SuppressLint("SimpleDateFormat") 
	@SuppressWarnings("deprecation")
	public static void updateWidgetClock(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views) {
		WidgetPrefs wPrefs = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_IN_STYLE, appWidgetId);
		if (wPrefs == null) {
			Utils.Log(TAG, "Update clock: failed. WidgetPrefs instance could not be obtained.");
			return;
		}
		
		Date dt = new Date();
		boolean doUpdate = false;
		
		// Views passed in by updateWidget are pushed by that method, so they are filled here but
		// not pushed.
		if (views == null) {
			// Otherwise view was sent from updateWidget() and we don't need to update it again
			views = new RemoteViews(context.getPackageName(), R.layout.in_style_widget);
			doUpdate = true;
		}
		
		Date locationTime = new Date();
		SimpleDateFormat df;
		// For 21:05 the patterns give "21:05", "21:05", "09:05 pm" and "9:05 pm"; the lowercasing
		// below lets the am/pm test match "am" or "pm".
		if (DateFormat.is24HourFormat(context)) {
			if (wPrefs.showHourLeadingZero) {
				df = new SimpleDateFormat("HH:mm");
			} else {
				df = new SimpleDateFormat("H:mm");
			}
		} else {
			if (wPrefs.showHourLeadingZero) {
				df = new SimpleDateFormat("hh:mm aa");
			} else {
				df = new SimpleDateFormat("h:mm aa");
			}
		}
		String date = "";
		String timeString = "";
		try {
			// Location time is used only when it is chosen and a timezone id is stored; a null id
			// throws here and the catch formats device time instead.
			if (wPrefs.useLocationTime && wPrefs.timezoneId.length() > 0) {
				df.setTimeZone(TimeZone.getTimeZone(wPrefs.timezoneId));
				timeString = df.format(locationTime).toLowerCase();
				java.text.DateFormat df2 = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);
				df2.setTimeZone(TimeZone.getTimeZone(wPrefs.timezoneId));
				date = df2.format(locationTime);
			} else {
				timeString = df.format(dt).toLowerCase();
				date = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(locationTime);
			}
		}catch(Exception ex){
			// Any failure falls back to the device time zone for both the time and the date.
			timeString = df.format(dt).toLowerCase();
			date = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(locationTime);
		}
		
		// The date view is shown or hidden on every call, so turning the option off hides an
		// earlier date.
		if (wPrefs.showDate) {
			views.setTextViewText(R.id.txtInStyleDate, date);
			views.setViewVisibility(R.id.txtInStyleDate, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.txtInStyleDate, View.GONE);
		}
		
		// "9:05 pm" splits into "9" and "05 pm"; the hour is the first part and the first two
		// characters of the second part are the minutes.
		String arTime[] = timeString.split(":");
		if (arTime.length < 1) {
			arTime = timeString.split(".");
		}
		String hr = "";
		String min = "";
		String amPm = "";	// "a" or "p"
		String digit1="", digit2="", digit3="", digit4="";
		// Digit images, the am/pm image and click targets are set only when both an hour part and
		// a minute part exist.
		if (arTime.length > 1) {
			hr = arTime[0];
			min = arTime[1];
			if (timeString.contains("pm")) {
				amPm = "p";
			} else if (timeString.contains("am")) {
				amPm = "a";
			}
			
			
			
			// A one-digit hour puts the image named "digit0_inv" in the first slot: "9" gives
			// "digit0_inv" and "digit9", while "21" gives "digit2" and "digit1".
			if (hr.length() > 1) {
				digit1 = "digit" + hr.charAt(0);
				digit2 = "digit" + hr.charAt(1);
			} else {
				digit1 = "digit0_inv";
				digit2 =  "digit" + hr.charAt(0);
			}
			// "05 pm" gives "digit0" and "digit5"; the trailing " pm" is ignored because only two
			// characters are read.
			if (min.length() > 1) {
				digit3 = "digit" + min.charAt(0);
				digit4 = "digit" + min.charAt(1);
			} else {
				digit3 = "";
				digit4 = "";
			}

			// Each image name is resolved by Utils.setImage against the chosen clock style path,
			// which is null if none is stored.
			String clockStylePath = wPrefs.get("clockStylePath", null);

			Utils.setImage(context, views, R.id.imgInStyleDigit0, clockStylePath, digit1);
			Utils.setImage(context, views, R.id.imgInStyleDigit1, clockStylePath, digit2);
			Utils.setImage(context, views, R.id.imgInStyleDigit2, clockStylePath, digit3);
			Utils.setImage(context, views, R.id.imgInStyleDigit3, clockStylePath, digit4);
			
			// 24-hour output contains no "am" or "pm", so the am/pm image is hidden.
			if (amPm.length() == 0) {
				views.setViewVisibility(R.id.imgInStyleAmPm, View.GONE);
			} else {
				if (amPm.equals("p")) {
					Utils.setImage(context, views, R.id.imgInStyleAmPm, clockStylePath, "digitpm");
					views.setViewVisibility(R.id.imgInStyleAmPm, View.VISIBLE);
				} else {
					Utils.setImage(context, views, R.id.imgInStyleAmPm, clockStylePath, "digitam");
					views.setViewVisibility(R.id.imgInStyleAmPm, View.VISIBLE);
				}
			}
			
			// Click on minutes launches the configured clock action
			String actionName = wPrefs.get("clockActionName", null);
			String actionPackage = wPrefs.get("clockActionPackage", null);

			// The minute digits get a click target only when both the activity name and its
			// package are stored; the component is built from the two.
			if (actionName != null && actionPackage != null) {
				Intent intent2 = new Intent();
				intent2.setComponent(new ComponentName(actionPackage, actionName));
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.layoutInStyleMinutesDigits, pendingIntent);
			}
			
			// onClick show widget config
			Intent i = new Intent(context, InStyleWidgetPreferences.class);
			i.putExtra("soft.wmd.wmdweather.widgetId", appWidgetId);
	
	        // The per-widget data URI makes each widget's intent distinct, since extras are
	        // ignored when pending intents are matched, so FLAG_UPDATE_CURRENT keeps one widget's
	        // config intent from replacing another's.
	        Uri uri = Uri.withAppendedPath(Uri.parse("wmdweather://widget/id/"), String.valueOf(appWidgetId));
	        i.setData(uri);
			
			// This request code is also used by setWeatherImage, so those intents are kept apart
			// only by their data URIs.
			PendingIntent pendingIntent2 = PendingIntent.getActivity(context, R.string.clock_weather_widget_provider_intent_id, i, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.layoutInStyleHourDigits, pendingIntent2);
		}  
		
		// True only when the views were built in this call.
		if (doUpdate) {
			appWidgetManager.updateAppWidget(appWidgetId, views);
			Utils.Log(TAG, "Clock updated.");
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each id has its own try, so a failure on one widget does not stop the rest; ids without
		// stored WidgetPrefs are skipped.
		if (appWidgetIds == null || appWidgetIds.length == 0) {
			// No widgets
		} else {
			// do it for each App Widget (should this be a service in case there are a lot?)
			for (int i = 0; i < appWidgetIds.length; ++i) {
				try {
					if (WidgetPrefs.isPresent(context, appWidgetIds[i])) {
						updateWidget(context, appWidgetManager, appWidgetIds[i]);
					}
				} catch (Exception e) {
					Utils.Log(TAG, "InStyleWidgetProvider.onUpdate()", e);
				}
			}
		}
	}
	
	@Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
		super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    	super.onDisabled(context);
    }
    
    /**
     * Removes every stored preference of each deleted widget, then lets the base class finish.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	// When the user deletes the widget, delete preferences associated with it.
        
    	try {
            // The try wraps the whole loop, so an exception on one id skips the remaining ids,
            // though super.onDeleted still runs.
            for (int appWidgetId : appWidgetIds) {
				WidgetPrefs wPrefs = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_IN_STYLE, appWidgetId);
				if (wPrefs != null) {
					wPrefs.deleteAll();
				}
            }
        } catch (Exception e) {
        	Utils.Log(TAG, "Exception in onDeleted()", e);
        }
        super.onDeleted(context, appWidgetIds);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Returns without work when the context or the intent is missing or the manager cannot be
    	// obtained.
    	if (context == null) return;
    	
    	AppWidgetManager manager; 
    	try {
    		manager = AppWidgetManager.getInstance(context);
    		if (intent == null) return;
    	} catch (Exception e) {
    		Utils.Log(TAG, "Error initializing AppWidgetManager.", e);
    		return;
    	}
    	
    	// Refresh and clock update events are handled here, all other intents go to the default handler
    	if(intent.getAction().equals(Params.REFRESH_WIDGET_EVENT) || intent.getAction().equals(Params.CLOCK_UPDATED_EVENT)) {
    		// Only widgets of this provider class are collected; other widget types are not
    		// touched.
    		final int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context.getPackageName(), InStyleWidgetProvider.class.getName()));
    		if (appWidgetIds.length == 0) {
    			// No widgets set up for the current theme.
    		} else {
				final AppWidgetManager mgr = manager;
				final Context ctx = context;
				final String action = intent.getAction();
				final Intent in = intent;
				// The updates run on a new thread rather than on the thread that called onReceive,
				// using the final copies above.
				Thread thread = (new Thread(new Runnable() { 
						public void run() {
							// A clock event runs a full update of every widget of this type, which
							// redraws the clock along with the weather; a refresh event updates
							// only widgets whose location key matches the extra, or all of them if
							// the extra is missing.
							if (action.equals(Params.CLOCK_UPDATED_EVENT)) {
								Utils.Log(TAG, "Clock updated event received");
								
								// Clock was triggered to update so update all widgets with clock
								updateWidgets(ctx, mgr); // Update all widgets of this type !
							} else if (action.equals(Params.REFRESH_WIDGET_EVENT)) {
								final String locationKey = in.getStringExtra("soft.wmd.wmdweather.locationKey");
								updateWidgets(ctx, mgr, locationKey); // Update widgets with this locationKey of this type !
							}
						}}));
						
				thread.start();
    		}
    	} else {
            super.onReceive(context, intent);
    	}
    }
    
    /**
     * Redraws only the clock of each widget that has stored preferences, and does nothing once the
     * licence check reports expiry.
     */
    public void updateClock(Context context, AppWidgetManager appWidgetManager) {
    	if (Params.licenceExpired(context)) return;
    	
		ComponentName thisWidget = new ComponentName(context.getPackageName(), InStyleWidgetProvider.class.getName());
		
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		int size = appWidgetIds.length;
		if (size == 0) {
			// No widgets
		} else {
			// do it for each App Widget (should this be a service in case there are a lot?)
			for (int i = 0; i < appWidgetIds.length; ++i) {
				try {
					if (GenericWidgetPrefs.isPresent(context, appWidgetIds[i])) {
						updateWidgetClock(context, appWidgetManager, appWidgetIds[i]);
					}
				} catch (Exception e) {
					Utils.Log(TAG, "Exception in updateClock", e);
				}
			}
		}
	}
    
    
	public void updateWidgets(Context context, AppWidgetManager appWidgetManager) {
		updateWidgets(context, appWidgetManager, null);
	}
	/**
	 * The licence check comes after the ids are read; when it fails nothing is updated.
	 * updateWidget catches its own exceptions, so one failing widget does not end the loop.
	 */
	public void updateWidgets(Context context, AppWidgetManager appWidgetManager, String locationKey) {
		ComponentName thisWidget = new ComponentName(context.getPackageName(), InStyleWidgetProvider.class.getName());
		
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		if (Params.licenceExpired(context)) {
			Utils.Log(TAG, "Licence expired.");
		} else {
			int size = appWidgetIds.length;
			if (size == 0) {
				// No widgets
				Utils.Log(TAG, "No widgets to update.");
			} else {
				// do it for each App Widget (should this be a service in case there are a lot?)
				for (int i = 0; i < appWidgetIds.length; ++i) {
					if (GenericWidgetPrefs.isPresent(context, appWidgetIds[i])) {
						updateWidget(context, appWidgetManager, appWidgetIds[i], locationKey);
					}
				}
			}
		}
	}
	
	/**
	 * Sets the icon image named 'i' plus the icon code from the widget's icon path and gives it a
	 * click target. It returns early for view id -1, a null icon, or missing main or widget
	 * preferences, and any exception is logged.
	 */
	private static void setWeatherImage(Context context, RemoteViews views,
			String clean_locationKey, int imageViewId, String icon, int iForecast, int appWidgetId) {
		try {
			if (imageViewId == -1 || icon == null)
				return;

			MainPrefs mPrefs = MainPrefs.getInstance(context);
			if (mPrefs == null)
				return;

			WidgetPrefs wPrefs = WidgetPrefs.getInstance(context, WidgetPrefs.TYPE_IN_STYLE, appWidgetId);
			if (wPrefs == null)
				return;

			Utils.setImage(context, views, imageViewId, wPrefs.weatherIconsPath, 'i' + icon);

			Intent intActivity;
			// The forecast image id opens this widget's config; every other id opens the main
			// activity for the location.
			if (imageViewId == R.id.WidgetImgForecast) {
				// Show config
				intActivity = new Intent(context, InStyleWidgetPreferences.class);
				intActivity.putExtra("soft.wmd.wmdweather.widgetId", appWidgetId);
			} else {
				intActivity = new Intent(context, WmdWeather.class);
				if (clean_locationKey != null) {
					intActivity.putExtra("soft.wmd.wmdweather.newLocationKey", clean_locationKey);

					Uri uri = Uri.withAppendedPath(Uri.parse("wmdweather://location/key/"), clean_locationKey);
					intActivity.setData(uri);
				}
				if (imageViewId != R.id.WidgetImg && iForecast != WidgetPrefs.INVALID_FORECAST_INDEX) {
					// Open the activity on the preferred forecast day. Set it only if selected. (dont do it fo current weather)
					intActivity.putExtra("soft.wmd.wmdweather.forecastId", iForecast);

					Uri uri = Uri.withAppendedPath(Uri.parse("wmdweather://location/" + clean_locationKey + "/forecastId/"),
							String.valueOf(iForecast));
					intActivity.setData(uri);
				}
			}
			// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so icons that
			// share a data URI also share one click target.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					R.string.clock_weather_widget_provider_intent_id, intActivity, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(imageViewId, pendingIntent);
		} catch (Exception e) {
			Utils.Log(TAG, "Exception in setWeatherImage()", e);
		}
	}
}
