package org.taltalix.romulus.meridian.musicactv;

import android.app.Activity;
import android.os.Bundle;
import android.provider.MediaStore;

import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.fragment.medialist.FetchAudioListFragment;

/**
 * Lists the tracks of the composer named in the extra "composer": opens the library's track list
 * for that composer and closes.
 */
public class ComposerTrackListActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = new Bundle();
		b.putString(MediaStore.Audio.Media.COMPOSER, getIntent().getStringExtra("composer"));
		SingleFragmentActivity.launch(FetchAudioListFragment.class, b);
		finish();
	}
}
