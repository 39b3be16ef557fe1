package soft.wmd.wmdweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.List;

/**
 * Generic class for the preferences of a widget. This class provides access
 * helper methods for the shared preferences. It can act on a default instance
 * to fill the list of choices in the widget preferences dialog (i.e. keylist).
 * Or it can act on a generated widget specific instance. This generated
 * instance will store only the specific widget preferences. Note that both
 * instances act on the SharedPreferences.Editor.
 * 
 */
public class GenericWidgetPrefs {
	private final static String TAG = "GenericWidgetPrefs";

	protected Context context = null;
	protected SharedPreferences prefs;

	private List<String> keyList = null;
	private int widgetId = 0;

	/**
	 * key for the preference that indicates if this widget is present or not
	 */
	public final static String WIDGET_PRESENT_KEY = "WidgetPresent";
	/**
	 * default for the presence of the widget.
	 */
	public final static boolean WIDGET_PRESENT_DEFAULT = false;

	public GenericWidgetPrefs(Context ctx, int widgetId) {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		this.context = ctx;
		this.widgetId = widgetId;
	}

	public GenericWidgetPrefs(Context ctx, List<String> keylist, int widgetId) {
		this(ctx, widgetId);
		this.keyList = keylist;
	}

	/**
	 * Get a generated widget specific from a default preferences
	 * 
	 * 
	 * @param ctx
	 *            an application context
	 * @param prefs
	 *            the default preferences to be used
	 * @param widgetId
	 *            the android widget-id
	 */
	public GenericWidgetPrefs(Context ctx, SharedPreferences prefs, int widgetId) {
		this.prefs = prefs;
		this.context = ctx;
		this.widgetId = widgetId;
	}

	/**
	 * Get the shared preferences used by this object
	 * 
	 * @return the preferences
	 */
	public SharedPreferences getPreferences() {
		return prefs;
	}

	/**
	 * set the list of keys as available choice in the list of settings for this
	 * widget
	 * 
	 * @param keylist
	 *            THe list of keys
	 */
	public void setKeyList(List<String> keylist) {
		keyList = keylist;
	}

	/**
	 * Set the presence of the widget with its widget-id. Only the presence
	 * value is stored, other preferences are remain unchanged.
	 * 
	 * @param editor
	 *            the editor to be used
	 * @param present
	 *            the new widget preferences presence status for the given
	 *            widget-id
	 */
	public void setIsPresent(Editor editor, boolean present) {
		editor.putBoolean(GenericWidgetPrefs.WIDGET_PRESENT_KEY
				+ String.valueOf(widgetId), present);
	}

	/**
	 * Checks if the value of the preferred key for this widget-id represents
	 * a widget that is present (in the home screen)
	 * 
	 * @return true if a widget is present at home screen, false otherwise
	 */
	public boolean isPresent() {
		return prefs.getBoolean(WIDGET_PRESENT_KEY + String.valueOf(widgetId),
				WIDGET_PRESENT_DEFAULT);
	}

