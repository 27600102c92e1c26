/*
 * Checks that the history screen lists played chains newest first and that a click resumes one.
 * Before each test TestMedia scans the test songs into an "m" folder on external storage. bind
 * creates a MusicPlaybackService and registers its binder, playStarted builds the now-playing
 * screen the app asked to open and checks the service is playing, and openHistory reaches
 * HistoryListActivity through MainActivity's History tab and waits for its rows to load. The tests
 * compare rows as "name / detail" and read the service's chain and track to see what resumed.
 */
package org.taltalix.romulus.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;
import org.taltalix.romulus.meridian.playq.PlayQ;

@RunWith(RobolectricTestRunner.class)
public class HistoryListActivityTest {
	/**
	 * The scanned root; song builds file URIs under its music folder.
	 */
	private File mDir;
	/**
	 * The service set up by bind; the tests read its playing state, chain name and track name.
	 */
	private MusicPlaybackService mService;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void scan() throws Exception {
		mDir = TestMedia.scanInto(new File(Environment.getExternalStorageDirectory(), "m"));
	}

	/** The playback service the now-playing screen binds to. Made, it keeps its first chain. */
	private void bind() {
		// Each test calls bind itself, and from then on any bindService to MusicPlaybackService
		// gets this service's binder.
		mService = Robolectric.buildService(MusicPlaybackService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), MusicPlaybackService.class), mService.onBind(null));
	}

	@After
	public void unpay() {
		// Clears the global purchase flag so a paid state does not carry into the next test.
		PurchaseManager.setFullPurchased(app(), false);
	}

	private Uri song(String name) {
		return Uri.fromFile(new File(mDir, "music/" + name));
	}

	/** Opens the now-playing screen the app asked for, which plays. */
	private void playStarted() {
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(MusicPlayActivity.class.getName(), open.getComponent().getClassName());
		// Setting up the activity binds it to the service and starts playback, and idling the
		// looper lets the posted work finish.
		Robolectric.buildActivity(MusicPlayActivity.class, open).setup();
		ShadowLooper.idleMainLooper();
		assertTrue(mService.isPlaying());
	}

	private PlayQ playQ(String name, String... songs) throws Exception {
		// A Music PlayQ holds local audio URIs in the order given and is saved before it is
		// returned; saving alone does not make it play.
		PlayQ q = PlayQ.create(name, PlayQ.Type.Music, 0, 0);
		for (String s : songs) {
			q.addLocalAudio(song(s));
		}
		q.save();
		return q;
	}

	/** The history screen as the main screen's History tab opens it, its rows read. */
	private static ListView openHistory() throws Exception {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling lets the main screen's startup work post before the tabs are read.
		ShadowLooper.idleMainLooper();
		ListView tabs = ((ListFragment) m.getSupportFragmentManager().findFragmentById(R.id.tabs)).getListView();
		// The main screen reopens the last tab; this history screen is opened by the click below.
		while (shadowOf(m).getNextStartedActivity() != null) {
		}
		// Clicks the tab row whose text is "History"; a tab list without that row leaves no
		// activity started, and the next assertion fails.
		for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
			View row = tabs.getAdapter().getView(i, null, tabs);
			if ("History".equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
				tabs.performItemClick(row, i, i);
			}
		}
		Intent next = shadowOf(m).getNextStartedActivity();
		assertEquals(HistoryListActivity.class.getName(), next.getComponent().getClassName());
		HistoryListActivity h = Robolectric.buildActivity(HistoryListActivity.class, next).setup().get();
		// The rows are read by an AsyncTask: one queued after it on the same serial executor ends after it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute().get(10, TimeUnit.SECONDS);
		// Once the queued task has ended, idling delivers the load's result to the list on the
		// main thread.
		ShadowLooper.idleMainLooper();
		// The list view is the first child of the content frame's first child.
		ViewGroup frame = (ViewGroup) ((ViewGroup) h.findViewById(android.R.id.content)).getChildAt(0);
		return (ListView) frame.getChildAt(0);
	}

	private static List<String> rows(ListView lv) {
		List<String> ret = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			// Each row reads as its text1 and text2 joined by " / ".
			ret.add(((TextView) v.findViewById(android.R.id.text1)).getText() + " / "
					+ ((TextView) v.findViewById(android.R.id.text2)).getText());
		}
		return ret;
	}

	@Test
	public void historyListsThePlayedPlayQsNewestFirstAndAClickResumes() throws Exception {
		bind();
		PurchaseManager.setFullPurchased(app(), true);
		// Alpha and then Beta are played, and Gamma is saved but never played, so history shows
		// Beta first and leaves Gamma out.
		playQ("Alpha", "morning_light.mp3", "evening_tide.mp3").resumePlay();
		playStarted();
		playQ("Beta", "paper_boats.mp3").resumePlay();
		playStarted();
		playQ("Gamma", "quiet_room.flac");

		ListView lv = openHistory();
		assertEquals(List.of("Beta / 0:00:00 - paper_boats.mp3", "Alpha / 0:00:00 - morning_light.mp3"), rows(lv));
		// Clicking row 1 resumes Alpha from its first song.
		lv.performItemClick(null, 1, 1);
		playStarted();
		assertEquals("Alpha", mService.getChainName());
		assertEquals("Morning Light", mService.getTrackName());
	}

	@Test
	public void aPlainChainComesFirstAndUnpaidResumeIsRefused() throws Exception {
		// Nothing has played yet, so the history is empty; bind comes afterwards.
		assertEquals(List.of(), rows(openHistory()));
		bind();

		PurchaseManager.setFullPurchased(app(), true);
		playQ("Alpha", "morning_light.mp3").resumePlay();
		playStarted();
		// Alpha is played while paid, and the flag is cleared before a plain folder chain named
		// "music" starts at its second URI.
		PurchaseManager.setFullPurchased(app(), false);
		ArrayList<Uri> uris = new ArrayList<>(List.of(song("paper_boats.mp3"), song("quiet_room.flac")));
		MusicPlayActivity.launch(app(), new ChainFrame(Uri.fromParts("folder", mDir.getPath(), null), "music", uris),
				uris.get(1));
		playStarted();

		ListView lv = openHistory();
		// The plain chain is the newest, so it comes first with the song it started on.
		assertEquals(List.of("music / 0:00:00 - quiet_room.flac", "Alpha / 0:00:00 - morning_light.mp3"), rows(lv));
		// Unpaid, the PlayQ row refuses; the plain chain plays again.
		ShadowToast.reset();
		// Unpaid, the PlayQ row shows the resume_needs_full_version toast and starts no activity.
		lv.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(app().getString(R.string.resume_needs_full_version), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The plain chain row resumes without a purchase and plays the song it was on.
		lv.performItemClick(null, 0, 0);
		playStarted();
		assertEquals("music", mService.getChainName());
		assertEquals("Quiet Room", mService.getTrackName());
	}
}
