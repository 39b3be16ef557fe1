/*
 * Activity that lets the user pick a downloadable weather icon set. An OverviewTask fetches the
 * list of sets and hands it to onAsyncTaskComplete, which shows it through a LazyAdapter. Tapping
 * an entry starts an UnzipTask that unpacks the set into WMD-Weather/weather-icons, unless its
 * folder already exists. onFilesUnzipped then returns the set's name and folder as result extras
 * and finishes. The single pd field holds whichever progress dialog the current stage shows.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class WeatherIconsSelector extends Activity implements IAsyncTaskResult {
	private static final String TAG = "WeatherIconsSelector";
	
	LazyAdapter adapter;
	ProgressDialog pd;
	ListView list;
	private String url = "http://downloads.example/weather-icons/";
	private String overviewUrl = "http://downloads.example/weather-icons/overview.xml";
	OverviewTask overviewTask = null;
	UnzipTask unzipTask = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.item_selector);
		
		//Get the overview of available iconsets
		overviewTask = new OverviewTask(this);
		overviewTask.execute(overviewUrl, url, "weather-icons");
		
		//Show progress dialog
		pd = ProgressDialog.show(this, "", getString(R.string.weather_icons_get_overview), true, false);
	}
	

	@Override
	public void onAsyncTaskComplete(List<DownloadableItem> result) {
		pd.dismiss();
		if (result == null)
		{
			Utils.Log(TAG, "Icons overview could not be downloaded. Connect error?");
			Toast.makeText(this, getString(R.string.connect_error), Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		else
		{
		    String dest = Utils.getCacheDir(this, "WMD-Weather/temp");
		    adapter = new LazyAdapter(this, result, dest);
	        list = (ListView)findViewById(R.id.ItemsList);
	        list.setAdapter(adapter);
	        
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DownloadableItem item = (DownloadableItem) parent.getItemAtPosition(position);
					unzipTask = new UnzipTask();
					unzipTask.execute(item);
					// Replaces pd with the download dialog; onFilesUnzipped dismisses it.
					pd = ProgressDialog.show(WeatherIconsSelector.this, "", getString(R.string.weather_icons_downloading), true, false);
				}
			});
		}	
	}
		
	private class UnzipTask extends AsyncTask<DownloadableItem, Void, DownloadableItem> {
		@Override
	    protected DownloadableItem  doInBackground(DownloadableItem... items) {
			String dest = Utils.getCacheDir(WeatherIconsSelector.this, "WMD-Weather/weather-icons/");
			File f = new File(dest + "/" + items[0].filename.substring(0, items[0].filename.length() - 4));
			if (!isInsideDir(new File(dest), f))
			{
				Utils.Log(TAG, "Invalid icon set file name: " + items[0].filename);
				return null;
			}
			if (!f.exists())
				//folder not found. We need to unzip the files
				if (!Utils.getZipFileFromUrl(WeatherIconsSelector.this, items[0].path + items[0].filename, dest + "/"))
				{
					Utils.Log(TAG, "Unzipping file failed: " + f.getName());
					items[0] = null;
				}
			return items[0];
	    }

	    @Override
	    protected void onPostExecute(DownloadableItem result) {
	    	onFilesUnzipped(result);
	    }
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved. The appended
	 * separator stops a sibling such as "weather-iconsX" from matching, and dir itself does not
	 * count. An IOException gives false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The returned folder path is derived the same way UnzipTask derives it; the activity always
	 * finishes, with RESULT_OK only when item is non-null.
	 */
	private void onFilesUnzipped(DownloadableItem item) {
		pd.dismiss();
		Intent resultIntent = new Intent();
		if (item != null)
		{
	    	resultIntent.putExtra("soft.wmd.wmdweather.weatherIconsName", item.name);
	    	resultIntent.putExtra("soft.wmd.wmdweather.weatherIconsPath", 
	    			Utils.getCacheDir(this, "WMD-Weather/weather-icons/" + item.filename.substring(0, item.filename.length() - 4)));
	    	setResult(Activity.RESULT_OK, resultIntent);
		}
		else
		{
			Toast.makeText(this, getString(R.string.unzip_error), Toast.LENGTH_LONG).show();
	    	Utils.Log(TAG, "Unzip error: item = null");
	        setResult(Activity.RESULT_CANCELED, resultIntent);
		}
        
        finish();
	}
	
	
	@Override
	public void onDestroy() {
		try {
    		if (overviewTask != null)
    			overviewTask.cancel(true);
    		
    		if (unzipTask != null)
    			unzipTask.cancel(true);
    		
    		if (pd != null)
    			pd.dismiss();
		}
		catch (Exception e) {			
		}
		
		try {
		    //Stop the originally created threads
			if (adapter != null && adapter.imageLoader != null) {
		        adapter.imageLoader.stopThread();
		        adapter.imageLoader.clearCache();
		    }
			list.setAdapter(null);
		}
		catch (Exception e) {
			Utils.Log(TAG, "Exception during cleanup", e);
		}
		super.onDestroy();
	}
}
