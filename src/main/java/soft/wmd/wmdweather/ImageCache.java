package soft.wmd.wmdweather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton class that keeps frequently used images in an internal cache
 *
 */
public class ImageCache {
    private static String TAG = "ImageCache";

    private static ImageCache instance = null;
    private static Map<String, Bitmap> imageCache = null;

    /**
     * Get a reference to a single instance of this class
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return (instance);
    }

    private ImageCache() {
        imageCache = new HashMap<String, Bitmap>();
    }

    /**
     * Get a bitmap from the internal cache or from a file.
     * @param root the location (root) of this image
     * @param image file name of the image that should be retrieved
     * @param cache store a newly read image in the internal cache?
     * @return the bitmap found.
     */
    public Bitmap getImage(String root, String image, boolean cache) {
    	if(!root.endsWith("/")) {
    		root +=  "/";
    	}
    	return (getImage(root+image, cache));
    }
    
    /**
     * Get a bitmap image from the internal cache or from a file
     * 
     * @param file
     *            the full path of the image file
     * @param cache
     *            store a newly read image in the internal cache?
     * @return the resulting bitmap, null if no image could be read
     */
    public Bitmap getImage(String file, boolean cache) {
		Bitmap result = null;

		try {
			if (file == null) {
				return (null);
			}
			if (imageCache.containsKey(file)) {
				result = imageCache.get(file);
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();

				FileInputStream in = new FileInputStream(new File(file));
				result =  BitmapFactory.decodeStream(in, null, opts);
				in.close();
		        if(result != null && cache) {
		            imageCache.put(file, result);
		        }
			}
		} catch (Exception e1) {
			Utils.Log(TAG, "Exception getting image", e1);
		}

		return (result);
    }

    public static Uri getImageUri(String root, String image) {
        if (root != null && root.length() > 0) {
            if (!root.endsWith("/")) {
                root += "/";
            }
        } else {
            root = "intern/";
        }
        return Uri.parse(root + image + ".png");
    }
    
    /**
     * Get a bitmap from an internal cache or from the resources.
     * @param context we need our context to get the images from the resources
     * @param root the location (root) of this image
     * @param image name of the image that should be retrieved (an internal default
     * 	      image  will be provided if the image is not found)
     * @return the bitmap found.
     */
    public Bitmap getImage(Context context, String root, String image) {

    	if(root != null && root.length() > 0) {
    		if(!root.endsWith("/")) {
    			root +=  "/";
    		}
    	} else {
    		// we try to get the intenal image instead
    		root = "intern/";
    	}
    	Bitmap result = null;
    	
        String file = root + image + ".png";
        try {
            if(imageCache.containsKey(file)) {
                result = imageCache.get(file);
            } else {
                boolean external = !root.equals("intern/");
                if(external) {
            		File imageFile = new File(file);
            		external = imageFile.exists();
            	}
            	
            	if(external) {
            		result = getImage(file, true);
            	} else {
                	// bitmap not in internal cache, read it from resources
                    int resource_id = context.getResources().getIdentifier(context.getPackageName()+":drawable/"+image, null, null);
                	result =  BitmapFactory.decodeResource(context.getResources(), resource_id);
            	}
            }
        } catch (Exception e1) {
            Utils.Log(TAG, "Exception getting image", e1);
        }

        return (result);
    }
}
