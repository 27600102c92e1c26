/*
 * Tests the toolkit screen as reached from MainActivity's Toolkit tab, over test media copied into
 * storage/m and scanned before each test. openToolkit builds the main screen, taps the tab, builds
 * ToolkitListActivity from the started intent and waits for rows. Tests then tap rows by title and
 * check effects through toasts, started intents, dialogs and media store row counts from count.
 * waitFor bounds every wait on background work and fails the test on timeout. The purchase flag is
 * set only in the paid test and cleared after each test.
 */
package org.taltalix.romulus.meridian.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.romulus.internet.SearchAlbumArtActivity;
import org.taltalix.romulus.meridian.MainActivity;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.TestMedia;
import org.taltalix.romulus.meridian.ToolkitListActivity;
import org.taltalix.romulus.meridian.core.ArtWorkManager;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.toolkit.DLMissingArtsActivity;

@RunWith(RobolectricTestRunner.class)
public class ToolkitFragmentTest {
	private File mDir;

	@Before
	public void scan() throws Exception {
		mDir = TestMedia.scanInto(new File(Environment.getExternalStorageDirectory(), "m"));
	}

	@After
	public void unpay() {
		// The purchase state outlives a single test, so resetting it keeps the paid test from
		// unlocking the pro rows in the unpaid one.
		PurchaseManager.setFullPurchased(RuntimeEnvironment.getApplication(), false);
	}

