/*
 * Drives the Audiobook tab of the main screen under Robolectric. chapter copies bundled test songs
 * into AudioBook/<book> on the emulated external storage and scans them.
 * purchasedOnTheAudiobookTab turns on the full version, binds a real MusicPlaybackService instance
 * and selects the tab before MainActivity is built. Each test then waits for the tab's list to
 * load, clicks a row, and builds MusicPlayActivity from the intent that the click started. The
 * assertions read the bound service directly: the current chapter, its position and the queue
 * length.
 */
package org.taltalix.romulus.meridian.fragment.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import host.MediaScanner;

import org.taltalix.romulus.meridian.MainActivity;
import org.taltalix.romulus.meridian.MusicPlaybackService;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;

/**
 * The Audiobook tab: each subfolder of the audiobook folder becomes an audiobook queue, and a
 * click resumes it where it stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioBookListFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Clears the full-version flag that purchasedOnTheAudiobookTab sets, so the next test starts
	 * without it.
	 */
	@After
	public void tearDown() {
		PurchaseManager.setFullPurchased(app, false);
	}

	/** The song copied into the audiobook folder's book as name, and scanned. */
	private void chapter(String book, String song, String name) throws Exception {
		// Each book is one subfolder of AudioBook; mkdirs also creates AudioBook on the first call
		// and does nothing when the folder already exists.
		File dir = new File(Environment.getExternalStorageDirectory(), "AudioBook/" + book);
		dir.mkdirs();
		File to = new File(dir, name);
		// Files.copy without REPLACE_EXISTING throws if the target exists, so chapter names within
		// one book must differ in a test; the source is a test resource under /media/music.
		Files.copy(new File(getClass().getResource("/media/music/" + song).getPath()).toPath(), to.toPath());
		// The scan adds the copy to the media library, so the chapter exists there as well as on
		// disk.
		MediaScanner.scan(app, to.getPath());
	}

	/** Purchased, with the playback service bound; the main screen opens on the Audiobook tab. */
	private MusicPlaybackService purchasedOnTheAudiobookTab() throws Exception {
		// Each test has its own files folder, so FileProvider roots cached by an earlier test are
		// dropped first.
		PlayQListFragmentTest.clearFileProviderRoots();
		PurchaseManager.setFullPurchased(app, true);
		MusicPlaybackService service = Robolectric.buildService(MusicPlaybackService.class).create().get();
		// After this, binding to MusicPlaybackService from the app yields this instance's binder,
		// so the test can ask the same service what it plays.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MusicPlaybackService.class), service.onBind(null));
		// The tab choice is stored before any MainActivity is built in these tests, so the
		// activity opens on the Audiobook tab.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hdmain_tab", "Audiobook").commit();
		return service;
	}

	@Test
	public void theTabAsksForStorageThenABookStartsAtItsFirstChapter() throws Exception {
		chapter("Book One", "morning_light.mp3", "01 chapter.mp3");
		chapter("Book One", "morning_light.mp3", "02 chapter.mp3");
		MusicPlaybackService service = purchasedOnTheAudiobookTab();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Storage has not been granted yet, so setup must have asked for exactly
		// READ_EXTERNAL_STORAGE; the request code is reused below to answer it.
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE), List.of(asked.requestedPermissions));
		AudioBookListFragment before = (AudioBookListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		// Without the permission the tab loads an empty list, with zero rows, even though two
		// chapters exist.
		PlayQListFragmentTest.waitFor(() -> before.getListAdapter() != null && before.getListAdapter().getCount() == 0);

		// The user allows it: the tab lists the book, and its first play starts at chapter 01.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// The grant is reported through the activity's result callback, using the request code it
		// asked with, as the system would after the user answers.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		ShadowLooper.idleMainLooper();
		AudioBookListFragment f = (AudioBookListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		PlayQListFragmentTest.waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == 1);
		f.getListView().performItemClick(f.getListView().getChildAt(0), 0, 0);
		// The click only starts MusicPlayActivity; building that activity from the recorded intent
		// is what starts playback in the bound service.
		Robolectric.buildActivity(MusicPlayActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("01 chapter.mp3", service.getCurrentUri().getLastPathSegment());
		assertEquals(0, service.getCurrentPosition());
		// A queue of 2 holds both chapters of Book One, and playback starts at 01 at position 0.
		assertEquals(2, service.getQueueSize());
	}

	@Test
	public void aBookWhoseFolderIsGoneLeavesTheTab() throws Exception {
		chapter("Book One", "morning_light.mp3", "01.mp3");
		chapter("Book Two", "paper_boats.mp3", "01.mp3");
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		purchasedOnTheAudiobookTab();
		AudioBookListFragment before = (AudioBookListFragment) Robolectric.buildActivity(MainActivity.class).setup().get()
				.getSupportFragmentManager().findFragmentById(R.id.content);
		PlayQListFragmentTest.waitFor(() -> before.getListAdapter() != null && before.getListAdapter().getCount() == 2);

		File two = new File(Environment.getExternalStorageDirectory(), "AudioBook/Book Two");
		// The chapter is deleted first, because File.delete removes a folder only when it is
		// empty.
		new File(two, "01.mp3").delete();
		two.delete();
		AudioBookListFragment f = (AudioBookListFragment) Robolectric.buildActivity(MainActivity.class).setup().get()
				.getSupportFragmentManager().findFragmentById(R.id.content);
		PlayQListFragmentTest.waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == 1);
		assertEquals(List.of("Book One"), PlayQListFragmentTest.names(f));
	}

	@Test
	public void twoSubfoldersGiveTwoAudiobooksThatResumeWhereTheyStopped() throws Exception {
		// The default audiobook folder: AudioBook under the default storage.
		File books = new File(Environment.getExternalStorageDirectory(), "AudioBook");
		// Each pair is a book folder and the song copied into it under the song's own name, so the
		// file name later tells the books apart.
		String[][] chapters = { { "Book One", "morning_light.mp3" }, { "Book Two", "paper_boats.mp3" } };
		for (String[] c : chapters)
			chapter(c[0], c[1], c[1]);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		MusicPlaybackService service = purchasedOnTheAudiobookTab();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AudioBookListFragment f = (AudioBookListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		PlayQListFragmentTest.waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == 2);
		assertEquals(List.of("Book One", "Book Two"), PlayQListFragmentTest.names(f));
		ListView lv = f.getListView();

		// Each book is played a while and paused.
		Map<String, Long> stopped = new HashMap<>();
		for (int row = 0; row < 2; row++) {
			lv.performItemClick(lv.getChildAt(row), row, row);
			Robolectric.buildActivity(MusicPlayActivity.class, shadowOf(app).getNextStartedActivity()).setup();
			ShadowLooper.idleMainLooper();
			// Row 0 is sought to 300 + 400*0 = 300 and row 1 to 300 + 400*1 = 700, so the two
			// saved positions differ.
			service.seek(300 + 400 * row);
			ShadowLooper.idleMainLooper();
			service.pause();
			ShadowLooper.idleMainLooper();
			stopped.put(service.getCurrentUri().getLastPathSegment(), service.position());
		}
		assertEquals(Map.of("morning_light.mp3", 300L, "paper_boats.mp3", 700L), stopped);

		// A click resumes each where it stopped.
		for (int row = 1; row >= 0; row--) {
			lv.performItemClick(lv.getChildAt(row), row, row);
			Intent resume = shadowOf(app).getNextStartedActivity();
			Uri at = resume.getData();
			assertEquals(new File(books, chapters[row][0] + "/" + chapters[row][1]).getPath(), at.getPath());
			// The resume intent carries the saved position in EXTRA_START_AT; -1 is the value
			// returned only when the extra is absent.
			assertEquals((long) stopped.get(at.getLastPathSegment()), resume.getLongExtra(MusicPlayActivity.EXTRA_START_AT, -1));
			Robolectric.buildActivity(MusicPlayActivity.class, resume).setup();
			ShadowLooper.idleMainLooper();
			assertEquals(at, service.getCurrentUri());
			// The check is at least, not equal, because playback may already have moved past the
			// saved point.
			assertTrue(service.position() >= stopped.get(at.getLastPathSegment()));
		}
	}
}
