/*
 * Robolectric tests of the Video tab and of the mp4 reader behind its detailed rows. Before each
 * test, the test media is scanned under the parent of the hidden-video folder, and preferences
 * make that folder the default storage and Video the opening tab, so start() opens straight onto
 * the gallery. rows() polls until the loader has delivered an expected count. texts() binds every
 * row and joins its three text views. contextItem() builds the fragment's context menu for one
 * position and returns the item with the given id for the activity to handle.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.taltalix.romulus.lp4parser.Box;
import org.taltalix.romulus.lp4parser.LightMP4Parser;
import org.taltalix.romulus.lp4parser.MP4Information;
import org.taltalix.romulus.meridian.MainActivity;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.SettingsActivity;
import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.TestMedia;
import org.taltalix.romulus.meridian.VideoPlayActivity;
import org.taltalix.romulus.meridian.fragment.medialist.model.AbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.HiddenVideoModel;

/**
 * The Video tab of MainActivity over the two test mp4s: the list, a click into the player, the
 * current chain screen and the hide item of the context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoGalleryFragmentTest {
	/**
	 * Root that every test path hangs from, set anew in scan() before each test.
	 */
	private File mStorage;
	private File mVideo;

	@Before
	public void scan() throws Exception {
		// The hidden folder is fixed when its class loads; the default storage is set to hold it,
		// so the folder list and the hide item agree across tests.
		mStorage = HiddenVideoModel.HIDDEN_DIR.getParentFile();
		TestMedia.scanInto(new File(mStorage, "media"));
		mVideo = new File(mStorage, "media/video");
		// commit() writes synchronously, so the activity built afterwards reads these values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_default_storage_key", mStorage.getPath())
				.putString("hdmain_tab", "Video").commit();
	}

	private static MainActivity start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idled so the list's first load can post its results.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** Waits (bounded) for the list's loader to deliver count rows. */
	static ListView rows(MediaListFragment<?> f, int count) throws InterruptedException {
		// At most 200 rounds of about 20 ms each. The adapter may still be null before the first
		// load, and the assert after the loop turns a timeout into a count mismatch.
		for (int i = 0; i < 200 && (f.getListAdapter() == null || f.getListAdapter().getCount() != count); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(count, f.getListAdapter().getCount());
		return f.getListView();
	}

	private static VideoGalleryFragment gallery(MainActivity a) {
		return (VideoGalleryFragment) a.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** Title, duration and description of each row, as bound. */
	static List<String> texts(ListView lv) {
		List<String> ret = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build and bind a fresh row for every position.
			View row = lv.getAdapter().getView(i, null, lv);
			ret.add(((TextView) row.findViewById(R.id.row_text)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.row_text2)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.row_desc)).getText());
		}
		return ret;
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static MenuItem contextItem(MainActivity a, MediaListFragment<?> f, int position, int id) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// The info carries no target view and id 0; only the position is set.
		f.onCreateContextMenu(menu, f.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, 0));
		return menu.findItem(id);
	}

	@Test
	public void videoTabListsBothWithSizeAndDuration() throws Exception {
		ListView lv = rows(gallery(start()), 2);
		// 4050 bytes over 2000 ms, 2775 bytes over 1000 ms.
		assertEquals(List.of("color_bars | 0:00:02 | 16kbps 3.95K", "test_card | 0:00:01 | 22kbps 2.70K"), texts(lv));
		assertEquals(1, ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.row_text)).getMaxLines());
		// Titles on more lines, turned on in the settings.
		((android.preference.CheckBoxPreference) Robolectric.buildActivity(SettingsActivity.class).setup().get()
				.findPreference("pref_multiline_key")).setChecked(true);
		assertTrue(((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.row_text)).getMaxLines() > 1);
	}

	@Test
	public void detailedListReadsTheMp4Boxes() throws Exception {
		// With the rapid list off, each row is filled from the mp4 boxes, which adds codecs and
		// frame size.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_rapid_video_list_key", false).commit();
		ListView lv = rows(gallery(start()), 2);
		// Codecs (test_card has no audio track), kbps, frame size, file size.
		assertEquals(List.of("color_bars | 0:00:02 | avc1/mp4a 16kbps, 96x64, 3.95K",
				"test_card | 0:00:01 | avc1/ 22kbps, 160x120, 2.70K"), texts(lv));
	}

	@Test
	public void sizeWithFewHundredthsKeepsTheZeroAfterThePoint() throws Exception {
		// 4150 bytes are 4.05K.
		Files.write(new File(mVideo, "color_bars.mp4").toPath(), new byte[100], StandardOpenOption.APPEND);
		ListView lv = rows(gallery(start()), 2);
		assertEquals("color_bars | 0:00:02 | 16kbps 4.05K", texts(lv).get(0));
	}

	@Test
	public void mp4ReaderTakesBoxSizesOver31Bits() throws Exception {
		// A box whose size is in the 64 bits after its type (here 24 bytes): the movie after it is read.
		File f = new File(mStorage, "large_sizes.mp4");
		// Size field 1 means the real size follows the type as 64 bits; 24 covers this 16-byte
		// header plus the 8 padding bytes written next.
		Files.write(f.toPath(), ByteBuffer.allocate(16).putInt(1).put("free".getBytes()).putLong(24).array());
		Files.write(f.toPath(), new byte[8], StandardOpenOption.APPEND);
		Files.write(f.toPath(), Files.readAllBytes(new File(mVideo, "color_bars.mp4").toPath()), StandardOpenOption.APPEND);
		// Parsing has to skip the whole 24-byte box to reach the copied movie: 2 s long and 96
		// pixels wide.
		MP4Information info = LightMP4Parser.parse(f.getPath());
		assertEquals(2, info.duration);
		assertEquals(96, info.width);
		// A 32-bit size with the top bit set, as a media box over 2 GiB has, is taken whole.
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// The first 8 bytes are overwritten with a plain header whose size is 0x80000010. Read
			// as a signed int this would be negative, but it must come back as the long
			// 2147483664.
			raf.write(ByteBuffer.allocate(8).putInt(0x80000010).put("mdat".getBytes()).array());
			raf.seek(0);
			assertEquals(0x80000010L, Box.readBox(raf).size);
		}
	}

	@Test
	public void clickPlaysTheFirstAndNextTheSecond() throws Exception {
		ListView lv = rows(gallery(start()), 2);
		// Position 0 is color_bars; the started intent is then run in a real VideoPlayActivity.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent play = nextStarted();
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		VideoPlayActivity p = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
		VideoView vv = p.findViewById(R.id.video);
		assertEquals(Uri.fromFile(new File(mVideo, "color_bars.mp4")).toString(), shadowOf(vv).getVideoURIString());
		// next() moves the same VideoView on to the second clip of the chain.
		p.next();
		assertEquals(Uri.fromFile(new File(mVideo, "test_card.mp4")).toString(), shadowOf(vv).getVideoURIString());
	}

	@Test
	public void currentChainListsTheChainThePlayerHolds() throws Exception {
		ListView lv = rows(gallery(start()), 2);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		VideoPlayActivity p = Robolectric.buildActivity(VideoPlayActivity.class, nextStarted()).setup().get();
		// Options item id 1 starts a SingleFragmentActivity that shows the current video chain.
		p.onOptionsItemSelected(new RoboMenuItem(1));
		Intent cur = nextStarted();
		FragmentActivity s = (FragmentActivity) Robolectric.buildActivity(SingleFragmentActivity.class, cur).setup().get();
		// SingleFragmentActivity adds its fragment under the tag "single".
		CurrentVChainFragment f = (CurrentVChainFragment) s.getSupportFragmentManager().findFragmentByTag("single");
		ListView clv = rows(f, 2);
		assertEquals(List.of("color_bars | 0:00:02 | 16kbps 3.95K", "test_card | 0:00:01 | 22kbps 2.70K"), texts(clv));
		assertEquals("All videos", f.generateChainName());
	}

	@Test
	public void hideMovesTheFileAwayAndListsItAsHidden() throws Exception {
		MainActivity a = start();
		VideoGalleryFragment f = gallery(a);
		rows(f, 2);
		// Context item 14 on row 1 (test_card) is handled and hides the clip, as the toast below
		// shows.
		assertTrue(a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(a, f, 1, 14)));
		ListView lv = rows(f, 1);
		assertEquals("color_bars", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.row_text)).getText());
		assertEquals("The video is hidden.", ShadowToast.getTextOfLatestToast());
		File hidden = new File(HiddenVideoModel.HIDDEN_DIR, "test_card.mp4");
		assertTrue(hidden.isFile());
		// A .nomedia file is placed in the hidden folder next to the moved clip.
		assertTrue(new File(HiddenVideoModel.HIDDEN_DIR, ".nomedia").isFile());
		assertFalse(new File(mVideo, "test_card.mp4").exists());
		// The media store no longer holds any row matching test_card.
		Cursor c = a.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] {"_data"}, "_data LIKE ?", new String[] {"%test_card%"}, null);
		assertEquals(0, c.getCount());
		c.close();

		// The hidden model lists the moved file by its new path.
		HiddenVideoModel m = new HiddenVideoModel(a);
		List<String> listed = new ArrayList<>();
		for (AbsMediaModel.AbsMediaInfo info : m.initLoader().getInfoList()) {
			listed.add(info.getUri().getPath());
		}
		assertTrue(listed.toString(), listed.contains(hidden.getPath()));
	}

	@Test
	public void hideOfAFileGoneFromDiskSaysItFailed() throws Exception {
		MainActivity a = start();
		VideoGalleryFragment f = gallery(a);
		rows(f, 2);
		// Gone between the long press and the pick.
		MenuItem hide = contextItem(a, f, 1, 14);
		assertTrue(new File(mVideo, "test_card.mp4").delete());
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, hide);
		assertEquals("Failed to hide video!", ShadowToast.getTextOfLatestToast());
		// Nothing is placed in the hidden folder when the move fails.
		assertFalse(new File(HiddenVideoModel.HIDDEN_DIR, "test_card.mp4").exists());
		// Its row stays: the media database keeps it.
		rows(f, 2);
	}
}
