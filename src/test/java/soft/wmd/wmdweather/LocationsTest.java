/*
 * Robolectric tests of the location settings: adding a city by name through the lookup, a lookup
 * that no server answers, adding the phone's own position, an own-position request that first gets
 * no position, and removing stored locations along with their data files.
 */
package soft.wmd.wmdweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/* J2 add a location by name, J3 my location, J4 remove a location. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

	@Test
	public void addByName() {
		Phone phone = new Phone();
		AddLocation add = phone.start(AddLocation.class, new Intent());
		// An empty name finds nothing and, unlike the unknown name below, shows no toast.
		assertEquals(0, phone.lookup(add, "").getCount());
		assertNull(ShadowToast.getTextOfLatestToast());
		phone.lookup(add, "Xyz");
		assertEquals("Nothing found...", ShadowToast.getTextOfLatestToast());
		ListView list = phone.lookup(add, "To");
		// "To" gives two matches, and the second one is tapped.
		assertEquals(2, list.getCount());
		String pick = (String) list.getItemAtPosition(1);
		list.performItemClick(list.getChildAt(1), 1, 1);
		MainPrefs prefs = MainPrefs.getInstance(phone.app);
		String key = prefs.getCurrentLocationKey();
		assertEquals(key, shadowOf(add).getResultIntent().getStringExtra(Params.NEW_LOCATION_KEY));
		assertEquals(pick, prefs.getLocationName(key));
		// The test does not fix the order of the two matches, so the expected code follows
		// whichever name was picked.
		assertEquals(pick.startsWith("Tokyo, Japan") ? "ASI|JP|TOKYO" : "NAM|CA|TORONTO", prefs.getLocationCode(key));
	}

	/** A lookup that no server answers closes its dialog and tells so, from the main thread. */
	@Test
	public void lookupWithNoServer() throws Exception {
		Phone phone = new Phone();
		AddLocation add = phone.start(AddLocation.class, new Intent());
		// Port 0 takes any free port. Closing the socket at once leaves a port that nothing
		// listens on, so pointing the HTTP proxy there makes the lookup's connection fail. The
		// next Phone points the proxy back at the stub.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		assertEquals(0, phone.lookup(add, "Paris").getCount());
		// The progress dialog must close even though the lookup failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("No internet connection available.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myLocation() {
		Phone phone = new Phone();
		phone.position(48.80, 2.30);
		WmdWeather main = phone.start(WmdWeather.class, new Intent(Intent.ACTION_MAIN));
		// A new install opens the location settings over the main screen, so the test adds from
		// there and then taps add my location.
		Preference add = ((LocationPreferences) phone.top()).findPreference("addLocation");
		add.getOnPreferenceClickListener().onPreferenceClick(add);
		phone.settle(1500);
		phone.top().findViewById(R.id.txtMainPrefsAddMyLocation).performClick();
		// A leading * marks the own position, and 48.80, 2.30 must resolve to Paris.
		phone.until(() -> ((TextView) main.findViewById(R.id.txtCity)).getText().toString().startsWith("*")); // no refresh needed
		assertEquals("*Paris", ((TextView) main.findViewById(R.id.txtCity)).getText().toString());
	}

	/** A request that ends with no position (no provider; none within the time-out) does not stop the next one; the name comes whole. */
	@Test
	public void myLocationAfterNoPosition() {
		Phone phone = new Phone();
		LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the first request can get no position at all.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainPrefs prefs = MainPrefs.getInstance(phone.app);
		String key = prefs.createKey();
		// A placeholder named ? serves as the own-position location that the later request must
		// rename.
		prefs.addLocation(key, "?", "");
		prefs.setMyLocationKey(key);
		prefs.save();
		phone.settle(300);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// 31 seconds lets the GPS request end without a fix before the phone is given a position.
		phone.settle(31000);
		phone.position(50.62, 3.14);
		phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		phone.until(() -> !prefs.getLocationName(key).equals("?"));
		// The apostrophe must come through with the rest of the name.
		assertEquals("Villeneuve-d'Ascq", prefs.getLocationName(key));
	}

	@Test
	public void remove() throws Exception {
		Phone phone = new Phone();
		MainPrefs prefs = MainPrefs.getInstance(phone.app);
		String dir = phone.app.getApplicationInfo().dataDir;
		for (String k : new String[] { "1", "2" }) {
			prefs.addLocation(k, "City" + k, "C" + k);
			// Each location gets a preferences file data_<key> and a radar_<key>.gif in the data
			// directory, and removing it must delete both.
			phone.app.getSharedPreferences("data_" + k, 0).edit().putString("a", "b").commit();
			new File(dir, "radar_" + k + ".gif").createNewFile();
		}
		prefs.save();
		for (String k : new String[] { "1", "2" }) {
			LocationPreferences lp = phone.start(LocationPreferences.class, new Intent());
			ListPreference rl = (ListPreference) lp.findPreference("removeLocation");
			rl.getOnPreferenceChangeListener().onPreferenceChange(rl, k);
			Preference add = lp.findPreference("addLocation");
			add.getOnPreferenceClickListener().onPreferenceClick(add);
			phone.settle(300);
			phone.back(); // AddLocation cancelled: the removal is still reported
			// The removal result must survive the cancelled AddLocation screen.
			assertEquals(Activity.RESULT_OK, shadowOf(lp).getResultCode());
			assertTrue(shadowOf(lp).getResultIntent().hasExtra(Params.LOCATION_REMOVED_EVENT));
			assertFalse(new File(dir, "shared_prefs/data_" + k + ".xml").exists() || new File(dir, "radar_" + k + ".gif").exists());
			MainPrefs.preferencesChanged(); // read again, as after a restart
			// After removing 1 only key 2 remains; after removing 2 the list is empty.
			assertEquals(k.equals("1") ? "[2]" : "[]", MainPrefs.getInstance(phone.app).getLocationKeys().toString());
		}
	}
}
