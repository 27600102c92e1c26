/*
 * Checks the media data layer against test media that TestMedia scans into a fresh temporary root
 * before each test. Tags are read through AudioTagManager cursors built from media database
 * queries, and a rating written through one cursor, or written straight with
 * updateOrInsertOneIndex_openExtraDB, is read back by later cursors on the same path. Mime lookups
 * are checked both for scanned files and by file extension, including a MimeCursor over 502 paths.
 * The media folder preference is checked as it turns into a LIKE clause whose arguments follow the
 * caller's own.
 */
package org.taltalix.ro.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.taltalix.romulus.meridian.TestMedia;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.medialist.model.MixedMediaDBCursor;

import tw.norlara.meridian.tagger.core.database.MimeCursor;

/** The media data layer: the tag database and its ratings, mime detection, the media folder clause. */
@RunWith(RobolectricTestRunner.class)
public class AudioTagManagerTest {
	/**
	 * TemporaryFolder gives each test its own empty root, so files scanned by one test never reach
	 * another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Context ctx;
	private File dir;

	/**
	 * Runs before each test; dir is the scanned root, and the tests build every file path from its
	 * music and video subfolders.
	 */
	@Before
	public void scan() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		dir = TestMedia.scanInto(tmp.getRoot());
	}

	/**
	 * Reads from the cursor's current position to its end, so rows the cursor has already passed
	 * are not returned.
	 */
	private static List<String> titles(AudioTagCursor c) {
		List<String> ret = new ArrayList<String>();
		while (c.moveToNext()) {
			ret.add(c.getTitle());
		}
		return ret;
	}

	@Test
	public void tagsComeFromTheMediaDatabaseAndRatingsStayInTheTagDatabase() {
		// The adapter stays open for all of this test's rating reads and writes and is closed at
		// the end.
		AudioTagManager.openAdapter();
		AudioTagCursor all = AudioTagManager.createTag(ctx, MediaStore.Audio.Media.IS_MUSIC + "=1", null,
				MediaStore.Audio.Media.TITLE_KEY);
		// The IS_MUSIC=1 filter ordered by TITLE_KEY yields exactly the four scanned songs, in
		// alphabetical order of title.
		assertEquals(List.of("Evening Tide", "Morning Light", "Paper Boats", "Quiet Room"), titles(all));

		String path = new File(dir, "music/paper_boats.mp3").getPath();
		AudioTagCursor one = AudioTagManager.getSingleTag_openDB(ctx, path);
		assertEquals("The Harbor Six", one.getArtist());
		assertEquals("Harbor", one.getAlbum());
		assertEquals("Carl Mott", one.getComposer());
		assertEquals(1, one.getTrack());
		// An unrated song reads 0, and a rating set through the single cursor shows on that same
		// cursor at once.
		assertEquals(0, one.getRating());
		one.setRatingWithSingleCursor(4);
		assertEquals(4, one.getRating());

		// The path-array overload builds a new cursor without a context, and it still reads 4, so
		// the rating was stored and not only held by the first cursor.
		AudioTagCursor again = AudioTagManager.createTag(new String[] {path});
		assertTrue(again.moveToPath(path));
		assertEquals(4, again.getRating());
		// moveToPath returns false for a path that the cursor does not hold.
		assertFalse(again.moveToPath("/no/such.mp3"));
		AudioTagManager.closeAdapter();
	}

	@Test
	public void aFileTheMediaDatabaseDoesNotHoldHasANullTagUntilItIsRated() {
		String path = new File(dir, "music/gone.mp3").getPath();
		// For this path getSingleTag_openDB returns the Null cursor, whose title is the empty
		// string; setting a rating on it does not throw.
		AudioTagCursor none = AudioTagManager.getSingleTag_openDB(ctx, path);
		assertTrue(none instanceof AudioTagCursor.Null);
		assertEquals("", none.getTitle());
		none.setRatingWithSingleCursor(5);

		// Writing the rating straight to the extra database gives the path a row, so the next
		// lookup returns a real cursor reading 3 instead of Null.
		AudioTagManager.updateOrInsertOneIndex_openExtraDB(path, "rating", 3);
		AudioTagCursor kept = AudioTagManager.getSingleTag_openDB(ctx, path);
		assertFalse(kept instanceof AudioTagCursor.Null);
		assertEquals(3, kept.getRating());
	}

	@Test
	public void mimesComeFromTheMediaDatabaseElseTheExtension() {
		// Scanned files take their mime from the media database, and unscanned paths take it from
		// the extension; a path with no extension gives the empty string.
		assertEquals("audio/mpeg", MixedMediaDBCursor.getSingleMime(new File(dir, "music/evening_tide.mp3").getPath()));
		assertEquals("video/mp4", MixedMediaDBCursor.getSingleMime(new File(dir, "video/test_card.mp4").getPath()));
		assertEquals("application/x-ape", MixedMediaDBCursor.getSingleMime("/sdcard/a.ape"));
		assertEquals("", MixedMediaDBCursor.getSingleMime("/sdcard/noextension"));

		// An APE file counts as playable under the andless mime check, while a text mime and null
		// do not.
		assertTrue(Utils.isAudioDatabasableMime("audio/flac"));
		assertTrue(Utils.isVideoMime("video/mp4"));
		assertTrue(Utils.isAndlessMime("application/x-ape"));
		assertTrue(Utils.isPlayableMime("application/x-ape"));
		assertFalse(Utils.isPlayableMime("application/x-txt"));
		assertFalse(Utils.isPlayableMime(null));
	}

	@Test
	public void theTaggersMimeCursorGivesEachPathItsMimePastNullsAndPast500Paths() {
		// Index 0 is a scanned mp3, index 1 stays null, indexes 2 to 499 are unscanned .txt paths,
		// and 500 and 501 are the scanned video and flac, so the last two lie past the first 500
		// paths.
		String[] paths = new String[502];
		for (int i = 2; i < 500; i++) {
			paths[i] = "/sdcard/notes" + i + ".txt";
		}
		paths[0] = new File(dir, "music/evening_tide.mp3").getPath();
		paths[500] = new File(dir, "video/test_card.mp4").getPath();
		paths[501] = new File(dir, "music/quiet_room.flac").getPath();
		MimeCursor c = new MimeCursor(ctx, paths);
		List<String> mimes = new ArrayList<String>();
		// The mime is read before each move, so mimes[i] belongs to paths[i]; the null path at
		// index 1 yields the empty string.
		for (int i = 0; i < paths.length; i++, c.moveToNext()) {
			mimes.add(c.getMime());
		}
		c.close();
		assertEquals(List.of("audio/mpeg", "", "application/x-txt"), mimes.subList(0, 3));
		assertEquals(List.of("application/x-txt", "video/mp4", "audio/flac"), mimes.subList(499, 502));
	}

	@Test
	public void theMediaFolderClauseKeepsTheCallersArgsFirst() {
		// With no folder preference set, the clause is empty and the caller's args come back
		// unchanged.
		Utils.QueryParam none = Utils.getMediaFolderParam(new String[] {"Ana Lune"});
		assertEquals("", none.clause);
		assertEquals(List.of("Ana Lune"), List.of(none.args));

		String video = new File(dir, "video").getPath();
		// The preference joins folders with "::", and each of the two folders becomes one LIKE
		// term.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("pref_media_folder_include_key", new File(dir, "music").getPath() + "::" + video).commit();
		Utils.QueryParam two = Utils.getMediaFolderParam(new String[] {"Ana Lune"});
		assertEquals(" AND (_data LIKE ? OR _data LIKE ?)", two.clause);
		// The caller's arg stays at index 0, and each folder follows as its path plus "/%", so the
		// second folder, video, sits at index 2.
		assertEquals("Ana Lune", two.args[0]);
		assertEquals(video + "/%", two.args[2]);
		// With false and no caller args, the clause comes without the leading " AND ".
		assertEquals("(_data LIKE ? OR _data LIKE ?)", Utils.getMediaFolderParam(false, new String[0]).clause);

		// Only the video folder: no song is in it.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_media_folder_include_key", video).commit();
		// Limiting the music query to the video folder alone matches no song, so the count is 0.
		Utils.QueryParam qp = Utils.getMediaFolderParam();
		assertEquals(0, AudioTagManager.createTag(ctx, MediaStore.Audio.Media.IS_MUSIC + "=1" + qp.clause, qp.args, null).getCount());
	}
}
