/*
 * Robolectric tests of the three download selectors: weather icons (reached through Settings),
 * backgrounds and clock styles. Each test starts its selector on a Phone and uses list() to wait
 * until three rows show their previews. It then clicks a row, waits until no activity is left on
 * top, and checks the result intent and the files written under the cache directory. The last test
 * covers a size with no overview, where the selector closes cancelled before any list appears.
 */
package soft.wmd.wmdweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectorsTest {

	/** The top selector's list once its overview and the preview of each item have come. */
	static ListView list(Phone phone) {
		// The assert after the wait fails the test if until returned without all three previews.
		ListView l = (ListView) phone.top().findViewById(R.id.ItemsList);
		phone.until(() -> previews(l) == 3);
		assertEquals(3, previews(l));
		return l;
	}

	/**
	 * Counts only rows that exist as child views, not the adapter's count, and a row counts once
	 * its ImageView holds any drawable.
	 */
	static int previews(ListView l) {
		int n = 0;
		for (int i = 0; i < l.getChildCount(); i++)
			if (((ImageView) l.getChildAt(i).findViewById(R.id.image)).getDrawable() != null)
				n++;
		return n;
	}

	/**
	 * Copies every pixel row by row, so a 24x24 bitmap gives 576 ints. Bitmaps are compared by
	 * content because the drawables are different objects.
	 */
	static int[] pixels(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	/** J10: Settings, weather icons, download: the sets are listed with previews; the pick is unzipped and the main screen draws its icons. */
	@Test
	public void iconSetFromSettingsDrawsMainScreen() {
		WeatherUpdateTest t = new WeatherUpdateTest();
		// One Berlin location, a 3600 s update frequency and F units; only its key is kept.
		String key = t.start("3600", "Berlin", "EUR|DE|BERLIN")[0];
		Phone phone = t.phone;
		// The forced update stores currentWeatherIcon, which the icon path below is built from.
		phone.app.sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
		assertEquals(Params.UPDATE_RESULT_SUCCEEDED, WeatherUpdateTest.result(phone));
		WmdWeather w = phone.start(WmdWeather.class, new Intent(Intent.ACTION_MAIN));
		shadowOf(w).clickMenuItem(R.id.menu_preferences);
		phone.settle(300);
		ListPreference icons = (ListPreference) ((MainPreferences) phone.top()).findPreference("weatherIcons");
		// Calls the change listener directly with "download", as a tap on that entry would, so the
		// icon selector opens on top of the preferences.
		icons.getOnPreferenceChangeListener().onPreferenceChange(icons, "download");
		phone.settle(300);
		ListView list = list(phone);
		assertEquals("Blue\n(by Stub Art)\nAmber\n(by Jane Doe)\nMono\n(by Stub Art)", Phone.texts(list));

		// Row 1 is the second set, Amber; each row's text has two lines, name and author.
		list.performItemClick(list.getChildAt(1), 1, 1);
		phone.until(() -> phone.top() instanceof MainPreferences);
		phone.back();
		assertEquals(w, phone.top());
		// The path joins the amber icon directory, "i", the stored icon code and ".png", so code 3
		// gives .../amber/i3.png.
		String icon = Utils.getCacheDir(phone.app, "WMD-Weather/weather-icons/amber/i") + WeatherUpdateTest.stored(phone, key).currentWeatherIcon + ".png";
		assertTrue(new File(icon).exists());
		Bitmap shown = ((BitmapDrawable) ((ImageView) w.findViewById(R.id.scrn1).findViewById(R.id.imgCurrentIcon)).getDrawable()).getBitmap();
		// The main screen's current icon must match the unzipped file pixel for pixel.
		assertArrayEquals(pixels(((BitmapDrawable) Drawable.createFromPath(icon)).getBitmap()), pixels(shown));
	}

	/** J11: the backgrounds of the asked size are listed; the pick is saved under WMD-Weather/backgrounds/SIZE and returned. */
	@Test
	public void backgroundOfSizeIsSaved() {
		Phone phone = new Phone();
		// The size extra "2x1" also names the directory the pick is saved in.
		BackgroundSelector s = phone.start(BackgroundSelector.class, new Intent().putExtra(Params.BACKGROUND_SIZE, "2x1"));
		ListView list = list(phone);
		assertEquals("Ocean\n(by Stub Art)\nForest\n(by Jane Doe)\nSlate\n(by Stub Art)", Phone.texts(list));
		list.performItemClick(list.getChildAt(1), 1, 1);
		phone.until(() -> phone.top() == null);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("Forest", shadowOf(s).getResultIntent().getStringExtra("soft.wmd.wmdweather.backgroundName"));
		// The file takes the picked name in lower case: Forest gives forest.png.
		String path = Utils.getCacheDir(phone.app, "WMD-Weather/backgrounds/2x1/forest.png");
		assertEquals(path, shadowOf(s).getResultIntent().getStringExtra("soft.wmd.wmdweather.backgroundPath"));
		assertNotNull(BitmapFactory.decodeFile(path));
	}

	/** A background that arrives as no image leaves no file behind, which a later pick would take as downloaded. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes for real
	public void undecodableBackgroundIsNotKept() throws Exception {
		Phone phone = new Phone();
		BackgroundSelector s = phone.start(BackgroundSelector.class, new Intent().putExtra(Params.BACKGROUND_SIZE, "4x1"));
		ListView list = list(phone);
		// Port 0 lets the system choose a free port. The thread answers a single connection: it
		// reads request lines up to the blank one, then replies 200 with an image/png type and a
		// body that is not an image.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (Socket c = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
				while (!in.readLine().isEmpty())
					;
				c.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\n\r\nnot an image".getBytes());
			} catch (Exception e) {
			}
		}).start();
		// Points the http.proxyPort system property at this server's port.
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		list.performItemClick(list.getChildAt(1), 1, 1);
		phone.until(() -> phone.top() == null);
		server.close();
		// The failed decode ends the pick cancelled, and no forest.png is left in the 4x1
		// directory.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
		assertFalse(new File(Utils.getCacheDir(phone.app, "WMD-Weather/backgrounds/4x1/forest.png")).exists());
	}

	/** J12: the picked clock style is unzipped under WMD-Weather/clockstyles with its digits. */
	@Test
	public void clockStyleIsUnzipped() {
		Phone phone = new Phone();
		ClockStyleSelector s = phone.start(ClockStyleSelector.class, new Intent());
		ListView list = list(phone);
		// Row 2 is the third style, Green, which is unzipped into the green directory.
		list.performItemClick(list.getChildAt(2), 2, 2);
		phone.until(() -> phone.top() == null);
		String dir = Utils.getCacheDir(phone.app, "WMD-Weather/clockstyles/green");
		assertEquals("Green", shadowOf(s).getResultIntent().getStringExtra("soft.wmd.wmdweather.clockStyleName"));
		assertEquals(dir, shadowOf(s).getResultIntent().getStringExtra("soft.wmd.wmdweather.clockStylePath"));
		// Checks a digit, the separator and the am/pm images.
		for (String d : new String[] {"digit0", "digit9", "digitsep", "digitam", "digitpm"})
			assertTrue(d, new File(dir, d + ".png").exists());
	}

	/** An overview the server does not have: connect_error, and the selector closes cancelled. */
	@Test
	public void missingOverviewClosesSelector() {
		Phone phone = new Phone();
		// The 3x3 size has no overview, so the selector closes without showing a list.
		BackgroundSelector s = phone.start(BackgroundSelector.class, new Intent().putExtra(Params.BACKGROUND_SIZE, "3x3"));
		phone.until(() -> phone.top() == null);
		assertEquals(s.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
		// The latest dialog must be dismissed, not left open after the selector has closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
