/*
 * Configuration activity for the minimalistic widget, started with the widget id in the intent
 * extras. It first makes sure at least one location exists through AddLocation, then opens
 * MinimalisticWidgetPreferences for this widget. Once that screen returns, it draws the widget,
 * broadcasts a refresh for it and reports RESULT_OK with the id. Every path that stops before that
 * point leaves the result RESULT_CANCELED.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class MinimalisticWidgetConfigurator extends Activity {
    // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - //

    private static final String TAG = "MinimalisticWidgetConfigurator";

    // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - //

    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private MainPrefs prefs = null;

    // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that any early exit reports cancellation to the widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.minimalistic_widget_config);
        prefs = MainPrefs.getInstance(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Without an id in the extras the activity finishes at once.
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if ((widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) && (prefs != null)) {
            // With no saved locations the user goes to AddLocation first; the resource ids
            // R.string.add_location and R.string.preferences serve as request codes that tell
            // onActivityResult which step returned.
            if (prefs.getLocationKeys().size() <= 0) {
                Intent addIntent = new Intent(this, AddLocation.class);
                startActivityForResult(addIntent, R.string.add_location);
            } else {
                Intent settingsActivity
                        = new Intent(getBaseContext(), MinimalisticWidgetPreferences.class);
                settingsActivity.putExtra("soft.wmd.wmdweather.widgetId", widgetId);
                startActivityForResult(settingsActivity, R.string.preferences);
            }
        } else {
            finish();
        }
    }

    // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - // - //

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {
        // Static entry point that only logs and hands drawing to
        // MinimalisticWidgetProvider.updateWidget.
        Utils.Log(TAG, "Configurator calls the Provider's updateWidget");
        MinimalisticWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * Continues the flow begun in onCreate; the request code selects whether the add-location step
     * or the preferences step has finished.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case R.string.add_location:
                Intent settingsActivity
                        = new Intent(getBaseContext(), MinimalisticWidgetPreferences.class);
                settingsActivity.putExtra("soft.wmd.wmdweather.widgetId", widgetId);

                // The location list is checked again, so returning from AddLocation without adding
                // one ends configuration; otherwise preferences open and UPDATE_WEATHER_EVENT is
                // broadcast.
                if (prefs.getLocationKeys().size() <= 0) {
                    finish();
                } else {
                    startActivityForResult(settingsActivity, R.string.preferences);
                    sendBroadcast(new Intent(Params.UPDATE_WEATHER_EVENT));
                }

                break;

            case R.string.preferences:
                // Backing out of the preferences screen finishes with the RESULT_CANCELED set in
                // onCreate.
                if (resultCode == RESULT_CANCELED) {
                    finish();

                    break;
                }

                WidgetPrefs widgetPrefs
                        = WidgetPrefs.getInstance(this, WidgetPrefs.TYPE_CLOCK, widgetId);

                if (widgetPrefs == null) {
                    ((TextView) findViewById(R.id.MinimalisticWidgetTxtConfig))
                            .setText("Error configuring widget...");
                    setResult(RESULT_CANCELED);
                    break;
                }

                // The widget's location key comes from its TYPE_CLOCK WidgetPrefs, with "" when
                // none was stored.
                String locationKey = widgetPrefs.get("locationKey", "");
                try{
                    if (locationKey != Params.INVALID_LOCATION_KEY) {
                        // The widget is drawn, refreshed and confirmed only when weather data for
                        // that key can be obtained.
                        WmdWeatherData weatherData = WmdWeatherData.getInstance(this, locationKey);

                        if (weatherData != null) {
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

                            MinimalisticWidgetProvider.updateWidget(this, appWidgetManager, widgetId);

                            Intent refreshIntent = new Intent(Params.REFRESH_WIDGET_EVENT);
                            Uri data =
                                Uri.withAppendedPath(Uri.parse("wmdweather://widget/id/"),
                                String.valueOf(widgetId));
                            refreshIntent.setData(data);
                            sendBroadcast(refreshIntent);

                            // The widget host reads the id returned with RESULT_OK to keep the new
                            // widget.
                            Intent resultValue = new Intent();
                            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                            setResult(RESULT_OK, resultValue);
                            finish();
                        }
                    } else {
                        ((TextView) findViewById(R.id.MinimalisticWidgetTxtConfig))
                                .setText("Error configuring widget...");
                        setResult(RESULT_CANCELED);
                    }
                }
                catch(Exception e){
                    // Any exception shows the error text, and the result stays as last set.
                    Utils.Log(TAG, "Exception on activity result", e);
                    ((TextView) findViewById(R.id.MinimalisticWidgetTxtConfig))
                            .setText("Error configuring widget...");
                }

                break;

            // Unknown request codes show the error text and report cancellation.
            default:
                ((TextView) findViewById(R.id.MinimalisticWidgetTxtConfig))
                        .setText("Error configuring widget...");
                setResult(RESULT_CANCELED);
                break;
        }
    }
}
