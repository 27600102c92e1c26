/*
 * Each test starts from a scanned media folder and a freshly created service. Robolectric hands
 * that service's binder to any bindService for its component, so a now-playing screen built from a
 * recorded start intent drives this very instance. Play state is read from the service's getters
 * and from the broadcasts recorded on the application's shadow. Simulated time moves only when the
 * main looper is idled by a set amount; the cue timer and the media-key hold also depend on real
 * sleeps. Destroying the controller and calling startService again builds a new service, which is
 * how restoring the saved chain is tested.
 */
package org.taltalix.romulus.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.taltalix.romulus.meridian.chain.AllSongsMChain;
import org.taltalix.romulus.meridian.chain.Chain;
import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.chain.CueMChain;
import org.taltalix.romulus.meridian.core.browser.CueBrowser;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;
import org.taltalix.romulus.meridian.playq.PlayQ;

/**
 * The playback service as the app drives it: rows and cue sheets open the now-playing screen,
 * which binds the service and plays; media keys go through MediaButtonIntentReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlaybackServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private File music;
	/**
	 * Replaced on every startService call; tearDown stops and destroys whichever service the test
	 * ended with.
	 */
	private ServiceController<MusicPlaybackService> controller;
	private MusicPlaybackService service;

	@Before
	public void setUp() throws IOException {
		// The scanned songs are in the "music" folder under the returned root; cue sheets are
		// written into that folder too.
		music = new File(TestMedia.scanInto(new File(Environment.getExternalStorageDirectory(), "m")), "music");
		startService();
	}

	@After
	public void tearDown() {
		// Stopping before destroy ends playback while the service still exists.
		service.stop();
		controller.destroy();
	}

	/** Creates the service; binding (with flags 0, as ServiceBindAgent binds) reaches it. */
	private void startService() {
		controller = Robolectric.buildService(MusicPlaybackService.class).create();
		service = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlaybackService.class),
				service.onBind(null));
		// Idling runs work the new service posted during create, such as bringing back the saved
		// chain, so callers can check it at once.
		ShadowLooper.idleMainLooper();
	}

	/** Opens the now-playing screen the app started last (as a row click or CueBrowser does). */
	private void openStartedPlayer() {
		// getNextStartedActivity takes the oldest recorded start, which must be the player.
		// Building it is what makes it bind the service and begin playing.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MusicPlayActivity.class.getName(), open.getComponent().getClassName());
		Robolectric.buildActivity(MusicPlayActivity.class, open).setup();
		ShadowLooper.idleMainLooper();
	}

	/** Plays a folder chain of the first three songs (Evening Tide, Morning Light, Paper Boats). */
	private void playThreeSongs(int index) {
		// The frame is a folder chain named "m" that holds only the first three songs of the All
		// songs list, started at the given index.
		ArrayList<Uri> uris = new ArrayList<>(AllSongsMChain.load().getUriList().subList(0, 3));
		ChainFrame frame = new ChainFrame(Uri.fromParts(Chain.SCHEME_FOLDER, music.getPath(), null), "m", uris);
		MusicPlayActivity.launch(app, frame, uris.get(index));
		openStartedPlayer();
	}

	/** The "track" extra (and "status" of a play state) of each broadcast of the action so far. */
	private List<String> tracks(String action) {
		List<String> ret = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				// A play-state entry reads "track:status", where status is -1 if the extra is
				// missing. For example, "Morning Light:1" is recorded when that song starts
				// playing.
				ret.add(i.getStringExtra("track") + (PLAYSTATE.equals(action) ? ":" + i.getIntExtra("status", -1) : ""));
			}
		}
		return ret;
	}

	private static final String META = MusicPlaybackService.META_CHANGED;
	private static final String PLAYSTATE = MusicPlaybackService.PLAYSTATE_CHANGED;

	private void clearBroadcasts() {
		shadowOf(app).clearBroadcastIntents();
	}

	/** Presses and releases a media key; the receiver's command goes to the service. */
	private void press(int keyCode) {
		// Down and up are separate broadcasts, and each is followed by an idle so the receiver
		// handles it before the next one.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
			i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
			app.sendBroadcast(i);
			ShadowLooper.idleMainLooper();
		}
		Intent command;
		// The receiver's commands arrive as service starts, which Robolectric only records. Each
		// one that has an action is handed to the service through startCommand, and the queue is
		// drained until empty.
		while ((command = shadowOf(app).getNextStartedService()) != null) {
			if (command.getAction() != null) {
				controller.withIntent(command).startCommand(0, 1);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private static void idle(long ms) {
		// This advances the looper's clock by ms and runs every delayed message that falls due,
		// such as the end of a song.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void aRowOfAllSongsPlaysThroughTheService() throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hdmain_tab", "All songs").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListFragment list = null;
		// Polls for up to 100 rounds of 50 ms until the content fragment exists and has rows.
		for (int i = 0; i < 100 && (list == null || list.getListAdapter() == null || list.getListAdapter().isEmpty()); i++) {
			ShadowLooper.idleMainLooper();
			list = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
			Thread.sleep(50);
		}
		ListView lv = list.getListView();
		// populateItems lays out the rows so that getChildAt(1) returns a view to click.
		shadowOf(lv).populateItems();
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		// Broadcasts are cleared after the click but before the player opens, so the recorded ones
		// come only from starting playback.
		clearBroadcasts();
		openStartedPlayer();

		assertTrue(service.isPlaying());
		assertEquals("All songs", service.getChainName());
		assertEquals(1, service.getCurrentPosition());
		// Row 1 of the four-song All songs list is playing, and the whole list is the queue.
		assertEquals(4, service.getQueueSize());
		List<String> meta = tracks(META);
		assertEquals("Morning Light", meta.get(meta.size() - 1));
		assertTrue(tracks(PLAYSTATE).contains("Morning Light:1"));
		Notification n = shadowOf(service).getLastForegroundNotification();
		// The foreground notification's RemoteViews are applied to inflate a real view, from which
		// the track name is read.
		TextView name = n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notifbar_trackname);
		assertEquals("Morning Light", name.getText().toString());
	}

	@Test
	public void nextPrevAndTheEndOfTheChainWithoutRepeat() {
		playThreeSongs(0);
		clearBroadcasts();
		service.next();
		assertEquals(List.of("Morning Light"), tracks(META));
		assertTrue(service.isPlaying());
		service.prev();
		assertEquals("Evening Tide", service.getTrackName());
		service.next();
		service.next();
		assertEquals("Paper Boats", service.getTrackName());
		clearBroadcasts();
		// The last song runs out: nothing follows, playback stops on it.
		idle(2000);
		assertFalse(service.isPlaying());
		assertEquals("Paper Boats", service.getTrackName());
		// Status 0 marks the stop, and the empty META list shows that no next track was announced.
		assertTrue(tracks(PLAYSTATE).contains("Paper Boats:0"));
		assertFalse(tracks(MusicPlaybackService.PLAYBACK_COMPLETE).isEmpty());
		assertTrue(tracks(META).isEmpty());
	}

	@Test
	public void mediaKeysSendTheServiceCommands() {
		playThreeSongs(0);
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		// The same play/pause key pauses and then resumes.
		assertFalse(service.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(service.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Morning Light", service.getTrackName());
		assertTrue(service.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("Evening Tide", service.getTrackName());
		press(KeyEvent.KEYCODE_MEDIA_STOP);
		assertFalse(service.isPlaying());
		// Stop clears the position to -1 rather than keeping where playback was.
		assertEquals(-1, service.position());
	}

	@Test
	public void theSavedChainAndPositionComeBackWithANewService() {
		playThreeSongs(1);
		// 700 ms of play gives a non-zero position to restore.
		idle(700);
		service.pause();
		long at = service.position();
		controller.destroy();

		startService();
		assertEquals("m", service.getChainName());
		assertEquals(3, service.getQueueSize());
		assertEquals("Morning Light", service.getTrackName());
		// The new service starts paused at the saved position, and play resumes from exactly
		// there.
		assertEquals(at, service.position());
		service.play();
		assertTrue(service.isPlaying());
		assertEquals(at, service.position());
	}

	@Test
	public void aCueSheetPlaysItsTracksAsPlacesInItsFile() throws Exception {
		File cue = new File(music, "tide.cue");
		try (FileWriter w = new FileWriter(cue)) {
			// INDEX is minutes:seconds:frames. Ebb starts at 0 and Flow a little over a second
			// into the same file. The sheet-wide PERFORMER applies to Ebb, while Flow sets its
			// own.
			w.write("PERFORMER \"Ana Lune\"\nFILE \"evening_tide.mp3\" MP3\n"
					+ "  TRACK 01 AUDIO\n    TITLE \"Ebb\"\n    INDEX 01 00:00:00\n"
					+ "  TRACK 02 AUDIO\n    TITLE \"Flow\"\n    PERFORMER \"Ben Ocar\"\n    INDEX 01 00:01:50\n");
		}
		CueBrowser.startActivity(app, cue);
		openStartedPlayer();
		assertTrue(service.isPlaying());
		assertEquals(cue.getPath(), service.getChainName());
		assertEquals(2, service.getQueueSize());
		assertEquals("Ebb", service.getTrackName());
		assertEquals("Ana Lune", service.getArtistName());
		// The sheet has no album TITLE, and the test expects the FILE name to stand as the album.
		assertEquals("evening_tide.mp3", service.getAlbumName());

		// The file plays into Flow (at 1650 ms); the player's timer, on real time, moves the chain there.
		idle(1700);
		// The timer runs on real time, so the loop sleeps for up to 100 rounds of 50 ms until the
		// track changes.
		for (int i = 0; i < 100 && !"Flow".equals(service.getTrackName()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("Flow", service.getTrackName());
		assertEquals("Ben Ocar", service.getArtistName());
		assertEquals(1, service.getCurrentPosition());
		// Flow is a place inside the same file, so the current Uri is still evening_tide.mp3.
		assertEquals(Uri.fromFile(new File(music, "evening_tide.mp3")), service.getCurrentUri());
		// Paused in Flow, a new service comes back there and plays on.
		service.pause();
		long at = service.position();
		controller.destroy();
		startService();
		assertEquals("Flow", service.getTrackName());
		assertEquals(at, service.position());
		service.play();
		assertTrue(service.isPlaying());
		// Just into Flow: back to Ebb, at its start.
		service.prev();
		ShadowLooper.idleMainLooper();
		assertEquals("Ebb", service.getTrackName());
		// Because playback is only just into Flow, prev returns to Ebb at position 0 instead of
		// restarting Flow.
		assertEquals(0, service.position());
	}

	@Test
	public void audioFocusLossPausesAndItsReturnResumes() {
		playThreeSongs(0);
		AudioManager.OnAudioFocusChangeListener focus =
				shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// A loss that allows ducking keeps playback going, while a transient loss pauses it until
		// focus returns.
		assertTrue(service.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(service.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		// Paused by the user, a focus gain doesn't start it.
		service.pause();
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(service.isPlaying());
	}

	@Test
	public void repeatModesAndDeletedSongs() {
		playThreeSongs(2);
		// From Paper Boats, the last of the three, next wraps around to Evening Tide under
		// REPEAT_ALL.
		service.setRepeatMode(Chain.REPEAT_ALL);
		service.next();
		assertEquals("Evening Tide", service.getTrackName());
		service.setRepeatMode(Chain.REPEAT_CURRENT);
		// Under REPEAT_CURRENT, time enough for the song to end finds the same song playing again.
		idle(2500);
		assertEquals("Evening Tide", service.getTrackName());
		assertTrue(service.isPlaying());
		// A song deleted from the folder is skipped.
		service.setRepeatMode(Chain.REPEAT_NONE);
		assertTrue(new File(music, "morning_light.mp3").delete());
		// From Evening Tide, next skips the deleted Morning Light and lands on Paper Boats.
		service.next();
		assertEquals("Paper Boats", service.getTrackName());
		assertTrue(service.isPlaying());
	}

	/** Two FILEs: One in paper_boats; Two (at 1260 ms) and Three (at 1780 ms) in evening_tide. */
	private File twoFileCue() throws IOException {
		File cue = new File(music, "two.cue");
		java.nio.file.Files.writeString(cue.toPath(),
				"FILE \"paper_boats.mp3\" MP3\n  TRACK 01 AUDIO\n    TITLE \"One\"\n    INDEX 01 00:00:00\n"
				+ "FILE \"evening_tide.mp3\" MP3\n  TRACK 02 AUDIO\n    TITLE \"Two\"\n    INDEX 01 00:01:20\n"
				+ "  TRACK 03 AUDIO\n    TITLE \"Three\"\n    INDEX 01 00:01:60\n");
		return cue;
	}

	@Test
	public void aCueSheetOfTwoFilesKeepsEachTrackInItsOwnFile() throws Exception {
		File cue = twoFileCue();
		CueBrowser.startActivity(app, cue);
		openStartedPlayer();
		assertEquals("One", service.getTrackName());
		// One, the last track of its file, ends with that file, not at Two's time in the next one.
		org.taltalix.romulus.meridian.chain.CueMChain chain = org.taltalix.romulus.meridian.chain.CueMChain.load(app, cue);
		chain.moveToIndex(0);
		// -1 is the end position reported for a track that runs to the end of its file.
		assertEquals(-1, chain.currentTrackEndPosition());
		// A seek in evening_tide to before Two starts stays on Two, in that file.
		service.next();
		assertEquals("Two", service.getTrackName());
		// A seek to 500 ms in evening_tide falls before Two's INDEX, yet playback stays on Two and
		// in that file.
		service.seek(500);
		assertEquals("Two", service.getTrackName());
		assertEquals(Uri.fromFile(new File(music, "evening_tide.mp3")), service.getCurrentUri());
	}

	@Test
	public void aSavedCueChainWhoseSheetIsGoneComesBackWithNoTracks() throws Exception {
		File cue = twoFileCue();
		CueBrowser.startActivity(app, cue);
		openStartedPlayer();
		service.pause();
		controller.destroy();
		assertTrue(cue.delete());
		// The new service reads the saved cue chain, but the sheet is gone, so the queue is empty
		// and prev or next start nothing.
		startService();
		assertFalse(service.isPlaying());
		assertEquals(0, service.getQueueSize());
		assertEquals("", service.getTrackName());
		service.prev();
		service.next();
		assertFalse(service.isPlaying());
	}

	/** The player keeps the device's state rules; Evening Tide's data fails 100 ms in. */
	@Test
	public void aSongThatFailsIsSkippedForTheNextOne() {
		// The create listener applies to each player created after it is set. The service is
		// rebuilt so its player is made under the device's state rules.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
		controller.destroy();
		startService();
		// A 1000 ms song with an error scheduled 100 ms in. Idling 200 ms passes the error, and
		// the service moves on to Morning Light and keeps playing.
		MediaInfo broken = new MediaInfo(1000, 0);
		broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(music, "evening_tide.mp3").getPath()), broken);
		playThreeSongs(0);
		idle(200);
		assertEquals("Morning Light", service.getTrackName());
		assertTrue(service.isPlaying());
	}

	/** The receiver times a hold on the wall clock. */
	@Test
	public void aKeyHeldPastARepeatSendsNoTapOnRelease() throws InterruptedException {
		playThreeSongs(1);
		service.pause();
		// Two key-down events 1600 ms apart, with no key-up between them, reach the receiver as
		// one held key.
		for (int held : new int[] {0, 1600}) {
			Thread.sleep(held);
			Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
			i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
			app.sendBroadcast(i);
			ShadowLooper.idleMainLooper();
		}
		Thread.sleep(200);
		// One more repeat, then the release: the hold rewound, no previous track follows.
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("Morning Light", service.getTrackName());
	}

	@Test
	public void aSavedPlayQChainComesBackAfterItsPlayQIsDeleted() throws IOException {
		PlayQ q = PlayQ.create("Trip", PlayQ.Type.Music, 0, 0);
		ArrayList<Uri> uris = new ArrayList<>(AllSongsMChain.load().getUriList().subList(0, 3));
		// The chain's Uri uses the PlayQ scheme and points at the list, which is deleted before
		// the service restarts.
		MusicPlayActivity.launch(app, new ChainFrame(Uri.fromParts(Chain.SCHEME_PLAYQ, q.getUri().toString(), null), "Trip", uris), uris.get(1));
		openStartedPlayer();
		q.delete();
		controller.destroy();
		startService();
		assertEquals("Trip", service.getChainName());
		// The restored chain still has the PlayQ's name and current track even though the PlayQ
		// itself is gone.
		assertEquals("Morning Light", service.getTrackName());
	}

	@Test
	public void aSavedCueChainCutShortComesBackAsAllSongs() throws IOException {
		// The service is destroyed first so that the next one reads the file written below when it
		// is created.
		controller.destroy();
		File cue = new File(music, "tide.cue");
		try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "LastMChain6"))) {
			// The saved chain names CueMChain and a tide.cue that this test never writes. The new
			// service falls back to the four-song All songs chain.
			w.write(CueMChain.class.getName() + "\n" + cue.getPath() + "\n" + Uri.fromParts(Chain.SCHEME_CUE, cue.getPath(), null) + "\n1\n1\n");
		}
		startService();
		assertEquals("All songs", service.getChainName());
		assertEquals(4, service.getQueueSize());
	}

	@Test
	public void twoLargeFramesParceledKeepTheirOwnUris() {
		List<ArrayList<Uri>> lists = List.of(new ArrayList<>(), new ArrayList<>());
		List<Parcel> parcels = List.of(Parcel.obtain(), Parcel.obtain());
		for (int f = 0; f < 2; f++) {
			// Each frame gets its own 201 file Uris, distinguished by the frame number in the
			// name, and is written to its own parcel.
			for (int i = 0; i < 201; i++) {
				lists.get(f).add(Uri.fromFile(new File(music, f + "_" + i + ".mp3")));
			}
			new ChainFrame(Uri.fromParts(Chain.SCHEME_FOLDER, music.getPath(), null), "m", lists.get(f)).writeToParcel(parcels.get(f), 0);
		}
		for (int f = 0; f < 2; f++) {
			// Each parcel is rewound and read back separately, and must return exactly the list
			// written into it.
			parcels.get(f).setDataPosition(0);
			assertEquals(lists.get(f), ChainFrame.CREATOR.createFromParcel(parcels.get(f)).getContentUris());
		}
	}
}
