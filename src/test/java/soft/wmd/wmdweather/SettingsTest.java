package soft.wmd.wmdweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Phone phone = new Phone();

	void steps(String... steps) {
		for (String s : steps) {
			Start.step(phone, s);
			phone.settle(300);
		}
	}

	/** J8: C to F (the weather icons reset saving MainPrefs after it) refetches in F; theme and location-on-start are kept. */
	@Test
	public void unitsThemeAndLocationOnStart() {
		WmdWeatherDataFields c = DetailsTest.berlin(phone, "C");
		WmdWeather main = phone.start(WmdWeather.class, new Intent(Intent.ACTION_MAIN));
		TextView temp = (TextView) main.findViewById(R.id.txtCurrentTemp);
		assertEquals(c.currentTemperature + "°C", temp.getText().toString());

		steps("menu_preferences", "metrics=F", "theme=blue", "updateLocationOnStart=false", "weatherIcons=");
		phone.settle(5000); // the app refetches no location within 5 s of its last fetch
		steps("back");
		for (int n = 0; n < 100 && !temp.getText().toString().endsWith("F"); n++)
			phone.settle(100);
		int f = Integer.parseInt(temp.getText().toString().replace("°F", ""));
		assertEquals(Integer.parseInt(c.currentTemperature) * 9 / 5.0 + 32, f, 1);
		assertEquals(0xffccffee, ((ColorDrawable) main.findViewById(R.id.MainScrollView).getBackground()).getColor());
		assertFalse(MainPrefs.getInstance(phone.app).getUpdateLocationOnStart());
	}

	/** J8: with logging on a refresh writes the log; send log offers the mail chooser, delete log removes it; app info shows the version. */
	@Test
	public void logSendDeleteAndAppInfo() throws Exception {
		DetailsTest.berlin(phone, "C");
		phone.start(WmdWeather.class, new Intent(Intent.ACTION_MAIN));
		steps("menu_preferences", "allowLogging=true", "back", "menu_refresh");
		phone.settle(2000);
		File log = new File(Environment.getExternalStorageDirectory(), "WMD-Weather/temp/log.txt");
		assertTrue(log.length() > 0);

		steps("menu_preferences", "sendMailToDeveloper=", "android:id/button1");
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(phone.app).getNextStartedActivity().getAction());
		String logged = new String(Files.readAllBytes(log.toPath()));
		steps("deleteLogfile=");
		// the app's threads may log again at once, into a new file
		assertFalse(log.exists() && new String(Files.readAllBytes(log.toPath())).startsWith(logged));
		steps("appInfo=");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof VersionInfo && d.isShowing());
		assertEquals("WMD Weather v1.9", shadowOf(d).getTitle());
	}
}
