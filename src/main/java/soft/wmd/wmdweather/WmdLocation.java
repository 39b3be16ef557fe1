/*
 * Finds the device position through Android's location service and turns positions into place
 * names. An instance runs one asynchronous request: getLocation registers GPS and network
 * listeners plus a timeout timer, and whichever fires first (a listener's first fix, or the timer)
 * delivers a WmdPosition to the LocationResult callback and removes both listeners. Static helpers
 * read the last known position without waiting, and reverse-geocode positions either through the
 * platform Geocoder or by downloading XML from a web geocoding endpoint and parsing it with a SAX
 * GeoCodingHandler that fills a GeoCodingHandlerResult.
 */
package soft.wmd.wmdweather;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WmdLocation {

	private static final String TAG = "WmdLocation";
	/**
	 * Fetched lazily in getLocation; the timeout task sets it to null, so the next request fetches
	 * it again.
	 */
	private LocationManager lm;
	/**
	 * Provider flags are fields, so if isProviderEnabled throws, the value from the previous
	 * request is kept rather than reset to false.
	 */
	private boolean gps_enabled = false;
	private boolean network_enabled = false;
	/**
	 * Timeout timer of the most recent request; each listener cancels it when a real fix arrives.
	 */
	private Timer timer1;
	private LocationResult locationResult;
	/**
	 * True from the start of getLocation until a result is delivered, the request times out, or no
	 * provider is enabled; written from the timer thread and the listener callbacks.
	 */
	private boolean isGettingLocation = false;
	private Context context = null;

	/**
	 * Callback for getLocation; on timeout it runs on the Timer's background thread and may
	 * receive null when no last known position exists.
	 */
	public abstract static class LocationResult {
		public abstract void gotLocation(WmdPosition pos);
	}

	/**
	 * Returns false only when neither provider is enabled; otherwise returns true at once, even if
	 * registering or scheduling threw, and the position arrives later through result. timeOut is
	 * the Timer delay in milliseconds.
	 */
	public boolean getLocation(Context context, LocationResult result, int timeOut) {
		try {
			Utils.Log(TAG, "Getting current location");
			this.context = context;
			this.isGettingLocation = true;
			locationResult = result;
			if (lm == null)
				lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			try {
				gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
			}
			try {
				network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {
			}

			if (!gps_enabled && !network_enabled) {
				isGettingLocation = false;
				return false;
			}

			if (gps_enabled) {
				try {
					// Minimum interval 500 ms and distance 0 m, but each listener removes both
					// registrations after its first fix, so only one update is ever used.
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListenerGps);
				} catch (Exception ex) {
					Utils.Log(TAG, "Exception requesting location updates via the GPS provider", ex);
				}
			}
			if (network_enabled) {
				try {
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListenerNetwork);
				} catch (Exception ex) {
					Utils.Log(TAG, "Exception requesting location updates via the network provider", ex);
				}
			}

			// Locals captured by the task, because the lm and timer1 fields can change before the
			// timeout fires.
			final Context ctx = context;
			timer1 = new Timer();
			final Timer timer = timer1;
			timer1.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						Utils.Log(TAG, "Get location timeout - returning last known location.");
						// Both listeners are removed before the callback so no later fix produces
						// a second result.
						lm.removeUpdates(locationListenerGps);
						lm.removeUpdates(locationListenerNetwork);
						lm = null;
						// Falls back to the last known position, which can be null.
						locationResult.gotLocation(getPosition(ctx));
					} catch (Exception ex) {
					}
					isGettingLocation = false;
					// The task is one-shot, so cancelling the Timer lets its thread end.
					timer.cancel();	// ends the timer's thread as well
				}

			}, timeOut);
		} catch (Exception ex) {
			isGettingLocation = false;
		}
		return true;
	}

	public boolean isGettingLocation() {
		return isGettingLocation;
	}

	public static WmdPosition getLastPosition(Context c) {
		return getPosition(c);
	}

	/**
	 * Prefers the network provider's last known location over GPS when both are enabled; returns
	 * null when neither provider is enabled, no location is cached, or anything throws. No new fix
	 * is requested.
	 */
	public static WmdPosition getPosition(Context c) {
		WmdPosition p = null;
		try {
			LocationManager locationManager = (LocationManager) c
					.getSystemService(Context.LOCATION_SERVICE);
			Location location = null;
			boolean gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (!gpsEnabled && !networkEnabled) {
				return null;
			} else {
				if (networkEnabled) {
					location = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				} else if (gpsEnabled) {
					location = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (location != null) {
					double latitude = location.getLatitude();
					double longitude = location.getLongitude();
					// Narrowed from double to float, so a latitude of 51.507351 keeps only about
					// seven significant digits.
					p = new WmdPosition(new Float(latitude).floatValue(),
							new Float(longitude).floatValue());
				}
			}
		} catch (Exception ex) {
			p = null;
			Utils.Log(TAG, "Exception getting current location", ex);
		}
		return p;
	}

	/**
	 * Reverse-geocodes the last known position into "Locality, CC". Only exceptions are retried,
	 * up to five attempts in total; a reply lacking a locality or country code ends the loop and
	 * yields null.
	 */
	public static String getCityAndCountryCode(Context c) {
		WmdPosition p = getPosition(c);

		if (p != null && p.latitude != Params.INVALID_LATITUDE && p.longitude != Params.INVALID_LONGITUDE) {
		
		int retries = 0, maxRetries = 5;
		double lat = p.latitude;
		double lng = p.longitude;
		Geocoder gc = new Geocoder(c, Locale.getDefault());
		while (retries < maxRetries) {
			try {
				List<Address> addresses = gc.getFromLocation(lat, lng, 1);
				if (addresses.size() >= 1) {
					if (addresses.get(0).getLocality() != null
							&& addresses.get(0).getCountryCode() != null) {
						String cc = addresses.get(0).getCountryCode();
						
						// Example: locality "London" with code "gb" returns "London, UK"; other
						// codes are returned as the geocoder gave them.
						if (cc.toUpperCase().equals("GB"))
							cc = "UK";
						return addresses.get(0).getLocality() + ", " + cc; 
					}
				}
				// No usable address; asking again would give the same answer
				break;
			} catch (Exception ex) {
				retries++;
				if (retries >= maxRetries)
					Utils.Log(TAG, "Exception getting city and country code", ex);
			}
		}
		}
		return null;
	}

	/**
	 * Returns the first address's locality, which itself may be null; null for a missing or
	 * invalid position or an empty reply. Exceptions are retried up to five attempts and only the
	 * last one is logged.
	 */
	public static String getCity2(Context c, WmdPosition p) {
		int retries = 0, maxRetries = 5;

		if (p == null || !p.isValid())
			return null;

		Geocoder gc = new Geocoder(c, Locale.getDefault());
		while (retries < maxRetries) {
			try {
				List<Address> addresses = gc.getFromLocation(p.latitude,
						p.longitude, 1);
				if (addresses == null || addresses.size() < 1)
					return null;
				else
					return addresses.get(0).getLocality();
			} catch (Exception ex) {
				retries++;
				if (retries >= maxRetries)
					if (p != null)
						Utils.Log(TAG, "Exception getting city. Position: lat=" + p.latitude + ", lon=" + p.longitude, ex);
					else
						Utils.Log(TAG, "Exception getting city. No position");
			}
		}
		return null;
	}
	
	/**
	 * Uses the XML lookup and returns cityLongName only when it is non-empty, else null.
	 */
	public static String getCity(Context c, WmdPosition pos) {
		String city = null;
		GeoCodingHandlerResult gcHandlerResult = getCityRequest(c, pos);
		if (gcHandlerResult != null && gcHandlerResult.cityLongName != null && gcHandlerResult.cityLongName.length() > 0)
			city = gcHandlerResult.cityLongName;
		return city;
	}

	
	/**
	 * Builds "City, Country" from the XML lookup, preferring countryShortName over
	 * countryLongName; e.g. "Paris" with short name "FR" gives "Paris, FR". A city without a
	 * country gives just the city; a country without a city gives null.
	 */
	public static String getCityAndCountryCode(Context c, WmdPosition pos) {
		String city = null;
		String countryCode = "";
		GeoCodingHandlerResult gcHandlerResult = getCityRequest(c, pos);
		if (gcHandlerResult != null) {
			if (gcHandlerResult.countryShortName != null && gcHandlerResult.countryShortName.length() > 0) 
				countryCode = ", " + gcHandlerResult.countryShortName;
			else if (gcHandlerResult.countryLongName != null && gcHandlerResult.countryLongName.length() > 0) 
				countryCode = ", " + gcHandlerResult.countryLongName;
			
			if (gcHandlerResult.cityLongName != null && gcHandlerResult.cityLongName.length() > 0)
				city = gcHandlerResult.cityLongName + countryCode;
		}
		return city;
	}
	/**
	 * Returns null when offline or the position is null or invalid; otherwise always returns a
	 * result object, even when the download or parse fails, in which case it holds whatever the
	 * handler had filled in before the failure.
	 */
	public static GeoCodingHandlerResult getCityRequest(Context c, WmdPosition pos) {
		GeoCodingHandlerResult gcHandlerResult = null;
		
		if (!Utils.isOnline(c) || pos == null || !pos.isValid())
			return gcHandlerResult;


		gcHandlerResult = new GeoCodingHandlerResult();
		try {
			Locale locale = Locale.getDefault();
			// Create URL
			URL url = new URL("http://maps.googleapis.com/maps/api/geocode/xml?latlng="+pos.latitude+","+pos.longitude+"&language="+locale.getLanguage()+"&sensor=true");

			// Get a SAX Parser from the SAX Parser Factory
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();


			// Get the XMLReader of the SAXParser we created
			XMLReader xr = parser.getXMLReader();

			// Do not resolve external entities from the downloaded XML
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ex) {
			}

			// Create a new ContentHandler and apply it to the XML-Reader
			GeoCodingHandler handler = new GeoCodingHandler(gcHandlerResult);
			// The handler writes into gcHandlerResult as elements are parsed, so the object
			// returned below is the one filled here.
			xr.setContentHandler(handler);

			// Create the proper InputSource based on the type of inputstream we have
			InputSource is = new InputSource(url.openStream());
			// Parse the xml-data from our URL
			xr.parse(is);

			
		} catch (Exception ex) {			
		}
		
		return gcHandlerResult;
	}

	/**
	 * Same lookup as getCityRequest but checks only connectivity; a null pos throws while the URL
	 * is built, the catch absorbs it, and an unfilled result is returned.
	 */
	public static GeoCodingHandlerResult getCityRequest2(Context c, WmdPosition pos) {
		GeoCodingHandlerResult gcHandlerResult = null;
		
		if (!Utils.isOnline(c))
			return gcHandlerResult;


		gcHandlerResult = new GeoCodingHandlerResult();
		try {
			Locale locale = Locale.getDefault();
			// Create URL
			URL url = new URL("http://maps.googleapis.com/maps/api/geocode/xml?latlng="+pos.latitude+","+pos.longitude+"&language="+locale.getLanguage()+"&sensor=true");

			// Get a SAX Parser from the SAX Parser Factory
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();


			// Get the XMLReader of the SAXParser we created
			XMLReader xr = parser.getXMLReader();

			// Do not resolve external entities from the downloaded XML
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ex) {
			}

			// Create a new ContentHandler and apply it to the XML-Reader
			GeoCodingHandler handler = new GeoCodingHandler(gcHandlerResult);
			xr.setContentHandler(handler);

			// Create the proper InputSource based on the type of inputstream we have
			InputSource is = new InputSource(url.openStream());
			// Parse the xml-data from our URL
			xr.parse(is);

			
		} catch (Exception ex) {			
		}
		
		return gcHandlerResult;
	}


	/**
	 * Both listeners mirror each other: the first fix from either provider cancels the timeout,
	 * delivers the position and unregisters both, so at most one fix is delivered per request.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			try {
				// Cancelling first keeps the timeout task from being run after this result.
				timer1.cancel();
				locationResult.gotLocation(new WmdPosition(location.getLatitude(), location.getLongitude()));
				lm.removeUpdates(this);
				lm.removeUpdates(locationListenerNetwork);
			} catch (Exception ex) { }
			// Cleared even if delivery or unregistering threw.
			isGettingLocation = false;
		}

		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			try {
				timer1.cancel();
				locationResult.gotLocation(new WmdPosition(location.getLatitude(), location.getLongitude()));
				lm.removeUpdates(this);
				lm.removeUpdates(locationListenerGps);
			} catch (Exception ex) { }
			isGettingLocation = false;
		}

		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
}
