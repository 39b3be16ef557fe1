/*
 * Keeps one weather data holder per location key, restored from storage when created and refreshed
 * on demand. update fetches fresh fields through WmdWeatherDataUpdater, swaps them in under a
 * class-wide lock, and broadcasts an event carrying the location key so listeners can reload.
 */
package soft.wmd.wmdweather;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class WmdWeatherData {
	
	private String locationKey;
	private Context context;
	
	private static final String TAG = "WmdWeatherData";
	
	private WmdWeatherDataFields data;
	/**
	 * Cache of holders keyed by location key; accessed without the lock.
	 */
	private static Map<String, WmdWeatherData> instances = new HashMap<String, WmdWeatherData>();
	private static final Object lock = WmdWeatherData.class;
	private WmdPosition pos = null;

	private WmdWeatherData(Context c, String locationKey, WmdPosition pos) {
		this.pos = pos;
		this.context = c;
		this.locationKey = locationKey;		
		WmdWeatherDataUpdater updater = new WmdWeatherDataUpdater(context, this.locationKey, null);
		data = updater.restoreWeatherInfo();
	}

	public static WmdWeatherData getInstance(Context context, String locationKey) {
		return getInstance(context, locationKey, null);
	}
	/**
	 * Reuses the cached holder only when no position is passed; a non-null pos always builds a
	 * fresh holder, restored from storage again, and replaces the cached one after updating the
	 * old one's pos.
	 */
	public static WmdWeatherData getInstance(Context context, String locationKey, WmdPosition pos) {
		WmdWeatherData instance;
		
		if (instances.containsKey(locationKey) && pos == null) {
			instance = instances.get(locationKey);
		} else {
			if (pos != null && instances.get(locationKey) != null)
				instances.get(locationKey).pos = pos;
			instance = new WmdWeatherData(context, locationKey, pos);
			instances.put(locationKey, instance);
		}
		return instance;
	}
	
	public WmdWeatherDataFields getData() {
		synchronized (lock) {
			return data;
		}
	}

	public WmdWeatherDataFields update(boolean warnIfNoInternet) {
		return update(warnIfNoInternet, null, null);
	}
	
	/**
	 * Returns null when offline. If data was refreshed under 5000 ms ago and no pos is given, it
	 * skips the network: lastUpdated 3000 ms old gives 3000 < 5000, so cached data is returned
	 * with WEATHER_UPDATED_EVENT. Otherwise it fetches; on failure the previous data, possibly
	 * null, is returned.
	 */
	public WmdWeatherDataFields update(boolean warnIfNoInternet, WmdPosition pos, String cityId) {
		// Check whether internet connection exists
		if (!Utils.isOnline(context)) {
			Utils.Log(TAG, "About to start update, but device is not connected. Key = " + locationKey);
			return null;
		}
		
		// check whether location was updated less than 5s ago
		try {
			if (data != null && pos == null && (System.currentTimeMillis() - data.lastUpdated) < 5000) {
				Intent i = new Intent(Params.WEATHER_UPDATED_EVENT);
				i.putExtra("soft.wmd.wmdweather.locationKey", locationKey);
				context.sendBroadcast(i);
				return data;
			}
		} catch (Exception ex) {
			Utils.Log(TAG, "Location was already updated max 15s ago");
		}
		
		try {
			@SuppressWarnings("all")
			WmdWeatherDataUpdater updater = new WmdWeatherDataUpdater(context, locationKey, pos);
			WmdWeatherDataFields tmpData = updater.getWeatherInfo(true, cityId, warnIfNoInternet);
			if (tmpData != null) {
				// The swap is locked so getData readers see either the old or the new object.
				synchronized (lock) {
					data = tmpData;
				}
				Intent i = new Intent(Params.WEATHER_LOCATION_UPDATED_EVENT);
				i.putExtra("soft.wmd.wmdweather.locationKey", locationKey);
				context.sendBroadcast(i);
			}
		} catch (Exception ex) {
			Utils.Log(TAG, "Exception while updating location", ex);
		}
		
		return data;
	}

	/**
	 * Passes the given fields to the updater for this key; this holder's own data is not changed.
	 */
	public void copyData(WmdWeatherDataFields data) {
		WmdWeatherDataUpdater updater = new WmdWeatherDataUpdater(context, locationKey, null);
		updater.copyWeatherInfo(data);
	}
}
