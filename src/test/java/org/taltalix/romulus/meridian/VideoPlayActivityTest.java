package org.taltalix.romulus.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.database.MConfig;

/**
 * The video player over a chain of the two test mp4s (color_bars, then test_card): bookmarks,
 * the end of a video, the stored repeat and shuffle modes, and the open-URL dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
	private Uri mBars;
	private Uri mCard;
	private ChainFrame mFrame;

	@Before
	public void scan() throws Exception {
		File dir = TestMedia.scanInto(new File(Environment.getExternalStorageDirectory(), "media"));
		mBars = Uri.fromFile(new File(dir, "video/color_bars.mp4"));
		mCard = Uri.fromFile(new File(dir, "video/test_card.mp4"));
		List<Uri> uris = new ArrayList<>(List.of(mBars, mCard));
		mFrame = new ChainFrame(Uri.fromParts("gallery", "", null), "All videos", new ArrayList<>(uris));
	}

	/** Launches as the lists do and builds the activity from the intent it sent. */
	private ActivityController<VideoPlayActivity> play(Uri uri) {
		VideoPlayActivity.launch(mFrame, uri);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(VideoPlayActivity.class, i).setup();
	}

	private static VideoView view(ActivityController<VideoPlayActivity> c) {
		return c.get().findViewById(R.id.video);
	}

	private static int bookmark(Uri uri) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Video.Media.BOOKMARK},
				"_data=?", new String[] {uri.getPath()}, null);
		c.moveToFirst();
		int ret = c.getInt(0);
		c.close();
		return ret;
	}

	@Test
	public void leavingKeepsTheBookmarkAndTheNextStartResumesThere() {
		ActivityController<VideoPlayActivity> c = play(mBars);
		view(c).seekTo(700);
		c.pause().stop().destroy();
		assertEquals(700, bookmark(mBars));
		assertEquals(700, view(play(mBars)).getCurrentPosition());
		assertEquals(0, bookmark(mCard));
	}

	@Test
	public void theEndOfAVideoResetsItsBookmarkAndTheLastOneClosesThePlayer() {
		ActivityController<VideoPlayActivity> c = play(mBars);
		view(c).seekTo(900);
		shadowOf(view(c)).getOnCompletionListener().onCompletion(null);
		assertEquals(0, bookmark(mBars));
		assertEquals(mCard.toString(), shadowOf(view(c)).getVideoURIString());
		shadowOf(view(c)).getOnCompletionListener().onCompletion(null);
		assertTrue(c.get().isFinishing());
		// Nothing is left to bookmark on the way out.
		c.pause();
		assertEquals(0, bookmark(mCard));
	}

	@Test
	public void storedRepeatAndShuffleModesSteerNextAndPrev() {
		// No repeat: prev at the first wraps to the last.
		ActivityController<VideoPlayActivity> c = play(mBars);
		c.get().prev();
		assertEquals(mCard.toString(), shadowOf(view(c)).getVideoURIString());
		// Repeat all: next after the last starts over.
		MConfig.update("MConfig.RepeatModeVideo", 1);
		c = play(mCard);
		c.get().next();
		assertEquals(mBars.toString(), shadowOf(view(c)).getVideoURIString());
		// Repeat current: next replays it.
		MConfig.update("MConfig.RepeatModeVideo", 2);
		c = play(mCard);
		c.get().next();
		assertEquals(mCard.toString(), shadowOf(view(c)).getVideoURIString());
		// Shuffle keeps the current video first, so next gives the other one, then the end.
		MConfig.update("MConfig.RepeatModeVideo", 0);
		MConfig.update("MConfig.ShuffleModeVideo", 1);
		c = play(mCard);
		c.get().next();
		assertEquals(mBars.toString(), shadowOf(view(c)).getVideoURIString());
		c.get().next();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void aVideoOutsideItsChainAndAnEmptyChainNeitherCrashNextNorPrev() {
		// Repeat current, started on a video the chain doesn't hold: next and prev take its first.
		mFrame = new ChainFrame(mFrame.getChainUri(), "All videos", new ArrayList<>(List.of(mBars)));
		MConfig.update("MConfig.RepeatModeVideo", 2);
		ActivityController<VideoPlayActivity> c = play(mCard);
		c.get().next();
		assertEquals(mBars.toString(), shadowOf(view(c)).getVideoURIString());
		c = play(mCard);
		c.get().prev();
		assertEquals(mBars.toString(), shadowOf(view(c)).getVideoURIString());
		// A chain with nothing in it has nothing to move on to: the player closes.
		mFrame = new ChainFrame(mFrame.getChainUri(), "All videos", new ArrayList<>());
		MConfig.update("MConfig.RepeatModeVideo", 1);
		c = play(mBars);
		c.get().next();
		assertTrue(c.get().isFinishing());
		MConfig.update("MConfig.RepeatModeVideo", 0);
		c = play(mBars);
		c.get().prev();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void openUrlHandsTheTypedAddressToThePlayerAsItsOnlyVideo() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		for (String typed : new String[] {"", "rtsp://example.com/live"}) {
			a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open_url));
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			EditText input = d.findViewById(R.id.input);
			assertEquals("rtsp://", input.getText().toString());
			input.setText(typed);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			Intent i = shadowOf(a).getNextStartedActivity();
			// An empty field is not refused: the player gets an empty address.
			assertEquals(typed, i.getDataString());
			ChainFrame f = i.getParcelableExtra(VideoPlayActivity.EXTRA_FRAME);
			assertEquals("Play only this", f.getChainName());
			assertEquals(List.of(Uri.parse(typed)), f.getContentUris());
			ActivityController<VideoPlayActivity> c = Robolectric.buildActivity(VideoPlayActivity.class, i).setup();
			assertEquals(typed, shadowOf(view(c)).getVideoURIString());
			assertEquals(0, view(c).getCurrentPosition());
			c.pause().stop().destroy();
			assertFalse(a.isFinishing());
		}
	}
}
