/*
 * Exercises how play queues are saved to and loaded from .mpq files under PlayQ.getPlayQDir(),
 * using PlayQ's static create, load and isNameExist and the line parser PlayItem.parse. Tests
 * either read the saved file text directly or reload it through several Uri forms, and they
 * compare item lists by their toString. Preferences for default storage and sort order are
 * committed before a load, so their effect shows in what load returns. The picker test checks that
 * edits made while picking stay off disk until saved, while edits to other queues are written as
 * they happen.
 */
package org.taltalix.romulus.meridian.playq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.taltalix.romulus.meridian.TestMedia;
import org.taltalix.romulus.meridian.playq.playitem.DirectoryItem;
import org.taltalix.romulus.meridian.playq.playitem.LocalAudioItem;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

/**
 * The .mpq file a PlayQ is kept in, and the rules of its items.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayQTest {
	/**
	 * Root for the default-storage rule: items placed under it must be saved relative to it, never
	 * with its absolute path.
	 */
	private final File storage = Environment.getExternalStorageDirectory();

	/**
	 * Reads the whole file as UTF-8 so the assertions below can search the saved XML as text.
	 */
	private static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void aSavedPlayQLoadsBackTheSame() throws Exception {
		PlayQ q = PlayQ.create("Trip", PlayQ.Type.Music, 2, 1);
		Uri song = Uri.fromFile(new File(storage, "music/a.mp3"));
		q.addLocalAudio(song);
		// The video is an http Uri, so only the song and the directory lie under storage.
		q.addLocalVideo(Uri.parse("http://example.com/v.mp4"));
		q.addDirectory(new File(storage, "books"), true);
		q.addAlbum("Harbor");
		q.addArtist("Ana Lune");
		q.addComposer("Carl Mott");
		q.addGenre("Rock");
		q.setImagePath("/pics/trip.png");
		q.setLastPlayed(song);
		q.setLastPlayedTime(1234);
		assertTrue(q.save());
		// Paths under the default storage are kept relative to it.
		String xml = text(new File(PlayQ.getPlayQDir(), "Trip.mpq"));
		// Checks start at "<Items>" so attributes written before it, such as the image path, don't
		// take part in them.
		String items = xml.substring(xml.indexOf("<Items>"));
		assertTrue(xml, items.startsWith("<Items><LocalAudio id=\"virtualfile:*default*"));
		assertFalse(xml, items.contains(storage.getPath()));
		assertTrue(xml, items.contains("recursively=\"true\""));

		// Three forms must open the same file: the file Uri from getUri, a content Uri through the
		// app's provider naming the file, and a playq Uri that wraps the file Uri string.
		for (Uri uri : new Uri[] { q.getUri(),
				Uri.parse("content://org.taltalix.romulus.meridian.provider/playq/Trip.mpq"),
				Uri.fromParts("playq", q.getUri().toString(), null) }) {
			PlayQ back = PlayQ.load(uri);
			// A Music queue stored in a file comes back as FileStoredMusicPlayQ.
			assertTrue(back instanceof FileStoredMusicPlayQ);
			assertEquals("Trip", back.getName());
			// Lists are compared by toString, so item order and every printed field must survive.
			assertEquals(q.getItemList().toString(), back.getItemList().toString());
			assertEquals(List.of(2, 1), List.of(back.getOrder(), back.getOrderScope()));
			assertEquals("/pics/trip.png", back.getImagePath());
			assertEquals(song, back.getLastPlayed());
			assertEquals(1234, back.getLastPlayedTime());
		}

		// A new default storage: the song and folder follow it.
		File other = RuntimeEnvironment.getApplication().getDir("card", 0);
		// commit, not apply, so the value is written before load reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_default_storage_key", other.getPath()).commit();
		// The file is not saved again, so the relative ids are resolved against the new storage at
		// load time.
		PlayQ moved = PlayQ.load(q.getUri());
		// Items keep the order they were added in: the song at 0, the video at 1, the folder at 2.
		assertEquals(new File(other, "music/a.mp3").getPath(), ((LocalAudioItem) moved.getItem(0)).getPath());
		assertEquals(new File(other, "books").getPath(), ((DirectoryItem) moved.getItem(2)).getDirPath());
	}

	@Test
	public void itemLinesParseByTheirType() {
		// A line is the type, "::", then its value, and toString gives the same text back.
		assertEquals("LocalAudio::file:///m/a.mp3", PlayItem.parse("LocalAudio::file:///m/a.mp3").toString());
		// Text after the first separator, including a second "::", round-trips unchanged.
		assertEquals("Album::Tides::Deluxe", PlayItem.parse("Album::Tides::Deluxe").toString());
		// A directory line carries its recursive flag before the path.
		DirectoryItem dir = (DirectoryItem) PlayItem.parse("Directory::false::/m/books");
		assertFalse(dir.isRecursively());
		assertEquals("/m/books", dir.getDirPath());
		// A directory line without a flag, an unknown type, or a line without a separator each
		// yield null instead of an exception.
		assertNull(PlayItem.parse("Directory::/m/books"));
		assertNull(PlayItem.parse("Nothing::x"));
		assertNull(PlayItem.parse("no separator"));
		// Items with the same type and value are equal, and the same value under another type is
		// not.
		assertEquals(PlayItem.parse("Genre::Rock"), PlayItem.parse("Genre::Rock"));
		assertFalse(PlayItem.parse("Genre::Rock").equals(PlayItem.parse("Album::Rock")));
	}

	@Test
	public void anOldLineFileLoadsAndBadLinesAreSkipped() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_order_by_key", "3").commit();
		File f = new File(PlayQ.getPlayQDir(), "Old.mpq");
		// The old format has the type on the first line and one item on each line after it;
		// "broken line" has no separator.
		Files.write(f.toPath(), "2\nAlbum::Harbor\nbroken line\nArtist::Ana Lune\n".getBytes(StandardCharsets.UTF_8));
		PlayQ q = PlayQ.load(Uri.fromFile(f));
		assertTrue(q instanceof AudioBookPlayQ);
		assertEquals("Old.mpq", q.getName());
		// The unparsable line is dropped and the lines around it keep their order.
		assertEquals("[Album::Harbor, Artist::Ana Lune]", q.getItemList().toString());
		// The result 3 comes from the preference set above, not from the file.
		assertEquals(3, q.getOrder());
		// A first line of 2 made this an AudioBookPlayQ, so it is listed among the audiobook
		// queues.
		assertEquals("Old.mpq", PlayQ.listAudioBookPlayQs().get(0).getName());
	}

	@Test
	public void namesAreUniqueAcrossQueueKindsAndFiles() throws Exception {
		PlayQ.create("Book", PlayQ.Type.AudioBook, 0, 0);
		// create alone is enough for isNameExist to see the name, with no save call.
		assertTrue(PlayQ.isNameExist("Book"));
		assertFalse(PlayQ.isNameExist("Trip"));
		// A file of the name already there: the next free one.
		assertEquals("Book (0).mpq", FileStoredQEntity.create("Book").getName());
		PlayQ q = PlayQ.create("Trip", PlayQ.Type.Video, 0, 0);
		q.setName("Journey");
		q.save();
		// After setName and save, the queue's Uri points at the file under the new name.
		assertEquals(new File(PlayQ.getPlayQDir(), "Journey.mpq").getPath(), q.getUri().getPath());
		assertEquals("Journey", PlayQ.load(q.getUri()).getName());
		// A Uri scheme that load doesn't handle yields null.
		assertNull(PlayQ.load(Uri.parse("ftp://host/q.mpq")));
	}

	@Test
	public void aRenameShowsTheNewNameAndLeavesOtherQueuesFiles() throws Exception {
		PlayQ mix = AndroidCommonPlayQ.create("Phone mix");
		mix.setName("Road mix");
		assertEquals("Road mix", mix.getName());
		// For this kind of queue a rename is visible on reload without a save call.
		assertEquals("Road mix", PlayQ.load(mix.getUri()).getName());
		// "Trip?" is kept in Trip_.mpq, the file a queue renamed "Trip_" would take.
		PlayQ trip = PlayQ.create("Trip?", PlayQ.Type.Music, 0, 0);
		trip.addAlbum("Harbor");
		PlayQ road = PlayQ.create("Road", PlayQ.Type.Music, 0, 0);
		road.setName("Trip_");
		road.save();
		assertEquals("[Album::Harbor]", PlayQ.load(trip.getUri()).getItemList().toString());
		assertEquals("Trip_", PlayQ.load(road.getUri()).getName());
	}

	@Test
	public void aPlaylistTakesOnlySongsTheMediaDatabaseKnows() throws Exception {
		File quiet = new File(TestMedia.scanInto(new File(storage, "media")), "music/quiet_room.flac");
		PlayQ mix = AndroidCommonPlayQ.create("Phone mix");
		// This file is never created or scanned, so the queue drops it and only the flac remains
		// in the list.
		mix.addLocalAudio(Uri.fromFile(new File(storage, "unscanned.mp3")));
		mix.addLocalAudio(Uri.fromFile(quiet));
		assertEquals(List.of(Uri.fromFile(quiet)), mix.getWholeUriList());
		// The same filter holds for the reloaded queue.
		assertEquals(mix.getWholeUriList(), PlayQ.load(mix.getUri()).getWholeUriList());
	}

	/** The descriptors this process holds open on f. */
	private static int openOn(File f) throws Exception {
		int n = 0;
		// Each entry in /proc/self/fd is a symbolic link to a file this process has open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// The target is compared with toRealPath so a link through a symlinked directory
				// still matches.
				if (Files.readSymbolicLink(fd.toPath()).equals(f.toPath().toRealPath()))
					n++;
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return n;
	}

	@Test
	public void loadingAQueueLeavesItsFileClosed() throws Exception {
		// create writes Trip.mpq, whose path is taken from the queue's Uri.
		File trip = new File(PlayQ.create("Trip", PlayQ.Type.Music, 0, 0).getUri().getPath());
		File broken = new File(PlayQ.getPlayQDir(), "Broken.mpq");
		Files.write(broken.toPath(), "not a queue".getBytes(StandardCharsets.UTF_8));
		// Counted at once: a stream left open is closed only when it is collected.
		assertEquals("Trip", PlayQ.load(Uri.fromFile(trip)).getName());
		assertEquals(0, openOn(trip));
		// A file that isn't a queue loads as null, and the failed load must still release the
		// file.
		assertNull(PlayQ.load(Uri.fromFile(broken)));
		assertEquals(0, openOn(broken));
	}

	@Test
	public void pickedChangesWaitForSaveAndCancelDropsThem() throws Exception {
		PlayQ picked = PlayQ.create("Picked", PlayQ.Type.Music, 0, 0);
		PlayQ other = PlayQ.create("Other", PlayQ.Type.Music, 0, 0);
		PlayQPicker.startPicking(RuntimeEnvironment.getApplication(), picked.getUri(), null);
		PlayQPicker.getPlayQ().addAlbum("Harbor");
		other.addAlbum("Tides");
		assertEquals(0, PlayQ.load(picked.getUri()).size());
		assertEquals(1, PlayQ.load(other.getUri()).size());
		PlayQPicker.cancelPicking(RuntimeEnvironment.getApplication());
		assertFalse(PlayQPicker.isPicking());
		assertEquals(0, PlayQ.load(picked.getUri()).size());
	}
}