	/** Bounded wait for background work, running the main looper meanwhile. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// This allows at most 500 rounds of 10 ms, about five seconds. The final assert fails the
		// test if done is still false, rather than letting it go on with half-done work.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The toolkit screen as the main screen's Toolkit tab opens it, its rows loaded. */
	static ListFragment openToolkit() throws Exception {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView tabs = ((ListFragment) m.getSupportFragmentManager().findFragmentById(R.id.tabs)).getListView();
		for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
			View row = tabs.getAdapter().getView(i, null, tabs);
			// The tab is found by the text its bound row shows, not by position. Every matching
			// row gets clicked.
			if ("Toolkit".equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
				tabs.performItemClick(row, i, tabs.getAdapter().getItemId(i));
			}
		}
		// Tapping the Toolkit tab starts ToolkitListActivity instead of swapping the main content,
		// so that activity is built from the intent.
		Intent next = shadowOf(m).getNextStartedActivity();
		assertEquals(ToolkitListActivity.class.getName(), next.getComponent().getClassName());
		ToolkitListActivity t = Robolectric.buildActivity(ToolkitListActivity.class, next).setup().get();
		ListFragment f = (ListFragment) t.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Rows load in the background. Waiting for at least one keeps callers from reading an
		// empty adapter.
		waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() > 0);
		return f;
	}

	static List<String> titles(ListFragment f) {
		List<String> ret = new ArrayList<>();
		for (int i = 0; i < f.getListAdapter().getCount(); i++) {
			// Each view is bound with no recycled view, so the title read always belongs to
			// position i.
			View row = f.getListAdapter().getView(i, null, f.getListView());
			ret.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return ret;
	}

	/** Clicks the row with this title, as a tap on its bound view. */
	static void click(ListFragment f, String title) {
		// The title must be one of the rows shown. The bound view, the position and the adapter's
		// id are passed just as a real tap would pass them.
		int pos = titles(f).indexOf(title);
		ListView l = f.getListView();
		l.performItemClick(f.getListAdapter().getView(pos, null, l), pos, f.getListAdapter().getItemId(pos));
		ShadowLooper.idleMainLooper();
	}

	static int count(Uri uri, String selection, String... args) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static String toastAfter(Runnable r) throws InterruptedException {
		// Resetting first means a toast left from an earlier step can't end the wait. The text
		// returned is the latest toast once any appears.
		ShadowToast.reset();
		r.run();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void unpaidToolkitKeepsTheProRowsShut() throws Exception {
		ListFragment f = openToolkit();
		assertEquals(List.of("Download missing album arts", "Sync ratings", "Clean video", "Clean genre",
				"Rescan storage", "Resolve duplicates", "Tabs"), titles(f));
		ListAdapter a = f.getListAdapter();
		// Rows 0 and 1 are the two pro rows. Row 2, Clean video, works without a purchase.
		assertFalse(a.isEnabled(0));
		assertFalse(a.isEnabled(1));
		assertTrue(a.isEnabled(2));
		// Tapping the shut rows or the hint row starts nothing and shows nothing.
		ShadowToast.reset();
		click(f, "Download missing album arts");
		click(f, "Sync ratings");
		click(f, "Tabs");
		// Together, the three taps must leave no started activity, no dialog and no toast.
		assertNull(shadowOf(f.getActivity()).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void cleanVideoAndGenreRemoveOnlyWhatStandsForNothing() throws Exception {
		ListFragment f = openToolkit();
		// Deleting the file leaves its media row pointing at nothing. Two videos were scanned, so
		// after cleaning one row remains, and it isn't test_card's.
		assertTrue(new File(mDir, "video/test_card.mp4").delete());
		assertEquals("1 entries removed.", toastAfter(() -> click(f, "Clean video")));
		assertEquals(1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null));
		assertEquals(0, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data LIKE ?", "%test_card.mp4"));
		// Both genres have songs: none goes.
		assertEquals("0 entries removed.", toastAfter(() -> click(f, "Clean genre")));
		assertEquals(2, count(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null));
	}

	@Test
	public void rescanAddsAFileTheLibraryLacks() throws Exception {
		// The copy lies outside the scanned folder m, so only the rescan can bring it into the
		// library.
		File added = new File(Environment.getExternalStorageDirectory(), "new/tide_copy.mp3");
		added.getParentFile().mkdirs();
		Files.copy(new File(mDir, "music/evening_tide.mp3").toPath(), added.toPath());
		ListFragment f = openToolkit();
		assertEquals(f.getString(R.string.sd_rescan_hint), toastAfter(() -> click(f, "Rescan storage")));
		// The hint toast shows before the scan has finished, hence the wait for the new row.
		waitFor(() -> count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", added.getPath()) == 1);
	}

	@Test
	public void resolveDuplicatesRebuildsTheLibraryOnlyWhenConfirmed() throws Exception {
		// A stale row: the same song under a path that's gone.
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.DATA, new File(mDir, "old/paper_boats.mp3").getPath());
		v.put(MediaStore.Audio.Media.TITLE, "Paper Boats");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		ListFragment f = openToolkit();
		click(f, "Resolve duplicates");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Cancelling changes nothing: the four scanned songs plus the stale row make five.
		assertEquals(5, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null));

		click(f, "Resolve duplicates");
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming rebuilds the library from the files. The stale row goes, leaving the four
		// real songs with a single Paper Boats row.
		waitFor(() -> count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null) == 4);
		assertEquals(1, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title=?", "Paper Boats"));
	}

	@Test
	public void paidToolkitFindsMissingArtsAndSyncsRatings() throws Exception {
		PurchaseManager.setFullPurchased(RuntimeEnvironment.getApplication(), true);
		ListFragment f = openToolkit();
		// With the purchase set, the first pro row is enabled.
		assertTrue(f.getListAdapter().isEnabled(0));

		click(f, "Download missing album arts");
		Intent next = shadowOf(f.getActivity()).getNextStartedActivity();
		DLMissingArtsActivity d = Robolectric.buildActivity(DLMissingArtsActivity.class, next).setup().get();
		// The album list is the first child of the first view inside the activity's content frame.
		// Its items are album names as plain values.
		ListView albums = (ListView) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		waitFor(() -> albums.getAdapter().getCount() > 0);
		List<Object> missing = new ArrayList<>();
		for (int i = 0; i < albums.getAdapter().getCount(); i++) {
			missing.add(albums.getAdapter().getItem(i));
		}
		// First Light's song has art in its tag; Tides has none.
		assertTrue(missing.contains("Tides"));
		assertFalse(missing.contains("First Light"));
		int tides = missing.indexOf("Tides");
		// The position is passed as the row id as well.
		albums.performItemClick(null, tides, tides);
		Intent search = shadowOf(d).getNextStartedActivity();
		assertEquals(SearchAlbumArtActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Tides", search.getStringExtra(SearchAlbumArtActivity.EXTRA_ALBUM_NAME));
		// The parent path is the folder holding the music files, which is also where saveArt is
		// given to store the picture.
		assertEquals(new File(mDir, "music").getPath(), search.getStringExtra(SearchAlbumArtActivity.EXTRA_PARENT_PATH));
		// The search screen saves the picture chosen and answers with its url.
		Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ArtWorkManager.saveArt(d, d.getContentResolver(), art, "Tides", search.getStringExtra(SearchAlbumArtActivity.EXTRA_PARENT_PATH));
		shadowOf(d).receiveResult(search, Activity.RESULT_OK, new Intent().setData(Uri.parse("http://art.example/tides.jpg")));
		// A RESULT_OK answer, after art was saved for Tides, makes the list reload with exactly
		// one album fewer.
		waitFor(() -> albums.getAdapter().getCount() == missing.size() - 1);
		for (int i = 0; i < albums.getAdapter().getCount(); i++) {
			assertFalse("Tides".equals(albums.getAdapter().getItem(i)));
		}

		// Ratings set in the app go into the files; a file's own rating comes into the app.
		String boats = new File(mDir, "music/paper_boats.mp3").getPath();
		String room = new File(mDir, "music/quiet_room.flac").getPath();
		File tide = new File(mDir, "music/evening_tide.mp3");
		// Ratings 4 and 2 are set through the app's own tag database for two of the songs.
		AudioTagManager.updateOrInsertOneIndex_openExtraDB(boats, "rating", 4);
		AudioTagManager.updateOrInsertOneIndex_openExtraDB(room, "rating", 2);
		AudioFile af = AudioFileIO.read(tide);
		// The third song instead gets rating 128 written into its file tag, so sync must carry it
		// the other way.
		af.getTagOrCreateAndSetDefault().setField(FieldKey.RATING, "128");
		af.commit();
		// The expected result is that app rating 4 lands in the file as 196 and 2 as 40, while the
		// file value 128 comes back into the app as 3.
		assertEquals("Ratings synced: 2 written to files, 1 read from files.",
				toastAfter(() -> click(f, "Sync ratings")));
		assertEquals("196", AudioFileIO.read(new File(boats)).getTag().getFirst(FieldKey.RATING));
		assertEquals("40", AudioFileIO.read(new File(room)).getTag().getFirst(FieldKey.RATING));
		assertEquals(3, AudioTagManager.getSingleTag_openDB(d, tide.getPath()).getRating());
	}
}
