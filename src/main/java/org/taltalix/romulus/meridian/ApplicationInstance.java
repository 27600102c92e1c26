/*
 * Keeps the application context in a static field, set in onCreate, so static helpers can reach
 * the default shared preferences and analytics without being passed a context. onCreate also calls
 * ProKey.auth and applies the analytics opt-out. getContext and getPreferences see null until
 * onCreate or setContext has run.
 */
package org.taltalix.romulus.meridian;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

import org.taltalix.romulus.meridian.core.ProKey;

public class ApplicationInstance extends Application {
	private static Context sContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();

		ProKey.auth();
		
		// Opt-out is the inverse of "pref_collect_data_key", which defaults to true, so collection
		// stays on until the user clears it.
		GoogleAnalytics.getInstance(sContext).setAppOptOut(!PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean("pref_collect_data_key", true));
	}
	
	public static Context getContext() {
		return sContext;
	}
	
	public static void setContext(Context c) {
		sContext = c;
	}
	
	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(sContext);
	}

	public static SharedPreferences getSharedPreferences() {
		return getPreferences();
	}

	/** Reports a screen view to analytics. */
	public static void trackScreen(String name) {
		EasyTracker.getTracker().sendView(name);
	}
	
}
