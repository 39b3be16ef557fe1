/*
 * Application subclass that starts the weather update service when the process is created and ties
 * it to screen state. A broadcast receiver stops the service when the screen turns off and starts
 * it again when it turns on, recording the state in isScreenOn. onTerminate unregisters that
 * receiver and stops the service.
 */
package soft.wmd.wmdweather;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class WmdWeatherApp extends Application {

	/**
	 * Assumed on at startup; only the screen receiver changes it.
	 */
	private boolean isScreenOn = true;
	private static final String TAG = "WmdWeatherApp";
	private BroadcastReceiver screenStateReceiver;

	public void onCreate() {
		super.onCreate();
		// Failures are logged, so a start error does not abort application creation, but it skips
		// registering the receiver.
		try {
			Params.isLiteVersion(this);
			WmdWeatherUpdateService.start(getApplicationContext());
			registerScreenStateReceiver();
		} catch (Exception ex) {
			Utils.Log(TAG, "Error starting service when creating app...", ex);
		}
	}
	
	@Override
	public void onTerminate() {
		Utils.Log(TAG, "App is terminated.");
		// Remove screen on/off receiver
		removeScreenStateReceiver();
		
		WmdWeatherUpdateService.stop();
		
		super.onTerminate();
	}
	
	@Override
	public void onLowMemory() {
		Utils.Log(TAG, "Device memory is low.");
		super.onLowMemory();
	}
	
	public boolean isScreenOn() {
		return isScreenOn;
	}
	
	private void registerScreenStateReceiver() {
		try {
		IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	    screenStateReceiver = new BroadcastReceiver ()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	        	if (intent != null) {
	        		String action = intent.getAction();
	        		Utils.Log(TAG, "Intent received; action: " + intent.getAction());
	        		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
	        			Utils.Log(TAG, "Screen is off");
	        			isScreenOn = false;
	        			
	        			WmdWeatherUpdateService.stop();
	        		}
	        		else if (Intent.ACTION_SCREEN_ON.equals(action)) {
	        			Utils.Log(TAG, "Screen is on");
	        			isScreenOn = true;
	        			
	        			WmdWeatherUpdateService.start(getApplicationContext());
	        		}
	        	}
	        }
	    };
	    // One receiver registered under two filters; a single unregisterReceiver call in
	    // removeScreenStateReceiver removes both registrations.
	    super.registerReceiver(screenStateReceiver, screenOnFilter);
	    super.registerReceiver(screenStateReceiver, screenOffFilter);
	    } catch (Exception ex) {
	    	Utils.Log(TAG, "Exception registering screen state receiver", ex);
	    }
	}
	
	private void removeScreenStateReceiver() {
		try {
			if (screenStateReceiver != null)
				unregisterReceiver(screenStateReceiver);
		} catch (Exception ex) { 
			Utils.Log(TAG, "Exception in removeScreenStateReceiver", ex);
		}
	}
}
