/*
 * Shows stored weather for the user's saved locations, one at a time, on a two-screen ViewFlipper
 * that horizontal swipes move between locations. onCreate reads preferences, applies launch extras
 * naming a location or a forecast to open, and sets up the animations and swipe detection. onStart
 * finds which saved location is current and then either asks for a location or calls
 * getWeatherInfo, which fills a screen from WmdWeatherData: current conditions or today's forecast
 * entry, then six following days. Refreshes are asked for by broadcasting an update event. A
 * receiver, registered from onResume to onPause, closes the wait dialog and redraws when the
 * weather-updated event arrives. prefs, locationKeys, currentLocationKeyIndex, currentView and
 * data are shared by all these paths.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/************************************************************************
 *
 * Main Weather data display app.
 *
 ***********************************************************************/
public class WmdWeather extends Activity
{
  //
  // Constants
  //
  private static final String TAG = "WmdWeather";
  /**
   * Marker passed to setIcon as the text view id to skip its text part, so only the icon is set.
   */
  public static final int INVALID_VIEW_ID = -1;
  /**
   * Marker icon id that tells setIcon to leave the icon alone; setIcon then returns null.
   */
  public static final int INVALID_ICON_ID = -1;

  //
  // Member variables
  //
  private WmdWeatherDataFields data = null;
  /**
   * Keys of the saved locations. They are reloaded in onStart and after the location screen
   * returns, and currentLocationKeyIndex points into this list.
   */
  private List<String> locationKeys = null;
  private MainPrefs prefs = null;
  private WmdWeatherUpdateService weatherService = null;
  /**
   * Position of the shown location in locationKeys. Swipes move it with wrap-around, and redraws,
   * detail launches and the save on Back all read it.
   */
  private int currentLocationKeyIndex = 0;
  /**
   * Forecast entry to open in the details screen once onStart has drawn the display. It is set
   * from the launch intent and reset after use, so it opens only once.
   */
  private int forecastIdForDetails = WidgetPrefs.INVALID_FORECAST_INDEX;
  /**
   * Wait dialog shown during an update. It is non-null only while showing, which lets
   * onBackPressed close it instead of leaving the activity.
   */
  private ProgressDialog pd = null;
  /**
   * Which flipper screen, scrn1 or scrn2, holds the shown location. A swipe fills the other screen
   * and then flips to it.
   */
  private int currentView = R.id.scrn1;
  /**
   * A new receiver is created on each onResume and unregistered in onPause.
   */
  private MyBroadcastReceiver receiver = null;
  /**
   * onStart opens the location screen by itself only the first time it finds no location. On later
   * starts it shows the add button instead, so coming back without adding one does not reopen that
   * screen over and over.
   */
  private boolean firstRequestForLocation = true;

  //
  // Limits used to detect swipes between locations
  //
  private static final int SWIPE_MIN_DISTANCE = 40;
  /**
   * Largest vertical drift, in pixels, a fling may have and still count as a sideways swipe. It
   * also has to cover at least 40 pixels horizontally.
   */
  private static final int SWIPE_MAX_OFF_PATH = 350;
  /**
   * Lowest horizontal fling speed. GestureDetector reports velocity in pixels per second, so a 100
   * px drag at 800 px/s counts and one at 50 px/s does not.
   */
  private static final int SWIPE_THRESHOLD_VELOCITY = 100;

  //
  // ViewFlipper containing location screens
  //
  private ViewFlipper viewFlipper;

  //
  // Animation items.
  //
  private Animation slideLeftIn;
  private Animation slideLeftOut;
  private Animation slideRightIn;
  private Animation slideRightOut;

  //
  // Detector for touch screen
  //
  private GestureDetector gestureDetector;

  //
  // Touch listener passing events to the gesture detector
  //
  View.OnTouchListener gestureListener;

