package soft.wmd.wmdweather;

import android.app.Activity;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/*
 * The README's start command (not a test): runs the app in Robolectric with the stubs/ server, as
 * a phone would, prints what the screen shows and saves it as target/start-ENTRY.png.
 *   -Dentry=NAME      an activity of the manifest, or a widget provider to add (default WmdWeather)
 *   -Dcities=A,B      first add these locations through AddLocation (first match of each)
 *   -Dposition=LAT,LON  the phone's position
 *   -Dwait=MS         how long the app runs before the screen is shown (default 8000)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		String position = System.getProperty("position", "");
		if (position.contains(","))
			phone.position(Double.parseDouble(position.split(",")[0]), Double.parseDouble(position.split(",")[1]));
		phone.runService();
		for (String city : System.getProperty("cities", "").split(",")) {
			if (city.isEmpty())
				continue;
			AddLocation add = phone.start(AddLocation.class, new Intent());
			phone.settle(1500);
			((EditText) add.findViewById(R.id.AddLocationEditCity)).setText(city);
			add.findViewById(R.id.AddLocationBtnLookup).performClick();
			phone.settle(2000);
			ListView list = (ListView) add.findViewById(R.id.AddLocationListCities);
			System.out.println("Lookup " + city + ": " + Phone.texts(list).replace('\n', ';'));
			if (list.getCount() > 0)
				list.performItemClick(list.getChildAt(0), 0, 0);
			phone.settle(500);
			while (phone.top() != null)
				phone.top().finish();
			phone.settle(200);
		}
		String entry = System.getProperty("entry", "WmdWeather");
		Class<?> c = Class.forName("soft.wmd.wmdweather." + entry);
		long wait = Long.parseLong(System.getProperty("wait", "8000"));
		View shown;
		if (AppWidgetProvider.class.isAssignableFrom(c)) {
			@SuppressWarnings("unchecked")
			int id = phone.addWidget((Class<? extends AppWidgetProvider>) c);
			phone.settle(wait);
			System.out.println("Configuring: " + phone.top());
			System.out.println(Phone.texts(phone.screen()));
			while (phone.top() != null)
				phone.back();
			phone.settle(wait);
			shown = phone.widget(id);
		} else {
			Intent i = new Intent();
			if (entry.equals("WmdWeather"))
				i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> a = (Class<? extends Activity>) c;
			phone.start(a, i);
			phone.settle(wait);
			for (int n = 0; n < phone.stack.size(); n++)
				System.out.println("Activity " + n + ": " + phone.stack.get(n).get().getClass().getSimpleName());
			shown = phone.screen();
		}
		System.out.println("--- The screen shows:");
		System.out.println(Phone.texts(shown));
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("--- Toast: " + ShadowToast.getTextOfLatestToast());
		File png = new File("target/start-" + entry + ".png");
		Phone.savePng(shown, png);
		System.out.println("--- Saved " + png);
	}
}
