/*
 * Robolectric tests of the now-playing screen. Each test scans the test music and builds a fresh
 * playback service, whose binder is registered as the answer to any bind to MusicPlaybackService.
 * It then opens the screen either through MusicPlayActivity.launch on the all-songs chain or
 * through the real All songs tab. Actions go through view clicks, RoboMenuItem options and
 * delivered activity results, with the main looper idled after each. Assertions read screen text,
 * the action bar's custom view, service state, toasts, started intents and files on disk. waitFor
 * polls for work done off the main thread, such as art loading and tag writes.
 */
package org.taltalix.romulus.meridian.musicactv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.romulus.internet.SearchAlbumArtActivity;
import org.taltalix.romulus.meridian.CreatePlayQActivity;
import org.taltalix.romulus.meridian.ID3EditActivity;
import org.taltalix.romulus.meridian.MainActivity;
import org.taltalix.romulus.meridian.MusicPlaybackService;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.RepeatingImageButton;
import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.TestMedia;
import org.taltalix.romulus.meridian.chain.AllSongsMChain;
import org.taltalix.romulus.meridian.chain.Chain;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.fragment.index.FetchAlbumListFragment;
import org.taltalix.romulus.meridian.fragment.medialist.AlbumMediaListFragment;
import org.taltalix.romulus.meridian.fragment.medialist.CurrentMChainFragment;
import org.taltalix.romulus.meridian.playq.PlayQ;

