/*
 * Robolectric tests of the main screen. With two stored locations and the blue theme, Refresh
 * shows a progress dialog until the update succeeds. The first screen then shows Berlin's stored
 * weather in the theme's colours, and a right-to-left swipe flips to Paris. A location with no
 * weather shows the not-yet-loaded layout instead.
 */
package soft.wmd.wmdweather;

import static soft.wmd.wmdweather.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** J6: after Refresh the main screen shows the stored weather in the theme's colours; a swipe shows the other location. */
	@Test
	public void showsWeatherAndSwipesToOtherLocation() {
		WeatherUpdateTest t = new WeatherUpdateTest();
		String[] keys = t.start("3600", "Berlin", "EUR|DE|BERLIN", "Paris", "EUR|FR|PARIS");
		t.prefs.prefs.edit().putString(MainPrefs.THEME, "blue").commit();
		// The theme was written straight into the preferences, so MainPrefs must read them again
		// before the screen opens.
		MainPrefs.preferencesChanged();
		WmdWeather w = t.phone.start(WmdWeather.class, new Intent(Intent.ACTION_MAIN));
		shadowOf(w).clickMenuItem(R.id.menu_refresh);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Params.UPDATE_RESULT_SUCCEEDED, WeatherUpdateTest.result(t.phone));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		View s = w.findViewById(R.id.scrn1);
		WmdWeatherDataFields d = WeatherUpdateTest.stored(t.phone, keys[0]);
		assertEquals("Berlin", text(s, R.id.txtCity));
		assertEquals(d.currentWeatherText, text(s, R.id.MainTxtConditions));
		assertEquals(d.currentTemperature + "\u00B0F", text(s, R.id.txtCurrentTemp));
		// Rain shows today's forecast amount in inches, then the humidity on a second line.
		assertEquals(d.forecast[0].getDayRainAmount() + "in\n" + d.currentHumidity, text(s, R.id.MainTxtRain));
		// TextView06 holds the seventh forecast day: short day name, high/low and °F.
		assertEquals(d.forecast[6].getDayCodeShort() + " " + d.forecast[6].getDayTempHi() + "/" + d.forecast[6].getDayTempLo() + "\u00B0F",
				text(s, R.id.TextView06));
		// The current icon must be the drawable named i followed by the stored icon code.
		assertEquals(w.getResources().getIdentifier("i" + d.currentWeatherIcon, "drawable", w.getPackageName()),
				shadowOf(((ImageView) s.findViewById(R.id.imgCurrentIcon)).getDrawable()).getCreatedFromResId());
		// Blue theme colours: city text 0xff330066 and scroll view background 0xffccffee.
		assertEquals(0xff330066, ((TextView) s.findViewById(R.id.txtCity)).getCurrentTextColor());
		assertEquals(0xffccffee, ((ColorDrawable) w.findViewById(R.id.MainScrollView).getBackground()).getColor());

		// swipe from right to left
		View sv = w.findViewById(R.id.MainScrollView);
		long t0 = SystemClock.uptimeMillis();
		// Down at x 400, a move to 250, and up at 100, all at y 300 within 80 ms. This 300 px
		// fling makes the flipper show its next child.
		sv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 400, 300, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 40, MotionEvent.ACTION_MOVE, 250, 300, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 80, MotionEvent.ACTION_UP, 100, 300, 0));
		assertEquals(1, ((ViewFlipper) w.findViewById(R.id.ViewFlipper01)).getDisplayedChild());
		assertEquals("Paris", text(w.findViewById(R.id.scrn2), R.id.txtCity));
	}

	/** J6: a location without today's weather shows "not yet loaded". */
	@Test
	public void locationWithoutWeatherIsNotYetLoaded() {
		WeatherUpdateTest t = new WeatherUpdateTest();
		t.start("3600", "Amsterdam", "EUR|NL|AMSTERDAM");
		View s = t.phone.start(WmdWeather.class, new Intent(Intent.ACTION_MAIN)).findViewById(R.id.scrn1);
		assertEquals(View.VISIBLE, s.findViewById(R.id.LocationNotYetLoadedLayout).getVisibility());
		// Without weather the normal layout is gone and only the not-yet-loaded one shows, with
		// the city name.
		assertEquals(View.GONE, s.findViewById(R.id.MainLayout).getVisibility());
		assertEquals("Amsterdam", text(s, R.id.TxtCityNotYetLoaded));
	}
}
