package soft.wmd.wmdweather;

import android.app.Activity;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/*
 * The README's start command (not a test): runs the app in Robolectric with the stubs/ server, as
 * a phone would, prints what the screen shows and saves it as target/start-ENTRY.png.
 *   -Dentry=NAME      an activity of the manifest, or a widget provider to add (default WmdWeather)
 *   -Dcities=A,B      first add these locations through AddLocation (first match of each) and fetch their weather
 *   -Dposition=LAT,LON  the phone's position
 *   -Dwait=MS         how long the app runs before the screen is shown (default 8000)
 *   -Dextra=KEY=VALUE a string extra for the entry activity's intent
 *   -Dsteps=A,B       then (for a widget: on its settings, before they close), each followed by the wait:
 *                     click the view or menu item of id A, "back", "swipe" (right to left), "offline" (no network),
 *                     "restart", KEY=VALUE to set a preference (KEY= clicks a plain one; a list's VALUE may also be
 *                     the start of an entry's text);
 *                     elsewhere ID=TEXT types into a field, ID=N picks item N of a list
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabHost.Host.class, RealTabHost.Spec.class })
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
			ListView list = phone.lookup(add, city);
			System.out.println("Lookup " + city + ": " + Phone.texts(list).replace('\n', ';'));
			if (list.getCount() > 0)
				list.performItemClick(list.getChildAt(0), 0, 0);
			phone.settle(500);
			while (phone.top() != null) {
				phone.top().finish();
				phone.settle(200);
			}
		}
		if (!System.getProperty("cities", "").isEmpty()) // their weather, as the main screen fetches it after AddLocation
			phone.app.sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
		String entry = System.getProperty("entry", "WmdWeather");
		Class<?> c = Class.forName("soft.wmd.wmdweather." + entry);
		long wait = Long.parseLong(System.getProperty("wait", "8000"));
		int id = 0; // a widget's id
		if (AppWidgetProvider.class.isAssignableFrom(c)) {
			@SuppressWarnings("unchecked")
			Class<? extends AppWidgetProvider> w = (Class<? extends AppWidgetProvider>) c;
			id = phone.addWidget(w); // its configurator opens its settings, where the steps then run
		} else {
			Intent i = new Intent();
			String extra = System.getProperty("extra", "");
			if (extra.contains("="))
				i.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
			if (entry.equals("WmdWeather"))
				i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> a = (Class<? extends Activity>) c;
			phone.start(a, i);
		}
		phone.settle(wait);
		for (String step : System.getProperty("steps", "").split(","))
			if (!step.isEmpty()) {
				step(phone, step);
				phone.settle(wait);
				System.out.println("--- After " + step + ", " + phone.top() + " shows:\n" + Phone.texts(phone.screen()));
			}
		for (int n = 0; n < phone.stack.size(); n++)
			System.out.println("Activity " + n + ": " + phone.stack.get(n).get().getClass().getSimpleName());
		View shown = phone.screen();
		if (id != 0) { // the settings are closed; the home screen shows the widget
			System.out.println("--- The widget's settings show:\n" + Phone.texts(shown));
			while (phone.top() != null)
				phone.back();
			phone.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK)); // the phone's minute tick: due updates, clocks
			phone.settle(wait);
			shown = phone.widget(id);
		}
		System.out.println("--- The screen shows:");
		System.out.println(Phone.texts(shown));
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("--- Toast: " + ShadowToast.getTextOfLatestToast());
		if (shown == null)
			return; // the entry closed itself
		File png = new File("target/start-" + entry + ".png");
		Phone.savePng(shown, png);
		System.out.println("--- Saved " + png);
	}

	/** One step of -Dsteps (the tests take them too). */
	static void step(Phone phone, String step) {
		Activity top = phone.top();
		if (step.equals("back"))
			phone.back();
		else if (step.equals("swipe"))
			for (int a = 0; a < 3; a++)
				top.dispatchTouchEvent(MotionEvent.obtain(0, a * 50, a == 0 ? 0 : a == 1 ? 2 : 1, 300 - a * 140, 200, 0));
		else if (step.equals("restart")) { // the app's process ends, the launcher starts it again
			while (phone.top() != null)
				phone.back();
			MainPrefs.preferencesChanged();
			phone.start(WmdWeather.class, new Intent(Intent.ACTION_MAIN));
		} else if (step.equals("offline"))
			org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) top.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		else if (step.contains("=") && !(top instanceof PreferenceActivity)) { // type into a field, or pick item N of a list
			View v = phone.screen().findViewById(top.getResources().getIdentifier(step.split("=")[0], "id", top.getPackageName()));
			String s = step.substring(step.indexOf('=') + 1);
			if (v instanceof ListView)
				((ListView) v).performItemClick(((ListView) v).getChildAt(Integer.parseInt(s)), Integer.parseInt(s), 0);
			else
				((EditText) v).setText(s);
		} else if (step.contains("=")) {
			Preference p = ((PreferenceActivity) top).findPreference(step.split("=")[0]);
			String s = step.substring(step.indexOf('=') + 1);
			if (p instanceof ListPreference && ((ListPreference) p).findIndexOfValue(s) < 0) // or by its entry's start
				for (int n = 0; n < ((ListPreference) p).getEntries().length; n++)
					if (((ListPreference) p).getEntries()[n].toString().startsWith(s))
						s = ((ListPreference) p).getEntryValues()[n].toString();
			Object v = p instanceof CheckBoxPreference ? (Object) Boolean.valueOf(s) : s;
			if (!(p instanceof ListPreference || p instanceof CheckBoxPreference))
				p.getOnPreferenceClickListener().onPreferenceClick(p);
			else if (p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, v)) {
				if (v instanceof Boolean)
					((CheckBoxPreference) p).setChecked((Boolean) v);
				else
					((ListPreference) p).setValue((String) v);
			}
		} else {
			int id = top.getResources().getIdentifier(step, "id", top.getPackageName());
			if (phone.screen().findViewById(id) != null)
				phone.screen().findViewById(id).performClick();
			else
				top.onOptionsItemSelected(new RoboMenuItem(id));
		}
	}
}
