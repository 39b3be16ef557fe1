/*
 * Shows one forecast day of a location as tabs: a day tab and a night tab, plus air-and-pollen and
 * radar tabs that are added only for the first forecast entry and only when their data is present.
 * onCreate reads the forecast index, location key and metrics from the intent extras, loads that
 * location's weather data, builds the tabs and fills the text and image views in the theme's
 * colours. One gesture detector is shared by the scroll view, the icons and the activity itself;
 * it turns a horizontal fling into a new instance of this activity with the index one step higher
 * or lower. An exception thrown while setting up the tabs and views is logged and the activity
 * finishes.
 */
package soft.wmd.wmdweather;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileInputStream;

/**
 * The layout must hold a TabHost with the id android.R.id.tabhost, because onCreate looks it up by
 * that id and adds every tab to it.
 */
public class DetailsTab extends TabActivity {
	private static final String TAG = "DetailsTab";
	MainPrefs prefs = null;
	private String locationKey = null;
	private String metrics = null;
	/**
	 * Index into data.forecast for the day shown; onFling changes it before passing it to the next
	 * instance.
	 */
	private int forecastId;
	/**
	 * Stays null when no weather data exists for the key, and onFling then rejects every swipe.
	 */
	private WmdWeatherDataFields data = null;
	
