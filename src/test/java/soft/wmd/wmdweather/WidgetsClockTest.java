package soft.wmd.wmdweather;

import static soft.wmd.wmdweather.Phone.icon;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* J14 clock widget and J15 advanced widget: added, configured, drawn, redrawn, tapped, removed. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsClockTest {
	Phone phone;
	TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		// the phone's own zone is far from Berlin, so location time and phone time differ
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
		phone = new Phone();
		phone.runService();
		// a clock app among the launcher activities
		ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Alarms");
		shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(clock).applicationInfo.nonLocalizedLabel = "Clock";
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(clock, f);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Sets a preference of the top screen through its listener, as a tap on it does. */
	void set(String key, Object value) {
		Preference p = ((PreferenceActivity) phone.top()).findPreference(key);
		assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
	}

	/** The time the four digit images show, e.g. "0742". */
	static String digits(View w) {
		return (icon(w, R.id.WidgetDigit1) + icon(w, R.id.WidgetDigit2) + icon(w, R.id.WidgetDigit3) + icon(w, R.id.WidgetDigit4)).replace("digit", "");
	}

	/** Whether the text shows the zone's time of now or of a minute ago (drawn before the minute turned). */
	static boolean shows(String text, String pattern, String zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone(zone));
		long now = System.currentTimeMillis();
		return text.contains(f.format(new Date(now)).toLowerCase()) || text.contains(f.format(new Date(now - 60000)).toLowerCase());
	}

	/** Idles the phone until done (at most 10 s). */
	/** No widget setting (a name and the widget id) is left. */
	void assertDeleted(int id) {
		for (String k : MainPrefs.getInstance(phone.app).prefs.getAll().keySet())
			assertFalse(k, k.matches("[A-Za-z]+" + id));
	}

	/** Taps a view of the widget and returns the activity intent it sent. */
	Intent tap(View w, int id) {
		w.findViewById(id).performClick();
		return shadowOf(phone.app).getNextStartedActivity();
	}

	@Test
	public void clockWidget() throws Exception {
		int id = phone.addWidget(ClockWidgetProvider.class);
		// no location yet: AddLocation first, then the widget's settings
		AddLocation add = (AddLocation) phone.top();
		ListView list = phone.lookup(add, "Berlin");
		list.performItemClick(list.getChildAt(0), 0, 0);
		phone.settle(300);
		assertTrue(phone.top() instanceof ClockWidgetPreferences);
		// the configurator asked for the new location's weather
		phone.until(() -> WmdWeatherData.getInstance(phone.app, MainPrefs.getInstance(phone.app).getLocationKeys().get(0)).getData().lastUpdated > 0);
		set("clockUseLocationTime", true);
		set("widgetClockAction", "Clock");
		Settings.System.putString(phone.app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Mon 7:00 am");
		phone.back();
		assertNull(phone.top());

		WidgetPrefs prefs = WidgetPrefs.getInstance(phone.app, WidgetPrefs.TYPE_CLOCK, id);
		WmdWeatherDataFields d = WmdWeatherData.getInstance(phone.app, prefs.locationKey).getData();
		View w = phone.widget(id);
		String shown = Phone.texts(w);
		assertTrue(shown, shown.contains("Mo 7:00a\nBerlin\n" + d.currentTemperature + "°F\n Feels " + d.currentRealFeel + "°F\nH: "
				+ d.forecast[0].getDayTempHi() + "°\nL: " + d.forecast[0].getDayTempLo() + "°\n" + d.forecast[1].getDayTempHi() + "/"));
		assertEquals("i" + d.currentWeatherIcon, icon(w, R.id.WidgetImg));
		assertEquals("i" + d.forecast[1].getDayWeatherIcon(), icon(w, R.id.WidgetImgForecast));
		assertTrue(digits(w), shows(digits(w), "hhmm", "Europe/Berlin"));

		// the clock tick redraws the digits, now in the phone's time
		prefs.useLocationTime = false;
		prefs.save();
		phone.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		phone.settle(1000);
		assertTrue(digits(w), shows(digits(w), "hhmm", "Pacific/Kiritimati"));

		// a chosen clock style supplies its digit images (here the separator), drawn on a refresh
		prefs.clockStylePath = phone.clockStyle();
		prefs.save();
		phone.app.sendBroadcast(new Intent(Params.REFRESH_WIDGET_EVENT));
		phone.settle(1000);
		assertEquals(24, ((ImageView) w.findViewById(R.id.WidgetDigitSep)).getDrawable().getIntrinsicWidth());

		// hours open its settings, minutes the clock app, the icon the main screen on its location
		Intent i = tap(w, R.id.WidgetDigit2);
		assertEquals(ClockWidgetPreferences.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra("soft.wmd.wmdweather.widgetId", 0));
		assertEquals("com.example.clock.Alarms", tap(w, R.id.WidgetDigit3).getComponent().getClassName());
		i = tap(w, R.id.WidgetImg);
		assertEquals(WmdWeather.class.getName(), i.getComponent().getClassName());
		assertEquals(prefs.locationKey, i.getStringExtra("soft.wmd.wmdweather.newLocationKey"));
		assertEquals(false, phone.changeThenUpdateWeather(ClockWidgetPreferences.class, tap(w, R.id.WidgetDigit2), "clockShowDate", false, WidgetPrefs.CLOCK_SHOW_DATE, id));
		assertNull(phone.top());

		// removing the widget deletes its prefs
		Intent del = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		new ClockWidgetProvider().onReceive(phone.app, del);
		assertDeleted(id);
		assertTrue(phone.reopenedSettingsClose(ClockWidgetPreferences.class, id));
	}

	@Test
	public void advancedWidget() throws Exception {
		String[] keys = phone.locations("Berlin", "EUR|DE|BERLIN", "New York", "NAM|US|NY|NEWYORK");
		String berlin = keys[0], ny = keys[1];
		// with a location the settings open at once; the first slot shows New York, the others the forecast
		int id = phone.addWidget(AdvancedWeatherWidgetProvider.class);
		assertTrue(phone.top() instanceof AdvancedWeatherWidgetPreferences);
		set("firstPos", ny);
		set("widgetClockAction", "Clock");
		phone.back();
		assertNull(phone.top());

		View w = phone.widget(id);
		WmdWeatherDataFields d = WmdWeatherData.getInstance(phone.app, berlin).getData(), n = WmdWeatherData.getInstance(phone.app, ny).getData();
		String shown = Phone.texts(w);
		assertTrue(shown, shown.contains("Berlin\n" + d.currentTemperature + "°F\n Feels " + d.currentRealFeel + "°\nH: "
				+ d.forecast[0].getDayTempHi() + "°\nL: " + d.forecast[0].getDayTempLo() + "°\nNew York \n"));
		assertTrue(shown, shows(shown, "hh:mma", "America/New_York"));
		assertTrue(shown, shown.contains(n.currentTemperature + "°F\n" + d.forecast[1].getDayCode() + " \n" + d.forecast[1].getDayTempHi() + "/"
				+ d.forecast[1].getDayTempLo() + "°F\n" + d.forecast[2].getDayCode() + " \n"));
		assertEquals("i" + n.currentWeatherIcon, icon(w, R.id.AdvancedWidgetIcon1));
		assertEquals("i" + d.forecast[3].getDayWeatherIcon(), icon(w, R.id.AdvancedWidgetIcon4));
		assertTrue(digits(w), shows(digits(w), "hhmm", "Pacific/Kiritimati"));

		// slot icons open the main screen on their location (and forecast day), the digits settings and clock app
		Intent i = tap(w, R.id.AdvancedWidgetIcon1);
		assertEquals(ny, i.getStringExtra("soft.wmd.wmdweather.newLocationKey"));
		assertFalse(i.hasExtra("soft.wmd.wmdweather.forecastId"));
		i = tap(w, R.id.AdvancedWidgetIcon2);
		assertEquals(WmdWeather.class.getName(), i.getComponent().getClassName());
		assertEquals(berlin, i.getStringExtra("soft.wmd.wmdweather.newLocationKey"));
		assertEquals(1, i.getIntExtra("soft.wmd.wmdweather.forecastId", 0));
		assertEquals(AdvancedWeatherWidgetPreferences.class.getName(), tap(w, R.id.advancedWidgetHourDigits).getComponent().getClassName());
		assertEquals("com.example.clock.Alarms", tap(w, R.id.advancedWidgetMinutesDigits).getComponent().getClassName());

		// an update in other units (5 s after the last ones, which count as current before) is redrawn on its REFRESH_WIDGET_EVENT
		for (String k : new String[] { berlin, ny })
			Thread.sleep(Math.max(0, WmdWeatherData.getInstance(phone.app, k).getData().lastUpdated + 5000 - System.currentTimeMillis()));
		MainPrefs mp = MainPrefs.getInstance(phone.app);
		mp.setMetrics("C");
		mp.save();
		phone.app.sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
		phone.until(() -> Phone.texts(w).contains("°C"));
		d = WmdWeatherData.getInstance(phone.app, berlin).getData();
		assertTrue(Phone.texts(w), Phone.texts(w).contains("Berlin\n" + d.currentTemperature + "°C\n"));
		assertEquals(false, phone.changeThenUpdateWeather(AdvancedWeatherWidgetPreferences.class, tap(w, R.id.advancedWidgetHourDigits), "clockShowDate", false, WidgetPrefs.CLOCK_SHOW_DATE, id));
		assertNull(phone.top());

		new AdvancedWeatherWidgetProvider().onReceive(phone.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertDeleted(id);
		assertTrue(phone.reopenedSettingsClose(AdvancedWeatherWidgetPreferences.class, id));
	}

	/** Clock and advanced widgets on Berlin and on New York: each one's forecast icon opens its own widget and location. */
	@Test
	public void forecastTapsKeepTheirWidget() throws Exception {
		String[] keys = phone.locations("Berlin", "EUR|DE|BERLIN", "New York", "NAM|US|NY|NEWYORK");
		int[] ids = new int[4];
		for (int n = 0; n < 4; n++) {
			ids[n] = phone.addWidget(n < 2 ? ClockWidgetProvider.class : AdvancedWeatherWidgetProvider.class);
			set("location", keys[n % 2]);
			phone.back();
		}
		for (int n = 0; n < 2; n++) {
			Intent i = tap(phone.widget(ids[n]), R.id.WidgetImgForecast);
			assertEquals(ids[n], i.getIntExtra("soft.wmd.wmdweather.widgetId", 0));
			assertEquals(keys[n], i.getStringExtra("soft.wmd.wmdweather.newLocationKey"));
			i = tap(phone.widget(ids[n + 2]), R.id.AdvancedWidgetIcon1);
			assertEquals(keys[n], i.getStringExtra("soft.wmd.wmdweather.newLocationKey"));
			assertEquals(1, i.getIntExtra("soft.wmd.wmdweather.forecastId", 0));
		}
	}

	/** Backing out of AddLocation when the advanced widget is added with no location places nothing. */
	@Test
	public void advancedCancelledFirstLocation() throws Exception {
		phone.addWidget(AdvancedWeatherWidgetProvider.class);
		assertTrue(phone.top() instanceof AddLocation);
		phone.back();
		assertNull(phone.top());
	}
}
