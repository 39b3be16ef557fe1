/*
 * Supplies clock images for a named style, keeping loaded bitmaps in a static map keyed by style
 * and then image name. Images are read as name + ".png" from the clock pack folder through
 * ImageCache. When no style or folder is given, or the file can't be loaded, the drawable with the
 * same name from the app's resources is used, and that fallback is never cached.
 */
package soft.wmd.wmdweather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

public class ClockStyle {
	/**
	 * Static, so cached bitmaps are shared by all callers for as long as the class stays loaded.
	 */
	private static Map<String, Map<String, Bitmap>> styles = new HashMap<String, Map<String, Bitmap>>();

	public static Bitmap getImage(Context context, String selectedStyle, String clockPackDir, String imageName) {
		Bitmap b = null;
		try {
			if (selectedStyle != null && selectedStyle.length() > 0 && clockPackDir != null && clockPackDir.length() > 0) {
				ImageCache imageCache = ImageCache.getInstance();
				// Entries are keyed by style name only, so the same style name with another folder
				// reuses bitmaps already cached.
				if (styles.containsKey(selectedStyle)) {
					Map<String, Bitmap> digits = styles.get(selectedStyle);
					if (digits.containsKey(imageName)) {
						b = digits.get(imageName);
						return(b);
					}
					else {
						b = imageCache.getImage(clockPackDir, imageName + ".png", false);
						if(b != null) digits.put(imageName, b);
					}
				}
				else {
					Map<String, Bitmap> digits = new HashMap<String, Bitmap>();
					b = imageCache.getImage(clockPackDir, imageName + ".png", false);
					if(b != null) {
						digits.put(imageName, b);
						// A style's map is stored only after its first image loads. If that first
						// load fails, the next call retries from scratch.
						styles.put(selectedStyle, digits);
					}
				}
			
	    		// If the specified image file couldn't be found, load the default from Resources:
				if (b == null) {
		    		// Looks up the drawable by name, e.g. "digit_3" becomes
		    		// "<package>:drawable/digit_3".
		    		int idIcon = context.getResources().getIdentifier(context.getPackageName() + ":drawable/" + imageName, null, null);
					b = BitmapFactory.decodeResource(context.getResources(), idIcon);
				}
			}
			else {
	    		int idIcon = context.getResources().getIdentifier(context.getPackageName() + ":drawable/" + imageName, null, null);
				b = BitmapFactory.decodeResource(context.getResources(), idIcon);
			}
		} catch (Exception e) { e.printStackTrace(); }

		return(b);
	}
	
}