/**
 * The now-playing screen over the playback service, from a scanned folder (the test media: in
 * title order Evening Tide, Morning Light, Paper Boats, Quiet Room). The host doesn't bind
 * services, so each test hands the screen a service built here.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File music = new File(Environment.getExternalStorageDirectory(), "media/music");
	/**
	 * Set by startService(), which must run before show() so the screen's bind gets this instance.
	 */
	private MusicPlaybackService service;
	/**
	 * Kept so a test can send the open screen a new intent; set by show() together with screen.
	 */
	private ActivityController<MusicPlayActivity> controller;
	private MusicPlayActivity screen;

	/** Scans the test media (unless empty) and starts the service the screen binds to. */
	private void startService(boolean scan) throws Exception {
		if (scan) {
			// The parent of music is the media folder, so the whole test media set is scanned.
			TestMedia.scanInto(music.getParentFile());
		}
		service = Robolectric.buildService(MusicPlaybackService.class).create().get();
		// Registered before any screen exists; a bind made during setup receives this service's
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MusicPlaybackService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		PurchaseManager.setFullPurchased(app, false);
	}

	/** Opens the screen on one song of the all-songs chain, as the All songs list does. */
	private MusicPlayActivity play(String file) throws Exception {
		startService(true);
		// launch only records a started intent on the application; it is taken from there and
		// built into a live screen.
		MusicPlayActivity.launch(app, AllSongsMChain.load().getFrame(), Uri.fromFile(new File(music, file)));
		return show(shadowOf(app).getNextStartedActivity());
	}

	private MusicPlayActivity show(Intent intent) {
		// setup() runs create, start and resume; the idle afterwards lets the bind and the first
		// UI update post.
		controller = Robolectric.buildActivity(MusicPlayActivity.class, intent).setup();
		screen = controller.get();
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/** Runs the main looper until done holds; the art worker and AsyncTasks run on their own threads. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of about 10 ms, roughly 5 s. The sleep gives worker threads time before
		// the looper runs what they posted.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String barText(int id) {
		return ((TextView) screen.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
	}

	private int artColor() {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.mp_albumart)).getDrawable();
		// Returns 0 when no drawable is set yet, which callers use to mean no art.
		if (d == null) {
			return 0;
		}
		Bitmap b = d.getBitmap();
		// Reads the centre pixel and ORs in 0x030303, which sets the low two bits of each colour
		// channel; for example pure green 0xff00ff00 becomes 0xff03ff03, and red becomes
		// 0xffff0303.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) | 0x030303;
	}

	private Menu menu() {
		// A new menu is built on each call, so enabled states and titles follow the current
		// purchase state.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	private void select(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		ShadowLooper.idleMainLooper();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void songClickedInTheAllSongsTabShowsItsTagsTimeAndArt() throws Exception {
		startService(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListFragment tabs = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.tabs);
		// The tabs list is searched for the row whose text is "All songs", and that row is
		// clicked.
		for (int i = 0; i < tabs.getListAdapter().getCount(); i++) {
			View row = tabs.getListAdapter().getView(i, null, tabs.getListView());
			if ("All songs".equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
				tabs.getListView().performItemClick(row, i, i);
			}
		}
		// A one-element array lets the lambda hand back the list view it found.
		ListView[] list = new ListView[1];
		waitFor(() -> {
			list[0] = main.findViewById(R.id.content).findViewById(android.R.id.list);
			return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() == 4;
		});
		// Row 1 in title order is Morning Light.
		list[0].performItemClick(list[0].getAdapter().getView(1, null, list[0]), 1, list[0].getAdapter().getItemId(1));
		show(nextStarted());

		assertEquals("Morning Light", text(R.id.trackname));
		assertEquals("Ana Lune", text(R.id.artist));
		assertEquals("#1 - First Light", text(R.id.album));
		assertEquals("00:01", text(R.id.totaltime));
		assertEquals("All songs", barText(R.id.title));
		// Position 2 of 4 in the all-songs chain.
		assertEquals("2", barText(R.id.current));
		assertEquals("4", barText(R.id.total));
		assertTrue(service.isPlaying());
		// The red cover in the file's tag.
		waitFor(() -> artColor() == 0xffff0303);
	}

	@Test
	public void buttonsAndSeekBarDriveTheService() throws Exception {
		play("morning_light.mp3");
		click(R.id.play_pause);
		assertFalse(service.isPlaying());
		// Half way along the bar is half way through the song (1152 ms). Seeks come at most one
		// per 250 ms of the clock.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		SeekBar bar = screen.findViewById(android.R.id.progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		ShadowLooper.idleMainLooper();
		// 500 is half the bar, and half of 1152 ms is 576 ms.
		assertEquals(576, service.position());
		click(R.id.play_pause);
		assertTrue(service.isPlaying());

		click(R.id.next);
		assertEquals("Paper Boats", text(R.id.trackname));
		assertEquals("3", barText(R.id.current));
		click(R.id.prev);
		assertEquals("Morning Light", text(R.id.trackname));

		// Shuffle toggles between normal and none; repeat cycles all, current, none.
		click(R.id.shuffle);
		assertEquals(Chain.SHUFFLE_NORMAL, service.getShuffleMode());
		assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
		click(R.id.shuffle);
		assertEquals(Chain.SHUFFLE_NONE, service.getShuffleMode());
		click(R.id.repeat);
		assertEquals(Chain.REPEAT_ALL, service.getRepeatMode());
		click(R.id.repeat);
		assertEquals(Chain.REPEAT_CURRENT, service.getRepeatMode());
		click(R.id.repeat);
		assertEquals(Chain.REPEAT_NONE, service.getRepeatMode());

		// Holding next scans forward at 10x: 200 ms held passes the song's end (1152 ms).
		RepeatingImageButton next = screen.findViewById(R.id.next);
		next.setPressed(true);
		next.performLongClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		next.setPressed(false);
		long t = SystemClock.uptimeMillis();
		// The ACTION_UP ends the repeating press; by then the 10x scan has gone past the end and
		// the service is on the next song.
		next.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		ShadowLooper.idleMainLooper();
		assertEquals("Paper Boats", service.getTrackName());
	}

	@Test
	public void nextOnTheLastSongWithRepeatOffStopsThere() throws Exception {
		play("quiet_room.flac");
		assertEquals("4", barText(R.id.current));
		// Repeat is off by default, so next on the last song stops playback, keeps the song shown
		// and leaves the screen open.
		click(R.id.next);
		assertFalse(service.isPlaying());
		assertEquals("Quiet Room", text(R.id.trackname));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void ratingIsStoredInTheTagDatabaseAndTheFile() throws Exception {
		play("morning_light.mp3");
		select(R.id.music_menu_rating);
		// The rating dialog is a fragment tagged SET_RATING; 4 stars are set and OK is pressed.
		DialogFragment df = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("SET_RATING");
		((RatingBar) df.getDialog().findViewById(R.id.rating_stars)).setRating(4);
		df.getDialog().findViewById(R.id.rating_OK).performClick();
		ShadowLooper.idleMainLooper();

		String path = new File(music, "morning_light.mp3").getPath();
		assertEquals(4f, ((RatingBar) screen.findViewById(R.id.rating)).getRating(), 0);
		assertEquals(4, service.getRating());
		// The rating is read back from the tag database by path.
		assertEquals(4, AudioTagManager.getSingleTag_openDB(app, path).getRating());
		// ID3 keeps it as a POPM value: 196 for four stars.
		waitFor(() -> {
			try {
				return "196".equals(AudioFileIO.read(new File(path)).getTag().getFirst(FieldKey.RATING));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void lyricsFollowTheLrcBesideTheFile() throws Exception {
		music.mkdirs();
		// The lines are written out of time order, and [offset:100] shifts each one 100 ms
		// earlier, so the line at 0:00.00 has to show first.
		Files.write(new File(music, "morning_light.lrc").toPath(),
				"[offset:100]\n[00:00.70]Second line\n[00:00.00]First line\n".getBytes(StandardCharsets.UTF_8));
		play("morning_light.mp3");
		waitFor(() -> "First line".equals(text(R.id.lrc)));
		// The offset brings the second line in at 600 ms.
		ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS);
		waitFor(() -> "Second line".equals(text(R.id.lrc)));

		// A song with no .lrc shows none.
		click(R.id.next);
		waitFor(() -> text(R.id.lrc).isEmpty());
	}

	@Test
	public void sleepTimerIsProOnlyAndSaysWhenPlaybackStops() throws Exception {
		play("morning_light.mp3");
		// Without the purchase the timer item is disabled and its title says it is a Pro feature.
		MenuItem timer = menu().findItem(R.id.music_menu_stop_timer);
		assertFalse(timer.isEnabled());
		assertEquals("Sleep timer(Pro feature)", timer.getTitle().toString());

		PurchaseManager.setFullPurchased(app, true);
		assertTrue(menu().findItem(R.id.music_menu_stop_timer).isEnabled());
		select(R.id.music_menu_stop_timer);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		// One hour ahead at minute resolution, wrapping 23 to 0. At 10:15:20, picking 11:15 leaves
		// 3600 − 20 = 3580 s, which is 59 min 40 s.
		d.updateTime((c.get(Calendar.HOUR_OF_DAY) + 1) % 24, c.get(Calendar.MINUTE));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The screen reads the clock a moment after the test did: the same second or the next.
		long delay = 3600 - c.get(Calendar.SECOND);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.equals(app.getString(R.string.timer_set_message, delay / 60, delay % 60))
				|| toast.equals(app.getString(R.string.timer_set_message, (delay - 1) / 60, (delay - 1) % 60)));
	}

	@Test
	public void equalizerOpensWithTheBandsOfThePlayingMusic() throws Exception {
		play("morning_light.mp3");
		select(R.id.music_menu_equalizer);
		// The equalizer started from the menu opens with its presets and at least one band row,
		// and without the message view.
		EqualizerActivity eq = Robolectric.buildActivity(EqualizerActivity.class, nextStarted()).setup().get();
		assertEquals(View.GONE, eq.findViewById(R.id.eq_message).getVisibility());
		assertEquals(View.VISIBLE, eq.findViewById(R.id.eq_presets).getVisibility());
		assertTrue(((android.view.ViewGroup) eq.findViewById(R.id.eq_bands)).getChildCount() > 0);
	}

	@Test
	public void deleteAsksThenRemovesTheFileAndMovesOn() throws Exception {
		play("morning_light.mp3");
		select(R.id.music_menu_delete);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming removes the file and moves playback on to the next song, which keeps playing.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(music, "morning_light.mp3").exists());
		assertEquals("Paper Boats", text(R.id.trackname));
		assertTrue(service.isPlaying());
	}

	@Test
	public void editTagOpensTheTagEditorWithTheFile() throws Exception {
		play("paper_boats.mp3");
		select(R.id.music_menu_edit_tag);
		// The tag editor is started for a result, and receiveResult delivers RESULT_OK back to the
		// screen.
		ShadowActivity.IntentForResult i = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ID3EditActivity.class.getName(), i.intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(music, "paper_boats.mp3")), i.intent.getData());
		// Back from the editor, the song is shown again.
		shadowOf(screen).receiveResult(i.intent, Activity.RESULT_OK, null);
		assertEquals("Paper Boats", text(R.id.trackname));
	}

	@Test
	public void addToPlayQMakesANewQueueOrAddsToAnExistingOne() throws Exception {
		play("morning_light.mp3");
		// Menu id 701 starts CreatePlayQActivity, as asserted.
		select(701);
		Intent create = nextStarted();
		assertEquals(CreatePlayQActivity.class.getName(), create.getComponent().getClassName());
		PlayQ q = PlayQ.create("Fav", PlayQ.Type.Music, 0, 0);
		// The result carries the new queue's URI, and the screen adds the current song, Morning
		// Light, to it.
		shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(q.getUri()));
		assertEquals("Added to the PlayQ.", ShadowToast.getTextOfLatestToast());

		// The queue is now in the submenu (after "New PlayQ"), at its order 0.
		click(R.id.next);
		// After next, the submenu's item 1 is Fav, and picking it appends the now-current Paper
		// Boats after Morning Light.
		MenuItem fav = menu().findItem(R.id.music_menu_add_to_playq).getSubMenu().getItem(1);
		assertEquals("Fav", fav.getTitle().toString());
		screen.onOptionsItemSelected(fav);
		assertEquals(java.util.List.of(Uri.fromFile(new File(music, "morning_light.mp3")),
				Uri.fromFile(new File(music, "paper_boats.mp3"))), PlayQ.load(q.getUri()).getWholeUriList());
	}

	@Test
	public void albumArtSearchIsProOnlyAndPickedArtIsSavedForTheAlbum() throws Exception {
		play("evening_tide.mp3");
		assertFalse(menu().findItem(R.id.mi_search_album_art).isEnabled());
		PurchaseManager.setFullPurchased(app, true);
		assertTrue(menu().findItem(R.id.mi_search_album_art).isEnabled());
		select(R.id.mi_search_album_art);
		Intent search = nextStarted();
		assertEquals(SearchAlbumArtActivity.class.getName(), search.getComponent().getClassName());
		// The search receives the album name and the song's folder as extras.
		assertEquals("Tides", search.getStringExtra("album_name"));
		assertEquals(music.getPath(), search.getStringExtra("parent_path"));

		// No art in the tag: the placeholder, then the picked picture.
		waitFor(() -> artColor() != 0);
		assertNotEquals(0xff03ff03, artColor());
		select(R.id.mi_pick_album_art);
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// From the user's pictures, not the system's own.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		File png = new File(Environment.getExternalStorageDirectory(), "green.png");
		// An 8×8 green PNG is returned as the pick result. The art is saved as AlbumArt/Tides.jpg
		// and the centre pixel turns green.
		Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		green.eraseColor(0xff00ff00);
		try (FileOutputStream out = new FileOutputStream(png)) {
			green.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "AlbumArt/Tides.jpg").exists());
		waitFor(() -> artColor() == 0xff03ff03);
	}

	@Test
	public void titleAndTagTapsOpenTheirListsAndUpTheLibrary() throws Exception {
		play("evening_tide.mp3");
		// Tapping the action bar title opens the current chain in a SingleFragmentActivity.
		screen.getSupportActionBar().getCustomView().performClick();
		SingleFragmentActivity chain = Robolectric.buildActivity(SingleFragmentActivity.class, nextStarted()).setup().get();
		Fragment f = chain.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(f instanceof CurrentMChainFragment);

		// The artist, album and composer views each start a SingleFragmentActivity, passing the
		// fragment class and the tag value in the intent extras.
		click(R.id.artist);
		Intent artist = nextStarted();
		assertEquals(FetchAlbumListFragment.class.getName(), artist.getStringExtra("SingleFragmentActivity.fragment"));
		assertEquals("Ana Lune", artist.getBundleExtra("SingleFragmentActivity.args").getString(MediaStore.Audio.Media.ARTIST));
		click(R.id.album);
		Intent album = nextStarted();
		assertEquals(AlbumMediaListFragment.class.getName(), album.getStringExtra("SingleFragmentActivity.fragment"));
		assertEquals("Tides", album.getBundleExtra("SingleFragmentActivity.args").getString(MediaStore.Audio.Media.ALBUM));
		click(R.id.composer);
		assertEquals("Ben Ocar", nextStarted().getBundleExtra("SingleFragmentActivity.args")
				.getString(MediaStore.Audio.Media.COMPOSER));

		// Home starts MainActivity and finishes this screen.
		select(android.R.id.home);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void gesturesRunTheCommandsTheirSettingsName() throws Exception {
		play("morning_light.mp3");
		// Setting the left gesture to "3" makes a left fling run Next, as the toast shows.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_gesture_setting_music_left_key", "3").commit();
		flingLeft();
		assertEquals("Paper Boats", service.getTrackName());
		assertEquals("Next", ShadowToast.getTextOfLatestToast());

		// Gestures turned off: a fling does nothing.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("pref_use_gestures_music_key", false).commit();
		flingLeft();
		assertEquals("Paper Boats", service.getTrackName());
	}

	private void flingLeft() {
		View g = screen.findViewById(R.id.gesture);
		long t = SystemClock.uptimeMillis();
		// From x 300 to x 50 on one row within 40 ms: a fast left fling across 250 px.
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 100, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void adBlockShowsUnpaidAndGoesOnPurchase() throws Exception {
		play("morning_light.mp3");
		// Unpaid, the ad and more-apps blocks are shown; after the purchase flag changes and the
		// looper idles, the ad block is gone.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sais_ads).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.moreapps).getVisibility());
		PurchaseManager.setFullPurchased(app, true);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, screen.findViewById(R.id.sais_ads).getVisibility());
	}

	@Test
	public void withNothingToPlayTheScreenOpensTheLibraryAndCloses() throws Exception {
		startService(false);
		// With nothing scanned and no data in the intent, the screen hands over to MainActivity
		// and finishes.
		show(new Intent(app, MusicPlayActivity.class));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void notificationTapWhileShownReopensTheScreenOnTheSong() throws Exception {
		play("paper_boats.mp3");
		// A new intent while the screen is shown makes it finish and start itself again; the
		// restarted screen shows the same song, still playing.
		controller.newIntent(new Intent(app, MusicPlayActivity.class));
		assertTrue(screen.isFinishing());
		show(nextStarted());
		assertEquals("Paper Boats", text(R.id.trackname));
		assertTrue(service.isPlaying());
	}
}
