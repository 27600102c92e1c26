/*
 * Drives the album art search screen and the help browser under Robolectric. Before each test a
 * loopback HttpServer starts and serves a small green PNG, so picking an image downloads it
 * without reaching any outside site; after each test the server stops and the purchase flag is
 * reset. pickImage fakes a long-press on an image in the WebView and confirms the dialog. The
 * tests then check the result intent, the saved album art file, the toasts for rejected links, the
 * search URI built from words and language, back-key handling in WebBrowserActivity and its shared
 * progress timer.
 */
package org.taltalix.romulus.internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.junit.After;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

import org.taltalix.romulus.meridian.ID3EditActivityTest;
import org.taltalix.romulus.meridian.MainActivity;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.ArtWorkManager;
import org.taltalix.romulus.meridian.core.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class SearchAlbumArtActivityTest {
	/** Serves the test image at /art.png on the loopback, instead of an image site. */
	private HttpServer mServer;
	/**
	 * The bytes served at /art.png, read from the art_green.png test resource.
	 */
	private byte[] mImage;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void serve() throws Exception {
		mImage = Files.readAllBytes(new File(getClass().getResource("/art_green.png").getPath()).toPath());
		// Port 0 lets the system choose a free port, and url reads the chosen port back from the
		// server's address.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /art.png has a handler, so any other path, such as /missing.png, gets the server's
		// 404 reply.
		mServer.createContext("/art.png", ex -> {
			ex.sendResponseHeaders(200, mImage.length);
			OutputStream o = ex.getResponseBody();
			o.write(mImage);
			o.close();
		});
		mServer.start();
	}

	@After
	public void stop() {
		mServer.stop(0);
		// The purchase flag outlives the test, so clearing it here keeps a paid state from leaking
		// into the next test.
		PurchaseManager.setFullPurchased(app(), false);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	/** Long-presses an image of the page showing link, and confirms. */
	private static void pickImage(SearchAlbumArtActivity s, String link) {
		WebView wv = s.findViewById(R.id.webview);
		// The shadow's hit-test result makes the long-press handler see an image whose source is
		// link.
		shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, link));
		shadowOf(wv).getOnLongClickListener().onLongClick(wv);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Draining the main looper lets the work posted by the confirm button run before the
		// caller checks anything.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void albumListSearchSavesThePickedImageAsTheAlbumArt() throws Exception {
		// Scans the test media, then the full purchase and the "Album" tab preference make
		// MainActivity open on the album list.
		File dir = ID3EditActivityTest.scan();
		PurchaseManager.setFullPurchased(app(), true);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("hdmain_tab", "Album").commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Chooses the search album art item from the context menu of the list's first row.
		ID3EditActivityTest.contextMenu(ID3EditActivityTest.loadedList(a).getListView(), 0, R.id.mi_search_album_art, null);

		// The album and artist words are joined with + into q, and hl=en is added.
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals("http://www.google.com/m/search?site=images&q=First+Light+Ana+Lune&hl=en", search.getDataString());
		SearchAlbumArtActivity s = Robolectric.buildActivity(SearchAlbumArtActivity.class, search).setup().get();
		assertEquals(search.getDataString(), shadowOf((WebView) s.findViewById(R.id.webview)).getLastLoadedUrl());

		pickImage(s, url("/art.png"));
		// The download completes asynchronously, so waitFor polls until the activity is finishing
		// before the result is read.
		ID3EditActivityTest.waitFor(s::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The result intent carries the picked link as its data.
		assertEquals(url("/art.png"), shadowOf(s).getResultIntent().getDataString());
		assertTrue(ArtWorkManager.hasCustomizedArtwork("First Light", new File(dir, "music").getPath()));
		// The saved art is the picked image: 8x8, green.
		BufferedImage art = ImageIO.read(
				new File(Environment.getExternalStorageDirectory(), "AlbumArt/First Light.jpg"));
		assertEquals(8, art.getWidth());
		int rgb = art.getRGB(4, 4);
		// Pixel (4,4) has to be mostly green, with red and blue below 40 and green above 160; JPEG
		// is lossy, so exact values can shift. On failure the pixel is reported in hex.
		assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) < 40 && (rgb >> 8 & 0xff) > 160 && (rgb & 0xff) < 40);
		// The album list takes the result and reloads.
		shadowOf(a).receiveResult(search, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void requestJoinsTheWordsAndTheSearchLanguage() {
		// Runs of spaces and the ideographic space U+3000 each become one + separator, and the
		// leading space is dropped.
		assertEquals("http://www.google.com/m/search?site=images&q=Abbey+Road+The+Beatles&hl=en",
				SearchAlbumArtActivity.getRequestUri(" Abbey  Road", "The\u3000Beatles").toString());
		// pref_search_language sets hl, and an empty artist adds no words to q.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_search_language", "ja").commit();
		assertEquals("http://www.google.com/m/search?site=images&q=Tides&hl=ja",
				SearchAlbumArtActivity.getRequestUri("Tides", "").toString());
	}

	@Test
	public void aLinkThatIsNotWebOrNotAnImageLeavesTheSearchOpen() throws Exception {
		Intent i = new Intent(app(), SearchAlbumArtActivity.class).setData(Uri.parse("http://images.example/?q=Tides"))
				.putExtra("album_name", "Tides");
		SearchAlbumArtActivity s = Robolectric.buildActivity(SearchAlbumArtActivity.class, i).setup().get();
		// A link that is not http is refused at once with the illegal_art_link toast.
		pickImage(s, "data:image/png;base64,AAAA");
		assertEquals(app().getString(R.string.illegal_art_link), ShadowToast.getTextOfLatestToast());
		// The missing path fails only after the download returns, so the test waits for the
		// art_download_failed toast; neither refusal finishes the activity.
		pickImage(s, url("/missing.png"));
		ID3EditActivityTest.waitFor(() -> app().getString(R.string.art_download_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(s.isFinishing());
	}

	@Test
	public void helpOpensItsPageAndBackWalksThePagesThenCloses() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
		WebBrowserActivity w = Robolectric.buildActivity(WebBrowserActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		ShadowWebView web = shadowOf((WebView) w.findViewById(R.id.webview));
		assertEquals("http://help.example/player", web.getLastLoadedUrl());

		// With page history, back calls goBack once and keeps the activity open; without it, back
		// finishes the activity.
		web.setCanGoBack(true);
		w.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(w.isFinishing());
		web.setCanGoBack(false);
		w.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(w.isFinishing());
	}

	/** True when t takes no more tasks. */
	private static boolean cancelled(Timer t) {
		// Scheduling a no-op with zero delay probes the timer: a cancelled Timer throws
		// IllegalStateException, while a live one just runs the empty task.
		try {
			t.schedule(new TimerTask() {
				public void run() { }
			}, 0);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	@Test
	public void resourceLoadsShareOneProgressPollThatEndsWithThePage() {
		ActivityController<WebBrowserActivity> c = Robolectric.buildActivity(WebBrowserActivity.class,
				new Intent(app(), WebBrowserActivity.class).setData(Uri.parse("http://help.example/player"))).setup();
		WebBrowserActivity w = c.get();
		WebView wv = w.findViewById(R.id.webview);
		// Each resource load replaces mProgressTimer and cancels the previous one, so only one
		// poll runs; destroying the activity cancels the last one.
		w.onWebViewLoadResource(wv, "http://help.example/style.css");
		Timer first = w.mProgressTimer;
		w.onWebViewLoadResource(wv, "http://help.example/logo.png");
		assertTrue(cancelled(first));
		assertFalse(cancelled(w.mProgressTimer));
		c.destroy();
		assertTrue(cancelled(w.mProgressTimer));
	}
}
