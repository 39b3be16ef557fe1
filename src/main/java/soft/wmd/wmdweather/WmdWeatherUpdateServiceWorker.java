/*
 * Keeps the weather for the app's saved locations and for the device-position "My Location" entry
 * current from a background service. init loads the preferences, loads each location's cached
 * data, refreshes the widgets, asks for a position and starts a non-forced update; handleAction
 * then turns service intents into update runs and position requests. update allows one worker
 * thread at a time through isUpdating under lock, and a Timer gives up after 10 seconds per
 * location. pendingUpdates, shared under the same lock, lets only one caller fetch a key at a
 * time, both in update and in updateMyLocation. Positions arrive through locationResult, which
 * starts updateMyLocation on a new thread when the device has moved far enough.
 */
package soft.wmd.wmdweather;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WmdWeatherUpdateServiceWorker {

	/*
	 * Static variables
	 */
	private static final String TAG = "WmdWeatherUpdateServiceWorker";
	/**
	 * Timeout budget in milliseconds for each location; update multiplies it by the key count, so
	 * 3 locations give the worker 30000 ms.
	 */
	private static final int WAIT_TIME_PER_LOCATION = 10000;
	
	/*
	 * Instance variables
	 */
	List<String> pendingUpdates = new ArrayList<String>();
	Context context = null;
	/**
	 * The lock is the class object, so every worker instance in the process shares it.
	 */
	final Object lock = WmdWeatherUpdateServiceWorker.class;
	/**
	 * Set under lock when update starts; cleared by the worker thread when it ends, by the timeout
	 * task, or at once when there are no locations.
	 */
	boolean isUpdating = false;
	private WmdPosition pos = null;
	private boolean isGettingMyLocation = false;
	private boolean finished = false;
	private WmdLocation myLocation = null;
	/**
	 * Holds milliseconds once getAppParameters has run, which multiplies the preference's seconds
	 * by 1000.
	 */
	long updateFrequency = 7200L;
	boolean allowAutoUpdates = true;	// Auto-updates allowed (set through the preferences)
	boolean locationUpdated = false;
	WmdPosition newLocation = null;		// If a new location value was received before the last one was finished
	/**
	 * Time of the last position request, not of the last position received; handleAction compares
	 * it with 890000 and 60000 ms.
	 */
	private long locationLastUpdated = System.currentTimeMillis();  
	MainPrefs prefs = null;
	/**
	 * Handler on the main looper, so initUpdateMyLocation starts the position request on the main
	 * thread whatever thread calls it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	
	/*
	 * Constructor
	 */
	public WmdWeatherUpdateServiceWorker(Context context)
	{
		this.context = context;
	}
	
	/*
	 * Init
	 */
	public void init(Intent intent) {

		Utils.Log(TAG, "Initialisation...");
		prefs = MainPrefs.getInstance(context);
		// Without preferences there are no location keys to read, so init leaves the worker idle;
		// handleAction later fetches the preferences again for each action.
		if(prefs == null) {
			Utils.Log(TAG, "Unable to get the app's main preferences when starting the service worker... exiting.");
			return;
		}
		getAppParameters();
		// With no saved locations, nothing is cached, broadcast or requested.
		if(prefs.getLocationKeys().size() > 0) {
	
			// Fill memory cache
			try {
				// Loading each location's data fills the memory cache before the widget refresh
				// below; the inner try keeps one bad key from stopping the others.
				for (String key : prefs.getLocationKeys()) {
					try {
						WmdWeatherData wmd = WmdWeatherData.getInstance(context, key);
						if(wmd != null) {
							wmd.getData();
						}
					} catch (Exception e) {
						Utils.Log(TAG, "Exception getting weather data instances for " + key, e);
					}
				}
			} catch (Exception e) {
				Utils.Log(TAG, "Exception getting location keys.", e);
			}
			
			// Always refresh the widgets
			Intent i = new Intent(Params.REFRESH_WIDGET_EVENT);
			context.sendBroadcast(i);
			Utils.Log(TAG, "Refreshing widgets.");

			// Update my location
			initUpdateMyLocation();

			
			try
			{
				// Non-forced run: only locations whose data is older than updateFrequency are
				// fetched, and no WEATHER_UPDATED_EVENT is sent.
				update(false, null);
			} catch(Exception e) {
				Utils.Log(TAG, "Exception when trying to update the locations.", e);
			}
		}
	}
	
	/*
	 * This method requests a new position for the My Location item on the main thread,
	 * unless a request is already running.
	 */
	public void initUpdateMyLocation()
	{
		try {
			// isGettingMyLocation is cleared again by gotLocation, or right away when getLocation
			// returns false.
			if(!isGettingMyLocation) {
				if(myLocation == null) {
					myLocation = new WmdLocation();
				}
				// Stamped when the request is posted, so handleAction's checks measure the time
				// since the last request.
				locationLastUpdated = System.currentTimeMillis();
				boolean result = mHandler.post(new Runnable() {
					public void run() {
						isGettingMyLocation = true;
						if(!myLocation.getLocation(context, locationResult, 30000))
							isGettingMyLocation = false;	// no location provider enabled: no callback follows
					}
				});
				// Handler.post returns false when the message could not be queued, usually because
				// the looper is exiting.
				if(!result) {
					Utils.Log(TAG, "Failed launching the location updater");
				}
			}
		} catch (Exception e) {
			Utils.Log(TAG, "Error when trying to setup to get location.", e);
		}
	}
	
	public void resetPendingUpdates() {
		pendingUpdates = new ArrayList<String>();
	}
	
	/**
	 * Setting finished makes handleAction ignore every later action and makes a running update
	 * loop stop before its next key.
	 */
	public void cleanUp() {
		finished = true;
		pendingUpdates = new ArrayList<String>();
	}
	
	// Update myLocation after retrieving the new coordinates
	public WmdLocation.LocationResult locationResult = new WmdLocation.LocationResult(){
	    @Override
	    public void gotLocation(final WmdPosition location){
	    	try {
				// Cleared first, so a new request can be posted even if the rest of this callback
				// throws.
				isGettingMyLocation = false;
		    	if(location != null) {
					pos = location;
					// The previous position is the latitude and longitude stored in the
					// preferences, which updateMyLocation writes after a successful update that
					// changed the city.
					WmdPosition prevPos = getPreviousPosition();
					boolean hasRequiredDistance = true;
					if(prevPos != null && prevPos.isValid()) {
						float distance = pos.calcDistance(prevPos);
						// Same 0.8 threshold as in updateMyLocation, where the log gives the
						// distance in km: 0.5 leaves hasRequiredDistance false and nothing runs;
						// 1.2 starts an update. With no valid stored position it stays true.
						if(distance > 0.8) {
							hasRequiredDistance = true;
						}
						else
						{
							hasRequiredDistance = false;
						}
					}
					Utils.Log(TAG, "Got new location; hasRequiredDistance = " + hasRequiredDistance);
					if(hasRequiredDistance) {
						// The weather fetch runs on its own thread instead of the callback's
						// thread; it reads the field pos, which a later callback may replace.
						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									// Not forced, so updateMyLocation applies the auto-update and
									// staleness rules.
									updateMyLocation(false, pos, System.currentTimeMillis());
								} catch (Exception e) {
									Utils.Log(TAG, "Exception launching My Location update.", e);
								}
							}
						});
						t.start();
					}
		    	}
		    	else
				{
					Utils.Log(TAG, "Didn't get a new location");
				}
	    	} catch (Exception e) {
	    		Utils.Log(TAG, "Exception getting current location", e);
	    	}
	    }
	};

	
	private void getAppParameters() 
	{
		
		// Convert periodic update to MS
		String sUpdateFrequency = prefs.getUpdateFrequency();
		// Null, empty or "0" turns automatic updates off. For example "1800" becomes 1800000 ms,
		// while an unparsable value such as "abc" falls back to 3600000 ms and still allows auto
		// updates.
		if (sUpdateFrequency != null && sUpdateFrequency.length() > 0 && !sUpdateFrequency.equals("0")) {
			allowAutoUpdates = true;
			try {
				updateFrequency = Long.parseLong(sUpdateFrequency)*1000;
			} catch (Exception e) {
				updateFrequency = 3600000L;
			}
		}
		else
		{
			allowAutoUpdates = false;
		}
	}
	
	/*
	 * Handle an action that was issued to the service
	 */
	public void handleAction(String action, Bundle actionExtras) 
	{

		try{
			if(!finished) 
			{

				// Decide if a new request must be made to the location services
				if(System.currentTimeMillis() - locationLastUpdated > 890000L) {
					initUpdateMyLocation();
				}

				if(action != null && action.length() > 0) {

					// Handle custom manual update from activity
					if(action.equals(Params.UPDATE_WEATHER_EVENT)) {
						Utils.Log(TAG, "Manual weather update action: " + action);
						prefs = MainPrefs.getInstance(context);
						if(prefs == null) {
							Intent i = new Intent(Params.WEATHER_UPDATED_EVENT);
							i.putExtra("soft.wmd.wmdweather.updateResult", Params.UPDATE_RESULT_NOT_UPDATED);
							context.sendBroadcast(i);
							Utils.Log(TAG, "MainPrefs could not be read.");
						}
						else {
							if (Utils.isOnline(context)) {

								// Asks for a position again only when the last request is under
								// 60000 ms old; initUpdateMyLocation still does nothing while a
								// request is running.
								if(System.currentTimeMillis() - locationLastUpdated < 60000L) {
									initUpdateMyLocation();
								}
								String locationKey = null;
								// A null key makes update run over every saved location; a given
								// key limits it to that one.
								if(actionExtras != null) locationKey = actionExtras.getString("soft.wmd.wmdweather.locationKey");
								update(true, locationKey);
							}
							else {
								Intent i = new Intent(Params.WEATHER_UPDATED_EVENT);
								i.putExtra("soft.wmd.wmdweather.updateResult", Params.UPDATE_RESULT_FAILED);
								context.sendBroadcast(i);
								Utils.Log(TAG, "Cannot update, device not online.");
							}
						}
					}
					else if(action.equals(Intent.ACTION_TIME_TICK) == true) {
						Utils.Log(TAG, "Time tick event received");
						prefs = MainPrefs.getInstance(context);
						if(prefs != null) {
							context.sendBroadcast(new Intent(Params.CLOCK_UPDATED_EVENT));
							update(false, null);
						}
					}
					else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						// Reacts only when the device is online after the change, so losing the
						// connection triggers nothing.
						if(Utils.isOnline(context)) {

							Utils.Log(TAG, "Connectivity action: " + action);
							prefs = MainPrefs.getInstance(context);
							if(prefs != null) {
								initUpdateMyLocation();
								update(false, null);
							}
						}
					}
					else if(action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						try {
							// Creates a .nomedia marker in the app's folder on external storage;
							// any failure is ignored and the widgets are refreshed anyway.
							File nomediaFile = new File(Environment.getExternalStorageDirectory(), "WMD-Weather/.nomedia");
							if(!nomediaFile.exists()) nomediaFile.createNewFile();
						} catch (Exception e) {
						}
						Utils.Log(TAG, "Media mounted. Refreshing widgets");
						Intent i = new Intent(Params.REFRESH_WIDGET_EVENT);
						context.sendBroadcast(i);
					}
				}
			}
		} catch (Exception e) {
			Utils.Log(TAG, "Exception in handleAction()", e);
		}
		
	}
	
	/*
	 * Update all weather data
	 */
	private void update(boolean forced, String key) 
	{
		/*
		 * Make sure there is only one update running at a time!
		 */
		synchronized (lock) {
			// A call made while another run is active returns at once, so a forced call in that
			// window sends no WEATHER_UPDATED_EVENT of its own.
			if(isUpdating == true) {
				return;
			}
			else {
				isUpdating = true;
			}
		}
		
		// prefs must be non-null here; every caller checks it first.
		if(prefs.getLocationKeys().size() > 0) {

			// Create a timer to interrupt if it takes too long
			int delay = prefs.getLocationKeys().size() * WAIT_TIME_PER_LOCATION;
			
			final boolean finalForced = forced;
			final String inLocationKey = key;
			
			final Timer interruptTimer = new Timer();
	    	Thread t = new Thread(new Runnable() {
	    		public void run() {
	    			int resultCode = Params.UPDATE_RESULT_NOT_UPDATED;
	    			try {
	    				List<String> keys = new ArrayList<String>();
	    				if(inLocationKey != null) keys.add(inLocationKey);
	    				else keys.addAll(prefs.getLocationKeys());
	    				for(String locationKey : keys) {
	    					if(finished) break;
	    					long requestTime = System.currentTimeMillis();
	    					// My Location goes through updateMyLocation with the last position
	    					// from gotLocation; with a null or invalid position that call does
	    					// nothing.
	    					if(locationKey.equals(prefs.getMyLocationKey())) {
	    						// updateMyLocation announces its own result
	    						updateMyLocation(finalForced, pos, requestTime);
	    						continue;
	    					}
	    					synchronized (lock) {
	    						// A key already being fetched by another caller is skipped and
	    						// counts as neither success nor failure.
	    						if(pendingUpdates.contains(locationKey)) continue;
	    						pendingUpdates.add(locationKey);
	    					}
	    					WmdWeatherDataFields newData = null;
	    					try {
	    						WmdWeatherData wmd = WmdWeatherData.getInstance(context, locationKey);
	    						WmdWeatherDataFields data = wmd.getData();
	    						// Example with updateFrequency 3600000: lastUpdated 1000000 and
	    						// requestTime 3000000 give 4600000 > 3000000, so the key is
	    						// skipped; at requestTime 5000000 it is fetched.
	    						if(finalForced || (allowAutoUpdates && (data == null || (data.lastUpdated + updateFrequency) <= requestTime))) {
	    							newData = wmd.update(finalForced);
	    						}
	    						else {
	    							Utils.Log(TAG, "Not time to update " + locationKey + " yet.");
	    						}
	    					} finally {
	    						synchronized (lock) {
	    							pendingUpdates.remove(locationKey);
	    						}
	    					}
	    					// Data of the last few seconds counts as this update's (WmdWeatherData.update returns it as it is)
	    					if(newData != null && newData.updateResult == Params.UPDATE_RESULT_SUCCEEDED && newData.lastUpdated > requestTime - 5000) {
	    						// FAILED is never replaced by SUCCEEDED, so one failed key in a
	    						// forced run makes the whole run report FAILED.
	    						if(resultCode != Params.UPDATE_RESULT_FAILED) resultCode = Params.UPDATE_RESULT_SUCCEEDED;
	    						context.sendBroadcast(new Intent(Params.REFRESH_WIDGET_EVENT));
	    					}
	    					else if(finalForced) {
	    						resultCode = Params.UPDATE_RESULT_FAILED;
	    					}
	    				}
	    			} catch (Exception e) {
	    				Utils.Log(TAG, "Exception updating the locations.", e);
	    				resultCode = Params.UPDATE_RESULT_FAILED;
	    			}
	    			if(finalForced) {
	    				Intent i = new Intent(Params.WEATHER_UPDATED_EVENT);
	    				i.putExtra("soft.wmd.wmdweather.updateResult", resultCode);
	    				context.sendBroadcast(i);
	    			}
	    			// Cancelling the timer keeps the timeout task from firing after the thread has
	    			// finished.
	    			interruptTimer.cancel();
	    			isUpdating = false;
	    		}
	    	});
	    	t.start();
			
			// Interrupt a stalled thread
			interruptTimer.schedule(new TimerTask()
			{
				public void run()
				{
					try {
						if(finalForced) {
							Intent i = new Intent(Params.WEATHER_UPDATED_EVENT);
							i.putExtra("soft.wmd.wmdweather.updateResult", Params.UPDATE_RESULT_NOT_UPDATED);
							context.sendBroadcast(i);
						}
					} catch (Exception e) {
					}
					isUpdating = false;
					try {
						cancel();
					} catch (Exception e) {
					}
					try {
						t.interrupt();
						Utils.Log(TAG, "Update thread interrupted because it's taking to long.");
					} catch (Exception e) {
					}
				}
			}, delay);
		}
		else
		{
			isUpdating = false;
		}
	}
	
	
	/*
	 * Update 'my location' weather data
	 */
	protected synchronized WmdWeatherDataFields updateMyLocation(boolean userForced, WmdPosition pos, long requestTime)
	{
		// The method is synchronized on the instance, so calls from gotLocation's thread and from
		// the update worker run one at a time, apart from the shared lock.
		WmdWeatherDataFields newData = null;
		String locationKey = prefs.getMyLocationKey();
		if (locationKey != Params.INVALID_LOCATION_KEY && pos != null && pos.isValid()) {
			
			if (userForced || allowAutoUpdates) {

				synchronized (lock) {
					// If the key is already pending, the newest position is recorded in
					// newLocation and the method returns null.
					if (!pendingUpdates.contains(locationKey)) {
						pendingUpdates.add(locationKey);
					} else {
						Utils.Log(TAG, "'My Location' has changed, but is already updating");
						locationUpdated = true;
						newLocation = pos;
						return newData;
					}
				}
			
				Utils.Log(TAG, "updateMyLocation(): start");
				WmdWeatherData wmd = WmdWeatherData.getInstance(context, locationKey);
				if(wmd == null) {
					synchronized (lock) {
						pendingUpdates.remove(locationKey);
					}
					return null;
				}
				
		        WmdWeatherDataFields data = wmd.getData();

		        // Data stamped later than the request means another caller refreshed it after this
		        // request was made.
		        if(data != null && requestTime < data.lastUpdated) {
		        	synchronized (lock) {
		        		pendingUpdates.remove(locationKey);
		        		Utils.Log(TAG, "My Location not updated because it has just been updated.");
		        	}
		        	return null;
		        }

		        // Goes on when the user forced it, the update-on-start preference is set, or the
		        // data is stale; otherwise it releases the key and returns.
		        if (userForced || prefs.getUpdateLocationOnStart() ||
		        	(data == null || (data.lastUpdated + updateFrequency) <= System.currentTimeMillis())) {
		            // Only update if user forced update or if in preferences set update on start
		        	// or if it is time to update
		        }				
		        else {
		        	Utils.Log(TAG, "Not time to update " + locationKey + " yet... Last updated: " +
		        		(new Date(data.lastUpdated).toString()));
		        	synchronized (lock) {
			        	pendingUpdates.remove(locationKey);
		        	}
		            return null;
		        }
						
				String city = null;
				String prevCity = prefs.getLocationName(prefs.getMyLocationKey());
				boolean locationChanged = true; // a first position counts as moved, as in gotLocation
				try {
					WmdPosition prevPos = getPreviousPosition();
					float distance = 0;
					if(prevPos != null && prevPos.isValid()) {
						distance = pos.calcDistance(prevPos);
						if(distance > 0.8) {
							locationChanged = true;
						}
						else
						{
							locationChanged = false;
						}
						if(locationChanged) Utils.Log(TAG, "Distance to previous location: " + distance + " km");
					}
					if(locationChanged || userForced) {
						city = WmdLocation.getCity(context, pos);
						// If the city lookup fails and the distance is under 10, no fetch happens.
						// Example: 3 returns; 25 goes on with a null city. With no stored position
						// the distance stays 0, so a null city returns.
						if(city == null && distance < 10.0F) {
							Utils.Log(TAG, "Location (city) could not be retrieved, not updating because of position update.");
							synchronized (lock) {
								pendingUpdates.remove(locationKey);
							}
							return null;
						}
						// The same city name as the stored one means there is nothing new to
						// fetch.
						if(city != null && city.equals(prevCity)) {
							Utils.Log(TAG, "Location (city) has not changed and is already up-to-date");
							synchronized (lock) {
								pendingUpdates.remove(locationKey);
							}
							return null;
						}
					}
					else {
						synchronized (lock) {
							pendingUpdates.remove(locationKey);
						}
						return null;
					}
				}
				catch (Exception e) {
					// An exception while finding the city is only logged, and the fetch below
					// still runs with whatever city was found.
					Utils.Log(TAG, "Error trying to get the current position.", e);
				}

				try {
					newData = wmd.update(false, pos, city);
					int resultCode = Params.UPDATE_RESULT_FAILED;

					if(newData != null && newData.updateResult == Params.UPDATE_RESULT_SUCCEEDED) {
						resultCode = newData.updateResult;
						// The stored coordinates change only when the city name changes, so later
						// distance checks measure from where the city last changed.
						if(!prevCity.equals(newData.localCity)) {
							prefs.setMyLocationLatitude(pos.latitude);
							prefs.setMyLocationLongitude(pos.longitude);
						}
						prefs.setLocationCode(locationKey, newData.locationCode);
						prefs.setLocationName(locationKey, newData.localCity);
						prefs.save();

						WmdWeatherData.getInstance(context, locationKey, pos);
						Utils.Log(TAG, "Update succeeded. My Location key = "+ locationKey + " (" + newData.localCity + ")");

						// Refresh widgets
						Intent i = new Intent(Params.REFRESH_WIDGET_EVENT);
						context.sendBroadcast(i);
					}

					// End update; the weather of a new position is announced too, so that the main screen shows it
					if(userForced || resultCode == Params.UPDATE_RESULT_SUCCEEDED) {
						Intent i = new Intent(Params.WEATHER_UPDATED_EVENT);
						i.putExtra("soft.wmd.wmdweather.updateResult", resultCode);
						context.sendBroadcast(i);
					}

				} catch (Exception e) {
					Utils.Log(TAG, "Exception when updating my location", e);
				}

				// Releases the key after a successful fetch, a failed one or an exception.
				synchronized (lock) {
					pendingUpdates.remove(locationKey);
				}
				
			}
		}
		
		return newData;
	}
	
	/**
	 * Returns null when reading the stored coordinates throws; callers also check isValid before
	 * using the result.
	 */
	private WmdPosition getPreviousPosition() {
		WmdPosition prevPos = null;
		try {
			prevPos = new WmdPosition(prefs.getMyLocationLatitude(), prefs.getMyLocationLongitude());
		} catch (Exception e) {
			
		}
		return prevPos;
	}

}
