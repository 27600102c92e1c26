/*
 * Drives the tag editor end to end under Robolectric. A scanned media folder supplies the songs,
 * and the editor is opened either from the main list's context menu or through Utils.editTag.
 * Fields are typed and saved, and the results are checked by reading the file back with
 * jaudiotagger and querying the media store. Loaders and save tasks run off the main thread, so
 * every step that depends on them goes through waitFor, which alternates idling the main looper
 * with real sleeps. The public static helpers (waitFor, contextMenu, loadedList, scan) are also
 * called from other test classes in this package.
 */
package org.taltalix.romulus.meridian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.taltalix.romulus.meridian.core.Utils;

import tw.norlara.meridian.tagger.core.MultipleTagEditFragment;

/**
 * Each test gets a fresh Robolectric application, so the stored preferences, started intents and
 * toasts it checks are its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ID3EditActivityTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until cond holds, at most about 10 s (loaders and tasks run on background threads). */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// The condition is tested before every idle, so one that already holds skips the loop
		// entirely: one idle, no sleep. The 500 rounds of 20 ms sleeps make up the roughly 10 s
		// limit.
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// This last idle runs callbacks posted during the final sleep. The assert then fails the
		// test instead of returning, so a caller never continues past a condition that did not
		// come true.
		ShadowLooper.idleMainLooper();
		assertTrue(cond.getAsBoolean());
	}

	/** Lays the list out, long-presses row position and picks the context menu item with itemId or title. */
	public static void contextMenu(ListView lv, int position, int itemId, CharSequence title) {
		// A ListView creates its row views only during layout, so without measure and layout
		// getChildAt would return null. The position is used as a child index, which matches the
		// adapter position only while the list is scrolled to the top.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(position)));
		// The context menu appears as an AlertDialog whose adapter items are MenuItem objects. A
		// row matches on either its id or its title, so a caller may pass 0 as the id and rely on
		// the title, as editsASongFromTheListsContextMenu does with cmenu_edit_tag.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			MenuItem mi = (MenuItem) menu.getAdapter().getItem(i);
			if (mi.getItemId() == itemId || mi.getTitle().equals(title)) {
				menu.performItemClick(null, i, i);
				// Idling lets the item's handler run, for example starting the editor, before the
				// caller looks for the started intent.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Reached only when no row matched either the id or the title.
		throw new AssertionError("no menu item " + title);
	}

	/** The content pane's list once its rows are loaded. */
	public static ListFragment loadedList(MainActivity a) throws InterruptedException {
		ListFragment f = (ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.content);
		// An adapter can be set before its rows arrive, so the row count and the list's visibility
		// are also checked before the fragment is handed back.
		waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() > 0
				&& f.getListView().getVisibility() == View.VISIBLE);
		return f;
	}

	public static File scan() throws Exception {
		return TestMedia.scanInto(new File(Environment.getExternalStorageDirectory(), "m"));
	}

	private static ID3EditActivity openEditor(Intent edit) throws InterruptedException {
		ID3EditActivity e = Robolectric.buildActivity(ID3EditActivity.class, edit).setup().get();
		// The filename field is filled only once the editor has read the file, so a non-empty
		// filename marks the editor as loaded.
		waitFor(() -> text(e, R.id.filename).length() > 0);
		return e;
	}

	/** green_field.m4a (title "Green Field", cover art art_green.png) beside the scanned music. */
	private static File m4a() throws Exception {
		File m4a = new File(scan(), "music/green_field.m4a");
		// The copy runs after scan(), so the m4a lies on disk in the same music folder as the
		// scanned songs.
		Files.copy(ID3EditActivityTest.class.getResourceAsStream("/green_field.m4a"), m4a.toPath());
		return m4a;
	}

	/** The editor for several files, hosted as a caller would: the tag editor's layout, the paths in the intent. */
	private static ActivityController<AppCompatActivity> openMultiple(String... paths) throws InterruptedException {
		// The paths go into the host's intent under EXTRA_MULTIPLE before the fragment is added,
		// so they are already there when the fragment starts.
		ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class,
				new Intent().putExtra(MultipleTagEditFragment.EXTRA_MULTIPLE, paths)).setup();
		c.get().setContentView(R.layout.tag_edit);
		// commitNow attaches the fragment synchronously, so its views exist before waitFor begins
		// polling. The "multiple" tag is how multiple() finds it again.
		c.get().getSupportFragmentManager().beginTransaction().add(new MultipleTagEditFragment(), "multiple").commitNow();
		waitFor(() -> text(c.get(), R.id.filename).length() > 0);
		return c;
	}

	private static MultipleTagEditFragment multiple(ActivityController<AppCompatActivity> c) {
		return (MultipleTagEditFragment) c.get().getSupportFragmentManager().findFragmentByTag("multiple");
	}

	/** Saves in the editor for several files and answers the notice it shows. */
	private static String saveMultiple(ActivityController<AppCompatActivity> c) throws InterruptedException {
		// Clearing the toasts first stops a toast from an earlier save from ending the wait early.
		// The returned text is whatever notice the save showed, error or otherwise.
		ShadowToast.reset();
		// The view argument is passed as null; the save is invoked directly rather than through a
		// button.
		multiple(c).save(null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only setText is called, with no key events, so any check the editor runs on text changes
	 * fires from setText alone.
	 */
	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static String dbTitle(String path) {
		// Looks up the media store row whose _data column is the file path and joins its title and
		// artist with " / ". The callers use this to confirm that a save also updates the media
		// store entry.
		Cursor c = app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "title", "artist" }, "_data=?", new String[] { path }, null);
		c.moveToFirst();
		String ret = c.getString(0) + " / " + c.getString(1);
		c.close();
		return ret;
	}

	@Test
	public void editsASongFromTheListsContextMenu() throws Exception {
		scan();
		MusicPlaybackService s = Robolectric.buildService(MusicPlaybackService.class).create().get();
		// Robolectric hands this binder to any bindService call for the component, so the
		// activities talk to this very service instance.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MusicPlaybackService.class), s.onBind(null));
		// The stored tab name makes the main screen open on the "All songs" list, so the content
		// rows are individual songs.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("hdmain_tab", "All songs").commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListFragment list = loadedList(main.get());

		contextMenu(list.getListView(), 0, 0, app().getString(R.string.cmenu_edit_tag));
		// Choosing the edit item starts the editor with the song's file Uri as its data. The path
		// taken from it is used both to build the editor and to check the file afterwards.
		Intent edit = shadowOf(main.get()).getNextStartedActivity();
		String path = edit.getData().getPath();
		ID3EditActivity e = openEditor(edit);
		assertEquals(new File(path).getName(), text(e, R.id.filename));
		assertEquals("Evening Tide", text(e, R.id.title));
		assertEquals("Ana Lune", text(e, R.id.artist));
		assertEquals("Ben Ocar", text(e, R.id.composer));
		// Save starts disabled because nothing has been changed yet.
		assertTrue(!e.findViewById(R.id.save).isEnabled());

		type(e, R.id.title, "Dawn Song");
		type(e, R.id.artist, "Cleo Vane");
		e.findViewById(R.id.save).performClick();
		waitFor(e::isFinishing);
		// A successful save ends the editor with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());

		Tag tag = AudioFileIO.read(new File(path)).getTag();
		assertEquals("Dawn Song", tag.getFirst(FieldKey.TITLE));
		assertEquals("Cleo Vane", tag.getFirst(FieldKey.ARTIST));
		// The album was never touched in the editor, so it must come back unchanged after the
		// rewrite.
		assertEquals("Tides", tag.getFirst(FieldKey.ALBUM));
		assertEquals("Dawn Song / Cleo Vane", dbTitle(path));

		// Back on the list, it reloads and shows the new title.
		main.pause().stop().restart().start().resume();
		ListFragment back = loadedList(main.get());
		// All three text lines of every row are joined with ';', so the new title is found
		// whichever line shows it. The joined string doubles as the failure message.
		String rows = "";
		for (int i = 0; i < back.getListAdapter().getCount(); i++) {
			View row = back.getListAdapter().getView(i, null, back.getListView());
			for (int id : new int[] { R.id.line1L, R.id.line2L, R.id.line3L }) {
				rows += ((TextView) row.findViewById(id)).getText() + ";";
			}
		}
		assertTrue(rows, rows.contains("Dawn Song;"));
	}

	@Test
	public void emptyTitleIsRemovedFileNameFillsTheTitleAndPickedArtIsSaved() throws Exception {
		File song = new File(scan(), "music/evening_tide.mp3");
		// editTag starts the editor through the application, so the intent is taken from the
		// application's shadow rather than from an activity.
		Utils.editTag(app(), song);
		ID3EditActivity e = openEditor(shadowOf(app()).getNextStartedActivity());

		// The button fills the title with the file name minus its extension, for example
		// evening_tide.mp3 gives "evening_tide".
		e.findViewById(R.id.use_filename).performClick();
		assertEquals("evening_tide", text(e, R.id.title));
		type(e, R.id.title, "");

		// Tapping the art picks an image; the picked one goes into the tag on save.
		File png = new File(song.getParent(), "cover.png");
		Files.copy(getClass().getResourceAsStream("/art_green.png"), png.toPath());
		e.findViewById(R.id.art).performClick();
		ShadowLooper.idleMainLooper();
		// The picker is only recorded, not run. receiveResult delivers the PNG's file Uri as
		// though the user had chosen it, and art_info then begins with the image's MIME type.
		Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertTrue(text(e, R.id.art_info), text(e, R.id.art_info).startsWith("image/png"));

		e.findViewById(R.id.save).performClick();
		waitFor(e::isFinishing);
		Tag tag = AudioFileIO.read(song).getTag();
		assertEquals("", tag.getFirst(FieldKey.TITLE));
		assertEquals("Ana Lune", tag.getFirst(FieldKey.ARTIST));
		// Byte-for-byte equality shows that the picked image is stored as-is, not re-encoded. The
		// artist assertion shows that the untouched fields survive the save.
		assertArrayEquals(Files.readAllBytes(png.toPath()), tag.getFirstArtwork().getBinaryData());
	}

	@Test
	public void anM4asCoverArtIsKeptAsItsImageOnSave() throws Exception {
		File m4a = m4a();
		Utils.editTag(app(), m4a);
		ID3EditActivity e = openEditor(shadowOf(app()).getNextStartedActivity());
		assertEquals("Green Field", text(e, R.id.title));
		type(e, R.id.title, "Green Song");
		e.findViewById(R.id.save).performClick();
		waitFor(e::isFinishing);
		Tag tag = AudioFileIO.read(m4a).getTag();
		assertEquals("Green Song", tag.getFirst(FieldKey.TITLE));
		// The m4a's existing art is compared with the PNG resource it was built from, so a
		// title-only save must leave the artwork bytes as they were.
		assertArrayEquals(getClass().getResourceAsStream("/art_green.png").readAllBytes(), tag.getFirstArtwork().getBinaryData());
	}

	@Test
	public void aSaveThatFailsSaysSoAndWritesNothing() throws Exception {
		// A track number that an MP4 tag can't hold: the title typed with it isn't written either.
		File m4a = m4a();
		Utils.editTag(app(), m4a);
		ID3EditActivity e = openEditor(shadowOf(app()).getNextStartedActivity());
		type(e, R.id.title, "Green Song");
		// Text that is not a number goes into the track field. The save fails, and the unchanged
		// title on disk shows that the typed title was not written on its own either.
		type(e, R.id.track, "one");
		e.findViewById(R.id.save).performClick();
		// The editor finishes even when the write fails; the failure shows only as the
		// error_writing toast.
		waitFor(e::isFinishing);
		assertEquals(app().getString(R.string.error_writing), ShadowToast.getTextOfLatestToast());
		assertEquals("Green Field", AudioFileIO.read(m4a).getTag().getFirst(FieldKey.TITLE));

		// A file that can't be read any more when it is saved.
		File song = new File(m4a.getParent(), "evening_tide.mp3");
		Utils.editTag(app(), song);
		e = openEditor(shadowOf(app()).getNextStartedActivity());
		type(e, R.id.title, "Dawn Song");
		// The song is overwritten after the editor has loaded it, so the save finds 64 bytes that
		// are no longer an audio file.
		Files.write(song.toPath(), new byte[64]);
		e.findViewById(R.id.save).performClick();
		waitFor(e::isFinishing);
		assertEquals(app().getString(R.string.error_writing), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theEditorForSeveralFilesSaysWhenOneIsNotWritten() throws Exception {
		File m4a = m4a();
		ActivityController<AppCompatActivity> c = openMultiple(m4a.getPath());
		type(c.get(), R.id.title, "Green Song");
		type(c.get(), R.id.track, "one");
		// The several-files editor reports the same failures through its toast: the invalid track
		// number on the m4a, then a file that was never valid audio.
		assertEquals(app().getString(R.string.error_writing), saveMultiple(c));
		assertEquals("Green Field", AudioFileIO.read(m4a).getTag().getFirst(FieldKey.TITLE));

		File broken = new File(m4a.getParent(), "broken.mp3");
		Files.write(broken.toPath(), new byte[64]);
		c = openMultiple(broken.getPath());
		type(c.get(), R.id.album, "Harbor Lights");
		assertEquals(app().getString(R.string.error_writing), saveMultiple(c));
	}

	@Test
	public void theEditorForSeveralFilesWritesThemWhenItsScreenClosesMeanwhile() throws Exception {
		File song = new File(scan(), "music/paper_boats.mp3");
		ActivityController<AppCompatActivity> c = openMultiple(song.getPath());
		type(c.get(), R.id.album, "Harbor Lights");
		List<Runnable> background = new ArrayList<>();
		// The save task's work is collected instead of run. This lets the screen be destroyed
		// first; running the first queued runnable afterwards shows the write still lands.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		multiple(c).save(null);
		c.pause().stop().destroy();
		background.get(0).run();
		assertEquals("Harbor Lights", AudioFileIO.read(song).getTag().getFirst(FieldKey.ALBUM));
	}

	@Test
	public void openedWithoutAFileItSaysSoAndCloses() {
		// The intent has no data Uri, so the editor shows "No data" and finishes during setup.
		ID3EditActivity e = Robolectric.buildActivity(ID3EditActivity.class, new Intent(app(), ID3EditActivity.class)).setup().get();
		assertEquals("No data", ShadowToast.getTextOfLatestToast());
		assertTrue(e.isFinishing());
	}
}
