package org.taltalix.romulus.meridian.database;

import org.taltalix.romulus.meridian.ApplicationInstance;

/**
 * The app's own settings that no preference screen shows, such as the repeat and shuffle modes,
 * kept as strings under their keys.
 */
public class MConfig {

	public static String get(String key, String def) {
		return ApplicationInstance.getSharedPreferences().getString(key, def);
	}

	public static void update(String key, String value) {
		ApplicationInstance.getSharedPreferences().edit().putString(key, value).commit();
	}

	public static void update(String key, int value) {
		update(key, String.valueOf(value));
	}
}
