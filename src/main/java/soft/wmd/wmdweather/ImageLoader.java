/*
 * Fetches preview images on one background thread and shows each on its ImageView. DisplayImage
 * serves a bitmap from the memory map at once; otherwise it queues the request and starts the
 * loader thread if none is running. The thread takes requests in order and reads each one from a
 * file in the cache directory, downloading it there first if the file is absent. It then stores
 * the bitmap in memory and sets it on the UI thread. stopThread ends the thread, and a later
 * DisplayImage starts a new one.
 */
package soft.wmd.wmdweather;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

/*
 * Loads preview images in a background thread, keeps them in memory and in the cache directory,
 * and shows each on its ImageView as long as the view's tag still asks for that image.
 */
public class ImageLoader {
	private static final String TAG = "WmdWeather.ImageLoader";
	private static final String PREFIX = "preview_";

	private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private File cacheDir;
	private final LinkedList<PhotoToLoad> queue = new LinkedList<PhotoToLoad>();
	private Thread loaderThread = null;

	public ImageLoader(Context context, String cachePath) {
		cacheDir = new File(cachePath);
		cacheDir.mkdirs();
	}

	public void DisplayImage(String path, String preview, Activity activity, ImageView imageView) {
		String url = path + preview;
		// The key is path + preview. The same key names the cache file, and the view's tag must
		// equal it for the image to be shown.
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(null);
		synchronized (queue) {
			queue.add(new PhotoToLoad(url, activity, imageView));
			queue.notifyAll();
		}
		if (loaderThread == null) {
			loaderThread = new Thread(new Runnable() {
				public void run() {
					loadQueued();
				}
			});
			loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
			loaderThread.start();
		}
	}

	private void loadQueued() {
		try {
			while (true) {
				final PhotoToLoad p;
				synchronized (queue) {
					while (queue.isEmpty())
						queue.wait();
					p = queue.removeFirst();
				}
				final Bitmap bmp = getBitmap(p.url);
				if (bmp == null)
					continue;
				synchronized (cache) {
					cache.put(p.url, bmp);
				}
				p.activity.runOnUiThread(new Runnable() {
					public void run() {
						// The view may have been reused for another image by now, so only a view
						// whose tag still equals this url gets the bitmap.
						if (p.url.equals(p.imageView.getTag()))
							p.imageView.setImageBitmap(bmp);
					}
				});
			}
		} catch (InterruptedException e) {
		}
	}

	private Bitmap getBitmap(String url) {
		// The file is named by the url's hash, for example preview_ followed by a possibly
		// negative int, which lets clearCache find these files by their prefix.
		File f = new File(cacheDir, PREFIX + url.hashCode());
		if (!f.exists()) {
			try {
				InputStream is = new URL(url).openStream();
				FileOutputStream os = new FileOutputStream(f);
				Utils.CopyStream(is, os);
				os.close();
				is.close();
			} catch (Exception e) {
				f.delete(); // a broken download is not taken for the image the next time
				Utils.Log(TAG, "Loading image " + url + " failed", e);
				return null;
			}
		}
		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}

	public void stopThread() {
		if (loaderThread != null)
			loaderThread.interrupt();
		loaderThread = null;
	}

	public void clearCache() {
		cache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files)
				if (f.getName().startsWith(PREFIX))
					f.delete();
		}
	}

	private static class PhotoToLoad {
		final String url;
		final Activity activity;
		final ImageView imageView;

		PhotoToLoad(String url, Activity activity, ImageView imageView) {
			this.url = url;
			this.activity = activity;
			this.imageView = imageView;
		}
	}
}
