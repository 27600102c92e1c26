/*
 * Drives the 4x4 widget against a MusicPlaybackService running under Robolectric: the service is
 * created, registered as the binding target for its component, and the widget is created through
 * the shadow AppWidgetManager. The widget's five text fields are collected into a list and
 * compared at three points: before playback, during playback while unpaid, and after purchase and
 * a skip to the next track. At the end, a click on a widget button must start the service with the
 * play/pause action.
 */
package org.taltalix.romulus.meridian.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.taltalix.romulus.meridian.MusicPlaybackService;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.TestMedia;
import org.taltalix.romulus.meridian.chain.AllSongsMChain;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetProvider4x4Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<MusicPlaybackService> controller;

	/**
	 * The purchase flag is reset so later tests start unpaid, and the service is stopped before it
	 * is destroyed.
	 */
	@After
	public void tearDown() {
		PurchaseManager.setFullPurchased(app, false);
		controller.get().stop();
		controller.destroy();
	}

	private static List<String> texts(View widget) {
		List<String> ret = new ArrayList<>();
		for (int id : new int[] {R.id.title, R.id.artist, R.id.album, R.id.playlist, R.id.playlist_position}) {
			ret.add(((TextView) widget.findViewById(id)).getText().toString());
		}
		return ret;
	}

	@Test
	public void showsTheProNoticeUnpaidAndTheTrackOncePurchased() throws Exception {
		TestMedia.scanInto(new File(Environment.getExternalStorageDirectory(), "m"));
		controller = Robolectric.buildService(MusicPlaybackService.class).create();
		MusicPlaybackService service = controller.get();
		// Any bind to the service's component receives this instance's binder, so the widget
		// provider talks to the created service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlaybackService.class),
				service.onBind(null));
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(WidgetProvider4x4.class, R.layout.widget_4x4_control);
		// While unpaid, the title field shows the pro-only notice and the other four fields are
		// blank.
		List<String> notice = List.of(app.getString(R.string.widget_pro_only), "", "", "", "");
		assertEquals(notice, texts(shadowOf(manager).getViewFor(id)));

		AllSongsMChain all = AllSongsMChain.load();
		// launch only queues the intent; buildActivity with that intent and setup then runs the
		// activity and starts the first song.
		MusicPlayActivity.launch(app, all.getFrame(), all.getUriList().get(0));
		Robolectric.buildActivity(MusicPlayActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// Runs the widget updates posted to the main looper so that the views are current.
		ShadowLooper.idleMainLooper();
		assertEquals(notice, texts(shadowOf(manager).getViewFor(id)));

		PurchaseManager.setFullPurchased(app, true);
		service.next();
		ShadowLooper.idleMainLooper();
		View widget = shadowOf(manager).getViewFor(id);
		// After next from the first song, the position reads "2/4", the second of the four songs
		// in the all-songs chain.
		assertEquals(List.of("Morning Light", "Ana Lune", "First Light", "All songs", "2/4"), texts(widget));
		// Its buttons send the service's commands.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		// The loop above emptied the list of started services, so the intent read next comes from
		// this click.
		widget.findViewById(R.id.widget_play).performClick();
		Intent command = shadowOf(app).getNextStartedService();
		assertEquals(MusicPlaybackService.CMD_PLAY_PAUSE, command.getAction());
	}
}
