/*
 * Shows the preference screen from R.layout.preference, with the app name and version in the
 * title. Its "pref_more_app_key" entry opens a listing of more apps through Utils.showMoreApps.
 */
package org.taltalix.romulus.meridian;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.taltalix.romulus.meridian.core.Utils;

public class SettingsActivity extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.layout.preference);
		
		setTitle(getString(R.string.app_name) + " " + Utils.getVersionName(getApplicationContext(), getClass()));
		
		findPreference("pref_more_app_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Utils.showMoreApps(getClass().getName());
				// Returning true marks the click as handled, so the preference's default action
				// does not run.
				return true;
			}
			
		});
	}
}