  /**********************************************************************
   * 
   * Called when activity is first created.
   *
   *********************************************************************/
  @Override
  public void onCreate(Bundle savedInstanceState)
  {

    super.onCreate(savedInstanceState);

    // Build the view and layout...
    setContentView(R.layout.main);

    // If the preferences can't be loaded, only a toast is shown. The animations, gesture detector
    // and touch listeners are then never set up.
    prefs = MainPrefs.getInstance(this);
    if(prefs == null) {
      showToast("Error getting preferences.", Toast.LENGTH_LONG);

    } else {
      try {
        //
        // See if this is a new version.
        //
        int appVersion = prefs.getAppVersion();
        // A stored version below 9 means the first start of this release. The new number is saved
        // before the dialog is shown, so the dialog appears once even if showing it fails.
        if(appVersion < 9) {
          prefs.setAppVersion(9);
          prefs.save();

          //
          // Show the version info.
          //
          VersionInfo versionDialog = new VersionInfo(this);
          versionDialog.show();

          // This only logs the installed version name. A failure here is ignored and has no effect
          // on the dialog.
          PackageManager pm = this.getPackageManager();
          try {
            String versionInfo = " v"+pm.getPackageInfo(this.getPackageName(), 0).versionName;
            String version = this.getResources().getString(R.string.app_name)+versionInfo;
            Utils.Log(TAG, "New version installed: "+version);
          } catch(Exception e4) {
          }
        }

      } catch(Exception e) {
        Utils.Log(TAG, "Unable to display version info.", e);
      }

      try {
        //
        // See if we are calling to display a specific forecast.
        //
        forecastIdForDetails = WidgetPrefs.INVALID_FORECAST_INDEX;
        if(getIntent() != null && getIntent().getExtras() != null) {
          final Bundle extras = getIntent().getExtras(); 
          try {
            //
            // See if we have a new location to go to.
            //
            String newLocationKey = extras.getString("soft.wmd.wmdweather.newLocationKey");
            // A launch that names a location makes it the current one before onStart works out the
            // index. The key is saved only when it differs from the stored one. A missing or
            // unusable extra ends in the catch below, which only logs.
            if(newLocationKey != Params.INVALID_LOCATION_KEY) {
              if(!newLocationKey.equals(prefs.getCurrentLocationKey())) {
                prefs.setCurrentLocationKey(newLocationKey);
                prefs.save();
              }
            }
          } catch(Exception e) {
            Utils.Log(TAG, "No new location given", e);
          }
          try {
            //
            // See if we have a forecast to show the details of.
            //
            forecastIdForDetails = extras.getInt("soft.wmd.wmdweather.forecastId");
            if(!extras.containsKey("soft.wmd.wmdweather.forecastId")) {
              forecastIdForDetails = WidgetPrefs.INVALID_FORECAST_INDEX;
            }
          } catch(Exception e) {
          }
        }
      } catch(Exception e) {
        Utils.Log(TAG, "App launched without extras.");
      }

      try {
        //
        // Setup the animation items.
        //
        viewFlipper = (ViewFlipper) this.findViewById(R.id.ViewFlipper01);

        // The left pair animates a move to the next location, and the right pair a move to the
        // previous one.
        slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

        //
        // Detect swipes to left or right.
        //
        gestureDetector = new GestureDetector(new MyGestureDetector());

        // Returns the detector's result, so a recognised fling is consumed and other touches, such
        // as scrolling, go on to the view.
        gestureListener = new View.OnTouchListener() {
          public boolean onTouch(View v, MotionEvent event) {
            if(gestureDetector.onTouchEvent(event)) {
              return true;
            }
            return false;
          }
        };

        // scrn1 is drawn first, and onFling alternates from here.
        currentView = R.id.scrn1;

        //
        // Setup swipe detector on main scroll view.
        //
        ScrollView sv = (ScrollView)findViewById(R.id.MainScrollView);
        // The scroll view would otherwise take touch events before the activity's onTouchEvent, so
        // swipes are routed to the detector here. getWeatherInfo and setIcon attach the same
        // listener to the text and icon views they fill.
        sv.setOnTouchListener(gestureListener);

      } catch(Exception e) {
        Utils.Log(TAG, "Error setting touch listeners.", e);
      }
    }
  }


  /**********************************************************************
   * 
   * Called when main activity is started.
   *
   *********************************************************************/
  @Override
  public void onStart()
  {
    super.onStart();

    try {
      // Looks for the stored current key among the saved keys. If none matches, the index stays 0
      // and the first location becomes current; this is written to prefs without saving.
      locationKeys = prefs.getLocationKeys();
      currentLocationKeyIndex = 0;

      boolean getNewLocation = false;
      if(locationKeys != null && locationKeys.size() > 0) {
        for(int i=0; i<locationKeys.size(); i++) {
          if(locationKeys.get(i).equals(prefs.getCurrentLocationKey())) {
            currentLocationKeyIndex=i;
            break;
          }
        }    
        prefs.setCurrentLocationKey(locationKeys.get(currentLocationKeyIndex));
      } else {
        getNewLocation = true;
      }

      if(!Params.licenceExpired(this)) {

        boolean hasNewLocation = false;
        // Either no locations are saved or the current key equals the invalid marker. In that case
        // the flipper is hidden and the add-location button is shown.
        if(getNewLocation || prefs.getCurrentLocationKey() == Params.INVALID_LOCATION_KEY) {
          ViewFlipper vf = (ViewFlipper) findViewById(R.id.ViewFlipper01);
          vf.setVisibility(View.GONE);

          Button bt = (Button) findViewById(R.id.MainAddLocation);
          bt.setVisibility(View.VISIBLE);

          // The first time, the location screen opens at once and onStart returns. Drawing waits
          // for the next onStart, which runs when that screen closes.
          if(firstRequestForLocation) {
            firstRequestForLocation = false;
            addLocation();
            return; //============================================================RETURN
 
          } else {
          
            // On later starts the user has to tap the button to add a location. Errors from the
            // tap are swallowed.
            bt.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                try {
                  addLocation();

                } catch(Exception e) {
                }
              }
            });
          }

        } else {
          final ViewFlipper vf = (ViewFlipper) findViewById(R.id.ViewFlipper01);
          vf.setVisibility(View.VISIBLE);

          Button bt = (Button) findViewById(R.id.MainAddLocation);
          bt.setVisibility(View.GONE);
        }
        // Draws the current location into the screen named by currentView. When the current key
        // equals the invalid marker, getWeatherInfo only closes the wait dialog.
        getWeatherInfo(currentView, prefs.getCurrentLocationKey(), hasNewLocation);

