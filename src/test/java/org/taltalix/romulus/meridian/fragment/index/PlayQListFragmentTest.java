/*
 * Exercises the PlayQ tab of the main screen end to end under Robolectric: creating PlayQs,
 * picking into them, opening, resuming, changing attributes, exporting and deleting. setUp scans
 * the test media into external storage and clears FileProvider's cached roots. openTab stores the
 * tab choice, builds MainActivity and waits for a given row count. It also keeps the activity and
 * its controller in the fields that newPlayQ and the result hand-backs use, so it must run first.
 * Screens started by the tab are built from the recorded intents, and their results are handed
 * back to MainActivity explicitly.
 */
package org.taltalix.romulus.meridian.fragment.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import org.taltalix.romulus.meridian.ChangePlayQAttributeActivity;
import org.taltalix.romulus.meridian.CreatePlayQActivity;
import org.taltalix.romulus.meridian.MainActivity;
import org.taltalix.romulus.meridian.MusicPlaybackService;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.TestMedia;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.fragment.index.model.PlayQIndexModel;
import org.taltalix.romulus.meridian.fragment.medialist.PlayQMediaFragment;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.PlayQPicker;

/**
 * The PlayQ tab of the main screen, driven as a user does: its menu, its rows' long-press menus,
 * the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayQListFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Folder of the scanned test songs; the resume test builds its expected file URI from it.
	 */
	private File music;
	/**
	 * Set by openTab, and read by newPlayQ and the result hand-backs, so those need openTab to
	 * have run.
	 */
	private MainActivity main;
	/**
	 * Kept so that a test can take the activity through pause, stop, restart and resume.
	 */
	private ActivityController<MainActivity> mainController;

	@Before
	public void setUp() throws Exception {
		clearFileProviderRoots();
		music = new File(TestMedia.scanInto(new File(Environment.getExternalStorageDirectory(), "media")), "music");
	}

	@After
	public void tearDown() {
		// Picking mode lives in PlayQPicker's static state, so it is cancelled to keep the next
		// test from starting in the mode an earlier test entered.
		PlayQPicker.cancelPicking(app);
		PurchaseManager.setFullPurchased(app, false);
	}

	/**
	 * FileProvider keeps the roots it read in a static map, and each test has its own files
	 * folder: the roots of the test before would refuse this test's PlayQ files.
	 */
	static void clearFileProviderRoots() throws Exception {
		// The field is private, so it is reached by reflection; it is static, hence get(null)
		// below.
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Polls up to 300 times, idling the main looper and sleeping 10 ms between tries, which
		// gives background loads about 3 seconds.
		for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// After one last idle the condition is asserted, so the test fails only if it still does
		// not hold once the tries run out.
		ShadowLooper.idleMainLooper();
		assertTrue(cond.getAsBoolean());
	}

	/** The main screen on the named tab, its list loaded with rows rows. */
	@SuppressWarnings("unchecked")
	<T extends ListFragment> T openTab(String tab, int rows) throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hdmain_tab", tab).commit();
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		T f = (T) main.getSupportFragmentManager().findFragmentById(R.id.content);
		// The wait needs the exact count, so a list that is still loading or holds extra rows
		// fails the test.
		waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == rows);
		return f;
	}

	static List<String> names(PlayQListFragment f) {
		List<String> ret = new ArrayList<>();
		for (int i = 0; i < f.getListAdapter().getCount(); i++)
			ret.add(f.getPlayQName(i));
		return ret;
	}

	/** Long-presses the row and chooses the entry titled choice (none: null); returns the entries. */
	static List<String> contextMenu(ListView lv, int row, String choice) {
		// getChildAt counts only the views on screen, hence the shift by the first visible
		// position.
		lv.showContextMenuForChild(lv.getChildAt(row - lv.getFirstVisiblePosition()));
		ShadowLooper.idleMainLooper();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> ret = new ArrayList<>();
		// The entries are read as text before any click, so the returned list is the menu as it
		// was shown.
		for (int k = 0; k < menu.getAdapter().getCount(); k++)
			ret.add(String.valueOf(menu.getAdapter().getItem(k)));
		if (choice != null)
			menu.performItemClick(null, ret.indexOf(choice), 0);
		// Idling after the click lets the chosen action run before the caller checks toasts,
		// dialogs or started screens.
		ShadowLooper.idleMainLooper();
		return ret;
	}

	/** New PlayQ from the tab's menu; returns the screen for its name, filled in and OK pressed. */
	private CreatePlayQActivity newPlayQ(PlayQListFragment f, String name) {
		// Selecting the item by its menu id, as a tap would, starts CreatePlayQActivity for a
		// result.
		f.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mi_new_playq));
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		CreatePlayQActivity c = Robolectric.buildActivity(CreatePlayQActivity.class, i).setup().get();
		((EditText) c.findViewById(R.id.playq_name)).setText(name);
		c.findViewById(R.id.playq_ok).performClick();
		// The screen finishes only when the name is accepted, and only then is its result passed
		// to MainActivity; a refused name leaves the screen open for the caller to check.
		if (c.isFinishing())
			shadowOf(main).receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		return c;
	}

	/** A music PlayQ "Road" holding the album Harbor (Paper Boats, Quiet Room). */
	private PlayQ road() throws Exception {
		PlayQ q = PlayQ.create("Road", PlayQ.Type.Music, 0, 0);
		q.addAlbum("Harbor");
		return q;
	}

	@Test
	public void createsAPlayQFromTheMenu() throws Exception {
		// With no PlayQ yet the tab has two rows, the Recently added queues for music and video.
		PlayQListFragment f = openTab("PlayQ", 2);
		CreatePlayQActivity c = newPlayQ(f, "Road");
		assertTrue(c.isFinishing());
		waitFor(() -> names(f).contains("Road"));
		assertEquals(PlayQ.Type.Music, f.getPlayQ(names(f).indexOf("Road")).getType());
		// A music PlayQ is stored as its name plus .mpq in the PlayQ folder.
		assertTrue(new File(PlayQ.getPlayQDir(), "Road.mpq").isFile());
		newPlayQ(f, "Trip");
		waitFor(() -> f.getListAdapter().getCount() == 4);
		// Leaving the app and coming back keeps the list as it is now.
		mainController.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		waitFor(() -> names(f).contains("Trip") && f.getListAdapter().getCount() == 4);
	}

	@Test
	public void aNameThatExistsIsRefused() throws Exception {
		road();
		// Road plus the two Recently added queues makes three rows.
		PlayQListFragment f = openTab("PlayQ", 3);
		CreatePlayQActivity c = newPlayQ(f, "Road");
		assertFalse(c.isFinishing());
		assertEquals("A PlayQ with this name exists already", ShadowToast.getTextOfLatestToast());
		// No renamed copy such as Road (0) is written either.
		assertFalse(new File(PlayQ.getPlayQDir(), "Road (0).mpq").exists());
	}

	@Test
	public void picksAnAlbumIntoAPlayQAndSavesIt() throws Exception {
		Uri road = PlayQ.create("Road", PlayQ.Type.Music, 0, 0).getUri();
		PlayQListFragment f = openTab("PlayQ", 3);
		contextMenu(f.getListView(), 0, "Pick items");
		assertEquals("Picking for Road", main.getTitle().toString());

		ListView tabs = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.tabs)).getListView();
		for (int k = 0; k < tabs.getAdapter().getCount(); k++)
			if ("Album".equals(((Cursor) tabs.getAdapter().getItem(k)).getString(1)))
				tabs.performItemClick(tabs.getChildAt(k), k, k);
		ShadowLooper.idleMainLooper();
		AlbumListFragment albums = (AlbumListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		waitFor(() -> albums.getListAdapter() != null && albums.getListAdapter().getCount() == 3);
		// Albums sort as First Light, Harbor, Tides, so Harbor is row 1; column 2 of an album row
		// holds its name.
		int harbor = 1;
		assertEquals("Harbor", ((Cursor) albums.getListAdapter().getItem(harbor)).getString(2));
		contextMenu(albums.getListView(), harbor, "Add to PlayQ");
		// The row's inlist view shows 1 once Harbor is in the PlayQ being picked.
		waitFor(() -> "1".equals(((TextView) albums.getListView().getChildAt(harbor).findViewById(R.id.inlist)).getText().toString()));
		// Not kept before it is saved.
		assertEquals(0, PlayQ.load(road).size());

		// OK on the main screen saves the picked items and ends picking mode.
		shadowOf(main).clickMenuItem(R.id.menu_ok);
		ShadowLooper.idleMainLooper();
		assertFalse(PlayQPicker.isPicking());
		assertEquals("PlayQ saved", ShadowToast.getTextOfLatestToast());
		assertEquals("[Album::Harbor]", PlayQ.load(road).getItemList().toString());
	}

	@Test
	public void opensAPlayQAndListsItsSongs() throws Exception {
		road();
		PlayQListFragment f = openTab("PlayQ", 3);
		f.getListView().performItemClick(f.getListView().getChildAt(0), 0, 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		// The click started a SingleFragmentActivity; built from that intent, it shows the PlayQ's
		// songs in the fragment tagged single.
		SingleFragmentActivity a = Robolectric.buildActivity(SingleFragmentActivity.class, open).setup().get();
		PlayQMediaFragment items = (PlayQMediaFragment) a.getSupportFragmentManager().findFragmentByTag("single");
		waitFor(() -> items.getListAdapter() != null && items.getListAdapter().getCount() == 2);
		assertEquals("PlayQ: Road", a.getTitle().toString());
		List<String> titles = new ArrayList<>();
		for (int k = 0; k < 2; k++)
			titles.add(((Cursor) items.getListAdapter().getItem(k)).getString(1));
		assertEquals(List.of("Paper Boats", "Quiet Room"), titles);
	}

	@Test
	public void resumeNeedsTheFullVersionThenPlaysFromWhereItStopped() throws Exception {
		road();
		PlayQListFragment f = openTab("PlayQ", 3);
		List<String> entries = contextMenu(f.getListView(), 0, "Resume");
		// The menu offers no Open entry, and without the full version Resume only shows a toast
		// and starts nothing.
		assertFalse(entries.contains("Open"));
		assertEquals("Resuming a PlayQ needs the full version", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		PurchaseManager.setFullPurchased(app, true);
		MusicPlaybackService service = Robolectric.buildService(MusicPlaybackService.class).create().get();
		// Binding to MusicPlaybackService now returns this instance, so the test can drive it and
		// read its state.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MusicPlaybackService.class), service.onBind(null));
		contextMenu(f.getListView(), 0, "Resume");
		Robolectric.buildActivity(MusicPlayActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("Paper Boats", service.getTrackName());
		// Playback moves on to the second song, Quiet Room, and is paused there at 500; the next
		// Resume must use that song and position.
		service.next();
		ShadowLooper.idleMainLooper();
		service.seek(500);
		ShadowLooper.idleMainLooper();
		service.pause();
		ShadowLooper.idleMainLooper();

		contextMenu(f.getListView(), 0, "Resume");
		Intent resume = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(music, "quiet_room.flac")), resume.getData());
		// The resume intent carries Quiet Room's file URI and 500 as its start point; -1 would
		// mean the extra is absent.
		assertEquals(500, resume.getLongExtra(MusicPlayActivity.EXTRA_START_AT, -1));
		Robolectric.buildActivity(MusicPlayActivity.class, resume).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("Quiet Room", service.getTrackName());
		assertTrue(service.isPlaying());
		// A position of at least 500 and below 1000 shows that playback went on from the saved
		// point rather than from the song's start; the failure message shows the actual position.
		assertTrue(String.valueOf(service.position()), service.position() >= 500 && service.position() < 1000);
	}

	@Test
	public void changesAPlayQsAttributes() throws Exception {
		road();
		PlayQListFragment f = openTab("PlayQ", 3);
		contextMenu(f.getListView(), 0, "Attributes");
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		ChangePlayQAttributeActivity c = Robolectric.buildActivity(ChangePlayQAttributeActivity.class, i).setup().get();
		// The name row is hidden when changing an existing PlayQ, so only its attributes can be
		// edited.
		assertEquals(View.GONE, c.findViewById(R.id.playq_name_row).getVisibility());
		((Spinner) c.findViewById(R.id.playq_order_scope)).setSelection(1);
		c.findViewById(R.id.playq_ok).performClick();
		shadowOf(main).receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		waitFor(() -> ((Cursor) f.getListAdapter().getItem(0)).getString(PlayQIndexModel.INDEX_DESC).contains("as a whole"));
		assertEquals("Road", names(f).get(0));
		assertEquals(1, f.getPlayQ(0).getOrderScope());
	}

	@Test
	public void exportsAPlayQToAPlaylistThenDeletesIt() throws Exception {
		road();
		PlayQListFragment f = openTab("PlayQ", 3);
		contextMenu(f.getListView(), 0, "Export to playlist");
		// After the export, the row's URI points into MediaStore's playlists instead of a .mpq
		// file, and that file is removed.
		waitFor(() -> f.getPlayQUri(0).toString().startsWith("content://media/external/audio/playlists/"));
		assertEquals("Exported to an Android playlist", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(PlayQ.getPlayQDir(), "Road.mpq").exists());
		PlayQ exported = f.getPlayQ(0);
		assertEquals(PlayQ.Type.AndroidCommon, exported.getType());
		assertEquals(2, exported.size());

		List<String> entries = contextMenu(f.getListView(), 0, "Delete");
		// An exported PlayQ is no longer offered for export.
		assertFalse(entries.contains("Export to playlist"));
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete is confirmed with the dialog's positive button, which leaves only the two
		// Recently added rows.
		waitFor(() -> f.getListAdapter().getCount() == 2);
		assertEquals("PlayQ deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(names(f).contains("Road"));
	}

	@Test
	public void listsAndroidPlaylistsAndTheRecentlyAddedQueues() throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Playlists.NAME, "Phone mix");
		// The playlist is inserted with a name only, so it has no items.
		app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
		PlayQListFragment f = openTab("PlayQ", 3);
		assertEquals(List.of("Phone mix", "Recently added (Music)", "Recently added (Video)"), names(f));
		List<String> types = new ArrayList<>();
		for (int k = 0; k < 3; k++)
			types.add(((Cursor) f.getListAdapter().getItem(k)).getString(PlayQIndexModel.INDEX_MODE)
					+ ": " + ((Cursor) f.getListAdapter().getItem(k)).getString(PlayQIndexModel.INDEX_DESC));
		// Android playlists are listed before the Recently added queues, which count the test
		// media's 4 audio and 2 video items.
		assertEquals(List.of("Android playlist: 0 items", "Audio: 4 items", "Video: 2 items"), types);
	}
}
