/*
 * Robolectric test of the first start. The app asks for its update service, and the main screen
 * shows the version dialog over the location settings. After OK and Back, a second start shows no
 * new dialog.
 */
package soft.wmd.wmdweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** J1: the app starts the service; a new install shows the version once and asks for a location. */
	@Test
	public void firstStartShowsVersionInfoAndOpensLocationScreen() {
		Phone phone = new Phone();
		assertEquals(WmdWeatherUpdateService.class.getName(),
				shadowOf(phone.app).peekNextStartedService().getComponent().getClassName());
		// Running the service now lets it handle its start intent before the main screen opens.
		phone.runService();

		phone.start(WmdWeather.class, new Intent(Intent.ACTION_MAIN));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof VersionInfo && d.isShowing());
		assertTrue(((TextView) d.findViewById(R.id.VersionInfo)).getText().length() > 0);
		assertTrue(phone.top() instanceof LocationPreferences);

		d.findViewById(R.id.VersionInfoOkButton).performClick();
		phone.back();
		phone.start(WmdWeather.class, new Intent(Intent.ACTION_MAIN));
		// No dialog has been created since the first one, so the version info appeared only once.
		assertEquals(d, ShadowDialog.getLatestDialog());
	}
}
