package soft.wmd.wmdweather;

import static soft.wmd.wmdweather.Phone.text;
import static soft.wmd.wmdweather.Phone.icon;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* J13 Simple, J17 Minimalistic and J18 Seb 4x1 widgets: added, configured, drawn, redrawn, tapped, removed. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsSimpleMinimalisticSeb4x1Test {
	Phone phone;
	String key;
	int id;

	@Before
	public void setUp() {
		phone = new Phone();
		phone.runService();
	}

	WmdWeatherDataFields data() {
		return WmdWeatherData.getInstance(phone.app, key).getData();
	}

	/** Berlin is stored with its weather; the home screen adds the widget, whose settings open at once. */
	void add(Class<? extends AppWidgetProvider> provider, Class<?> settings) throws Exception {
		key = phone.locations("Berlin", "EUR|DE|BERLIN")[0];
		id = phone.addWidget(provider);
		assertEquals(settings, phone.top().getClass());
	}

	/** Sets a preference of the settings screen through its listener, as a tap on it does. */
	void set(String key, Object value) {
		Preference p = ((PreferenceActivity) phone.top()).findPreference(key);
		assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
	}

	/** Back on the settings places the widget. */
	View place() {
		phone.back();
		assertNull(phone.top());
		return phone.widget(id);
	}

	/** An update in other units (data of the last 5 s counts as current), redrawn on the service's REFRESH_WIDGET_EVENT. */
	WmdWeatherDataFields update() throws Exception {
		Thread.sleep(Math.max(0, data().lastUpdated + 5000 - System.currentTimeMillis()));
		MainPrefs.getInstance(phone.app).setMetrics("C");
		MainPrefs.getInstance(phone.app).save();
		phone.app.sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
		phone.until(() -> data().unitTemp.equals("C"));
		phone.settle(1000);
		return data();
	}

	/** Taps a view of the widget and returns the activity intent it sent. */
	Intent tap(View w, int id) {
		w.findViewById(id).performClick();
		return shadowOf(phone.app).getNextStartedActivity();
	}

	/** Removing the widget (the system's APPWIDGET_DELETED) leaves none of its settings. */
	void remove(AppWidgetProvider provider) {
		provider.onReceive(phone.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		for (String k : PreferenceManager.getDefaultSharedPreferences(phone.app).getAll().keySet())
			assertFalse(k, k.matches("[A-Za-z]+" + id));
	}

	@Test
	public void simpleWidget() throws Exception {
		add(SimpleWidgetProvider.class, SimpleWidgetPreferences.class);
		set("clockShowLastUpdateTime", true);
		View w = place();
		WmdWeatherDataFields d = data();
		assertEquals("Berlin\n" + d.currentTemperature + "°F\n Feels " + d.currentRealFeel + "°F\nH: " + d.forecast[0].getDayTempHi() + "°\nL: "
				+ d.forecast[0].getDayTempLo() + "°\n" + d.forecast[1].getDayTempHi() + "/" + d.forecast[1].getDayTempLo() + "°F\n0:00", Phone.texts(w));
		assertEquals("i" + d.currentWeatherIcon, icon(w, R.id.WidgetImg));
		assertEquals("i" + d.forecast[1].getDayWeatherIcon(), icon(w, R.id.WidgetImgForecast));

		d = update();
		assertEquals(d.currentTemperature + "°C", text(w, R.id.WidgetTxtTemp));
		assertEquals(d.forecast[1].getDayTempHi() + "/" + d.forecast[1].getDayTempLo() + "°C", text(w, R.id.WidgetTxtForecastTemp));

		// the icon opens the main screen on its location, the forecast icon its settings
		Intent i = tap(w, R.id.WidgetImg);
		assertEquals(WmdWeather.class.getName(), i.getComponent().getClassName());
		assertEquals(key, i.getStringExtra("soft.wmd.wmdweather.newLocationKey"));
		i = tap(w, R.id.WidgetImgForecast);
		assertEquals(SimpleWidgetPreferences.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra("soft.wmd.wmdweather.widgetId", 0));
		assertEquals(false, phone.changeThenUpdateWeather(SimpleWidgetPreferences.class, i, "clockShowLastUpdateTime", false, WidgetPrefs.SHOW_LAST_UPDATE_TIME, id));
		remove(new SimpleWidgetProvider());
	}

	/** Backing out of AddLocation when the simple widget is added with no location opens no settings and places nothing. */
	@Test
	public void cancelledFirstLocation() throws Exception {
		phone.addWidget(SimpleWidgetProvider.class);
		assertTrue(phone.top() instanceof AddLocation);
		phone.back();
		assertNull(phone.top());
	}

	@Test
	public void minimalisticWidget() throws Exception {
		add(MinimalisticWidgetProvider.class, MinimalisticWidgetPreferences.class);
		set("widgetClockAction", phone.app.getString(R.string.app_name));
		View w = place();
		WmdWeatherDataFields d = data();
		assertEquals(d.currentTemperature + "°\nH: " + d.forecast[0].getDayTempHi() + "°\nL: " + d.forecast[0].getDayTempLo() + "°\nBerlin", Phone.texts(w));
		assertEquals("i" + d.currentWeatherIcon, icon(w, R.id.WidgetImg));
		String digits = "";
		for (int v : new int[] { R.id.WidgetDigit1, R.id.WidgetDigit2, R.id.WidgetDigit3, R.id.WidgetDigit4 })
			digits += icon(w, v).replace("digit", "");
		SimpleDateFormat f = new SimpleDateFormat("hhmm");
		assertTrue(digits, digits.equals(f.format(new Date())) || digits.equals(f.format(new Date(System.currentTimeMillis() - 60000))));

		d = update();
		assertEquals(d.currentTemperature + "°", text(w, R.id.WidgetTxtTemp));
		assertEquals("H: " + d.forecast[0].getDayTempHi() + "°\nL: " + d.forecast[0].getDayTempLo() + "°", text(w, R.id.ClockWidgetTxtHiLo));
		// a clock style's digit images (here the separator) are drawn on the clock tick
		WidgetPrefs wp = WidgetPrefs.getInstance(phone.app, WidgetPrefs.TYPE_CLOCK, id);
		wp.clockStylePath = phone.clockStyle();
		wp.save();
		phone.app.sendBroadcast(new Intent(Params.CLOCK_UPDATED_EVENT));
		phone.settle(1000);
		assertEquals(24, ((ImageView) w.findViewById(R.id.WidgetDigitSep)).getDrawable().getIntrinsicWidth());

		// the clock area opens the main screen, the minutes the chosen clock app, the hours its settings
		Intent i = tap(w, R.id.WeatherClockLayoutClock);
		assertEquals(key, i.getStringExtra("soft.wmd.wmdweather.newLocationKey"));
		i = tap(w, R.id.WidgetDigit4);
		assertEquals(WmdWeather.class.getName(), i.getComponent().getClassName());
		assertNull(i.getExtras());
		i = tap(w, R.id.WidgetDigit1);
		assertEquals(MinimalisticWidgetPreferences.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra("soft.wmd.wmdweather.widgetId", 0));
		assertEquals(true, phone.changeThenUpdateWeather(MinimalisticWidgetPreferences.class, i, "clockUseLocationTime", true, WidgetPrefs.CLOCK_USE_LOCATION_TIME, id));

		// a forecast that no longer covers today leaves the clock running (here back to the default style)
		for (WmdWeatherInfoForecast day : data().forecast)
			day.setObservationDate("1/1/2000");
		wp.clockStylePath = null;
		wp.save();
		phone.app.sendBroadcast(new Intent(Params.CLOCK_UPDATED_EVENT));
		phone.settle(1000);
		assertEquals("digitsep", icon(w, R.id.WidgetDigitSep));
		remove(new MinimalisticWidgetProvider());
		assertTrue(phone.reopenedSettingsClose(MinimalisticWidgetPreferences.class, id));
	}

	@Test
	public void seb4x1Widget() throws Exception {
		add(Seb4x1WeatherWidgetProvider.class, Seb4x1WeatherWidgetPreferences.class);
		View w = place();
		WmdWeatherDataFields d = data();
		assertEquals("Berlin", text(w, R.id.txtSebWidgetLocation));
		assertEquals(d.currentWeatherText, text(w, R.id.txtSebWidgetCurrentConditions));
		assertEquals(d.currentTemperature + "°F", text(w, R.id.txtSebWidgetCurrentTemp));
		assertEquals("Feels " + d.currentRealFeel + "°", text(w, R.id.txtSebWidgetRealFeel));
		assertEquals(d.forecast[0].getDayCode(), text(w, R.id.txtSebWidgetTitle1));
		assertEquals(d.forecast[3].getDayTempHi() + "/" + d.forecast[3].getDayTempLo() + "°F", text(w, R.id.txtSebWidgetTemp4));
		assertEquals("i" + d.forecast[0].getDayWeatherIcon(), icon(w, R.id.txtSebWidgetIcon1));
		assertEquals("i" + d.forecast[3].getDayWeatherIcon(), icon(w, R.id.txtSebWidgetIcon4));

		d = update();
		assertEquals(d.currentTemperature + "°C", text(w, R.id.txtSebWidgetCurrentTemp));
		// data over 4 hours old shows today's forecast, its feels-like as high/low
		d.lastUpdated -= 5 * 3600 * 1000;
		phone.app.sendBroadcast(new Intent(Params.REFRESH_WIDGET_EVENT));
		phone.settle(1000);
		assertEquals("Feels " + d.forecast[0].getDayRealFeelHi() + "/" + d.forecast[0].getDayRealFeelLo() + "°", text(w, R.id.txtSebWidgetRealFeel));

		// the location opens its settings, an icon the main screen on its day
		Intent i = tap(w, R.id.txtSebWidgetLocation);
		assertEquals(Seb4x1WeatherWidgetPreferences.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra("soft.wmd.wmdweather.widgetId", 0));
		Intent settings = i;
		i = tap(w, R.id.txtSebWidgetIcon2);
		assertEquals(WmdWeather.class.getName(), i.getComponent().getClassName());
		assertEquals(key, i.getStringExtra("soft.wmd.wmdweather.newLocationKey"));
		assertEquals(1, i.getIntExtra("soft.wmd.wmdweather.forecastId", 0));
		assertEquals(key, phone.changeThenUpdateWeather(Seb4x1WeatherWidgetPreferences.class, settings, "secondPos", key, WidgetPrefs.SECOND_POSITION, id));
		remove(new Seb4x1WeatherWidgetProvider());
		assertTrue(phone.reopenedSettingsClose(Seb4x1WeatherWidgetPreferences.class, id));
	}

	/** Two widgets on two locations: the forecast icons of each open its own location. */
	@Test
	public void seb4x1WidgetsOnTwoLocations() throws Exception {
		add(Seb4x1WeatherWidgetProvider.class, Seb4x1WeatherWidgetPreferences.class);
		View first = place();
		String firstKey = key;
		add(Seb4x1WeatherWidgetProvider.class, Seb4x1WeatherWidgetPreferences.class);
		set("location", key);
		assertEquals(key, tap(place(), R.id.txtSebWidgetIcon2).getStringExtra("soft.wmd.wmdweather.newLocationKey"));
		assertEquals(firstKey, tap(first, R.id.txtSebWidgetIcon2).getStringExtra("soft.wmd.wmdweather.newLocationKey"));
	}

	/** With no location stored the configurator opens AddLocation first, then the widget's settings. */
	@Test
	public void addedWithNoLocation() throws Exception {
		id = phone.addWidget(Seb4x1WeatherWidgetProvider.class);
		AddLocation add = (AddLocation) phone.top();
		ListView list = phone.lookup(add, "Berlin");
		list.performItemClick(list.getChildAt(0), 0, 0);
		phone.settle(300);
		assertTrue(phone.top() instanceof Seb4x1WeatherWidgetPreferences);
		// the configurator asked for the new location's weather
		key = MainPrefs.getInstance(phone.app).getLocationKeys().get(0);
		phone.until(() -> data().lastUpdated > 0);
		View w = place();
		assertEquals("Berlin", text(w, R.id.txtSebWidgetLocation));
		assertEquals(data().currentTemperature + "°F", text(w, R.id.txtSebWidgetCurrentTemp));
	}

	/** Back on AddLocation, with still no location, closes the configurator and opens no settings. */
	@Test
	public void addLocationCancelled() throws Exception {
		for (Class<? extends AppWidgetProvider> provider : List.of(MinimalisticWidgetProvider.class, Seb4x1WeatherWidgetProvider.class)) {
			phone.addWidget(provider);
			assertTrue(phone.top() instanceof AddLocation);
			phone.back();
			assertNull(phone.top());
		}
	}
}