	/**
	 * Given a widget-id, this checks if the value of the preferred key
	 * represents a widget that is present (in the home screen) - static method
	 * 
	 * @param ctx
	 *            the application context
	 * @param widgetId
	 *            the android widget id
	 * @return true if a widget is present at home screen, false otherwise
	 */
	public static boolean isPresent(Context ctx, int widgetId) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean(
				WIDGET_PRESENT_KEY + String.valueOf(widgetId),
				WIDGET_PRESENT_DEFAULT);
	}

	/**
	 * wrapper to put a string preference
	 * 
	 * @param editor
	 *            the preferences editor
	 * @param Key
	 *            the preferences key
	 * @param value
	 *            the value
	 */
	public void put(Editor editor, String Key, String value) {
		if (prefs == null || editor == null)
			return;
		editor.putString(Key + String.valueOf(widgetId), value);
	}

	/**
	 * wrapper to put an int preference
	 * 
	 * @param editor
	 *            the shared preferences editor
	 * @param Key
	 *            the preferences key
	 * @param value
	 *            the int value
	 */
	public void put(Editor editor, String Key, int value) {
		if (prefs == null || editor == null)
			return;
		editor.putInt(Key + String.valueOf(widgetId), value);
	}

	/**
	 * wrapper to put a long preference
	 * 
	 * @param editor
	 *            the shared preferences editor
	 * @param Key
	 *            the preferences key
	 * @param value
	 *            the long value
	 */
	public void put(Editor editor, String Key, long value) {
		if (prefs == null || editor == null)
			return;
		editor.putLong(Key + String.valueOf(widgetId), value);
	}

	/**
	 * wrapper to put a float preference
	 * 
	 * @param editor
	 *            the shared preferences editor
	 * @param Key
	 *            the preferences key
	 * @param value
	 *            the float value
	 */
	public void put(Editor editor, String Key, float value) {
		if (prefs == null || editor == null)
			return;
		editor.putFloat(Key + String.valueOf(widgetId), value);
	}

	/**
	 * wrapper to put a boolean preference
	 * 
	 * @param editor
	 *            the shared preferences editor
	 * @param Key
	 *            the preferences key
	 * @param value
	 *            the boolean value
	 */
	public void put(Editor editor, String Key, boolean value) {
		if (prefs == null || editor == null)
			return;
		editor.putBoolean(Key + String.valueOf(widgetId), value);
	}

	/**
	 * get a string preference
	 * 
	 * @param Key
	 *            preferences key
	 * @param defValue
	 *            default value (if key not exists)
	 * @return the resulting value (String)
	 */
	public String get(String Key, String defValue) {
		return (prefs != null ? prefs.getString(Key + String.valueOf(widgetId),
				defValue) : defValue);
	}

	/**
	 * get a long preference
	 * 
	 * @param Key
	 *            preferences key
	 * @param defValue
	 *            default value (if key not exists)
	 * @return the resulting value (long)
	 */
	public long get(String Key, long defValue) {
		return (prefs != null ? prefs.getLong(Key + String.valueOf(widgetId),
				defValue) : defValue);
	}

	/**
	 * get a float preference
	 * 
	 * @param Key
	 *            preferences key
	 * @param defValue
	 *            default value (if key not exists)
	 * @return the resulting value (float)
	 */
	public float get(String Key, float defValue) {
		float result = defValue;
		try {
			if (prefs != null) {
				result = prefs.getFloat(Key + String.valueOf(widgetId),
						defValue);
			}
		} catch (Exception e) {
			Utils.Log(TAG, "Exception getting float value (" + Key
					+ ") for widget-id " + widgetId, e);
		}
		return (result);
	}

	/**
	 * get an int preference
	 * 
	 * @param Key
	 *            preferences key
	 * @param defValue
	 *            default value (if key not exists)
	 * @return the resulting value (int)
	 */
	public int get(String Key, int defValue) {
		return (prefs != null ? prefs.getInt(Key + String.valueOf(widgetId),
				defValue) : defValue);
	}

	/**
	 * get a boolean preference
	 * 
	 * @param Key
	 *            preferences key
	 * @param defValue
	 *            default value (if key not exists)
	 * @return the resulting value (boolean)
	 */
	public boolean get(String Key, boolean defValue) {
		return (prefs != null ? prefs.getBoolean(
				Key + String.valueOf(widgetId), defValue) : defValue);
	}

	/**
	 * delete all preferences for this widget-id
	 */
	synchronized public void deleteAll() {
		if (keyList == null)
			return;
		Editor e = prefs.edit();
		if (e == null)
			return;
		deleteWidgetInstance(e);
		String[] keys = new String[keyList.size()];
		delete(e, widgetId, keyList.toArray(keys));
		e.commit();
	}

	/***
	 * Remove the presence preference of this widget-id.
	 * 
	 * @param e
	 *            editor to be used
	 */
	private void deleteWidgetInstance(Editor e) {
		e.remove(WIDGET_PRESENT_KEY + String.valueOf(widgetId));
	}

	/**
	 * delete a given key for a widget-id (without changing the widget-id state
	 * in the preferences)
	 * 
	 * @param Key
	 *            preferences key to be deleted
	 */
	public void delete(Editor e, String Key) {
		delete(e, Key, false);
	}

	/**
	 * delete a given key for a widget-id
	 * 
	 * @param Key
	 *            preferences key to be deleted
	 * @param deleteInstanceToo
	 *            delete also the widget-id state?
	 */
	public void delete(Editor e, String Key, boolean deleteInstanceToo) {
		if (prefs == null || e == null)
			return;
		e.remove(Key + String.valueOf(widgetId));
		if (deleteInstanceToo) {
			e.remove(WIDGET_PRESENT_KEY + String.valueOf(widgetId));
		}
	}

	/**
	 * delete a list of preferences for a widget-id (without changing the
	 * widget-id state in the preferences)
	 * 
	 * @param widgetId
	 *            android widget-id
	 * @param keylist
	 *            list of keys to be removed
	 */
	public void delete(Editor e, int widgetId, String[] keylist) {
		delete(e, widgetId, keylist, false);
	}

	/**
	 * delete a list of preferences for a widget-id
	 * 
	 * @param widgetId
	 *            android widget-id
	 * @param keylist
	 *            list of keys to be removed
	 * @param deleteInstanceToo
	 *            delete also the widget-id state?
	 */
	public void delete(Editor e, int widgetId, String[] keylist,
			boolean deleteInstanceToo) {
		if (prefs == null || e == null) {
			return;
		}
		for (String key : keylist) {
			e.remove(key + String.valueOf(widgetId));
		}
		if (deleteInstanceToo) {
			e.remove(WIDGET_PRESENT_KEY + String.valueOf(widgetId));
		}
	}

}
