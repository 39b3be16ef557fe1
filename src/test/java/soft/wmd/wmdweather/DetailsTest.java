/*
 * Robolectric tests of the details screen and of About, both reached from the main screen with
 * Berlin stored and its weather fetched from the stub. They run with native graphics and the
 * RealTabHost shadows so that the tab widget lays out its tabs.
 */
package soft.wmd.wmdweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabHost.Host.class, RealTabHost.Spec.class })
public class DetailsTest {
	Phone phone;

	/** Berlin stored as MainPrefs stores a location (no version info shown), with its weather fetched from the stub in the units given. */
	static WmdWeatherDataFields berlin(Phone phone, String metrics) {
		// Drops MainPrefs' cached state so that getInstance reads the preferences afresh for this
		// phone.
		MainPrefs.preferencesChanged();
		MainPrefs prefs = MainPrefs.getInstance(phone.app);
		String key = prefs.createKey();
		prefs.addLocation(key, "Berlin", "EUR|DE|BERLIN");
		prefs.setMetrics(metrics);
		prefs.setAppVersion(9); // its version info already seen
		prefs.save();
		// update(true) fetches the weather now and returns the fields that the tests compare with
		// what the screens show.
		return WmdWeatherData.getInstance(phone.app, key).update(true);
	}

	/** J7: today's icon opens today's day, night, pollen and radar tabs; a swipe shows tomorrow. */
	@Test
	public void todaysIconOpensDetailsAndSwipeShowsTomorrow() {
		phone = new Phone();
		WmdWeatherDataFields data = berlin(phone, "F");
		phone.start(WmdWeather.class, new Intent(Intent.ACTION_MAIN));
		Start.step(phone, "imgCurrentIcon");
		phone.settle(300);
		DetailsTab details = (DetailsTab) phone.top();
		WmdWeatherInfoForecast today = data.forecast[0];
		assertEquals("Berlin - " + today.getDayCode(), details.getTitle());
		TabHost tabs = (TabHost) details.findViewById(android.R.id.tabhost);
		// With units F each temperature tab reads like 75°F. Today also has the Air & Pollen and
		// Radar tabs, while tomorrow, checked below, has only the two temperature tabs.
		assertEquals(today.getDayTempHi() + "°F\n" + today.getNightTempLo() + "°F\nAir & Pollen\nRadar", Phone.texts(tabs.getTabWidget()));
		assertEquals(today.getDayTxtLong(), ((TextView) details.findViewById(R.id.DetailsTxtDayText)).getText().toString());
		assertEquals(today.getNightTxtLong(), ((TextView) details.findViewById(R.id.DetailsTxtNightText)).getText().toString());
		// Each of these image views must hold a drawable, so the day icon, pollen, air quality and
		// radar images all loaded.
		for (int id : new int[] { R.id.DetailsImgDayIcon, R.id.AirQualityImgMoldPollen, R.id.AirQualityImgAirQuality, R.id.DetailsTabRadarImg })
			assertNotNull(((ImageView) details.findViewById(id)).getDrawable());

		// The swipe moves to forecast[1], and the details screen is read again from the top of the
		// stack.
		Start.step(phone, "swipe");
		phone.settle(300);
		details = (DetailsTab) phone.top();
		WmdWeatherInfoForecast tomorrow = data.forecast[1];
		assertEquals("Berlin - " + tomorrow.getDayCode(), details.getTitle());
		tabs = (TabHost) details.findViewById(android.R.id.tabhost);
		assertEquals(tomorrow.getDayTempHi() + "°F\n" + tomorrow.getNightTempLo() + "°F", Phone.texts(tabs.getTabWidget()));
	}

	/** J9: the menu's About shows the name with the manifest's version and three links. */
	@Test
	public void aboutShowsNameVersionAndLinks() {
		phone = new Phone();
		berlin(phone, "C");
		phone.start(WmdWeather.class, new Intent(Intent.ACTION_MAIN));
		Start.step(phone, "menu_about");
		phone.settle(300);
		About about = (About) phone.top();
		// The part after " v" is the manifest's version name, as in VersionInfo's title.
		assertEquals("WMD Weather v1.9", ((TextView) about.findViewById(R.id.AboutAppName)).getText().toString());
		String links = "";
		for (int id : new int[] { R.id.AboutDescription, R.id.faq_url, R.id.AboutUrl })
			for (URLSpan u : ((TextView) about.findViewById(id)).getUrls())
				links += u.getURL() + " ";
		// The links are gathered from the description, FAQ and site views in that order, each
		// followed by a space.
		assertEquals("http://links.example/weather2 http://links.example/weatherfaq http://links.example/soft ", links);
	}
}