	//Swipe detection
	private GestureDetector gestureDetector;
	/**
	 * Attached to the scroll view and to every icon, so touches on them reach the same detector as
	 * touches on the activity.
	 */
	View.OnTouchListener gestureListener;
	/**
	 * A fling counts only if it moves more than 60 px across, drifts no more than 350 px up or
	 * down, and moves faster than 100 px/s across.
	 */
	private static final int SWIPE_MIN_DISTANCE = 60;
	private static final int SWIPE_MAX_OFF_PATH = 350;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_tab);
        // If the activity was started without extras this is null; the first read inside the try
        // then throws, and the catch logs it and finishes.
        Bundle extras = getIntent().getExtras();
    	prefs = MainPrefs.getInstance(this);
    	Theme theme = prefs.getTheme();
        
        ScrollView sv = (ScrollView)findViewById(R.id.scrollview01);
        sv.setBackgroundColor(theme.backgroundColor);
        
		try
		{
			// Fling events from this detector go to MyGestureDetector.onFling.
			gestureDetector = new GestureDetector(new MyGestureDetector());
			gestureListener = new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	                return gestureDetector.onTouchEvent(event);
	            }
	        };
		
	        // These keys must match the ones onFling writes, so that a swipe reopens the same
	        // location with the new index.
	        forecastId =  extras.getInt("soft.wmd.wmdweather.forecastId");
	        locationKey =  extras.getString("soft.wmd.wmdweather.locationKey");
	        metrics =  extras.getString("soft.wmd.wmdweather.metrics");
	        
	        //get weather data
	        WmdWeatherData wmdData = WmdWeatherData.getInstance(this, locationKey);
	        // With no data object, no tabs or texts are set up and only the themed background
	        // shows.
	        if (wmdData != null) {
	        	data = wmdData.getData();
		        // An index outside the array throws here, and the outer catch logs it and finishes
		        // the activity.
		        WmdWeatherInfoForecast forecast = data.forecast[forecastId];
		        //Title
		        String city = data.localCity;
		        String title = forecast.getDayCode();
		        // For example, city "Paris" and day code "Mon" give the title "Paris - Mon"; a
		        // null or empty city leaves just "Mon".
		        if (city != null && city.length() > 0)
		        	title = city + " - " + title;
		        setTitle(title);
		        
		        // A degree sign followed by the unit, so a high of 21 in unit "C" becomes "21°C".
		        String unitTemp = "\u00b0" + data.unitTemp;
		        String dayTempHi = forecast.getDayTempHi() + unitTemp;
		        String dayIcon = forecast.getDayWeatherIcon();
		        // One-character icon codes get a leading zero, e.g. "7" becomes "07", so the image
		        // name built below is "i07".
		        if (dayIcon.length() < 2)
		        	dayIcon = '0' + dayIcon;
		        
		        String nightTempLo = forecast.getNightTempLo() + unitTemp;
		        String nightIcon = forecast.getNightWeatherIcon();
		        if (nightIcon.length() < 2)
		        	nightIcon = '0' + nightIcon;
		        
		        sv.setOnTouchListener(gestureListener);
		        
				//Air Quality and Pollen
		        boolean hasPollenInfo = false;
		        int treePollen = 0;
		        int grassPollen = 0;
		        int weedPollen = 0;
		        int moldPollen = 0;
		        int airQuality = 0;
		        
		        // If reading these fields throws, hasPollenInfo stays false and the levels stay 0,
		        // so neither the tab nor its icons are set up.
		        try {
			        treePollen =  data.treePollen;
			        grassPollen =  data.grassPollen;
			        weedPollen =  data.weedPollen;
			        moldPollen =  data.moldPollen;
			        airQuality =  data.airQuality;
			        // Pollen and air data are used only for the first forecast entry; one positive
			        // value among the five is enough to show the tab.
			        if (forecastId == 0 && (treePollen > 0 || grassPollen > 0 || weedPollen > 0 || moldPollen > 0 || airQuality > 0))
			        	hasPollenInfo = true;
			        else
			        	hasPollenInfo = false;
		        } catch (Exception e) {}

		        TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		        // setup() has to run before addTab because the TabHost was found with findViewById
		        // rather than through getTabHost.
		        mTabHost.setup();
		        
		        ImageCache imageCache = ImageCache.getInstance();
		        Bitmap bmp;
		        
		        //TAB DAY		        
		        TabHost.TabSpec t1 = mTabHost.newTabSpec("tab_test1");
		        // This text-only indicator is replaced by the text-plus-icon indicator set just
		        // below.
		        t1.setIndicator(dayTempHi);
		        t1.setContent(R.id.DetailsTabDayInfo);
		        // Icons come from the image cache, keyed by the icon path from the preferences and
		        // the name "i" plus the padded code.
		        bmp = imageCache.getImage(this, prefs.getWeatherIconsPath(), "i" + dayIcon);
		        Drawable dayDrawable = new BitmapDrawable(bmp);
		        t1.setIndicator(dayTempHi, dayDrawable);
		        mTabHost.addTab(t1);
		        
		        //TAB NIGHT
		        TabHost.TabSpec t2 = mTabHost.newTabSpec("tab_test2");
		        t2.setIndicator(nightTempLo);
		        t2.setContent(R.id.DetailsTabNightInfo);
		        bmp = imageCache.getImage(this, prefs.getWeatherIconsPath(), "i" + nightIcon);
		        Drawable nightDrawable = new BitmapDrawable(bmp);
		        t2.setIndicator(nightTempLo, nightDrawable);
		        mTabHost.addTab(t2);
		        
		        //AIR QUALITY AND POLLEN
		        if  (hasPollenInfo && !Params.isLiteVersion())
		        {
		        	TabHost.TabSpec t3 = mTabHost.newTabSpec("tab_test3");
		        	t3.setIndicator("Air & Pollen");
		        	t3.setContent(R.id.DetailsTabAirQuality);
		        	t3.setIndicator("Air & Pollen", getResources().getDrawable(R.drawable.air_and_pollen));
		        	mTabHost.addTab(t3);
		        } else {
			        LinearLayout l = (LinearLayout)findViewById(R.id.DetailsTabAirQuality);
			        l.setVisibility (View.GONE);
		        }
		        
		        //RADAR
		        try
		        {
		        	//Radar available only for first forecast entry
			        if (forecastId == 0 && locationKey != Params.INVALID_LOCATION_KEY && !Params.isLiteVersion()) {
				        // The radar image is read from the app's data directory as
				        // radar_<key>.gif; if the file is missing, the open throws and the catch
				        // below hides the radar view.
				        String filepath = getApplicationInfo().dataDir + "/radar_" + locationKey + ".gif";
				        FileInputStream radar = new FileInputStream(filepath);
				        // Decoded here for the content ImageView; the tab icon is loaded again
				        // from the same path.
				        bmp = BitmapFactory.decodeStream(radar);
				        radar.close();
				        
			        	TabHost.TabSpec t4 = mTabHost.newTabSpec("tab_test4");
				        t4.setIndicator("Radar", Drawable.createFromPath(filepath));
				        t4.setContent(R.id.DetailsTabRadar);
				        mTabHost.addTab(t4);
				        
				        try {
					        int provider = Integer.parseInt(prefs.getLocationCode(locationKey));
				        } catch (Exception e) {
				        }
			        	ImageView imgRadar = (ImageView)findViewById(R.id.DetailsTabRadarImg);
			        	imgRadar.setImageBitmap(bmp);
			        } else {
				        LinearLayout l = (LinearLayout)findViewById(R.id.DetailsTabRadar);
				        l.setVisibility (View.GONE);
			        }
		        } catch (Exception e) {
			        LinearLayout l = (LinearLayout)findViewById(R.id.DetailsTabRadar);
			        l.setVisibility (View.GONE);
		        }
		        
		        //FRIST TAB VISIBLE
		        mTabHost.setCurrentTab(0);
		        
		        
		        TextView tv = null;
		        
		        //DAY TEMPERATURE
		        tv = (TextView)findViewById(R.id.DetailsTxtDayTemp);
		        tv.setText(dayTempHi);
		        tv.setTextColor(theme.textColor);
		        
		        //DAY ICON
		        setIcon(R.id.DetailsImgDayIcon, dayIcon);
		        
		        //DAY REAL FELL
		        tv = (TextView)findViewById(R.id.DetailTxtTitleRealFeel1);
		        tv.setText(getString(R.string.real_feel));
		        tv.setTextColor(theme.textColor);
		        tv = (TextView)findViewById(R.id.DetailsTxtDayRealFeel);
		        tv.setText(forecast.getDayRealFeelHi() + unitTemp);
		        tv.setTextColor(theme.textColor);
		        
		        //DAY TEXT
		        tv = (TextView)findViewById(R.id.DetailsTxtDayText);
		        tv.setText(forecast.getDayTxtLong());
		        tv.setTextColor(theme.textColor);
		        
		        //DAY SUN
		        tv = (TextView)findViewById(R.id.DetailTxtTitleSunRise);
		        tv.setText(getString(R.string.sun_rise));
		        tv.setTextColor(theme.textColor);
		        tv = (TextView)findViewById(R.id.DetailsTxtDaySun);
		        tv.setText(forecast.getSunRise());
		        tv.setTextColor(theme.textColor);
		        
		        //DAY RAIN AMOUNT
		        tv = (TextView)findViewById(R.id.DetailTxtTitleRain1);
		        tv.setText(getString(R.string.rain));
		        tv.setTextColor(theme.textColor);
		        tv = (TextView)findViewById(R.id.DetailsTxtDayRain);
		        tv.setText(forecast.getDayRainAmount() + " " + data.unitPrecipationAmount);
		        tv.setTextColor(theme.textColor);
		                
		        //DAY SNOW AMOUNT
		        tv = (TextView)findViewById(R.id.DetailTxtTitleSnow1);
		        tv.setText(getString(R.string.snow));
		        tv.setTextColor(theme.textColor);
		        
		        tv = (TextView)findViewById(R.id.DetailsTxtDaySnow);
		        tv.setText(forecast.getDaySnowAmount() + " " + data.unitSnowAmount);
		        tv.setTextColor(theme.textColor);
		              
		        //DAY UV INDEX
		        LinearLayout llUv = (LinearLayout)findViewById(R.id.LinearLayoutUVIndex);
		        // A maximum UV of "0" hides the row with INVISIBLE, which keeps its space; any
		        // other value picks the drawable uvindex<value>, e.g. "5" gives uvindex5.
		        if ("0".equals(forecast.getDayMaxUv()))
		        	llUv.setVisibility(View.INVISIBLE);
		        else {
			        llUv.setVisibility(View.VISIBLE);
			        ImageView imgDayUvIndex = (ImageView)findViewById(R.id.DetailsImgUvIndex);
			        // getIdentifier looks the drawable up by name at run time and returns 0 when
			        // no drawable has that name.
			        int resId = getResources().getIdentifier("soft.wmd.wmdweather:drawable/uvindex" + forecast.getDayMaxUv(), null, null);
			        imgDayUvIndex.setImageResource(resId);
		        }
		        
		        //DAY THUNDERSTORM PROBABILITY
		        tv = (TextView)findViewById(R.id.DetailTxtTitleTStormProb1);
		        tv.setText(getString(R.string.t_storm));
		        tv.setTextColor(theme.textColor);        
		        
		        tv = (TextView)findViewById(R.id.DetailsTxtDayTStormProb);
		        tv.setText(String.valueOf(forecast.getDayTStormProb()) + "%");
		        tv.setTextColor(theme.textColor);
		        
		        //DAY WIND
		        tv = (TextView)findViewById(R.id.DetailTxtTitleWind1);
		        tv.setText(getString(R.string.wind));
		        tv.setTextColor(theme.textColor);
		        tv = (TextView)findViewById(R.id.DetailsTxtDayWind);
		        // For example, speed 10, gust 20, unit "km/h" and direction "NW" show as "10-20
		        // km/h" with "NW" on a second line.
		        String wind = forecast.getDayWindSpeed() + "-" + forecast.getDayWindGust() + " " + data.getUnitSpeed() + "\n" + forecast.getDayWindDirection();
		        tv.setText(wind);
		        tv.setTextColor(theme.textColor);      
		        
		        //NIGHT TEMPERATURE
		        tv = (TextView)findViewById(R.id.DetailsTxtNightTemp);
		        tv.setText(nightTempLo);
		        tv.setTextColor(theme.textColor);
		        
		        //NIGHT ICON
		        setIcon(R.id.DetailsImgNightIcon, nightIcon);
		        
		        //NIGHT REAL FELL
		        tv = (TextView)findViewById(R.id.DetailTxtTitleRealFeel2);
		        tv.setText(getString(R.string.real_feel));
		        tv.setTextColor(theme.textColor);
		        
		        tv = (TextView)findViewById(R.id.DetailsTxtNightRealFeel);
		        tv.setText(forecast.getNightRealFeelLo() + unitTemp);
		        tv.setTextColor(theme.textColor);
		        
		        //NIGHT TEXT
		        tv = (TextView)findViewById(R.id.DetailsTxtNightText);
		        tv.setText(forecast.getNightTxtLong());
		        tv.setTextColor(theme.textColor);
		        
		        //NIGHT SUN
		        tv = (TextView)findViewById(R.id.DetailTxtTitleSunSet);
		        tv.setText(getString(R.string.sun_set));
		        tv.setTextColor(theme.textColor);
		    
		        tv = (TextView)findViewById(R.id.DetailsTxtNightSun);
		        tv.setText(forecast.getSunSet());
		        tv.setTextColor(theme.textColor);

		        //NIGHT RAIN AMOUNT
		        tv = (TextView)findViewById(R.id.DetailTxtTitleRain2);
		        tv.setText(getString(R.string.rain));
		        tv.setTextColor(theme.textColor);
		        
		        tv = (TextView)findViewById(R.id.DetailsTxtNightRain);
		        tv.setText(forecast.getNightRainAmount() + " " + data.unitPrecipationAmount);
		        tv.setTextColor(theme.textColor);
		        
		        //NIGHT SNOW AMOUNT
		        tv = (TextView)findViewById(R.id.DetailTxtTitleSnow2);
		        tv.setText(getString(R.string.snow));
		        tv.setTextColor(theme.textColor);

		        tv = (TextView)findViewById(R.id.DetailsTxtNightSnow);
		        tv.setText(forecast.getNightSnowAmount() + " " + data.unitSnowAmount);
		        tv.setTextColor(theme.textColor);

		        //NIGHT THUNDERSTORM PROBABILITY
		        tv = (TextView)findViewById(R.id.DetailTxtTitleTStormProb2);
		        tv.setText(getString(R.string.t_storm));
		        tv.setTextColor(theme.textColor);

		        tv = (TextView)findViewById(R.id.DetailsTxtNightTStormProb);
		        tv.setText(String.valueOf(forecast.getNightTStormProb()) + "%");
		        tv.setTextColor(theme.textColor);

		        //NIGHT WIND
		        tv = (TextView)findViewById(R.id.DetailTxtTitleWind2);
		        tv.setText(getString(R.string.wind));
		        tv.setTextColor(theme.textColor);

		        tv = (TextView)findViewById(R.id.DetailsTxtNightWind);
		        wind = forecast.getNightWindSpeed() + "-" + forecast.getNightWindGust() + " " + data.getUnitSpeed() + "\n" + forecast.getNightWindDirection();
		        tv.setText(wind);
		        tv.setTextColor(theme.textColor);
		        
		        // Same condition that added the tab, so the icons are filled only when their tab
		        // exists.
		        if  (hasPollenInfo && !Params.isLiteVersion())
		        {
		        	//grass
	        		int id;
		        	// Grass counts map to levels 0 to 4: 0 gives 0, 1–4 gives 1, 5–19 gives 2,
		        	// 20–199 gives 3 and anything else gives 4; e.g. 30 gives level 3 and the
		        	// drawable pollen3.
		        	if (grassPollen == 0) {
		        		id = 0;
		        	} else if ((grassPollen >= 1) && (grassPollen <= 4)) {
		        		id = 1;
		        	} else if ((grassPollen >= 5) && (grassPollen <= 19)) {
		        		id = 2;
		        	} else if ((grassPollen >= 20) && (grassPollen <= 199)){
		        		id = 3;
		        	} else {
		        		id = 4;
		        	}
		        	setPollenIcon(R.id.AirQualityImgGrassPollen, id, R.id.AirQualityTxtGrassPollen, R.string.grass, theme.textColor);
		        	
		        	//weed
		        	if (weedPollen == 0) {
		        		id = 0;
		        	} else if ((weedPollen >= 1) && (weedPollen <= 9)) {
		        		id = 1;
		        	} else if ((weedPollen >= 10) && (weedPollen <= 49)) {
		        		id = 2;
		        	} else if ((weedPollen >= 50) && (weedPollen <= 499)){
		        		id = 3;
		        	} else {
		        		id = 4;
		        	}
		        	setPollenIcon(R.id.AirQualityImgWeedPollen, id, R.id.AirQualityTxtWeedPollen, R.string.weed, theme.textColor);
		        	
		        	//tree
		        	if (treePollen == 0) {
		        		id = 0;
		        	} else if ((treePollen >= 1) && (treePollen <= 14)) {
		        		id = 1;
		        	} else if ((treePollen >= 15) && (treePollen <= 89)) {
		        		id = 2;
		        	} else if ((treePollen >= 90) && (treePollen <= 1499)){
		        		id = 3;
		        	} else {
		        		id = 4;
		        	}
		        	setPollenIcon(R.id.AirQualityImgTreePollen, id, R.id.AirQualityTxtTreePollen, R.string.tree, theme.textColor);
		        	
		        	//mold
		        	if (moldPollen == 0) {
		        		id = 0;
		        	} else if ((moldPollen >= 1) && (moldPollen <= 6499)) {
		        		id = 1;
		        	} else if ((moldPollen >= 6500) && (moldPollen <= 12999)) {
		        		id = 2;
		        	} else if ((moldPollen >= 1300) && (moldPollen <= 49999)){
		        		id = 3;
		        	} else {
		        		id = 4;
		        	}
		        	setPollenIcon(R.id.AirQualityImgMoldPollen, id, R.id.AirQualityTxtMoldPollen, R.string.mold, theme.textColor);
		     
		        	//air
			        if ((airQuality >= 0) && (airQuality <= 50)) {
			        	id = 0; //good
			        } else if ((airQuality >= 51) && (airQuality <= 100)) {
			        	id = 1; //moderate
			        } else if ((airQuality >= 101) && (airQuality <= 150)) {
			        	id = 2; //unhealthy for sensitive group
			        } else if ((airQuality >= 151) && (airQuality <= 250)) { //value 251-300 - very unhealthy
			        	id = 3; //unhealthy
			        } else {
			        	id = 4; //hazardous / very unhealthy
			        }
		        	setPollenIcon(R.id.AirQualityImgAirQuality, id, R.id.AirQualityTxtAirQuality, R.string.air, theme.textColor);
		        }
	        }
        } catch (Exception e) {
        	// Logs the failure, then closes the screen instead of showing a partly filled one.
        	Utils.Log(TAG, "Exception setting up the details", e);
        	finish();
        }
	}

	//Set information about pollen icon and text
	private void setPollenIcon(int imageId, int id, int textId, int text, int textColor) {
        // Loads the drawable pollen<level> by name (level 2 gives pollen2) and attaches the swipe
        // listener, so a fling that starts on the icon still changes the day.
        ImageView iv = (ImageView)findViewById(imageId);
        String filename = "pollen" + id;
    	int resId = getResources().getIdentifier("soft.wmd.wmdweather:drawable/" + filename, null, null);
        iv.setImageResource(resId);
        iv.setOnTouchListener(gestureListener);
        TextView tv = (TextView)findViewById(textId);
        tv.setText(getString(text));
        tv.setTextColor(textColor);
	}
	
	//Set weather icon on imageView
	private void setIcon(int imageId, String icon) {
        // The image is set through Utils.setImage from the icon path in the preferences under the
        // name "i" plus the code, which onCreate has already padded to two digits.
        ImageView iv = (ImageView)findViewById(imageId);
        String filename = icon + ".png";
        if (filename.length() < 2)
        	filename = '0' + filename;
        Utils.setImage(this, iv, prefs.getWeatherIconsPath(), "i" + icon);
        iv.setOnTouchListener(gestureListener);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view consumes reach the activity and go to the same detector, so a
        // swipe works anywhere on the screen.
        return gestureDetector.onTouchEvent(event);
    }
	    
    //Swipe detection
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	
        	try {
            	// Without forecast data there is nothing to step to, so the fling is rejected.
            	if (data == null || data.forecast.length <= 0)
            		return false;
                // Too much vertical drift means a scroll rather than a swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                    // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	// A right-to-left fling moves to the next day and stops at the last entry or
                	// at index 6, so at most indices 0–6 can be reached; at index 6 the fling is
                	// rejected.
                	if (forecastId >= (data.forecast.length  - 1) || 
                        forecastId >= 6)
                			return false;
                		else
                			forecastId++;                	
            		// A new instance is started with the updated index and a slide-left animation,
            		// and this one finishes so that swiping does not pile screens on the back
            		// stack.
            		Intent intent = new Intent(DetailsTab.this, DetailsTab.class);
            	    intent.putExtra("soft.wmd.wmdweather.locationKey", locationKey);
            	    intent.putExtra("soft.wmd.wmdweather.forecastId", forecastId);
                    intent.putExtra("soft.wmd.wmdweather.metrics", metrics);
            	    startActivity(intent);
            	    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            	    finish();
                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	// A left-to-right fling moves back one day; it is rejected at index 0 and for
                	// any index above 6.
                	if (forecastId <= 0 || forecastId > 6)
            			return false;
            		else
            			forecastId--;
            		Intent intent = new Intent(DetailsTab.this, DetailsTab.class);
            	    intent.putExtra("soft.wmd.wmdweather.locationKey", locationKey);
            	    intent.putExtra("soft.wmd.wmdweather.forecastId", forecastId);
                    intent.putExtra("soft.wmd.wmdweather.metrics", metrics);
            	    startActivity(intent);
            	    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
            	    finish();
                }
        	} catch (Exception e)
        	{
        		Utils.Log(TAG, "Exception on fling (swipe) event", e);
        	}
            // Any fling not rejected above counts as handled, including ones too short or too slow
            // to change the day.
            return true;
        }
    }
}
