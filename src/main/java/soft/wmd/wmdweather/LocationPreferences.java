/*
 * Screen for managing saved locations: it fills a removal list from MainPrefs, deletes a chosen
 * location together with its data preferences file and radar image, and launches AddLocation to
 * add one. Results go to the activity that started this screen, or to its parent when there is
 * one. A removal returns RESULT_OK with a removal flag extra, and an addition returns RESULT_OK
 * with the new location key. The result starts as RESULT_CANCELED, so leaving without changes
 * reports nothing changed.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import java.io.File;

public class LocationPreferences extends PreferenceActivity {
	
	private static final String TAG = "LocationPreferences";
	private Intent removedIntent = null; // a removal's result, kept when AddLocation is then cancelled
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Toast.makeText(this, "   sample_user Presents\n-shop.example -", Toast.LENGTH_LONG).show();
		super.onCreate(savedInstanceState);

		final MainPrefs prefs = MainPrefs.getInstance(this);
		
		setResult(RESULT_CANCELED);

		addPreferencesFromResource(R.xml.location_preferences);

		ListPreference removeLocation = (ListPreference) findPreference("removeLocation");
		boolean enableRemoveLocation = false;
		if (prefs != null) {
			removeLocation.setEntries(prefs.getLocationNamesArray());
			removeLocation.setEntryValues(prefs.getLocationNamesKeysArray());
			// Removal stays disabled while no location is stored, or when MainPrefs returned null.
			if (prefs.getLocationKeys().size() > 0) enableRemoveLocation = true;
		}
		removeLocation.setEnabled(enableRemoveLocation);
		removeLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    	@Override
	    	public boolean onPreferenceChange(Preference pref, Object selection) {
	    		// The selected value is a location key, which also names the per-location files.
	    		// For example, key k gives shared_prefs/data_k.xml and radar_k.gif in the app's
	    		// data directory.
	    		prefs.removeLocation((String)selection);
	    		prefs.save();
	    		ListPreference removePreference = (ListPreference)pref;
	    		// Update the removal list.
    			removePreference.setEntries(prefs.getLocationNamesArray());
    			removePreference.setEntryValues(prefs.getLocationNamesKeysArray());
    			// The location has been removed, so its data preferences file and radar image are deleted too.
    			try {
    				String dataDir = getApplicationInfo().dataDir + "/shared_prefs";
    				String fileName = "data_" + ((String)selection) + ".xml";
    				File file = new File(dataDir, fileName); file.delete();
    				dataDir = getApplicationInfo().dataDir; fileName = "radar_" + ((String)selection) + ".gif";
    				file = new File(dataDir, fileName); file.delete();
    			} catch (Exception ex) {
    				Utils.Log(TAG, "Exception when removing a location.", ex);
    			}
    			
    			Intent returnIntent = new Intent();
    			returnIntent.putExtra(Params.LOCATION_REMOVED_EVENT, 1);
    			removedIntent = returnIntent;

    			// When this screen runs inside a parent activity the result is set on that parent;
    			// otherwise it is set on this activity.
    			if (getParent() == null) {
    				setResult(Activity.RESULT_OK, returnIntent);		    		
    			} else {
    				getParent().setResult(Activity.RESULT_OK, returnIntent);
    			}
    		
    			return true;
	    	}
		});

		Preference addLocation = findPreference("addLocation");
		// When Params.isLiteVersion() is true, adding is blocked once two locations exist, and the
		// click listener is then never attached.
		if (Params.isLiteVersion() && prefs.getLocationKeys().size() >= 2) {
			addLocation.setEnabled(false);
			addLocation.setSummary("Sorry, the maximum number of locations has been reached.");
		} else addLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference pref) {
    			Intent myIntent = new Intent(LocationPreferences.this, AddLocation.class);
    			// The string resource id doubles as the request code that onActivityResult
    			// matches.
    			startActivityForResult(myIntent, R.string.add_location);
    			return true;
        	}
    	});
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case R.string.add_location:
				try {
					if (resultCode == RESULT_OK) {
					    // A missing key still yields RESULT_OK, only without the extra.
					    String newLocationKey  = data.getStringExtra("soft.wmd.wmdweather.newLocationKey");
				        
						Intent returnIntent = new Intent();
						if (newLocationKey != null) returnIntent.putExtra("soft.wmd.wmdweather.newLocationKey", newLocationKey);
	
						if (getParent() == null) {
							setResult(Activity.RESULT_OK, returnIntent);
						} else {
							getParent().setResult(Activity.RESULT_OK, returnIntent);
						}
					} else {
						if (getParent() == null) {
							setResult(removedIntent == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, removedIntent);
						} else {
							getParent().setResult(removedIntent == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, removedIntent);
						}
					}
					// This screen closes whether AddLocation succeeded or was cancelled. An
					// exception before this point, such as null data with RESULT_OK, is swallowed
					// and leaves the screen open.
					finish();
				} catch (Exception ex) {} 
				
	            break;
		}
		
	}

}
