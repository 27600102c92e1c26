/*
 * Robolectric tests of the media-list screens: the All songs and Folder tabs, the song and folder
 * context menus, the rating dialog and star threshold, ordering, filtering and swipe refresh. One
 * test builds the current-chain model directly from a playback service. Tests open a tab through
 * the Library helpers and act through menu items and dialog buttons. They idle the main looper
 * before reading rows, toasts, started intents or files, because dialog fragments and list reloads
 * complete on that looper.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.taltalix.romulus.meridian.CreatePlayQActivity;
import org.taltalix.romulus.meridian.ID3EditActivity;
import org.taltalix.romulus.meridian.MainActivity;
import org.taltalix.romulus.meridian.MusicPlaybackService;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.chain.UriListMChain;
import org.taltalix.romulus.meridian.fragment.medialist.model.AbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.CurrentMChainModel;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;
import org.taltalix.romulus.meridian.playq.PlayQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.taltalix.romulus.meridian.fragment.Library.*;

@RunWith(RobolectricTestRunner.class)
public class MediaListFragmentTest {
	/**
	 * Title order of the four test songs as the All songs tab lists them by default.
	 */
	private static final List<String> TITLES = List.of("Evening Tide", "Morning Light", "Paper Boats", "Quiet Room");

	/**
	 * Checks the target class first, so a wrong intent fails here and not later as a null chain
	 * frame.
	 */
	private static ChainFrame chain(Intent play) {
		assertEquals(MusicPlayActivity.class.getName(), play.getComponent().getClassName());
		return play.getParcelableExtra(MusicPlayActivity.EXTRA_CHAIN_FRAME);
	}

	/** Sets the rating in the rating dialog on screen and presses OK. */
	private static void rate(ListFragment f, String tag, int stars) {
		// The dialog fragment is committed asynchronously, so the looper is idled before the tag
		// lookup; idling after OK lets the resulting reload and toast run.
		ShadowLooper.idleMainLooper();
		DialogFragment d = (DialogFragment) f.getParentFragmentManager().findFragmentByTag(tag);
		((RatingBar) d.getView().findViewById(R.id.rating_stars)).setRating(stars);
		d.getView().findViewById(R.id.rating_OK).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void allSongsListsEverySongAndPlaysThemFromTheClickedOne() throws Exception {
		File media = media();
		ListFragment f = tab("All songs");
		assertEquals(TITLES, rows(f, "line1L"));
		// Row 2 in title order is Paper Boats.
		click(f, 2);
		Intent play = started();
		assertEquals(Uri.fromFile(new File(media, "music/paper_boats.mp3")), play.getData());
		ChainFrame chain = chain(play);
		// The all-songs chain is keyed by an "allsong" URI with an empty part and holds all four
		// songs.
		assertEquals(Uri.fromParts("allsong", "", null), chain.getChainUri());
		assertEquals(4, chain.getContentUris().size());
	}

	@Test
	public void songContextMenuPlaysSendsEditsRenamesAndDeletes() throws Exception {
		File media = media();
		File song = new File(media, "music/morning_light.mp3");
		ListFragment f = tab("All songs");
		AlertDialog menu = contextMenu(f, 1);
		// These are the nine items of a song row's menu, in order.
		assertEquals(List.of("Add to PlayQ", "Edit tag", "Edit with Ringdroid", "Rating", "Play only this", "Send",
				"Rename", "Details", "Delete"), items(menu));

		choose(menu, "Play only this");
		Intent play = started();
		assertEquals(Uri.fromFile(song), play.getData());
		// "Play only this" builds a one-song chain.
		assertEquals(List.of(Uri.fromFile(song)), chain(play).getContentUris());

		choose(contextMenu(f, 1), "Edit tag");
		assertEquals(ID3EditActivity.class.getName(), started().getComponent().getClassName());
		choose(contextMenu(f, 1), "Edit with Ringdroid");
		// Ringdroid editing starts the external editor activity by its full class name.
		assertEquals("com.ringdroid.RingdroidEditActivity", started().getComponent().getClassName());

		choose(contextMenu(f, 1), "Send");
		Intent send = started();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Send shares a media-store content URI under the external audio table, not the file URI.
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString()
				.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));

		choose(contextMenu(f, 1), "Details");
		androidx.appcompat.app.AlertDialog details = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Idled so the details text is filled in before it is read; it opens with the file name
		// line.
		ShadowLooper.idleMainLooper();
		assertTrue(((android.widget.TextView) details.findViewById(android.R.id.message)).getText().toString()
				.startsWith("- morning_light.mp3\n"));

		choose(contextMenu(f, 1), "Rename");
		androidx.appcompat.app.AlertDialog rename = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.input)).setText("dawn");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(song.exists());
		File renamed = new File(media, "music/dawn.mp3");
		assertTrue(renamed.exists());
		assertEquals(f.getString(R.string.rename_notify), ShadowToast.getTextOfLatestToast());

		// The renamed file is scanned anew; a refresh lists it.
		f.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mi_refresh));
		// The row is found by its uri column, so the check does not depend on where the renamed
		// song sorts.
		int pos = rows(loaded(f), "uri").indexOf(Uri.fromFile(renamed).toString());
		choose(contextMenu(f, pos), "Delete");
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(renamed.exists());
		assertEquals(3, loaded(f).getListAdapter().getCount());
	}

	@Test
	public void aRenameThatFailsKeepsTheSongsRowAndSaysNotRenamed() throws Exception {
		File media = media();
		File song = new File(media, "music/morning_light.mp3");
		ListFragment f = tab("All songs");
		choose(contextMenu(f, 1), "Rename");
		androidx.appcompat.app.AlertDialog rename = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.input)).setText("dawn");
		// Moved away before the rename is confirmed: there is nothing to rename.
		File moved = new File(media, "morning_light.mp3");
		// The file is moved after the dialog opened but before OK, so the rename finds nothing at
		// the old path.
		assertTrue(song.renameTo(moved));
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(media, "music/dawn.mp3").exists());
		assertNotEquals(f.getString(R.string.rename_notify), ShadowToast.getTextOfLatestToast());
		// The media-store row for the old path is still present: a failed rename leaves the
		// database as it was.
		android.database.Cursor c = f.getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, "_data=?", new String[] {song.getPath()}, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void theCurrentChainTypesEachFileBeyondItsFirst500() throws Exception {
		File media = media();
		// 501 URIs: 500 copies of one video, then a song at index 500, which is made the current
		// item, so the model has to reach past the first 500 entries.
		ArrayList<Uri> uris = new ArrayList<>(Collections.nCopies(500, Uri.fromFile(new File(media, "video/color_bars.mp4"))));
		uris.add(Uri.fromFile(new File(media, "music/paper_boats.mp3")));
		MusicPlaybackService s = Robolectric.buildService(MusicPlaybackService.class).create().get();
		s.setQueue(new UriListMChain(new ChainFrame(Uri.fromParts("list", "", null), "Long", uris), uris.get(500)));
		List<String> titles = new ArrayList<>();
		// initLoader is called directly on this thread, so its info list is ready without idling
		// any looper.
		for (AbsMediaModel.AbsMediaInfo info : new CurrentMChainModel(RuntimeEnvironment.getApplication(), s).initLoader().getInfoList())
			titles.add(info.getTitle());
		// The videos are not music: the song alone is listed.
		assertEquals(List.of("Paper Boats"), titles);
	}

	@Test
	public void songsAreAddedToANewOrAnExistingPlayQ() throws Exception {
		File media = media();
		// An existing queue is created first so the submenu lists it after "New PlayQ".
		PlayQ mine = PlayQ.create("Mine", PlayQ.Type.Music, 0, 0);
		ListFragment f = tab("All songs");
		// choose returns the dialog the picked item opens, here the PlayQ submenu.
		AlertDialog sub = (AlertDialog) choose(contextMenu(f, 0), "Add to PlayQ");
		assertEquals(List.of("New PlayQ", "Mine"), items(sub));
		choose(sub, "New PlayQ");
		assertEquals(CreatePlayQActivity.class.getName(), started().getComponent().getClassName());

		choose((AlertDialog) choose(contextMenu(f, 0), "Add to PlayQ"), "Mine");
		assertEquals(f.getString(R.string.added_to_playq), ShadowToast.getTextOfLatestToast());
		// Row 0, Evening Tide, lands at index 0 of the empty queue Mine.
		assertEquals(0, PlayQ.load(mine.getUri()).indexOf(Uri.fromFile(new File(media, "music/evening_tide.mp3"))));
	}

	@Test
	public void aFolderPlaysWithItsSubfoldersAndAFolderWithoutMusicSaysSo() throws Exception {
		File media = media();
		// An empty folder is made before the tab opens, so it appears as a row once Media is
		// entered.
		new File(media, "empty").mkdirs();
		ListFragment f = tab("Folder");
		AlertDialog menu = contextMenu(f, 0);
		// Folder rows offer only these two items.
		assertEquals(List.of("Play the folder and its subfolders", "Add to PlayQ"), items(menu));
		choose(menu, "Play the folder and its subfolders");
		Intent play = started();
		ChainFrame chain = chain(play);
		assertEquals("Media", chain.getChainName());
		// Depth first, by name; the videos are left out.
		assertEquals(List.of("evening_tide.mp3", "morning_light.mp3", "paper_boats.mp3", "quiet_room.flac"),
				chain.getContentUris().stream().map(Uri::getLastPathSegment).toList());
		// Playback starts on the first song of the depth-first list.
		assertEquals(chain.getContentUris().get(0), play.getData());

		click(f, 0);
		int empty = rows(loaded(f), "line1L").indexOf("empty");
		choose(contextMenu(f, empty), "Play the folder and its subfolders");
		// A folder with no music anywhere below it gives a toast and starts nothing.
		assertEquals(f.getString(R.string.no_music_in_dir), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ratingAndTheStarThresholdChooseTheSongsShown() throws Exception {
		media();
		ListFragment f = tab("All songs");
		// Row 3 in title order is Quiet Room, which is rated 4 stars through the SET_RATING
		// dialog.
		choose(contextMenu(f, 3), "Rating");
		rate(f, "SET_RATING", 4);
		assertEquals("4", rows(loaded(f), "rating").get(3));

		f.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mi_threshold));
		// The threshold dialog reuses the rating layout under the tag SET_RATING_THRESHOLD; the
		// toast ends with the chosen value and a full stop.
		rate(f, "SET_RATING_THRESHOLD", 3);
		assertEquals(f.getString(R.string.star_threshold_set_notify) + " 3.", ShadowToast.getTextOfLatestToast());
		// Unrated songs stay while they are to be shown.
		assertEquals(TITLES, rows(loaded(f), "line1L"));
		pref("pref_show_unrated_key", false);
		f.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mi_refresh));
		// With unrated songs hidden, only Quiet Room (4 stars, at least the threshold of 3) stays.
		assertEquals(List.of("Quiet Room"), rows(loaded(f), "line1L"));
		// A threshold of 5 is above Quiet Room's 4, so the refreshed list is empty.
		pref("pref_rating_threshold_key", 5);
		f.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mi_refresh));
		assertEquals(List.of(), rows(loaded(f), "line1L"));
	}

	@Test
	public void theStarThresholdDialogStillSetsItAfterTheScreenIsRecreated() throws Exception {
		media();
		// This preference picks the tab MainActivity opens on.
		pref("hdmain_tab", "All songs");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ListFragment f = loaded((ListFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.content));
		f.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mi_threshold));
		// The threshold dialog is shown before the recreate, so the rate call finds a dialog that
		// was restored by the fragment manager.
		ShadowLooper.idleMainLooper();
		c.recreate();
		rate(loaded((ListFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.content)), "SET_RATING_THRESHOLD", 3);
		assertEquals(c.get().getString(R.string.star_threshold_set_notify) + " 3.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void orderByRefreshFilterAndSwipeReloadTheList() throws Exception {
		File media = media();
		ListFragment f = tab("All songs");
		f.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mi_order));
		// "Album and track" order moves Evening Tide from first to last.
		choose(ShadowDialog.getLatestDialog(), "Album and track");
		assertEquals(List.of("Morning Light", "Paper Boats", "Quiet Room", "Evening Tide"), rows(loaded(f), "line1L"));

		EditText filter = f.getView().findViewById(R.id.filter);
		// Matching ignores case: "ROOM" finds Quiet Room. The filter is applied asynchronously, so
		// the count is polled.
		filter.setText("ROOM");
		waitFor(() -> f.getListAdapter().getCount() == 1);
		assertEquals(List.of("Quiet Room"), rows(f, "line1L"));
		filter.setText("");
		waitFor(() -> f.getListAdapter().getCount() == 4);
		assertEquals(4, f.getListAdapter().getCount());

		// A song gone from the media store leaves the list on a swipe.
		RuntimeEnvironment.getApplication().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				"_data=?", new String[] {new File(media, "music/paper_boats.mp3").getPath()});
		SwipeRefreshLayout swipe = f.getView().findViewById(R.id.swipe_container);
		// The refreshing state is set by hand as a swipe would set it, and the reload has to clear
		// it.
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
		assertEquals(List.of("Morning Light", "Quiet Room", "Evening Tide"), rows(loaded(f), "line1L"));
		assertFalse(swipe.isRefreshing());
	}
}
