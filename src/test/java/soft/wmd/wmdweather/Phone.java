package soft.wmd.wmdweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.WeatherStub;

/*
 * Plays the phone for the tests and the start: mounts the storage card, points the app's HTTP at
 * the stubs/ server, gives the location manager a position, runs the update service the app
 * starts, keeps a stack of the activities the app opens (delivering their results as Android
 * does) and binds widgets as a home screen does.
 */
public class Phone {
	private static WeatherStub stub;

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private WmdWeatherUpdateService service;
	private static int lastWidgetId = 0; // ids stay unique, as on a phone (WidgetPrefs caches by id)

	public Phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a new phone: the app's static state of an earlier test (same class loader) is not this one's
		WmdWeatherUpdateService.stop();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().startsWith(WmdWeatherUpdateServiceWorker.class.getName())) {
					try {
						t.getKey().join(20000); // its update would store into this phone's data
					} catch (InterruptedException ie) {
					}
					break;
				}
		MainPrefs.preferencesChanged();
		ReflectionHelpers.setStaticField(WmdWeatherData.class, "instances", new HashMap<String, WmdWeatherData>());
		ReflectionHelpers.setStaticField(WidgetPrefs.class, "instances", new HashMap<Integer, WidgetPrefs>());
		if (stub == null)
			stub = WeatherStub.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.port()));
	}

	/** The phone's position, as the network and GPS providers report it (again in each settle). */
	public void position(double latitude, double longitude) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		fixes.clear();
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location l = new Location(provider);
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setLastKnownLocation(provider, l);
			shadowOf(lm).simulateLocation(l);
			fixes.add(l);
		}
	}

	private final List<Location> fixes = new ArrayList<Location>();

	/** Creates the service that the app asked to start, as Android would. */
	public void runService() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(WmdWeatherUpdateService.class, i).create().get();
			service.onStartCommand(i, 0, 1);
		}
	}

	/** Lets the main looper and the app's background threads run for about ms milliseconds. */
	public void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			for (Location l : fixes)
				shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
			shadowOf(Looper.getMainLooper()).idle();
			runService();
			follow();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settles until done holds, for ten seconds at most. */
	public void until(BooleanSupplier done) {
		for (int n = 0; n < 100 && !done.getAsBoolean(); n++)
			settle(100);
	}

	/** Stores these locations (name, code, name, code, ...), fetches their weather and returns their keys. */
	public String[] locations(String... cities) {
		MainPrefs mp = MainPrefs.getInstance(app);
		String[] keys = new String[cities.length / 2];
		for (int i = 0; i < keys.length; i++)
			mp.addLocation(keys[i] = mp.createKey(), cities[2 * i], cities[2 * i + 1]);
		mp.save();
		app.sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
		until(() -> WmdWeatherData.getInstance(app, keys[keys.length - 1]).getData().lastUpdated > 0);
		return keys;
	}

	/** On the widget settings that i opens, a change (through the preference's listener, as a tap), then update weather: returns what is stored under key + id. */
	public Object changeThenUpdateWeather(Class<? extends Activity> settings, Intent i, String pref, Object value, String key, int id) {
		shadowOf(app).clearNextStartedActivities(); // the earlier taps' intents are not this one's
		PreferenceActivity s = (PreferenceActivity) start(settings, i);
		Preference p = s.findPreference(pref);
		if (!p.getOnPreferenceChangeListener().onPreferenceChange(p, value))
			throw new IllegalStateException(pref + " refused " + value);
		p = s.findPreference("updateWeather");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		settle(300);
		return PreferenceManager.getDefaultSharedPreferences(app).getAll().get(key + id);
	}

	/** The settings of a removed widget, opened again (as from recent apps), then Back: true when they closed. */
	public boolean reopenedSettingsClose(Class<? extends Activity> settings, int id) {
		shadowOf(app).clearNextStartedActivities();
		start(settings, new Intent().putExtra("soft.wmd.wmdweather.widgetId", id));
		back();
		return top() == null;
	}

	/** Types the city into AddLocation, taps the lookup and returns the list of matches. */
	public ListView lookup(AddLocation add, String city) {
		((EditText) add.findViewById(R.id.AddLocationEditCity)).setText(city);
		add.findViewById(R.id.AddLocationBtnLookup).performClick();
		settle(1500);
		return (ListView) add.findViewById(R.id.AddLocationListCities);
	}

	public <T extends Activity> T start(Class<T> c, Intent intent) {
		intent.setComponent(new ComponentName(app, c));
		push(intent, -1);
		T a = c.cast(top());
		settle(300);
		return a;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The Back key on the top activity. */
	public void back() {
		top().onBackPressed();
		settle(300);
	}

	private void push(Intent intent, int requestCode) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty())
				stack.get(stack.size() - 1).pause().stop();
			stack.add(Robolectric.buildActivity(c, intent).setup());
			requestCodes.add(requestCode);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens what the top activity started and closes what finished, handing results back. */
	private void follow() {
		boolean changed = true;
		while (changed && !stack.isEmpty()) {
			changed = false;
			Activity top = top();
			ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null
					&& next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
				push(next.intent, next.requestCode);
				changed = true;
			} else if (top.isFinishing()) {
				ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
				int requestCode = requestCodes.remove(requestCodes.size() - 1);
				ShadowActivity s = shadowOf(top);
				done.pause().stop().destroy();
				if (!stack.isEmpty()) {
					ActivityController<? extends Activity> parent = stack.get(stack.size() - 1);
					// as Android delivers it to a stopped activity: before onRestart and onStart
					if (requestCode != -1)
						shadowOf(parent.get()).callOnActivityResult(requestCode, s.getResultCode(), s.getResultIntent());
					parent.restart().resume();
				}
				changed = true;
			}
		}
	}

	/** Adds a widget of the provider as a home screen does: binds an id and runs its configurator. */
	public int addWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
		ComponentName cn = new ComponentName(app, provider);
		int id = ++lastWidgetId;
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, cn);
		// the configurator named by the provider's appwidget-provider xml
		ActivityInfo info = app.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
		XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (xml.next() != XmlResourceParser.START_TAG)
			;
		Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		i.setComponent(new ComponentName(app, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure")));
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		push(i, -1);
		settle(300);
		return id;
	}

	public View widget(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	/** A clock style folder whose separator image is the 24 px wide digit1 drawable. */
	public String clockStyle() throws Exception {
		File style = new File(app.getCacheDir(), "style");
		style.mkdirs();
		Files.copy(app.getResources().openRawResource(R.drawable.digit1), new File(style, "digitsep.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		return style.getPath();
	}

	/** The text of the view with this id. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The name of the drawable the image view with this id shows. */
	public static String icon(View v, int id) {
		return v.getResources().getResourceEntryName(shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId());
	}

	/** The texts a view shows, in layout order. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** What the screen shows on top: the latest dialog if one is showing, else the top activity. */
	public View screen() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			return d.getWindow().getDecorView();
		return top() == null ? null : top().getWindow().getDecorView();
	}

	/** Draws a view into a PNG file. */
	public static void savePng(View v, File f) throws Exception {
		int w = v.getWidth() > 0 ? v.getWidth() : 480, h = v.getHeight() > 0 ? v.getHeight() : 800;
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getMeasuredWidth()), Math.max(1, v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
