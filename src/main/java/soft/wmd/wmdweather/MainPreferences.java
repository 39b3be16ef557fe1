/*
 * Main settings screen built from the main_preferences XML, whose handlers act on MainPrefs, on
 * files in external storage and on app broadcasts. Nearly every change or click sets RESULT_OK so
 * the caller learns that settings may have changed. Pressing back always does so as well and calls
 * MainPrefs.preferencesChanged. Choosing "download" for weather icons starts WeatherIconsSelector,
 * whose result is saved in onActivityResult. Toggling original weather texts sets refreshWidgets,
 * so that back also broadcasts an update event.
 */
package soft.wmd.wmdweather;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class MainPreferences extends PreferenceActivity {
	
	private static final String TAG = "MainPreferences";
	
	/**
	 * Set only by the useOriginalWeatherTexts handler and read in onBackPressed to decide whether
	 * UPDATE_WEATHER_EVENT is broadcast.
	 */
	private boolean refreshWidgets = false;
	private ListPreference weatherIcons = null;
	private MainPrefs prefs = null;
	/**
	 * Kept as fields so the allowLogging handler can enable or disable them whenever the checkbox
	 * changes.
	 */
	private Preference sendMailToDeveloper = null, deleteLogfile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.main_preferences);

		prefs = MainPrefs.getInstance(this);

		Preference metrics = findPreference("metrics");
		metrics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    	@Override
	    	public boolean onPreferenceChange(Preference pref, Object selection) {
				// Returning true lets the preference framework store the new value; the handler
				// itself only records that something changed.
				setResult(RESULT_OK);	    		
	    		return true;
	    	}
		});
		
		// updateFrequency and updateLocationOnStart work the same way: they only flag a change and
		// accept the value.
		ListPreference updateFrequency = (ListPreference)findPreference("updateFrequency");
		updateFrequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setResult(RESULT_OK);
				return true;
			}
		});
		
		CheckBoxPreference updateLocationOnStart = (CheckBoxPreference)findPreference("updateLocationOnStart");
		updateLocationOnStart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setResult(RESULT_OK);
				return true;
			}
		});

		Preference deleteLocalCache = findPreference("deleteLocalCache");
		deleteLocalCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference pref) {
        		try {
            		// The cache directory is WMD-Weather at the external storage root. It is
            		// removed only if it exists, and any failure is only logged, so the result is
            		// still RESULT_OK.
            		String cacheDirName = Environment.getExternalStorageDirectory() + "/WMD-Weather";
            		File cacheDir = new File(cacheDirName);
            		if (cacheDir.exists()) Utils.removeDir(cacheDir);				    		
        		} catch (Exception ex) {
        			Log.d(TAG, "Exception trying to delete the cache directory", ex);
        		}
        		
        		setResult(RESULT_OK);
        		
        		return true;
        	}
    	});
		
		Preference appInfo = findPreference("appInfo");
		appInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference pref) {
        		try {
        			VersionInfo vi = new VersionInfo(MainPreferences.this);
        			vi.show();
        		} catch (Exception ex) {
        			Log.d(TAG, "Exception trying to display the app info", ex);
        		}
        		
        		setResult(RESULT_OK);
        		
        		return true;
        	}
    	});
		
		sendMailToDeveloper = findPreference("sendMailToDeveloper");
		// Both log actions start enabled only when MainPrefs allows logging; the allowLogging
		// handler below keeps them in step afterwards.
		sendMailToDeveloper.setEnabled(prefs.getAllowLogging());
		sendMailToDeveloper.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference pref) {
        		try {
            		String logFilePath = Environment.getExternalStorageDirectory() + "/WMD-Weather/temp/log.txt";
            		File logFile = new File(logFilePath);
            		// Nothing is sent, and no message is shown, when the log file does not exist.
            		if (logFile.exists()) Utils.sendMail(MainPreferences.this, "Logfile in attachment.", Uri.fromFile(logFile));				    		
        		} catch (Exception ex) {
        			Log.d(TAG, "Exception trying to send mail", ex);
        		}
        		
        		setResult(RESULT_OK);
        		
        		return true;
        	}
    	});
		
		deleteLogfile = findPreference("deleteLogfile");
		deleteLogfile.setEnabled(prefs.getAllowLogging());
		deleteLogfile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference pref) {
        		try {
            		String logFilePath = Environment.getExternalStorageDirectory() + "/WMD-Weather/temp/log.txt";
            		File logFile = new File(logFilePath);
            		// After deleting, the item stays disabled; only toggling allowLogging on
            		// enables it again while the screen is open.
            		if (logFile.exists()) { 
            			logFile.delete(); 
            			deleteLogfile.setEnabled(false);
            			Toast.makeText(MainPreferences.this, "Logfile deleted.", Toast.LENGTH_SHORT).show();
            		}				    		
        		} catch (Exception ex) {
        			Log.d(TAG, "Exception trying to delete logfile", ex);
        		}
        		
        		setResult(RESULT_OK);
        		
        		return true;
        	}
    	});
		       
		CheckBoxPreference allowLogging = (CheckBoxPreference)findPreference("allowLogging");
		allowLogging.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    	@Override
	    	public boolean onPreferenceChange(Preference pref, Object selection) {
	    		Boolean en = (Boolean) selection;
	    		// The static flag is set at once, so logging follows the checkbox without waiting
	    		// for the back press.
	    		MainPrefs.allowLogging = en;
	    		if (sendMailToDeveloper != null) sendMailToDeveloper.setEnabled(en);
	    		if (deleteLogfile != null) deleteLogfile.setEnabled(en);
				setResult(RESULT_OK);
	    		return true;
	    	}
		});		
		
		CheckBoxPreference useOriginalWeatherTexts = (CheckBoxPreference)findPreference("useOriginalWeatherTexts");
		useOriginalWeatherTexts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    	@Override
	    	public boolean onPreferenceChange(Preference pref, Object selection) {
	    		refreshWidgets = true;
	    		setResult(RESULT_OK);
	    		return true;
	    	}
		});		
		
		weatherIcons = (ListPreference)findPreference("weatherIcons");
		// The list takes the saved icon path as its value, and its summary is the
		// weather_icons_long text, a space, and the saved name.
		weatherIcons.setValue(prefs.getWeatherIconsPath());
		weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long) + " " + prefs.getWeatherIconsName());
		weatherIcons.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    	@Override
	    	public boolean onPreferenceChange(Preference pref, Object selection) {
	    		// The "download" entry hands off to WeatherIconsSelector. Any other entry resets
	    		// to the default icons by saving the text_default string as the name and a null
	    		// path.
	    		if (((String)selection).equals("download")) {
	    			Intent i = new Intent(getBaseContext(), WeatherIconsSelector.class);
	    			startActivityForResult(i, R.string.weather_icons_selector_intent_id);
	    		} else {
	    			// a fresh instance, so that save() keeps what this screen stored since
	    			MainPrefs.preferencesChanged();
	    			prefs = MainPrefs.getInstance(MainPreferences.this);
	    			prefs.setWeatherIconsName(Params.getStringResourceByName(MainPreferences.this, "text_default"));
	    			prefs.setWeatherIconsPath(null);
	    			prefs.save();
	    		}
	    		
				setResult(RESULT_OK);

	    		return true;
	    	}
		});
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			// A cancelled selection changes nothing here. On success the returned name and path
			// are saved as given, and the summary shows the none text when MainPrefs reports a
			// null name. WEATHER_UPDATED_EVENT is then broadcast, and a failure to send it is
			// ignored.
			case R.string.weather_icons_selector_intent_id:
				if (resultCode == RESULT_OK) {
					String styleName = intent.getStringExtra("soft.wmd.wmdweather.weatherIconsName");
					String stylePath = intent.getStringExtra("soft.wmd.wmdweather.weatherIconsPath");
					MainPrefs.preferencesChanged();
					prefs = MainPrefs.getInstance(this);
					prefs.setWeatherIconsName(styleName);
	    			prefs.setWeatherIconsPath(stylePath);
	    			prefs.save();
	    			if (prefs.getWeatherIconsName() == null) weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long) + " " + getString(R.string.none));
	    			else weatherIcons.setSummary(getResources().getString(R.string.weather_icons_long) + " " + prefs.getWeatherIconsName());
	    			
	    			try {
	    				Intent i = new Intent(Params.WEATHER_UPDATED_EVENT);
	    				sendBroadcast(i);
	    			} catch (Exception ex) {}
				}
				
	            break;
		}
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		MainPrefs.preferencesChanged();
		if (refreshWidgets) {
			try {
				Intent i = new Intent(Params.UPDATE_WEATHER_EVENT);
				sendBroadcast(i);
			} catch (Exception ex) {}
		}
		finish();
		return;
	}
	
}
