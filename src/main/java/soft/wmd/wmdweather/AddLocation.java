/*
 * Lets the user add a weather location. On start, a background task turns the last known position
 * into a city string and pre-fills the search box. The lookup button runs a second task that sends
 * the typed text to a city-lookup service and parses the XML reply into a map from "city, state"
 * labels to location codes. Picking a list entry, or the "my location" entry when none exists yet,
 * adds a location to MainPrefs, makes it current, saves, and returns its key to the caller before
 * finishing. Each task shows a progress dialog and hands its result to the UI thread in
 * onPostExecute.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AddLocation extends Activity {
	private static String TAG = "WmdWeather.AddLocation";
	/**
	 * Base lookup address. The typed city is appended to it with spaces encoded.
	 */
	private String url = "http://www.accuweather.com/includes/ajax-functions/cityLookup.asp?location=";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addlocation);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every onStart, so each time the screen becomes visible the search box is
		// refilled with the current city, provided one is found.
		new GetCurrentCityBackgroundTask().execute();

		TextView tv = (TextView) findViewById(R.id.txtAddLocationChoiceLabel);
		// The choice label stays hidden until displayCities has at least one city to list.
		tv.setVisibility(View.GONE);
		
		ImageView btnLookup = (ImageView) findViewById(R.id.AddLocationBtnLookup);
		btnLookup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new GetCitiesBackgroundTask().execute();
			}
		});
		
		final TextView myLocation = (TextView)findViewById(R.id.txtMainPrefsAddMyLocation);
		final MainPrefs prefs = MainPrefs.getInstance(this);
		// The "my location" entry is offered only when the stored my-location key equals the
		// invalid-key marker. Otherwise both the entry and its title are hidden.
		if ((prefs.getMyLocationKey() == Params.INVALID_LOCATION_KEY) || (prefs.getMyLocationKey().length() < 0)) {
			myLocation.setEnabled(true);
			myLocation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// If createKey returns null, nothing is stored and the activity stays open.
					String newId = prefs.createKey();
					if (newId != null) {
						// The entry starts with a placeholder name and an empty location code. It
						// is marked both as the current location and as the my-location key.
						prefs.addLocation(newId, getString(R.string.my_location_unknown), "");
						prefs.setCurrentLocationKey(newId);
						prefs.setMyLocationKey(newId);
						prefs.save();
						
						Intent i = new Intent();
						if (newId != null) i.putExtra("soft.wmd.wmdweather.newLocationKey", newId);
						// When this activity runs inside a parent activity, the result is set on
						// the parent, because that is the activity whose result the caller
						// receives.
						if (getParent() == null) AddLocation.this.setResult(Activity.RESULT_OK, i);
						else getParent().setResult(Activity.RESULT_OK, i);
						finish();
					}					
				}
				
				
			});
		}
		else {
			// The user already has a location set. Hide the "my location" part.
			TextView myLocationTitle = (TextView)findViewById(R.id.txtMainPrefsAddMyLocationTitle);
			myLocationTitle.setVisibility(View.GONE);
			myLocation.setVisibility(View.GONE);
		}
	}

	private class GetCurrentCityBackgroundTask extends AsyncTask<Void, Void, String> {
		/**
		 * Stays null if show throws.
		 */
		private ProgressDialog pd = null;
		
		@Override
		protected void onPreExecute() {
			try {
				pd = ProgressDialog.show(AddLocation.this, "", AddLocation.this.getString(R.string.please_wait), true, true);
			}
			catch(Exception e) {
				Utils.Log(TAG, "Couldn't create progress dialog");
			}
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			String currentCity = null;
			try {
				// Any failure in the position or city lookup yields null. setCurrentCity ignores
				// null, so the box keeps what the user typed.
				currentCity = WmdLocation.getCityAndCountryCode(AddLocation.this, WmdLocation.getLastPosition(AddLocation.this));
			} catch (Exception e) {
				Utils.Log(TAG, "Couldn't get the city and country code", e);
			}
			return currentCity;
		}
	
		protected void onPostExecute(String currentCity) {
			super.onPostExecute(currentCity);
			pd.dismiss();
			
			setCurrentCity(currentCity);
		}

	}

	private class GetCitiesBackgroundTask extends AsyncTask<Void, Void, GetCityHandler> {
		private ProgressDialog pd = null;
		private CharSequence message = null; // shown on the main thread, in onPostExecute
		@Override
		protected void onPreExecute() {
			try {
				pd = ProgressDialog.show(AddLocation.this, "", AddLocation.this.getString(R.string.please_wait), true, true);
			}
			catch(Exception e) {
				Utils.Log(TAG, "Couldn't create progress dialog");
			}
		}
		
		@Override
		protected GetCityHandler doInBackground(Void... arg0) {
			GetCityHandler handler = null;
			try {
				EditText editCity = (EditText) findViewById(R.id.AddLocationEditCity);
				String city = editCity.getText().toString();
				// Empty input returns null with no message, so no toast is shown and displayCities
				// returns at once.
				if (city.length() < 1)
					return null;
				
	        	// Only spaces are encoded, e.g. "New York" becomes "New%20York".
	        	String myUrl = url + city.replace(" ", "%20");
		        URL url = new URL(myUrl);
		        SAXParserFactory spf = SAXParserFactory.newInstance();
		        // Namespace awareness makes the parser fill localName, which the handler compares
		        // against "location". Without it, localName may arrive empty.
		        spf.setNamespaceAware(true);
		        SAXParser sp = spf.newSAXParser();
		        XMLReader xr = sp.getXMLReader();
		        handler = new GetCityHandler();
		        xr.setContentHandler(handler);
		        xr.parse(new InputSource(url.openStream()));
		        return handler;
			}
			catch (java.io.IOException ioEx) {
				// Network failures get the connection message, parse failures get "Nothing
				// found...", and anything else gets the generic message. The result is null in
				// every one of these cases.
				message = "No internet connection available.";
			}
			catch (ParserConfigurationException exPC) {
				message = "Nothing found...";
			}
			catch (SAXException exSax) {
				message = "Nothing found...";
			}
			catch (Exception e) {
				message = "Internet connection failure...";
			}
			return null;
		}
		
		protected void onPostExecute(GetCityHandler handler) {
			super.onPostExecute(handler);
			pd.dismiss();
			if (message != null)
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			
			// Called even after a failure. displayCities returns immediately for a null handler.
			displayCities(handler);
		}

	}

	private void setCurrentCity(String city) {
		if (city != null) {
			EditText editCity = (EditText) findViewById(R.id.AddLocationEditCity);
			editCity.setText(city);
		}
	}

	/**
	 * Fills the city list from the handler's labels and maps a tapped label back to its code. A
	 * null handler or null array does nothing. An empty result shows "Nothing found...", and any
	 * exception shows an error toast and is logged.
	 */
	private void displayCities(GetCityHandler handler) {
		final MainPrefs prefs = MainPrefs.getInstance(this);
		final GetCityHandler resultHandler = handler;
		if (handler == null)
			return;
		
		try {
			String[] arCities = handler.getCities();
			if(arCities == null) return;
			if (arCities.length > 0) {
	        	TextView tv = (TextView) findViewById(R.id.txtAddLocationChoiceLabel);
	        	tv.setVisibility(View.VISIBLE);
	        	ListView lv = (ListView) findViewById(R.id.AddLocationListCities);
	    		ArrayAdapter<String> adapterCities = new ArrayAdapter<String>(this, R.layout.list_item_cities, arCities);
	    		lv.setAdapter(adapterCities);
	    		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String locationName = parent.getItemAtPosition(position).toString();
						// Returns null for a label not in the map. That path shows a toast instead
						// of adding a location.
						String locationCode = resultHandler.getAccuLocation(locationName);
						if(locationCode != null) {
							// Unlike the my-location path, the key is not checked for null before
							// use.
							String newId = prefs.createKey();
							prefs.addLocation(newId, locationName, locationCode);
							prefs.setCurrentLocationKey(newId);
							prefs.save();
							
							Intent i = new Intent();
							i.putExtra("soft.wmd.wmdweather.newLocationKey", newId);
							if (getParent() == null) AddLocation.this.setResult(Activity.RESULT_OK, i);
							else AddLocation.this.getParent().setResult(Activity.RESULT_OK, i);
							finish();
						}
						else {
							Context context = getApplicationContext();
							CharSequence text = "Nothing found...";
							int duration = Toast.LENGTH_SHORT;
							Toast toast = Toast.makeText(context, text, duration);
							toast.show();
							
						}
	
						
					}
					
				});
	
			}
			else {
				Context context = getApplicationContext();
				CharSequence text = "Nothing found...";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();			
			}
		} catch (Exception e) {
			Context context = getApplicationContext();
			CharSequence text = "Error looking up locations...";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			Utils.Log(TAG, "Exception in displayCities()", e);			
		}
	}

	/**
	 * Collects one map entry per "location" element, with the key "city, state" and the value
	 * taken from its location attribute. A repeated label overwrites the earlier code. A missing
	 * attribute shows up as "null" in the label, e.g. "Paris, null".
	 */
	class GetCityHandler extends DefaultHandler {

		private Map<String, String> locations;

		public GetCityHandler() {
			super();
			locations = new HashMap<String, String>();
		}

		public Map<String, String> getLocations() {
			return locations;
		}
		
		public String[] getCities() {
			// The array is sized to the key count so toArray fills it in place. Its order follows
			// HashMap iteration, not the order of the reply.
			String[] cities = new String[ locations.keySet().size() ];
			String[] result = locations.keySet().toArray(cities);
			return(result);
		}
		
		public String getAccuLocation(String location) {
			if(locations.containsKey(location))
				return ( locations.get(location) );
			return(null);
		}
		
		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			if (localName.equals("location")) {
				String city = atts.getValue("city");
				String state = atts.getValue("state");
				String location = atts.getValue("location");
				locations.put(city + ", " + state, location);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException
		{
		}
	
	}	

}
