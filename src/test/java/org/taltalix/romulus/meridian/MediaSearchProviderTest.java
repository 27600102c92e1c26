/*
 * Tests the search path. Suggestions come from MediaSearchProvider, queried through the content
 * resolver. A media search or typed search intent sent to MainActivity is forwarded to a
 * SingleFragmentActivity that holds the results list. Picking a result sends an ACTION_VIEW back
 * through MainActivity, which starts MusicPlayActivity, and the bound service then plays the file.
 * The song files and the polling helper come from ID3EditActivityTest.
 */
package org.taltalix.romulus.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import org.taltalix.romulus.meridian.fragment.index.SearchResultFragment;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaSearchProviderTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Cursor suggest(String q) {
		// The selection is a bare placeholder, and the typed text travels as its only argument. A
		// null return, not an empty cursor, is what the tests expect for queries that are not
		// searched.
		return app().getContentResolver().query(MediaSearchProvider.URI, null, " ? ", new String[] { q }, null);
	}

	@Test
	public void searchingAnArtistListsTheSongsAndAClickPlaysOne() throws Exception {
		File dir = ID3EditActivityTest.scan();
		MusicPlaybackService s = Robolectric.buildService(MusicPlaybackService.class).create().get();
		// Robolectric returns this binder for any binding of the service, so the player screen
		// built later drives this instance.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MusicPlaybackService.class), s.onBind(null));

		// The media search the now-playing screen sends for an artist.
		Intent search = new Intent(MediaStore.INTENT_ACTION_MEDIA_SEARCH).putExtra(SearchManager.QUERY, "The Harbor Six");
		// Robolectric records started activities instead of launching them, so each forwarded
		// intent is built by hand as the next screen.
		Robolectric.buildActivity(MainActivity.class, search).setup();
		SingleFragmentActivity results = Robolectric.buildActivity(SingleFragmentActivity.class,
				shadowOf(app()).getNextStartedActivity()).setup().get();
		ListFragment f = (ListFragment) results.getSupportFragmentManager().findFragmentByTag("single");
		ID3EditActivityTest.waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() > 0);
		// The results screen takes the query as its title.
		assertEquals("The Harbor Six", results.getTitle().toString());
		ListView lv = f.getListView();
		assertEquals(2, lv.getCount());
		// The two matching songs are shown. Row 1 puts "title / artist - album" in R.id.title and
		// the file name in R.id.text.
		View row = f.getListAdapter().getView(1, null, lv);
		assertEquals("Paper Boats / The Harbor Six - Harbor", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("paper_boats.mp3", ((TextView) row.findViewById(R.id.text)).getText().toString());

		lv.performItemClick(row, 1, 1);
		// Picking a row sends ACTION_VIEW, which goes through MainActivity again before the player
		// is started with the song's file Uri.
		Intent view = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		Robolectric.buildActivity(MainActivity.class, view).setup();
		Intent play = shadowOf(app()).getNextStartedActivity();
		assertEquals(MusicPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(dir, "music/paper_boats.mp3")), play.getData());
		Robolectric.buildActivity(MusicPlayActivity.class, play).setup();
		// Idling lets the player screen hand the song to the service, which then reports it by
		// name and as playing.
		ShadowLooper.idleMainLooper();
		assertEquals("Paper Boats", s.getTrackName());
		assertEquals(true, s.isPlaying());

		// The results screen's filter keeps the rows whose title holds the text.
		((android.widget.EditText) f.getView().findViewById(R.id.filter)).setText("quiet");
		// The filter runs asynchronously, so the test polls until a single row is left.
		ID3EditActivityTest.waitFor(() -> lv.getCount() == 1);
		assertEquals("quiet_room.flac", ((TextView) f.getListAdapter().getView(0, null, lv).findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void suggestsSongsForAPrefixButNotForOneLatinLetter() throws Exception {
		File dir = ID3EditActivityTest.scan();
		Cursor c = suggest("Morn");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// TEXT_1 uses the same "title / artist - album" form as the results rows, TEXT_2 holds the
		// file name, and INTENT_DATA holds the file's absolute path.
		assertEquals("Morning Light / Ana Lune - First Light", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals("morning_light.mp3", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		assertEquals(new File(dir, "music/morning_light.mp3").getAbsolutePath(),
				c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		// Album and artist match too, in any case.
		assertEquals(2, suggest("ana l").getCount());
		assertEquals(2, suggest("harbor").getCount());
		// A single Latin letter and empty text both return null instead of running a search.
		assertNull(suggest("m"));
		assertNull(suggest(""));
		// One letter beyond Latin is searched.
		assertNotNull(suggest("\u96e8"));

		// The typed search (ACTION_SEARCH) opens the same results screen.
		Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Morn")).setup();
		Intent results = shadowOf(app()).getNextStartedActivity();
		assertEquals(SingleFragmentActivity.class.getName(), results.getComponent().getClassName());
		// The query reaches the results fragment inside the bundle stored under
		// "SingleFragmentActivity.args", using the key EXTRA_QUERY.
		assertEquals("Morn", results.getBundleExtra("SingleFragmentActivity.args").getString(SearchResultFragment.EXTRA_QUERY));
	}
}
