/*
 * Drives SingleFragmentActivity under Robolectric. The launch helper asks it to show a fragment
 * class, then builds the activity from the intent that this request started, as the app would. One
 * test records which list screen each music library button asks for. The other test uses scanned
 * test media to check Back and the close broadcast on a folder screen, and Back on a screen with
 * no level above it.
 */
package org.taltalix.romulus.meridian;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.taltalix.romulus.meridian.fragment.MusicLibraryFragment;
import org.taltalix.romulus.meridian.fragment.index.AlbumListFragment;
import org.taltalix.romulus.meridian.fragment.index.ArtistListFragment;
import org.taltalix.romulus.meridian.fragment.index.ComposerListFragment;
import org.taltalix.romulus.meridian.fragment.index.GenreListFragment;
import org.taltalix.romulus.meridian.fragment.index.PlayQListFragment;
import org.taltalix.romulus.meridian.fragment.medialist.AllAudioMediaListFragment;
import org.taltalix.romulus.meridian.fragment.medialist.FolderFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.taltalix.romulus.meridian.fragment.Library.*;

@RunWith(RobolectricTestRunner.class)
public class SingleFragmentActivityTest {

	/**
	 * This relies on SingleFragmentActivity.launch starting an activity. started() idles the main
	 * looper and takes that intent, so the activity built here carries the requested fragment.
	 */
	private static SingleFragmentActivity launch(Class<? extends androidx.fragment.app.Fragment> cls) {
		SingleFragmentActivity.launch(cls, null);
		return Robolectric.buildActivity(SingleFragmentActivity.class, started()).setup().get();
	}

	@Test
	public void musicLibraryButtonsOpenTheirScreens() {
		SingleFragmentActivity a = launch(MusicLibraryFragment.class);
		int[] buttons = {R.id.artists_button, R.id.albums_button, R.id.composers_button, R.id.genres_button,
				R.id.tracks_button, R.id.playlists_button};
		List<String> opened = new ArrayList<>();
		for (int id : buttons) {
			a.findViewById(id).performClick();
			// Each click queues a new start, and taking it right after the click keeps the names
			// in button order.
			opened.add(started().getStringExtra("SingleFragmentActivity.fragment"));
		}
		assertEquals(List.of(ArtistListFragment.class.getName(), AlbumListFragment.class.getName(),
				ComposerListFragment.class.getName(), GenreListFragment.class.getName(),
				AllAudioMediaListFragment.class.getName(), PlayQListFragment.class.getName()), opened);
	}

	@Test
	public void closesOnItsBroadcastAndBackGoesUpAFolder() throws Exception {
		File media = media();
		SingleFragmentActivity a = launch(FolderFragment.class);
		// The hosted fragment sits under the tag "single". loaded waits until its cursor is
		// delivered and no loader runs, so rows exist before row 0 is clicked.
		ListFragment f = loaded((ListFragment) a.getSupportFragmentManager().findFragmentByTag("single"));
		click(f, 0);
		loaded(f);
		// After row 0 is entered, Back moves the list up a level instead of closing, so the label
		// then names the parent of the scanned media folder.
		a.onBackPressed();
		assertEquals(media.getParent(), ((TextView) loaded(f).getView().findViewById(R.id.label_listname)).getText().toString());
		assertFalse(a.isFinishing());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SingleFragmentActivity.ACTION_CLOSE));
		// The broadcast receiver runs only once the main looper is idled.
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());

		// A screen that can't go up closes on Back.
		SingleFragmentActivity b = launch(MusicLibraryFragment.class);
		b.onBackPressed();
		assertTrue(b.isFinishing());
	}
}