        // A forecast asked for in the launch intent opens the details screen for the current
        // location after the main screen is drawn. The id is cleared before starting, so a later
        // onStart does not open it again.
        if(forecastIdForDetails != WidgetPrefs.INVALID_FORECAST_INDEX) {
          prefs.setCurrentLocationKey(locationKeys.get(currentLocationKeyIndex));
          prefs.save();

          Intent i = new Intent(this, DetailsTab.class);
          i.putExtra("soft.wmd.wmdweather.locationKey", locationKeys.get(currentLocationKeyIndex));
          i.putExtra("soft.wmd.wmdweather.forecastId", forecastIdForDetails);
          i.putExtra("soft.wmd.wmdweather.metrics", prefs.getMetrics());
          forecastIdForDetails = WidgetPrefs.INVALID_FORECAST_INDEX;
          startActivityForResult(i, 0);
        }
      }

    } catch(Exception e) {
      Utils.Log(TAG, "Error starting app...", e);
    }
  }


  /**********************************************************************
   * 
   * Called when the activity is destroyed.
   *
   *********************************************************************/
  @Override
  public void onDestroy()
  {
    // Drops the loaded weather data. Detail click listeners check data for null before opening
    // anything.
    data = null;
    super.onDestroy();
  }


  /**********************************************************************
   * 
   * Called what activity is paused.
   *
   *********************************************************************/
  @Override
  public void onPause() {
    super.onPause();

    try {
      // Undoes the registration made in onResume, so weather-updated events are ignored while the
      // activity is not in front. A failure, such as nothing being registered, is only logged.
      unregisterReceiver(receiver);
    } catch(Exception e) {
      Utils.Log(TAG, "Exception unregistering receiver", e);
    }
  }


  /*********************************************************************
   *
   * Called when activity is resumed.
   *
   ********************************************************************/
  @Override
  public void onResume() {
    super.onResume();

    // A new receiver each resume, paired with the unregister in onPause.
    receiver = new MyBroadcastReceiver();
    registerReceiver(receiver, new IntentFilter(Params.WEATHER_UPDATED_EVENT));
  }


  /**********************************************************************
   *
   * Click handler, does nothing.
   *
   *********************************************************************/
  public void onClick(View v) {
  }


  /**********************************************************************
   * 
   * Dismiss the wait dialog.
   *
   *********************************************************************/
  private void dismissDialog() {
    //
    // Close the dialog...
    //
    try {
      // Clearing pd marks the dialog as gone, so onBackPressed will leave the activity rather than
      // try to close it.
      if(pd != null) {
        pd.dismiss();
        pd = null;
      }
    } catch(Exception e) {
      Utils.Log(TAG, "Error closing update wait dialog.", e);
    }
  }


  /**********************************************************************
   *
   * Populate main display given a location key.
   *
   *********************************************************************/
  public String getWeatherInfo(int viewId, String locationKey, boolean update) {

    // Every path returns an empty string, so the result carries nothing. A key equal to the
    // invalid marker only closes the wait dialog.
    if(locationKey == Params.INVALID_LOCATION_KEY) {
      dismissDialog();

    } else {

      //
      // Retrieve stored weather info.
      //
      WmdWeatherData weatherData = WmdWeatherData.getInstance(this, locationKey);
      // With no stored data for the key, the wait dialog is closed and the screen is left as it
      // is.
      if(weatherData == null) {
        dismissDialog();
        return "";
     }

      // Kept in the field so setIcon can read the temperature unit and detail click listeners can
      // check that data exists.
      data = weatherData.getData();
      if(data == null) {
        dismissDialog();
        return "";

      } else {

        Date updated;
        final Date now = new Date();
        boolean info=true;
        // lastUpdated 0 means the data was never updated. The date test below then sees today, so
        // current stays true, but info is false and the not-yet-loaded layout is shown.
        if(data.lastUpdated == 0) {
          updated = now;
          info = false;
        } else {
          updated = new Date(data.lastUpdated);
        }

        int forecastIndex=0;
        boolean current = true;
        // viewId picks the flipper screen to fill, and all later lookups search inside it.
        View v = findViewById(viewId);
        // Compares day, month and year in the local time zone. Data updated at 23:50 the day
        // before fails this test even if only minutes old, and today's figures then come from the
        // forecast list instead of current conditions.
        if(now.getDate() != updated.getDate() || now.getMonth() != updated.getMonth() || now.getYear() != updated.getYear()) {
          //
          // Today's info is from previous day.
          //
          current = false;
          info=false;

          //
          // See if we have a forecast for today.
          //
          SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
          // Today is formatted as MM/dd/yyyy and compared as a string with each entry's
          // observation date. The first match becomes forecastIndex. If none of entries 0 to 8
          // matches, info stays false and the not-yet-loaded layout is used.
          String date = df.format(new Date());
          date = date.toLowerCase();

          for(int i=0; i<9; i++) {
            if(data.forecast[i].getObservationDate().equals(date)) {
              info=true;
              forecastIndex=i;
              break;
            }
          }
        }

        //
        // Get the current theme.
        //
        Theme theme = prefs.getTheme();

        //
        // Set background color.
        //
        ScrollView sv = (ScrollView)findViewById(R.id.MainScrollView);
        // The scroll view background comes from the theme. All text below uses theme.textColor.
        sv.setBackgroundColor(theme.backgroundColor);

        // 
        // Set all text colors to the current theme.
        //
        if(!info) {
          //
          // There is no info for today yet, so show the location
          // as not yet loaded.
          //
          for (String key : locationKeys) {
            // Puts the location's saved name in the not-yet-loaded layout. If the key is not in
            // locationKeys, the text is left unchanged.
            if(key.equals(locationKey)) {
              TextView nyc = (TextView) v.findViewById(R.id.TxtCityNotYetLoaded);
              nyc.setTextColor(theme.textColor);

              String locationName = prefs.getLocationName(key);
              nyc.setText(locationName);
              break;
            }
          }

          // Only one of the two layouts is visible at a time: here the not-yet-loaded one shows
          // and the main one is hidden, and the else branch does the reverse.
          LinearLayout nya = (LinearLayout) v.findViewById(R.id.LocationNotYetLoadedLayout);
          nya.setVisibility(View.VISIBLE);

          LinearLayout main = (LinearLayout) v.findViewById(R.id.MainLayout);
          main.setVisibility(View.GONE);

        } else {
          LinearLayout nya = (LinearLayout) v.findViewById(R.id.LocationNotYetLoadedLayout);
          nya.setVisibility(View.GONE);

          LinearLayout main = (LinearLayout) v.findViewById(R.id.MainLayout);
          main.setVisibility(View.VISIBLE);

          String tempHi, tempRealHi;
          String descr;
          String icon;
          // Current conditions give single values; for example, temperature 21 with unit C gives
          // "21°C". A forecast day gives a range such as "25/14°C".
          if(current) {
            tempHi = data.currentTemperature+"\u00B0"+data.unitTemp;
            tempRealHi = data.currentRealFeel+"\u00B0"+data.unitTemp;
            descr = data.currentWeatherText;
            icon = data.currentWeatherIcon;

          } else {
            tempHi = data.forecast[forecastIndex].getDayTempHi()+"/"+data.forecast[forecastIndex].getDayTempLo()+"\u00B0"+data.unitTemp;
            tempRealHi = data.forecast[forecastIndex].getDayRealFeelHi()+"/"+data.forecast[forecastIndex].getDayRealFeelLo()+"\u00B0"+data.unitTemp;
            descr = data.forecast[forecastIndex].getDayTxtShort();
            icon = data.forecast[forecastIndex].getDayWeatherIcon();
          }

          //
          // Set the location name and current weather icon.
          //
          ImageView iv = setIcon(v, R.id.imgCurrentIcon, icon, INVALID_ICON_ID, "", "", "", INVALID_VIEW_ID, "", theme.textColor);
          // Tapping the main icon opens details for forecastIndex. If setIcon returned null,
          // addOnClickDetails fails inside its own try and only logs.
          addOnClickDetails(iv, forecastIndex);

          TextView tv = (TextView) v.findViewById(R.id.txtCity);
          tv.setTextColor(theme.textColor);

          String myLocationName = data.localCity;
          // The location whose key matches the stored own-location key gets a leading asterisk.
          // The test reads the key at currentLocationKeyIndex, and every caller shown passes that
          // same key.
          if(prefs.getMyLocationKey() != Params.INVALID_LOCATION_KEY && locationKeys.get(currentLocationKeyIndex).equals(prefs.getMyLocationKey())) {
            myLocationName = "*"+myLocationName;
          }
          tv.setText(myLocationName);
          tv.setOnTouchListener(gestureListener);
          
          //
          // Set screen weather descriptions.
          //
          tv = (TextView) v.findViewById(R.id.MainTxtConditions);
          tv.setTextColor(theme.textColor);
          tv.setText(descr);
          tv.setOnTouchListener(gestureListener);

          // A failure filling the current temperature is ignored, so the remaining fields are
          // still filled.
          try {
            tv = (TextView) v.findViewById(R.id.txtCurrentTemp);
            tv.setTextColor(theme.textColor);
            tv.setText(tempHi);
            tv.setOnTouchListener(gestureListener);
          } catch(Exception e) {
          }

          tv = (TextView) v.findViewById(R.id.txtForecastTemp);
          tv.setTextColor(theme.textColor);
          // The real-feel value goes in brackets after the main temperature, for example "(19°C)".
          tv.setText("("+tempRealHi+")");

          //
          // Gather info for main screen.
          //
          tempHi = data.forecast[forecastIndex].getDayTempHi();
          String tempLo = data.forecast[forecastIndex].getDayTempLo();
          tempRealHi = data.forecast[forecastIndex].getDayRealFeelHi();
          String tempRealLo = data.forecast[forecastIndex].getDayRealFeelLo();
          String tStormProb = data.forecast[forecastIndex].getDayTStormProb()+"%";

          //
          // Fill screen fields with forecast info.
          //
          tv = (TextView) v.findViewById(R.id.MainTxtTemp);
          tv.setTextColor(theme.textColor);
          // Two lines: the high/low, then the real-feel high/low in brackets below it.
          tv.setText(tempHi+"/"+tempLo+"\u00B0"+data.unitTemp+
              "\n("+tempRealHi+"/"+tempRealLo+"\u00B0"+data.unitTemp+")");
          tv.setOnTouchListener(gestureListener);

          String sunMoon = data.sunRise+"\n"+data.sunSet;
          tv = (TextView) v.findViewById(R.id.MainTxtSunMoon);
          tv.setTextColor(theme.textColor);
          tv.setText(sunMoon);
          tv.setOnTouchListener(gestureListener);

          String wind = data.currentWindSpeed;
          String windDir = data.currentWindDirection;
          tv = (TextView) v.findViewById(R.id.MainTxtWind);
          tv.setTextColor(theme.textColor);
          // Wind and humidity always come from current conditions, even when today's header uses a
          // forecast entry.
          tv.setText(wind+data.getUnitSpeed()+"\n"+windDir);
          tv.setOnTouchListener(gestureListener);

          String rain = data.forecast[forecastIndex].getDayRainAmount();
          String humidity = data.currentHumidity;
          tv = (TextView) v.findViewById(R.id.MainTxtRain);
          tv.setTextColor(theme.textColor);
          tv.setText(rain+data.unitPrecipationAmount+"\n"+humidity);
          tv.setOnTouchListener(gestureListener);

          tv = (TextView) v.findViewById(R.id.MainTxtTStormProb);
          tv.setTextColor(theme.textColor);
          tv.setText(tStormProb);
          tv.setOnTouchListener(gestureListener);

          // The update time is written only after a real update. Otherwise the view keeps whatever
          // text it had.
          if(data.lastUpdated != 0) {
            tv = (TextView) v.findViewById(R.id.mainTxtUpdateTime);
            tv.setTextColor(theme.textColor);
            tv.setText(getString(R.string.last_updated)+new Date(data.lastUpdated).toLocaleString());
            tv.setOnTouchListener(gestureListener);
          }
          
          //
          // Fill the following six forecast days.
          //
          forecastIndex++;
          if(forecastIndex < 9) {
            iv = setIcon(v, R.id.ImageView01,
                data.forecast[forecastIndex].getDayWeatherIcon(),
                R.id.TextView01,
                data.forecast[forecastIndex].getDayCodeShort(),
                data.forecast[forecastIndex].getDayTempHi(),
                data.forecast[forecastIndex].getDayTempLo(),
                R.id.MainTxtConditions1,
                data.forecast[forecastIndex].getDayTxtShort(), theme.textColor);
            addOnClickDetails(iv, forecastIndex);
          } else {
            // clearForecastText empties only the day text view of the slot.
            clearForecastText(v, R.id.TextView01);
          }

          forecastIndex++;
          if(forecastIndex < 9) {
            iv = setIcon(v, R.id.ImageView02,
                data.forecast[forecastIndex].getDayWeatherIcon(),
                R.id.TextView02,
                data.forecast[forecastIndex].getDayCodeShort(),
                data.forecast[forecastIndex].getDayTempHi(),
                data.forecast[forecastIndex].getDayTempLo(),
                R.id.MainTxtConditions2,
                data.forecast[forecastIndex].getDayTxtShort(), theme.textColor);
            addOnClickDetails(iv, forecastIndex);
          } else {
            clearForecastText(v, R.id.TextView02);
          }

          // The third slot uses the same rule with the next entry.
          forecastIndex++;
          if(forecastIndex < 9) {
            iv = setIcon(v, R.id.ImageView03,
                data.forecast[forecastIndex].getDayWeatherIcon(),
                R.id.TextView03,
                data.forecast[forecastIndex].getDayCodeShort(),
                data.forecast[forecastIndex].getDayTempHi(),
                data.forecast[forecastIndex].getDayTempLo(),
                R.id.MainTxtConditions3,
                data.forecast[forecastIndex].getDayTxtShort(), theme.textColor);
            addOnClickDetails(iv, forecastIndex);
          } else {
            clearForecastText(v, R.id.TextView03);
          }

          forecastIndex++;
          if(forecastIndex < 9) {
            iv = setIcon(v, R.id.ImageView04,
                data.forecast[forecastIndex].getDayWeatherIcon(),
                R.id.TextView04,
                data.forecast[forecastIndex].getDayCodeShort(),
                data.forecast[forecastIndex].getDayTempHi(),
                data.forecast[forecastIndex].getDayTempLo(),
                R.id.MainTxtConditions4,
                data.forecast[forecastIndex].getDayTxtShort(), theme.textColor);
            addOnClickDetails(iv, forecastIndex);
          } else {
            clearForecastText(v, R.id.TextView04);
          }

          forecastIndex++;
          if(forecastIndex < 9) {
            iv = setIcon(v, R.id.ImageView05,
                data.forecast[forecastIndex].getDayWeatherIcon(),
                R.id.TextView05,
                data.forecast[forecastIndex].getDayCodeShort(),
                data.forecast[forecastIndex].getDayTempHi(),
                data.forecast[forecastIndex].getDayTempLo(),
                R.id.MainTxtConditions5,
                data.forecast[forecastIndex].getDayTxtShort(), theme.textColor);
            addOnClickDetails(iv, forecastIndex);
          } else {
            clearForecastText(v, R.id.TextView05);
          }

          // In the last slot forecastIndex can reach 11 at most, and only the bound check reads it
          // there.
          forecastIndex++;
          if(forecastIndex < 9) {
            iv = setIcon(v, R.id.ImageView06,
                data.forecast[forecastIndex].getDayWeatherIcon(),
                R.id.TextView06,
                data.forecast[forecastIndex].getDayCodeShort(),
                data.forecast[forecastIndex].getDayTempHi(),
                data.forecast[forecastIndex].getDayTempLo(),
                R.id.MainTxtConditions6,
                data.forecast[forecastIndex].getDayTxtShort(), theme.textColor);
            addOnClickDetails(iv, forecastIndex);
          } else {
            clearForecastText(v, R.id.TextView06);
          }
        }

        //
        // Update weather data if requested and service is setup.
        //
        if(update  && weatherService != null) {
          Intent updIntent = new Intent(Params.UPDATE_WEATHER_EVENT);
          sendBroadcast(updIntent);
        }
      }
    }
    return "";
  }


  /*********************************************************************
   *
   * Set a weather icon and, if given, its forecast texts.
   *
   ********************************************************************/
  private ImageView setIcon(View v, int iconId, String icon, int textId,
      String dayCode, String tempHi, String tempLo, int shortTextId, String shortText, int textColor)
  {
    // Returns the image view so callers can attach a details click handler. It is null when iconId
    // equals INVALID_ICON_ID, or when any step throws, which also abandons the rest of the text.
    ImageView iv = null;
    try {
      if(iconId != INVALID_ICON_ID) {
        iv = (ImageView) v.findViewById(iconId);
        String filename = icon+".png";
        if(filename.length() < 2) {
          filename="0"+filename;
        }
        // The image is named by the icon code with an "i" prefix and looked up under the
        // configured icon path.
        Utils.setImage(this, iv, prefs.getWeatherIconsPath(), "i"+icon);
        iv.setOnTouchListener(gestureListener);
      }

      //
      // Set the forecast text and short description for the icon.
      //
      if(textId != INVALID_VIEW_ID) {
        //
        // Set icon text.
        //
        TextView tv = (TextView) v.findViewById(textId);
        tv.setTextColor(textColor);
        // Text is built when there is a day code or both temperatures; for example, code X with 20
        // and 12 in unit C gives "X 20/12°C". Otherwise it is blanked, so text from the last
        // location drawn on this reused screen does not stay. data must already be set by
        // getWeatherInfo for the unit.
        if(dayCode.length() > 0 || (tempHi.length() > 0 && tempLo.length() > 0)) {
          tv.setText(dayCode+" "+tempHi+"/"+tempLo+"\u00B0"+data.unitTemp);
        } else {
          tv.setText("");
        }
        tv.setOnTouchListener(gestureListener);
  
        // shortTextId is read only inside this branch, so callers passing INVALID_VIEW_ID may give
        // any value for it.
        TextView shortTv = (TextView) v.findViewById(shortTextId);
        shortTv.setTextColor(textColor);
        if(shortText.length() > 0) {        
          shortTv.setText(shortText);
        } else {
          shortTv.setText("");
        }
        shortTv.setOnTouchListener(gestureListener);
      }

    } catch(Exception e) {
      iv = null;
    }

    return iv;
  }


  /*********************************************************************
   *
   * Clear the text of a forecast slot without data.
   *
   ********************************************************************/
  private void clearForecastText(View v, int textId) {

    TextView tv = (TextView) v.findViewById(textId);
    tv.setText("");
  }


  /*********************************************************************
   *
   * Build the options menu.
   *
   ********************************************************************/
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);

    MenuInflater inflater = getMenuInflater();
    // Menu items come from main_menu, and onOptionsItemSelected matches them by id.
    inflater.inflate(R.menu.main_menu, menu);

    return true;
  }

  
  /*********************************************************************
   *
   * Handle options menu selections.
   *
   ********************************************************************/
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean retVal = true;
    if (item.getItemId() == R.id.menu_add_location) {
      addLocation();

    } else if (item.getItemId() == R.id.menu_refresh) {
      // Shows an indeterminate wait dialog that can be cancelled, and asks for an update.
      // MyBroadcastReceiver closes the dialog when the weather-updated event arrives.
      pd = ProgressDialog.show(this, "", getString(R.string.updating_weather), true, true);
      Intent updIntent = new Intent(Params.UPDATE_WEATHER_EVENT);
      sendBroadcast(updIntent);

    } else if (item.getItemId() == R.id.menu_preferences) {
      Intent settingsActivity = new Intent(getBaseContext(),
              MainPreferences.class);
      // The string resource id is used as the request code, so onActivityResult can check whether
      // the metrics changed.
      startActivityForResult(settingsActivity, R.string.main_preferences);

    } else if (item.getItemId() == R.id.menu_about) {
      Intent settingsActivity = new Intent(this, About.class);
      startActivity(settingsActivity);

    } else {
      retVal = super.onOptionsItemSelected(item);
    }

    return retVal;
  }
  

  /*********************************************************************
   *
   * Generic toast.
   * duration = Toast.LENGTH_SHORT or Toast.LENGTH_LONG
   *
   ********************************************************************/
  private void showToast(String text, int duration) {
    Context context = getApplicationContext();
    Toast toast = Toast.makeText(context, text, duration);
    toast.show();
  }


  /*********************************************************************
   *
   * Handle results from the preference screens.
   *
   ********************************************************************/
  @Override 
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    // Only RESULT_OK results are handled. Request codes are the string resource ids passed by
    // addLocation and by the preferences menu item.
    if(resultCode == Activity.RESULT_OK) {
      switch(requestCode) {
        case R.string.location_preferences:
          //
          // Returned from adding a new location or removing a location.
          //
          Utils.Log(TAG, "Returned from adding or removing a location");
          // Reloads preferences and keys, because the location screen may have changed them.
          prefs = MainPrefs.getInstance(this);
          locationKeys = prefs.getLocationKeys();

          String locKeyAdded = null;

          // After a removal, all of onStart runs again so the index and visibility are worked out
          // afresh.
          if(data != null && data.hasExtra(Params.LOCATION_REMOVED_EVENT)) {
            onStart();
            return; //============================================================RETURN
          }

          // A newly added key is put on the update broadcast so that location is fetched right
          // away.
          if(data != null && data.hasExtra("soft.wmd.wmdweather.newLocationKey")) {
            //
            // Save the new location key so we can force an immediate update.
            //
            locKeyAdded = data.getStringExtra("soft.wmd.wmdweather.newLocationKey");
          }

          //
          // Start again from the first location.
          //
          currentLocationKeyIndex = 0;
          if(locationKeys != null) {
            for(int i=0; i<locationKeys.size(); i++) {
              if(locationKeys.get(i).equals(locationKeys.get(currentLocationKeyIndex))) {
                currentLocationKeyIndex = i;
                break;
              }
            }
          }

          // Shows the wait dialog and broadcasts an update. The location key extra is present only
          // when a location was added.
          pd = ProgressDialog.show(this, "", getString(R.string.updating_weather), true, true);
          Intent updIntent = new Intent(Params.UPDATE_WEATHER_EVENT);
          if(locKeyAdded != null) {
            updIntent.putExtra("soft.wmd.wmdweather.locationKey", locKeyAdded);
          }
          sendBroadcast(updIntent);
          break;

      case R.string.main_preferences:
          //
          // Check to see if the metrics has changed. If so, refresh the display. 
          //
          String prevMetrics = prefs.getMetrics();
          boolean prevUseOriginalWeatherTexts = prefs.useOriginalWeatherTexts();

          // prefs is replaced here, and the previous metrics and text choice were read above so
          // they can be compared with the new values.
          MainPrefs.preferencesChanged();
          prefs = MainPrefs.getInstance(this);

          if(resultCode == Activity.RESULT_OK) {
            // A refresh is asked for only when the metrics or the original-texts choice changed.
            // Otherwise nothing is refreshed.
            if(!prevMetrics.equals(prefs.getMetrics()) || prevUseOriginalWeatherTexts != prefs.useOriginalWeatherTexts()) {
              pd = ProgressDialog.show(this, "", getString(R.string.updating_weather), true, true);
              Intent updWxIntent = new Intent(Params.UPDATE_WEATHER_EVENT);
              sendBroadcast(updWxIntent);
            }
          }
          break;

        default:
          break;
      }
    }
  }


  /*********************************************************************
   *
   * Open the location preferences to add a location.
   *
   ********************************************************************/
  private void addLocation()
  {
    // Request code R.string.location_preferences sends the result to the location case of
    // onActivityResult.
    Intent settingsActivity = new Intent(this, LocationPreferences.class);
    startActivityForResult(settingsActivity, R.string.location_preferences);
  }


  /*********************************************************************
   *
   * Add onClick handler to show forecast details.
   *
   ********************************************************************/
  private void addOnClickDetails(View v, final int forecastId)
  {
    try {
      // The listener reads currentLocationKeyIndex when tapped, not when attached, while
      // forecastId is fixed when attached. The current key is saved and also passed as an extra
      // before DetailsTab opens. A null view throws here and is only logged.
      v.setOnClickListener(new View.OnClickListener() {

        public void onClick(View v) {
          try {
            if(data != null) {
              prefs.setCurrentLocationKey(locationKeys.get(currentLocationKeyIndex));
              prefs.save();

              Intent i = new Intent(WmdWeather.this, DetailsTab.class);
              i.putExtra("soft.wmd.wmdweather.locationKey", locationKeys.get(currentLocationKeyIndex));
              i.putExtra("soft.wmd.wmdweather.forecastId", forecastId);
              i.putExtra("soft.wmd.wmdweather.metrics", prefs.getMetrics());
              startActivity(i);
            }
          } catch(Exception e) {
          }
        }
      });
    } catch(Exception e) {
      Utils.Log(TAG, "Exception adding on click details", e);
    }
  }


  /*********************************************************************
   *
   * Close the wait dialog if shown, otherwise save the current
   * location and exit.
   *
   ********************************************************************/
  @Override
  public void onBackPressed() {
    try {
      // With a wait dialog open, Back only closes it and the activity stays.
      if(pd != null) {
        pd.dismiss();
        pd = null;
        return; //============================================================RETURN
      }
    } catch(Exception e) {
      Utils.Log(TAG, "Error closing update wait dialog.", e);
    }

    try {
      // Otherwise the shown location is saved as current if it changed, so the next onStart
      // resolves to it. The activity then finishes.
      if(currentLocationKeyIndex >= 0 && !prefs.getCurrentLocationKey().equals(locationKeys.get(currentLocationKeyIndex))) {
        prefs.setCurrentLocationKey(locationKeys.get(currentLocationKeyIndex));
        prefs.save();
      }
    } catch(Exception e) {
      Utils.Log(TAG, "Exception trying to save the current location key on exit", e);
    }
    finish();
  }


  /*********************************************************************
   *
   * Broadcast receiver to get updated location weather info.
   *
   ********************************************************************/
  class MyBroadcastReceiver extends BroadcastReceiver 
  {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action;
      // Intents without an action are ignored.
      if(intent != null && intent.getAction() != null) {
        action = intent.getAction();

        if(action.equals(Params.WEATHER_UPDATED_EVENT)) {
          //
          // Turn off the update spinning wheel dialog.
          //
          dismissDialog();

          //
          // Get the results of the weather update.
          //
          if(intent.hasExtra("soft.wmd.wmdweather.updateResult")) {
            // The dialog is closed for every weather-updated event. The screen is redrawn only
            // when the result extra is present and is not UPDATE_RESULT_FAILED, so a missing extra
            // leaves the screen unchanged, and a failure shows a short toast.
            int result = intent.getIntExtra("soft.wmd.wmdweather.updateResult", Params.UPDATE_RESULT_NOT_UPDATED);
            if(result == Params.UPDATE_RESULT_FAILED) {
              showToast(getString(R.string.update_failed), Toast.LENGTH_SHORT);
            } else {
              //
              // Display the new weather location data.
              //
              getWeatherInfo(currentView, locationKeys.get(currentLocationKeyIndex), false);
            }
          }
        }
      }
    }
  }


  /***********************************************************************
   * 
   * Pass touch events to the swipe detector.
   *
   **********************************************************************/
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches not taken by a child view reach the swipe detector here.
    return gestureDetector.onTouchEvent(event);
  }


  /***********************************************************************
   * 
   * Gesture detector for left and right swipes.
   *
   **********************************************************************/
  class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

      try {

        //
        // See if there is anywhere to go before doing swipe.
        //
        if(locationKeys.size() <= 1) {
          // With one location or none there is nothing to switch to, so the fling is left
          // unhandled.
          return false;   //==============================================================RETURN
        }

        //
        // Don't allow left right shifts when the movement is off the current line.
        //
        if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
          // More than 350 px of vertical drift is treated as a scroll, not a swipe.
          return false;   //==============================================================RETURN
        }

        //
        // Set the view that we are switching to. So it will be loaded if
        // a swipe is detected. We have to switch views (two actually).
        //
        int nextView;
        // The screens alternate: the one not shown is filled before the flip, so the outgoing
        // screen keeps its content during the animation.
        if(currentView == R.id.scrn1) {
          nextView = R.id.scrn2;
        } else {
          nextView = R.id.scrn1;
        }

        //
        // Swipe from right to left. Show the next city weather.
        //
        if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&
            Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

          //
          // Get the current view index.
          //
          if(currentLocationKeyIndex < locationKeys.size()-1) {
            // Moving forward wraps around. With three locations, index 2 goes to 0. Dragging from
            // x 300 to x 200 (100 px) at 800 px/s takes this branch.
            currentLocationKeyIndex++;
          } else {
            currentLocationKeyIndex = 0;
          }

          currentView = nextView;
          // The screen is filled before showNext, so the incoming view already shows the new
          // location while it slides in.
          getWeatherInfo(currentView, locationKeys.get(currentLocationKeyIndex), false);

          //
          // Perform the touch side animation for when the user
          // swipes from right to left.
          //
          viewFlipper.setInAnimation(slideLeftIn);
          viewFlipper.setOutAnimation(slideLeftOut);
          viewFlipper.showNext();

          return true;      //==============================================================RETURN
        }

        //
        // Swipe from left to right. Show the previous city weather.
        //
        else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
            Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

          //
          // Get the current view index.
          //
          if(currentLocationKeyIndex > 0) {
            // Moving back wraps the other way: index 0 goes to the last index.
            currentLocationKeyIndex--;
          } else {
            currentLocationKeyIndex = locationKeys.size()-1;
          }

          currentView = nextView;

          getWeatherInfo(currentView, locationKeys.get(currentLocationKeyIndex), false);

          //
          // Perform the touch left side animation for when the user
          // swipes from left to right.
          //
          viewFlipper.setInAnimation(slideRightIn);
          viewFlipper.setOutAnimation(slideRightOut);
          viewFlipper.showPrevious();

          return true;      //==============================================================RETURN
        }

      } catch(Exception e) {
        // Any exception, such as locationKeys being null, is logged and the fling is reported as
        // unhandled.
        Utils.Log(TAG, "Exception on fling (swipe) event", e);
      }

      // A fling that meets neither direction's distance and speed limits is not consumed.
      return false;
    }
  }
}
