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

public class ClockStyleSelector extends Activity implements IAsyncTaskResult {

	private static final String TAG = "ClockStyleSelector";
	
	private String url           = "http://files.example/clocks/",
	               overviewUrl   = "http://files.example/clocks/overview.xml";
	
	OverviewTask             clockStylesTask = null;
	UnzipTask                unzipTask   = null;
	LazyAdapter              adapter;
	ListView                 list;
	ProgressDialog           pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_selector);
		// Start an AsyncTask that will call the onAsyncTaskComplete
		clockStylesTask = new OverviewTask(this);
		clockStylesTask.execute(new String[] {overviewUrl, url, "clockstyle"});
		// "Show the user that something is happening" dialog
		pd = ProgressDialog.show(this, "", this.getString(R.string.clock_style_get_overview), true, false);
	}

	public void onAsyncTaskComplete(List<DownloadableItem> clockStyles) {
		pd.dismiss();
		// Handle the received XML data ('clockStyles' will be null if there was a connection error)
		if (clockStyles == null) {
			Toast.makeText(this, this.getString(R.string.connect_error), Toast.LENGTH_LONG).show();
			// Return unchanged
			setResult(RESULT_CANCELED);
			finish();
		}
		else {
			final String cacheDir = Utils.getCacheDir(this, "WMD-Weather/temp");
			adapter = new LazyAdapter(this, clockStyles, cacheDir);
			list    = (ListView)findViewById(R.id.ItemsList);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Download and save the clock style to the cache directory
					DownloadableItem clockStyle = (DownloadableItem) parent.getItemAtPosition(position);
					unzipTask = new UnzipTask();
					unzipTask.execute(clockStyle);
					// Give feedback to user
					pd = ProgressDialog.show(ClockStyleSelector.this, "", 
							ClockStyleSelector.this.getString(R.string.clock_style_downloading), true, false);
				}
			});
		}
	}
	
	/**
	 * Return selected clock style to calling activity.
	 * @param clockStyle the unzipped clock style, or null if unzipping failed
	 */
	private void onFilesUnzipped(DownloadableItem clockStyle) {
		pd.dismiss();
		Intent intent = new Intent();
		if (clockStyle != null) {
			intent.putExtra("soft.wmd.wmdweather.clockStyleName", clockStyle.name);
			intent.putExtra("soft.wmd.wmdweather.clockStylePath", Utils.getCacheDir(this,
					"WMD-Weather/clockstyles/" + clockStyle.filename.substring(0, clockStyle.filename.length()-4)));
			// Inform calling activity
			setResult(RESULT_OK, intent);
		} else {
			Toast.makeText(this, this.getString(R.string.unzip_error), Toast.LENGTH_LONG).show();
			// Inform calling activity
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}
	
	/**
	 * Check whether the given file lies below the given directory.
	 */
	private static boolean isWithinDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			if (clockStylesTask != null) clockStylesTask.cancel(true);
			if (unzipTask != null) unzipTask.cancel(true);
			if (pd != null) pd.dismiss();
		} catch (Exception e) {
			// ignore
		}
		try {
			adapter.imageLoader.stopThread();
			adapter.imageLoader.clearCache();
			list.setAdapter(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	
    private class UnzipTask extends AsyncTask<DownloadableItem, Void, DownloadableItem> {
    	
        protected DownloadableItem doInBackground(DownloadableItem... params) {
        	// Check if the file was already downloaded and unzipped (in cache directory)
			String cacheDir  = Utils.getCacheDir(ClockStyleSelector.this, "WMD-Weather/clockstyles/");
			File   clockStyleFile = new File(cacheDir+"/"+
											 params[0].filename.substring(0, params[0].filename.length()-4));
			if (!isWithinDir(new File(cacheDir), clockStyleFile)) {
				return null;
			}
        	if (clockStyleFile.exists()) {
        		return params[0];
        	} 
        	// Otherwise download, unzip and save the clock styles XML file and graphics
        	else {
        		boolean successful = Utils.getZipFileFromUrl(
				        	ClockStyleSelector.this, params[0].path+"medium/"+params[0].filename, cacheDir+"/"); 
        		return (successful) ? params[0] : null;
        	}
        }
        
        /** Hand the result to onFilesUnzipped so that the selection is returned to the caller */
        protected void onPostExecute(DownloadableItem clockStyle) {
        	onFilesUnzipped(clockStyle);
        }
          
    }

}
