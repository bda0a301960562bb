/*
 * Stores and reads long values in the default shared preferences file.
 */
package crystal.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes values in the default shared preferences, where the rest of the code keeps
 * its settings.
 */
public class PreferenceHelper {

	public static void setPreference(Context context, String key, long value) {
		// commit writes to disk synchronously, so the value is stored when the call returns; this
		// blocks the calling thread while it writes.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
	}

	public static long getPreferenceLong(Context context, String key, long defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
	}
}
