/*
 * Static helpers shared across the app: stream copying, picking a storage folder, loading icons,
 * finding today's forecast slot, file logging, a feedback email, deleting folder trees and
 * shortening alarm text. Icons come from a downloaded icon-set folder when it holds a matching
 * PNG, and from packaged drawables otherwise. Log opens its log file on first use and keeps it in
 * a static field. It appends to that file only while MainPrefs.allowLogging is set, and always
 * writes to the debug log. getCacheDir also tries to create a .nomedia marker on every call.
 */
package soft.wmd.wmdweather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Utils {
	/**
	 * Returned by getTodaysOffset when no slot matches today; it lies outside the 0 to 8 range
	 * that the search scans.
	 */
	public static final int INVALID_TODAY_OFFSET = 99;

	/**
	 * Stays null until the first Log call made with logging enabled, then is reused for the rest
	 * of the process.
	 */
	private static File logFile = null;
	private static String TAG = "WmdWeather.Utils";

	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1; neither stream is closed here,
	 * so the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		try {
			final int buffer_size = 1024;
			byte[] bytes = new byte[buffer_size];
			while (true) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
			throw ex;	// the caller must not take a broken copy for a complete one
		}
	}

	/**
	 * Returns whatever Decompress reports after fetching url and unpacking it into toDir.
	 */
	public static boolean getZipFileFromUrl(Context c, String url, String toDir) {
		Decompress d = new Decompress(url, toDir);
		return d.unzipUrl();
	}

	public static String getCacheDir(Context c, String path) {
		String mCacheDir = "";
		try {
			// Tries to create the .nomedia marker on each call; any failure, such as a missing
			// WMD-Weather folder, is swallowed so the folder lookup below still runs.
			File nomediaFile = new File(Environment.getExternalStorageDirectory(), "WMD-Weather/.nomedia");
			if (!nomediaFile.exists()) {
				nomediaFile.createNewFile();
			}
		} catch (Exception ex) {
		}

		// The path is resolved against the external storage root, so "WMD-Weather/temp" becomes
		// <root>/WMD-Weather/temp; the folder itself is not created here.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// We can read and write the media
			File f = new File(Environment.getExternalStorageDirectory(), path);
			mCacheDir = f.getAbsolutePath();
		} else {
			// Load another directory, probably local memory
			Log(TAG, "SD-Card not mounted. Using internal memory");
			// This fallback ignores path, so every caller gets the same app data folder.
			mCacheDir = c.getApplicationInfo().dataDir;
		}
		return mCacheDir;
	}

	/**
	 * Builds one label per application and returns them sorted; two activities of the same app
	 * collapse into one entry, and any exception yields null.
	 */
	public static String[] getApplicationList(Context c, List<ResolveInfo> pkgAppsList) {
		try {
			PackageManager pm = c.getPackageManager();
			Map<String, String> mapApps = new HashMap<String, String>();

			for (int i = 0; i < pkgAppsList.size(); i++) {
				ResolveInfo r = pkgAppsList.get(i);
				String appName = r.activityInfo.applicationInfo.loadLabel(pm).toString();

				// The map's key and value are both the label, so it works as a set of names.
				if (!mapApps.containsKey(appName))
					mapApps.put(appName, appName);
			}

			// convert to string array
			String[] appArray = new String[mapApps.size()];
			appArray = mapApps.values().toArray(appArray);
			// Natural String order is case-sensitive, so labels starting with an upper-case letter
			// sort before lower-case ones.
			Arrays.sort(appArray);

			return appArray;
		} catch (Exception e) {
			Log.e(TAG, "Exception in getApplicationList()", e);
			return null;
		}
	}

	/**
	 * Returns false only when there is no active network; an exception while asking is logged and
	 * the method then returns true.
	 */
	public static boolean isOnline(Context c) {
		try {
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo == null) {
				return false;
			} 
		} catch (Exception e) {
			Log(TAG, "Exception when checking device is online.", e);
		}
		
		return true;
	}

	/**
	 * The icon-set file <path>/<iconName>.png is used only when path is non-empty and the file
	 * exists; otherwise the drawable is looked up by name.
	 */
	public static void setImage(Context c, ImageView iv, String path, String iconName) {
		// Check if the icon set supplies the icon
		boolean useIconSetFile = (path != null && path.length() > 0);
		
		if (useIconSetFile) {
			File imageFile = new File(path, iconName + ".png");
			useIconSetFile = useIconSetFile && imageFile.exists();
		}
		
		if (useIconSetFile)
		{
			iv.setImageURI(ImageCache.getImageUri(path, iconName));
		}
		else
		{		
			// For example, iconName "sunny" resolves <package>:drawable/sunny; getIdentifier
			// returns 0 when no such drawable exists.
			int resId = c.getResources().getIdentifier(c.getPackageName() + ":drawable/" + iconName,	null,	null);
			iv.setImageResource(resId);
		}
	}

	/**
	 * Makes the same file-or-drawable choice as the ImageView version, but for a widget; resId is
	 * the target view id, and the drawable id is looked up separately.
	 */
	@SuppressWarnings("deprecation")
	protected static void setImage(Context c, RemoteViews rv, int resId, String path, String iconName) {
		// Check if the icon set supplies the icon
		boolean useIconSetFile = (path != null && path.length() > 0);
		
		if (useIconSetFile) {
			File imageFile = new File(path, iconName + ".png");
			useIconSetFile = useIconSetFile && imageFile.exists();
		}

		if (useIconSetFile)
		{			
			rv.setImageViewUri(resId, ImageCache.getImageUri(path, iconName));
		}
		else
		{
			int iconResId = c.getResources().getIdentifier(c.getPackageName() + ":drawable/" + iconName, null,	null);
			rv.setImageViewResource(resId, iconResId);
		}
	}

	/**
	 * Scans the first nine forecast entries for today's date in the location's time zone. It
	 * returns the first matching index, or INVALID_TODAY_OFFSET when data is null, nothing matches
	 * or an exception occurs (for example, a null entry).
	 */
	protected static int getTodaysOffset(WmdWeatherDataFields data) {
		int offset = INVALID_TODAY_OFFSET;
		if (data != null) {
			try {
				// find the day that's today
				SimpleDateFormat locTodayFormat = new SimpleDateFormat("M/d/yyyy");
				locTodayFormat.setTimeZone(TimeZone.getTimeZone(data.timezoneId));
				// In this format, single-digit months and days are not zero-padded, while the
				// second format pads them; a forecast date stored either way therefore matches.
				String locTodayDate = locTodayFormat.format(new Date()).toLowerCase();
				SimpleDateFormat locDatedTodayFormat = new SimpleDateFormat(
						"MM/dd/yyyy");
				locDatedTodayFormat.setTimeZone(TimeZone.getTimeZone(data.timezoneId));
				String locDatedTodayDate = locDatedTodayFormat.format(
						new Date()).toLowerCase();

				// Stops at the first match, so the earliest matching index wins.
				for (int i = 0; i < 9; i++) {
					if ((data.forecast[i].getObservationDate()
							.equals(locDatedTodayDate))
							|| (data.forecast[i].getObservationDate()
									.equals(locTodayDate))) {
						offset = i;
						break;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception in getTodaysOffset()", e);
			}
		}
		return offset;
	}
	
	public static void Log(String tag, String message) {
		Log(tag, message, null);
	}

	/**
	 * The file line reads "<local time>, <tag> > <message>", followed by the exception message and
	 * stack trace when e is given. All failures are caught, so logging never throws to callers,
	 * and the debug log is written either way.
	 */
	public static void Log(String tag, String message, Exception e) {
		try {
			Date now = new Date();

			if (MainPrefs.allowLogging) {
				// The file path is fixed on first use and is not recomputed if the storage state
				// changes later.
				if (logFile == null) {
					String path = Environment.getExternalStorageDirectory()
							+ "/WMD-Weather/temp";
					Utils.dirChecker(path);
					logFile = new File(path + "/log.txt");
				}

				if (!logFile.exists()) {
					try {
						logFile.createNewFile();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				// BufferedWriter for performance, true to set append to
				// file flag; closed also when a write fails
				try (BufferedWriter buf = new BufferedWriter(new FileWriter(
						logFile, true))) {
					buf.append(now.toLocaleString() + ", " + tag + " > "
							+ message);
					if (e != null) {
						buf.newLine();
						// Renders the stack trace into a string so it can be written through the
						// buffered writer.
						Writer result = new StringWriter();
						PrintWriter printWriter = new PrintWriter(result);
						e.printStackTrace(printWriter);
						buf.append(e.getMessage());
						buf.newLine();
						buf.append(result.toString());
					}
					buf.newLine();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error trying to log", ex);
		}
		
		//For debuggers
		Log.d(tag, message, e);
	}

	/**
	 * mkdirs also creates any missing parent folders; its result is not checked.
	 */
	private static void dirChecker(String dir) {
		File f = new File(dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

	public static void sendMail(final Context c, final String info) {
		sendMail(c, info, null, null);
	}

	public static void sendMail(final Context c, final String info, final Uri log) {
		sendMail(c, info, null, log);
	}

	public static void sendMail(final Context c, final String info, final Exception ex) {
		sendMail(c, info, ex, null);
	}

	/**
	 * Shows a Yes/No dialog; only Yes builds an ACTION_SEND email with the optional attachment log
	 * and opens it through a chooser, while No does nothing. Needs a Context that can show a
	 * dialog.
	 */
	public static void sendMail(final Context c, final String info, final Exception ex, final Uri log) {
		try {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Wmd-Weather & Clock issue report");
						if (log != null)
							emailIntent.putExtra(Intent.EXTRA_STREAM, log);
						// For example, info "x" and an exception message "y" give "x\ny"; with
						// empty info, the text is only "y".
						String infoText = "";
						if (info != null && info.length() > 0)
							infoText = infoText + info + "\n";
						if (ex != null)
							infoText = infoText + ex.getMessage();
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, infoText);
						c.startActivity(Intent.createChooser(emailIntent, "Sending mail..."));
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			builder.setMessage("Would you like to send information to the developer to resolve an issue?")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
		} catch (Exception e) {
			//Failed during sending error message
			Log.d(TAG, "Exception trying to send an email...", e);
		}
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty folder. It stops at the first
	 * failure, which can leave part of the tree in place.
	 */
	public static boolean removeDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = removeDir(new File(dir, children[i]));
				if (!success)
					return false;
			}
		}

		return dir.delete();
	}

	/**
	 * Example: "Mon 7:30 am" becomes "Mon 7:30a" and then "Mo 7:30a". Only one of " am" and " pm"
	 * is handled (am is checked first), and replace changes every occurrence of the weekday, not
	 * just the leading one.
	 */
	public static String formatNextAlarm(String inp) {
		inp = (inp.contains(" am")) ? inp.replace(" am", "a") : 
			(inp.contains(" pm")) ? inp.replace(" pm", "p") : inp;
		
		return (inp.startsWith("Mon")) ? inp.replace("Mon", "Mo") : 
			(inp.startsWith("Tue")) ? inp.replace("Tue", "Tu") : 
				(inp.startsWith("Wed")) ? inp.replace("Wed", "We") :
					(inp.startsWith("Thu")) ? inp.replace("Thu", "Th") :
						(inp.startsWith("Fri")) ? inp.replace("Fri", "Fr") :
							(inp.startsWith("Sat")) ? inp.replace("Sat", "Sa") :
								(inp.startsWith("Sun")) ? inp.replace("Sun", "Su") : inp; 
	}
}
