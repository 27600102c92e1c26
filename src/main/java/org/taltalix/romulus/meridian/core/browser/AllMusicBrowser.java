/*
 * Shows the all-songs list: startActivity has SingleFragmentActivity host an
 * AllAudioMediaListFragment, which gets a null argument bundle.
 */
package org.taltalix.romulus.meridian.core.browser;

import android.app.Activity;

import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.fragment.medialist.AllAudioMediaListFragment;

/**
 * Opens the list of all songs.
 */
public class AllMusicBrowser {

	public static void startActivity(Activity activity) {
		SingleFragmentActivity.launch(AllAudioMediaListFragment.class, null);
	}
}
