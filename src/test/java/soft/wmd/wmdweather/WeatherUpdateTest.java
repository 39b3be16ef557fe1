package soft.wmd.wmdweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherUpdateTest {
	Phone phone;
	MainPrefs prefs;

	/** The phone with the update service running (its worker started with no location), the update frequency in s and locations (name, code, ...). */
	String[] start(String frequency, String... cities) {
		phone = new Phone();
		prefs = MainPrefs.getInstance(phone.app);
		prefs.setUpdateFrequency(frequency);
		prefs.setMetrics("F");
		prefs.save();
		phone.settle(300);
		String[] keys = new String[cities.length / 2];
		for (int i = 0; i < keys.length; i++)
			prefs.addLocation(keys[i] = prefs.createKey(), cities[2 * i], cities[2 * i + 1]);
		prefs.save();
		return keys;
	}

	static WmdWeatherDataFields stored(Phone phone, String key) {
		return new WmdWeatherDataUpdater(phone.app, key, null).restoreWeatherInfo();
	}

	static List<Intent> sent(Phone phone) {
		return new ArrayList<Intent>(shadowOf(phone.app).getBroadcastIntents());
	}

	/** Waits for the WEATHER_UPDATED_EVENT with a result code and returns the code. */
	static int result(Phone phone) {
		for (int n = 0; n < 100; n++) {
			phone.settle(100);
			for (Intent i : sent(phone))
				if (i.getAction().equals(Params.WEATHER_UPDATED_EVENT) && i.hasExtra(Params.UPDATE_RESULT))
					return i.getIntExtra(Params.UPDATE_RESULT, 0);
		}
		return 0;
	}

	/** J5: a forced update fetches and stores every location (a name with an entity whole, the zone's offset) with its radar; a clock tick fetches only when the update frequency has passed. */
	@Test
	public void forcedUpdateThenClockTicks() throws Exception {
		String[] keys = start("8", "Paris", "EUR|FR|PARIS", "San Francisco", "NAM|US|CA|SANFRANCISCO", "Villeneuve-d'Ascq", "EUR|FR|VILLENEUVEDASCQ");
		phone.app.sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
		assertEquals(Params.UPDATE_RESULT_SUCCEEDED, result(phone));
		assertTrue(sent(phone).stream().anyMatch(i -> i.getAction().equals(Params.REFRESH_WIDGET_EVENT)));

		WmdWeatherDataFields d = stored(phone, keys[1]);
		assertEquals("San Francisco", d.localCity);
		assertEquals("F", d.unitTemp);
		assertEquals("in", d.unitPrecipationAmount);
		assertEquals("America/Los_Angeles", d.timezoneId);
		assertEquals(TimeZone.getTimeZone("America/Los_Angeles").getOffset(System.currentTimeMillis()), d.gmtOffset);
		assertEquals("Villeneuve-d'Ascq", stored(phone, keys[2]).localCity);
		Integer.parseInt(d.currentTemperature);
		assertEquals("Europe/Paris", stored(phone, keys[0]).timezoneId);
		// a tick before the update frequency has passed fetches nothing, one after it fetches again
		long last = d.lastUpdated;
		phone.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		phone.settle(1000);
		assertEquals(last, stored(phone, keys[1]).lastUpdated);
		// the radar the app picks by the code: France's map (france_sat_720x486), California's (cur_wc_720x486); the stub's is a fifth as wide
		for (String key : keys)
			assertEquals(720 / 5, BitmapFactory.decodeFile(phone.app.getApplicationInfo().dataDir + "/radar_" + key + ".gif").getWidth());
		Thread.sleep(Math.max(0, last + 8000 - System.currentTimeMillis()));
		phone.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		for (int n = 0; n < 50 && stored(phone, keys[1]).lastUpdated == last; n++)
			phone.settle(200);
		assertTrue(stored(phone, keys[1]).lastUpdated > last);
	}

	/** J5: the service started while the screen is off ends its thread; with the screen on again a new one updates. */
	@Test
	public void screenOffThenOn() {
		phone = new Phone();
		phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		phone.settle(300);
		phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		phone.settle(300);
		prefs = MainPrefs.getInstance(phone.app);
		prefs.addLocation(prefs.createKey(), "Paris", "EUR|FR|PARIS");
		prefs.save();
		phone.app.sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
		assertEquals(Params.UPDATE_RESULT_SUCCEEDED, result(phone));
	}

	/** J5: offline, Refresh on the main screen ends in "update failed". */
	@Test
	public void offlineRefreshFails() {
		start("3600", "Paris", "EUR|FR|PARIS");
		shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WmdWeather w = phone.start(WmdWeather.class, new Intent());
		shadowOf(w).clickMenuItem(R.id.menu_refresh);
		assertEquals(Params.UPDATE_RESULT_FAILED, result(phone));
		assertEquals(w.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
	}
}
