/*
 * Lets the user pick a downloadable background for the size passed by the caller. onCreate starts
 * an OverviewTask for that size's item list, and the task calls back onAsyncTaskComplete, which
 * fills the list through LazyAdapter. Tapping an item runs DownloadTask, which reuses a cached
 * file or downloads the image and stores it as PNG in a per-size cache folder. onFileDownloaded
 * then returns the item's name and path. Both phases share pd, and onDestroy cancels both tasks
 * and stops the image loader.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class BackgroundSelector extends Activity implements IAsyncTaskResult {
	LazyAdapter adapter;
	ListView list;
	
	private String url = "http://downloads.example/backgrounds/";

    ProgressDialog pd;

	private static final String TAG = "BackgroundSelector";
	
	OverviewTask bgSelectionTask = null;
	String backgroundSize = null;
	DownloadTask downloadTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
		// Without extras, no layout is set and nothing is loaded.
		if(b != null) {
			backgroundSize = b.getString("soft.wmd.wmdweather.backgroundSize");
			
			setContentView(R.layout.item_selector);
			bgSelectionTask = new OverviewTask(this);
			// Arguments are the overview address, the folder address for this size, and the item
			// type, e.g. size "large" gives url + "large/overview.xml".
			bgSelectionTask.execute(url + backgroundSize + "/overview.xml", url + backgroundSize, "background");

			// Not cancelable, so it stays up until the overview callback dismisses it.
			pd = ProgressDialog.show(this,"", this.getString(R.string.background_get_overview), true, false); 
			
			
		}
    }

	@Override
	public void onAsyncTaskComplete(List<DownloadableItem> backgrounds) {
		pd.dismiss();

		// A null list means the overview could not be fetched.
		if(backgrounds == null) {
			// Something went wrong, set the exit code and return
			Toast.makeText(this, this.getString(R.string.connect_error), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// The adapter caches its preview images in this temp folder, separate from the downloaded
		// backgrounds.
		String dest = Utils.getCacheDir(this, "WMD-Weather/temp");
		adapter = new LazyAdapter(this, backgrounds, dest);

		list = (ListView) findViewById(R.id.ItemsList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DownloadableItem item = (DownloadableItem)parent.getItemAtPosition(position);
				downloadTask = new DownloadTask();
				downloadTask.execute(item);
				
				// Replaces pd, whose earlier dialog was already dismissed when this callback
				// started.
				pd = ProgressDialog.show(BackgroundSelector.this,"", BackgroundSelector.this.getString(R.string.background_downloading), true, false);
			}
		});
	}
	
	private void onFileDownloaded(DownloadableItem bg) {
		// Dismiss the progress dialog:
		pd.dismiss();
		
		Intent i = new Intent();

		if(bg != null) {
			i.putExtra("soft.wmd.wmdweather.backgroundName", bg.name);
			i.putExtra("soft.wmd.wmdweather.backgroundPath", bg.path);
			setResult(RESULT_OK, i);
		}
		else {
			Toast.makeText(this, this.getString(R.string.download_error), Toast.LENGTH_LONG).show();
			// The returned intent carries no extras on failure.
			setResult(RESULT_CANCELED, i);
		}

		finish();
	}
	
	@Override
	public void onDestroy() {
		
		try {
			if(bgSelectionTask != null)
				bgSelectionTask.cancel(true);
			if(downloadTask != null)
				downloadTask.cancel(true);			
			if(pd != null)
				pd.dismiss();
		}
		catch(Exception e) {
			Utils.Log(TAG, "Exception stopping the tasks", e);
		}
		
		try {
			// adapter and list are null if the overview never loaded. The resulting exception is
			// caught, so super.onDestroy still runs.
			adapter.imageLoader.stopThread();
			adapter.imageLoader.clearCache();
			list.setAdapter(null);			
		}
		catch(Exception e) {
			Utils.Log(TAG, "Exception stopping the imageloader", e);
		}
		
		super.onDestroy();
	}

	private class DownloadTask extends AsyncTask<DownloadableItem, Void, DownloadableItem> {
		@Override
		protected DownloadableItem doInBackground(DownloadableItem... itemToDownload) {
			DownloadableItem item = null;
			if(itemToDownload[0] != null) {
				String dest = Utils.getCacheDir(BackgroundSelector.this, "WMD-Weather/backgrounds/" + backgroundSize);
				
				// Create the backgrounds folder if it doesn't exist:
				File dir = new File(dest);
				// If the folder is missing and cannot be created, item stays null and the caller
				// gets the download-error path.
				if(dir.exists() || dir.mkdirs()) {
					dest = dest + "/" + itemToDownload[0].filename;
					File file = new File(dest);
					// A filename from the overview such as "../x.png" resolves outside the folder.
					// It is rejected, and the item stays null.
					if (!isInsideFolder(dir, file)) {
						Utils.Log(TAG, "Background file name points outside the backgrounds folder.");
					}
					else if ( file.exists() ) {
						itemToDownload[0].path = dest;
						item = itemToDownload[0];
					}
					else {
						
						try {
							if (itemToDownload[0] != null && itemToDownload[0].filename.length() > 0) {
								// The full image is fetched from the size's "medium" subfolder.
								URL myFileUrl = new URL(url + backgroundSize + "/medium/" + itemToDownload[0].filename);
		
							    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
							    conn.setDoInput(true);
							    conn.connect();
							    InputStream is = conn.getInputStream();
							    // If the stream can't be decoded this is null. compress then
							    // throws, and the catch deletes the file.
							    Bitmap bmImg = BitmapFactory.decodeStream(is);
							    is.close();
							    conn.disconnect();
	
								FileOutputStream fos = new FileOutputStream(dest);
								try {
									// PNG is lossless, so the quality value 75 has no effect.
									bmImg.compress(Bitmap.CompressFormat.PNG, 75, fos);
									fos.flush();
								} finally {
									fos.close();
								}
								
								itemToDownload[0].path = dest;
								item = itemToDownload[0];
							}
						} catch (Exception e) {
							file.delete(); // no partial file, which a later pick would take as downloaded
							Utils.Log(TAG, "Problem getting a background image file.", e);
						}
					}
				}
			}
			
			return(item);
		}
		
		protected void onPostExecute(DownloadableItem newBackground) {
			onFileDownloaded(newBackground);
		}
	}

	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
	 * ".../large2/f.png" from passing for folder ".../large". An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

}
