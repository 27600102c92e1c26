/*
 * Robolectric tests drive the Folder tab through the helpers imported from Library. They cover
 * browsing down from the storage root and back up, the typed-path dialog, the intent a click on a
 * song, cue sheet or other file starts, and the row comparator. Each test builds the test media
 * first and then reads back row text, the header label, toasts and started intents. The after-hook
 * clears the full-purchase flag. The cue-sheet test turns that flag on, and it needs the flag off
 * when it starts.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.fragment.mediainfo.UnknownMediaInfo;
import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel.AlmightyMediaInfo;
import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel.MediaInfoComprator;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.taltalix.romulus.meridian.fragment.Library.*;

@RunWith(RobolectricTestRunner.class)
public class FolderFragmentTest {

	@After
	public void notPurchased() {
		// Runs after every test, so a purchase made in one test never carries over and changes how
		// the next test's cue sheets open.
		PurchaseManager.setFullPurchased(RuntimeEnvironment.getApplication(), false);
	}

	/**
	 * The Folder tab shows its current path in this header view, which is why the tests compare it
	 * with File.getPath().
	 */
	private static String label(ListFragment f) {
		return ((TextView) f.getView().findViewById(R.id.label_listname)).getText().toString();
	}

	@Test
	public void browsesFromTheStorageRootAndComesBackToTheLastFolderAndItem() throws Exception {
		File media = media();
		ListFragment f = tab("Folder");
		// At the start only one row is listed, and clicking row 0 enters the test media folder,
		// whose two subfolders come back in name order.
		assertEquals(List.of("Media"), rows(f, "line1L"));
		click(f, 0);
		assertEquals(List.of("music", "video"), rows(loaded(f), "line1L"));
		// Row 1 is "video", so this enters the folder that holds the two test clips.
		click(f, 1);
		assertEquals(List.of("color_bars", "test_card"), rows(loaded(f), "line1L"));
		// Up goes back to the parent with the folder just left selected.
		f.getView().findViewById(R.id.label_back).performClick();
		// After Up the header holds the media folder again, and position 1 ("video", the folder
		// just left) is selected.
		assertEquals(media.getPath(), label(loaded(f)));
		assertEquals(1, f.getListView().getSelectedItemPosition());

		// Started again, the tab opens the last folder.
		assertEquals(media.getPath(), label(tab("Folder")));
	}

	@Test
	public void pathDialogOpensTheTypedFolderAndAMissingOneListsNothing() throws Exception {
		File media = media();
		ListFragment f = tab("Folder");
		// Tapping the path header opens the path dialog, prefilled with the parent of the media
		// folder.
		f.getView().findViewById(R.id.label_listname).performClick();
		androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = d.findViewById(R.id.input);
		assertEquals(media.getParent(), input.getText().toString());
		// The typed path replaces the prefilled one, and OK loads that folder's four songs in
		// title order.
		input.setText(media.getPath() + "/music");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(List.of("Evening Tide", "Morning Light", "Paper Boats", "Quiet Room"), rows(loaded(f), "line1L"));

		f.getView().findViewById(R.id.label_listname).performClick();
		d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.input)).setText("/no/such/folder");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(0, loaded(f).getListAdapter().getCount());
		assertEquals("/no/such/folder", label(f));
		assertEquals(f.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void musicPlaysWithTheFolderAsItsChain() throws Exception {
		File media = media();
		ListFragment f = tab("Folder");
		// Root, then Media, then music; in title order row 1 of music is Morning Light, so the
		// intent's data is morning_light.mp3.
		click(f, 0);
		click(loaded(f), 0);
		click(loaded(f), 1);
		Intent play = started();
		assertEquals(MusicPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(media, "music/morning_light.mp3")), play.getData());
		ChainFrame chain = play.getParcelableExtra(MusicPlayActivity.EXTRA_CHAIN_FRAME);
		// The chain is keyed by a "folder" URI over the folder path and holds all four songs of
		// that folder, not only the clicked one.
		assertEquals(Uri.fromParts("folder", media.getPath() + "/music", null), chain.getChainUri());
		assertEquals("Folder: music", chain.getChainName());
		assertEquals(4, chain.getContentUris().size());
		// The first broadcast the app sends is the close action named after
		// SingleFragmentActivity.
		assertEquals("SingleFragmentActivity.action_close",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aCueSheetPlaysOnlyWhenPurchasedAndOtherFilesOpenByView() throws Exception {
		File media = media();
		File music = new File(media, "music");
		// A one-track cue sheet whose FILE line points at paper_boats.mp3 in the same folder.
		Files.writeString(new File(music, "sheet.cue").toPath(),
				"FILE \"paper_boats.mp3\" MP3\n  TRACK 01 AUDIO\n    TITLE \"Boats\"\n    INDEX 01 00:00:00\n");
		Files.writeString(new File(music, "notes.txt").toPath(), "notes");
		// Saving the last browsed folder makes the tab open directly in music, with the new files
		// next to the songs.
		pref("Resumer.LastDirBrowsed", music.getPath());
		ListFragment f = tab("Folder");
		List<String> names = rows(f, "line1L");
		// Rows show names without their extensions, so the two new files are found by "sheet" and
		// "notes" rather than by fixed positions.
		int cue = names.indexOf("sheet");
		int txt = names.indexOf("notes");

		// Without the purchase, the cue sheet is handed to a generic ACTION_VIEW on its file URI.
		click(f, cue);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(music, "sheet.cue")), view.getData());

		// With the purchase, the same row starts the player on the audio file the sheet names.
		PurchaseManager.setFullPurchased(RuntimeEnvironment.getApplication(), true);
		click(f, cue);
		Intent play = started();
		assertEquals(MusicPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(music, "paper_boats.mp3")), play.getData());

		// A text file opens by view whatever the purchase state.
		click(f, txt);
		view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(music, "notes.txt")), view.getData());
	}

	@Test
	public void rowsWithoutAFirstLineSortTheSameWhateverTheirOrderBefore() {
		// Rows of other schemes have no first line.
		AlmightyMediaInfo a = new UnknownMediaInfo(Uri.parse("content://media/1"));
		AlmightyMediaInfo b = new UnknownMediaInfo(Uri.parse("content://media/2"));
		List<AlmightyMediaInfo> ab = new ArrayList<>(List.of(a, b));
		List<AlmightyMediaInfo> ba = new ArrayList<>(List.of(b, a));
		// Collections.sort is stable, so if the comparator returned 0 for these two rows, ab and
		// ba would keep their different input orders and fail the check. The comparator must rank
		// them consistently.
		Collections.sort(ab, new MediaInfoComprator(0));
		Collections.sort(ba, new MediaInfoComprator(0));
		assertEquals(ab, ba);
	}
}
