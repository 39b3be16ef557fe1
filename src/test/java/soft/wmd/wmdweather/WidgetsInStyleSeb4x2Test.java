/*
 * Robolectric tests that drive the InStyle and Seb 4x2 home-screen widget providers through a
 * simulated Phone. Each test adds a widget, configures it, and checks the drawn views against the
 * weather data stored for its location. It then redraws the widget after a change of units and
 * after a clock style is downloaded, taps views to inspect the activity intents they start, and
 * finally removes the widget. The helpers share the fields phone, id and wp, which place() fills.
 * stored(), updateInOtherUnits(), clockStyle() and remove() therefore need place(), or an equal
 * setup, to have run first.
 */
package soft.wmd.wmdweather;

import static soft.wmd.wmdweather.Phone.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* J16 InStyle and J19 Seb 4x2: both keep their settings as WidgetPrefs.TYPE_IN_STYLE. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsInStyleSeb4x2Test {
	/**
	 * Each test replaces this with a fresh simulated phone, so no state carries from one test to
	 * the next.
	 */
	Phone phone;
	/**
	 * The id of the widget under test. place() sets it, and seb4x2WidgetsOnTwoLocations overwrites
	 * it with its second widget's id.
	 */
	int id;
	/**
	 * Loaded by place() only after the settings screen has closed, so it holds what was saved
	 * there.
	 */
	WidgetPrefs wp;

	/** A home screen adds the widget with no location stored: AddLocation (Berlin) first, then its settings (the first launcher app as clock action); Back places it. */
	View place(Class<? extends AppWidgetProvider> provider) throws Exception {
		phone = new Phone();
		phone.runService();
		id = phone.addWidget(provider);
		// The configurator sits at the bottom of the activity stack and is no longer the top after
		// Back. It is captured here so its result code can be checked once every screen has
		// closed.
		Activity configurator = phone.stack.get(0).get();
		AddLocation add = (AddLocation) phone.top();
		ListView list = phone.lookup(add, "Berlin");
		// Clicking the first search result chooses Berlin as the widget's location.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Gives the location lookup and the settings screen that follows time to finish before the
		// top activity is read.
		phone.settle(3000);
		ListPreference action = (ListPreference) ((PreferenceActivity) phone.top()).findPreference("widgetClockAction");
		// Only the listener runs here, as a tap on the first entry would trigger it; the
		// ListPreference's own value is not set by this call.
		action.getOnPreferenceChangeListener().onPreferenceChange(action, action.getEntries()[0].toString());
		phone.back();
		// A null top means the configurator and every screen it opened have finished.
		assertNull(phone.top());
		assertEquals(Activity.RESULT_OK, shadowOf(configurator).getResultCode());
		wp = WidgetPrefs.getInstance(phone.app, WidgetPrefs.TYPE_IN_STYLE, id);
		return phone.widget(id);
	}

	WmdWeatherDataFields stored() {
		return new WmdWeatherDataUpdater(phone.app, wp.locationKey, null).restoreWeatherInfo();
	}

	int icon(View w, int id) {
		// Robolectric records which resource a drawable was loaded from, so this returns a
		// resource id that can be compared with drawable(name).
		return shadowOf(((ImageView) w.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	int drawable(String name) {
		// getIdentifier returns 0 for a name with no drawable, so a misspelt icon name makes the
		// comparison fail rather than throw.
		return phone.app.getResources().getIdentifier(name, "drawable", phone.app.getPackageName());
	}

	Intent tap(View w, int id) {
		w.findViewById(id).performClick();
		// Robolectric queues every started intent, and this call removes the oldest one. Each tap
		// must therefore be read once, or a later tap would get an earlier intent.
		return shadowOf(phone.app).getNextStartedActivity();
	}

	/** The service refetches in the other units (data of the last 5 s counts as current) and its REFRESH_WIDGET_EVENT redraws the widget. */
	View updateInOtherUnits() throws Exception {
		// Waits until 5 s have passed since the last update. With data stored 2 s ago it sleeps
		// 3000 ms; with data older than 5 s the max gives 0 and it does not sleep.
		Thread.sleep(Math.max(0, stored().lastUpdated + 5000 - System.currentTimeMillis()));
		// Flips the units: stored data in F switches the setting to C, anything else switches it
		// to F.
		MainPrefs.getInstance(phone.app).setMetrics(stored().unitTemp.equals("F") ? "C" : "F");
		MainPrefs.getInstance(phone.app).save();
		phone.app.sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
		phone.settle(4000);
		return phone.widget(id);
	}

	/** A downloaded clock style's digits (3x5 px) take over on the CLOCK_UPDATED_EVENT. */
	View clockStyle() throws Exception {
		File dir = new File(phone.app.getFilesDir(), "clock");
		dir.mkdirs();
		for (String n : "0123456789".split(""))
			ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "digit" + n + ".png"));
		// The path is saved before the broadcast so the redraw finds the new digits.
		wp.clockStylePath = dir.getPath();
		wp.save();
		phone.app.sendBroadcast(new Intent(Params.CLOCK_UPDATED_EVENT));
		phone.settle(500);
		return phone.widget(id);
	}

	/** Removing the widget (the system's explicit APPWIDGET_DELETED) deletes its prefs. */
	void remove(Class<? extends AppWidgetProvider> provider) {
		// The explicit component delivers the broadcast to this provider alone, as the system
		// does.
		phone.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(phone.app, provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		phone.settle(200);
		assertFalse(GenericWidgetPrefs.isPresent(phone.app, id));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(phone.app).contains(WidgetPrefs.LOCATION_KEY + id));
	}

	@Test
	public void inStyleWidget() throws Exception {
		View w = place(InStyleWidgetProvider.class);
		WmdWeatherDataFields d = stored();
		assertEquals("Berlin", text(w, R.id.txtInStyleLocation));
		assertEquals(d.currentWeatherText, text(w, R.id.txtInStyleCurrentConditions));
		String unit = "°" + d.unitTemp;
		assertEquals(d.currentTemperature + unit, text(w, R.id.txtInStyleCurrentTemp));
		assertEquals(" (Feels " + d.currentRealFeel + unit + ")", text(w, R.id.txtInStyleRealFeel));
		assertEquals(d.forecast[0].getDayCodeShort(), text(w, R.id.txtInStyleInfo1));
		assertEquals(d.forecast[3].getDayTempHi() + "/" + d.forecast[3].getNightTempLo() + "°", text(w, R.id.txtInStyleTemp4));
		assertEquals(drawable("i" + d.forecast[0].getDayWeatherIcon()), icon(w, R.id.imgInStyleIcon1));
		assertEquals(drawable("i" + d.forecast[3].getDayWeatherIcon()), icon(w, R.id.imgInStyleIcon4));
		// The minute may change between drawing and checking, so both the current and the previous
		// minute are accepted.
		SimpleDateFormat mm = new SimpleDateFormat("mm");
		String now = mm.format(new Date()), before = mm.format(new Date(System.currentTimeMillis() - 60000));
		int digit = icon(w, R.id.imgInStyleDigit3);
		// Only the second minute digit is checked. A widget drawn at 10:59 and checked at 11:00
		// gives now "00" and before "59", so either digit0 or digit9 passes.
		assertTrue(digit == drawable("digit" + now.charAt(1)) || digit == drawable("digit" + before.charAt(1)));

		w = updateInOtherUnits();
		d = stored();
		// Proves the refetch really switched units before the redrawn text is compared.
		assertNotEquals(unit, "°" + d.unitTemp);
		assertEquals(d.currentTemperature + "°" + d.unitTemp, text(w, R.id.txtInStyleCurrentTemp));
		assertEquals(d.forecast[1].getDayTempHi() + "/" + d.forecast[1].getNightTempLo() + "°", text(w, R.id.txtInStyleTemp2));
		w = clockStyle();
		// The width of 3 px matches the digit images written by clockStyle(), which shows they
		// replaced the built-in digits.
		assertEquals(3, ((BitmapDrawable) ((ImageView) w.findViewById(R.id.imgInStyleDigit2)).getDrawable()).getBitmap().getWidth());

		assertEquals(WmdWeather.class.getName(), tap(w, R.id.layoutInStyleMinutesDigits).getComponent().getClassName());
		Intent i = tap(w, R.id.layoutInStyleHourDigits);
		assertEquals(InStyleWidgetPreferences.class.getName(), i.getComponent().getClassName());
		// The default of 0 makes a missing extra fail unless the widget id itself is 0.
		assertEquals(id, i.getIntExtra("soft.wmd.wmdweather.widgetId", 0));
		i = tap(w, R.id.imgInStyleIcon2);
		assertEquals(WmdWeather.class.getName(), i.getComponent().getClassName());
		// The second forecast icon carries index 1. The default of -1 makes a missing extra fail.
		assertEquals(1, i.getIntExtra("soft.wmd.wmdweather.forecastId", -1));
		assertEquals(wp.locationKey, i.getStringExtra("soft.wmd.wmdweather.newLocationKey"));
		assertEquals(false, phone.changeThenUpdateWeather(InStyleWidgetPreferences.class, tap(w, R.id.layoutInStyleHourDigits), "clockShowHourLeadingZero", false, WidgetPrefs.CLOCK_SHOW_HOUR_LEADING_ZERO, id));
		remove(InStyleWidgetProvider.class);
		assertTrue(phone.reopenedSettingsClose(InStyleWidgetPreferences.class, id));
	}

	/** Widgets on Berlin and on New York: the same day's icon opens each one's own location. */
	@Test
	public void inStyleForecastTapsKeepTheirLocation() throws Exception {
		phone = new Phone();
		phone.runService();
		// The keys come back in the order of the names, so keys[0] is Berlin and keys[1] New York.
		String[] keys = phone.locations("Berlin", "EUR|DE|BERLIN", "New York", "NAM|US|NY|NEWYORK");
		int[] ids = new int[2];
		for (int n = 0; n < 2; n++) {
			ids[n] = phone.addWidget(InStyleWidgetProvider.class);
			ListPreference l = (ListPreference) ((PreferenceActivity) phone.top()).findPreference("location");
			assertTrue(l.getOnPreferenceChangeListener().onPreferenceChange(l, keys[n]));
			phone.back();
		}
		for (int n = 0; n < 2; n++)
			assertEquals(keys[n], tap(phone.widget(ids[n]), R.id.imgInStyleIcon2).getStringExtra("soft.wmd.wmdweather.newLocationKey"));
	}

	/** Backing out of AddLocation when the widget is added with no location opens no settings and places nothing. */
	@Test
	public void cancelledFirstLocation() throws Exception {
		phone = new Phone();
		phone.runService();
		// Both providers are tried in turn on the same phone, and each must leave no activity
		// open.
		for (Class<? extends AppWidgetProvider> provider : List.of(InStyleWidgetProvider.class, Seb4x2WidgetProvider.class)) {
			phone.addWidget(provider);
			assertTrue(phone.top() instanceof AddLocation);
			phone.back();
			assertNull(phone.top());
		}
	}

	/** A name over 24 characters keeps its first 22 and "..." (it was cut to two). */
	@Test
	public void inStyleCutsLongNames() throws Exception {
		phone = new Phone();
		MainPrefs prefs = MainPrefs.getInstance(phone.app);
		// The 26-character name is over the limit of 24. Its first 22 characters plus "..." give
		// the 25 characters expected below.
		prefs.addLocation(prefs.createKey(), "Llanfairpwllgwyngyllgogery", "EUR|UK|LLANFAIR");
		prefs.save();
		id = phone.addWidget(InStyleWidgetProvider.class);
		// Because a location is already stored, no AddLocation opens, and Back on the settings
		// places the widget.
		phone.back();
		assertEquals("Llanfairpwllgwyngyllgo...", text(phone.widget(id), R.id.txtInStyleLocation));
	}

	@Test
	public void seb4x2Widget() throws Exception {
		View w = place(Seb4x2WidgetProvider.class);
		WmdWeatherDataFields d = stored();
		assertEquals("Berlin", text(w, R.id.txtSebLocation));
		assertEquals("H: " + d.forecast[0].getDayTempHi() + "°\nL: " + d.forecast[0].getDayTempLo() + "°", text(w, R.id.txtSebForecastTemp));
		assertEquals(d.currentWeatherText, text(w, R.id.txtSebCurrentConditions));
		String unit = "°" + d.unitTemp;
		assertEquals(d.currentTemperature + unit, text(w, R.id.txtSebCurrentTemp));
		// Unlike the current temperature above it, the feels-like value shows no unit letter.
		assertEquals("Feels " + d.currentRealFeel + "°", text(w, R.id.txtSebRealFeel));
		assertEquals(drawable("i" + d.currentWeatherIcon), icon(w, R.id.imgWeatherIcon));
		// With no clock style downloaded, the separator uses the built-in digitsep drawable.
		assertEquals(drawable("digitsep"), icon(w, R.id.imgSebDigitSep));

		w = updateInOtherUnits();
		d = stored();
		assertNotEquals(unit, "°" + d.unitTemp);
		assertEquals(d.currentTemperature + "°" + d.unitTemp, text(w, R.id.txtSebCurrentTemp));
		w = clockStyle();
		assertEquals(3, ((BitmapDrawable) ((ImageView) w.findViewById(R.id.imgSebDigit3)).getDrawable()).getBitmap().getWidth());

		assertEquals(WmdWeather.class.getName(), tap(w, R.id.layoutSebMinutesDigits).getComponent().getClassName());
		Intent i = tap(w, R.id.layoutSebHourDigits);
		assertEquals(Seb4x2WidgetPreferences.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra("soft.wmd.wmdweather.widgetId", 0));
		// The main weather icon opens day 0, today's forecast.
		assertEquals(0, tap(w, R.id.imgWeatherIcon).getIntExtra("soft.wmd.wmdweather.forecastId", -1));
		// Reuses the settings intent from the hour-digit tap above.
		assertEquals(false, phone.changeThenUpdateWeather(Seb4x2WidgetPreferences.class, i, "clockShowHourLeadingZero", false, WidgetPrefs.CLOCK_SHOW_HOUR_LEADING_ZERO, id));
		remove(Seb4x2WidgetProvider.class);
		assertTrue(phone.reopenedSettingsClose(Seb4x2WidgetPreferences.class, id));
	}

	/** A second widget on another location: the weather icon of each opens its own location. */
	@Test
	public void seb4x2WidgetsOnTwoLocations() throws Exception {
		View first = place(Seb4x2WidgetProvider.class);
		// Saved now, because wp is not reloaded for the second widget while id moves on to it.
		String firstKey = wp.locationKey;
		String key = phone.locations("Paris", "EUR|FR|PARIS")[0];
		id = phone.addWidget(Seb4x2WidgetProvider.class);
		ListPreference location = (ListPreference) ((PreferenceActivity) phone.top()).findPreference("location");
		location.getOnPreferenceChangeListener().onPreferenceChange(location, key);
		phone.back();
		// Each widget's icon must carry its own key, not the key of the widget added last.
		assertEquals(key, tap(phone.widget(id), R.id.imgWeatherIcon).getStringExtra("soft.wmd.wmdweather.newLocationKey"));
		assertEquals(firstKey, tap(first, R.id.imgWeatherIcon).getStringExtra("soft.wmd.wmdweather.newLocationKey"));
	}
}
