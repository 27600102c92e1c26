/*
 * Checks the library index tabs of the main screen: the Artist, Album, Genre and Composer lists,
 * the list that each row opens, and the long-press menu on album rows. The test media and the
 * helpers are statically imported from Library. These helpers open a tab, read a column from its
 * rows, click a row, fetch the opened list or started activity, set a preference and work a
 * context menu. Several tests edit MediaStore rows through the content resolver, so that an order
 * or a name differs from the stock media.
 */
package org.taltalix.romulus.meridian.fragment.index;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.ListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import org.taltalix.romulus.internet.SearchAlbumArtActivity;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.fragment.medialist.AlbumMediaListFragment;
import org.taltalix.romulus.meridian.fragment.medialist.FetchAudioListFragment;
import org.taltalix.romulus.meridian.fragment.medialist.GenreAudioListFragment;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.playitem.AlbumItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.taltalix.romulus.meridian.fragment.Library.*;

@RunWith(RobolectricTestRunner.class)
public class IndexFragmentTest {

	/**
	 * A test that buys the full version would otherwise leave the flag set for the next test.
	 */
	@After
	public void notPurchased() {
		PurchaseManager.setFullPurchased(RuntimeEnvironment.getApplication(), false);
	}

	@Test
	public void artistOpensItsAlbumsOrItsSongsAsTheAlbumLevelSettingSays() throws Exception {
		media();
		ListFragment artists = tab("Artist");
		assertEquals(List.of("Ana Lune", "The Harbor Six"), rows(artists, "artist_name"));
		click(artists, 0);
		ListFragment albums = opened();
		assertEquals(FetchAlbumListFragment.class, albums.getClass());
		assertEquals("Artist: Ana Lune", albums.getActivity().getTitle().toString());
		// With the album level on, an artist opens its albums, preceded by an All songs row at
		// position 0, which the next click uses.
		assertEquals(List.of("All songs", "First Light", "Tides"), rows(albums, "album_name"));
		click(albums, 0);
		ListFragment songs = opened();
		assertEquals(FetchAudioListFragment.class, songs.getClass());
		assertEquals(List.of("Evening Tide", "Morning Light"), rows(songs, "line1L"));

		// With the album level off, the same kind of click skips the albums and opens the artist's
		// songs directly.
		pref("pref_album_level_key", false);
		click(tab("Artist"), 1);
		songs = opened();
		assertEquals(FetchAudioListFragment.class, songs.getClass());
		assertEquals(List.of("Paper Boats", "Quiet Room"), rows(songs, "line1L"));
		click(songs, 1);
		// Clicking one song passes the whole opened list as a chain; The Harbor Six has two songs,
		// so the chain holds two content URIs.
		ChainFrame chain = started().getParcelableExtra(MusicPlayActivity.EXTRA_CHAIN_FRAME);
		assertEquals("Artist: The Harbor Six", chain.getChainName());
		assertEquals(2, chain.getContentUris().size());
	}

	@Test
	public void albumListsItsSongsInTrackOrder() throws Exception {
		media();
		// Swap the tracks of Harbor so that track order differs from title order.
		ContentValues v = new ContentValues();
		// Setting Paper Boats to track 3 puts it after Quiet Room, while by title it would come
		// first, so the expected order below can only come from track order.
		v.put(MediaStore.Audio.Media.TRACK, 3);
		RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				v, MediaStore.Audio.Media.TITLE + "=?", new String[] {"Paper Boats"});
		ListFragment albums = tab("Album");
		// Albums are sorted by name, so Harbor is row 1.
		assertEquals(List.of("First Light", "Harbor", "Tides"), rows(albums, "album_name"));
		click(albums, 1);
		ListFragment songs = opened();
		assertEquals(AlbumMediaListFragment.class, songs.getClass());
		assertEquals(List.of("Quiet Room", "Paper Boats"), rows(songs, "line1L"));
	}

	@Test
	public void genreOpensAlbumsWithAnAllSongsRowOrItsSongs() throws Exception {
		media();
		ListFragment genres = tab("Genre");
		assertEquals(List.of("Pop", "Rock"), rows(genres, "genre_name"));
		click(genres, 1);
		ListFragment albums = opened();
		assertEquals(GenreAlbumListFragment.class, albums.getClass());
		// Rock, at row 1, has only the album Harbor, and All songs again comes first.
		assertEquals(List.of("All songs", "Harbor"), rows(albums, "album_name"));
		click(albums, 0);
		ListFragment songs = opened();
		assertEquals(GenreAudioListFragment.class, songs.getClass());
		assertEquals(List.of("Paper Boats", "Quiet Room"), rows(songs, "line1L"));
		// Row 1 of the same list opens the album itself rather than the genre's songs.
		click(albums, 1);
		assertEquals(AlbumMediaListFragment.class, opened().getClass());

		pref("pref_album_level_key", false);
		click(tab("Genre"), 0);
		songs = opened();
		assertEquals(GenreAudioListFragment.class, songs.getClass());
		assertEquals(List.of("Evening Tide", "Morning Light"), rows(songs, "line1L"));
	}

	@Test
	public void aGenreRenamedSinceListingOpensWithOnlyTheAllSongsRow() throws Exception {
		media();
		// The genre's album list is opened before the rename but read after it, so nothing matches
		// Rock any more and only the All songs row is left.
		click(tab("Genre"), 1);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.GENRE, "Hard Rock");
		RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				v, MediaStore.Audio.Media.GENRE + "=?", new String[] {"Rock"});
		assertEquals(List.of("All songs"), rows(opened(), "album_name"));
	}

	@Test
	public void composerOpensTheAlbumsOfItsSongs() throws Exception {
		media();
		ListFragment composers = tab("Composer");
		assertEquals(List.of("Ana Lune", "Ben Ocar", "Carl Mott"), rows(composers, "composer_name"));
		// Row 2 is Carl Mott, whose songs all lie on the album Harbor.
		click(composers, 2);
		ListFragment albums = opened();
		assertEquals("Composer: Carl Mott", albums.getActivity().getTitle().toString());
		assertEquals(List.of("All songs", "Harbor"), rows(albums, "album_name"));
	}

	@Test
	public void albumArtMenuIsOfferedOnlyWhenPurchased() throws Exception {
		media();
		ListFragment albums = tab("Album");
		// While the full version is not purchased, Harbor's long-press menu holds only Add to
		// PlayQ.
		assertEquals(List.of("Add to PlayQ"), items(contextMenu(albums, 1)));

		PurchaseManager.setFullPurchased(RuntimeEnvironment.getApplication(), true);
		// Once purchased, three album-art entries follow Add to PlayQ, in this order.
		AlertDialog menu = contextMenu(albums, 1);
		assertEquals(List.of("Add to PlayQ", albums.getString(R.string.cmenu_search_album_art),
				albums.getString(R.string.cmenu_remove_album_art), albums.getString(R.string.cmenu_pick_album_art)),
				items(menu));
		choose(menu, albums.getString(R.string.cmenu_search_album_art));
		Intent search = started();
		assertEquals(SearchAlbumArtActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Harbor", search.getStringExtra("album_name"));
		// A cancelled search changes nothing; the next menu is opened on the reloaded list.
		shadowOf(albums.getActivity()).receiveResult(search, Activity.RESULT_CANCELED, null);
		choose(contextMenu(loaded(albums), 1), albums.getString(R.string.cmenu_pick_album_art));
		Intent pick = started();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The user's own pictures, on the shared storage.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// A picture gone from the library by the time it is picked leaves the list as it was.
		shadowOf(albums.getActivity()).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99)));
		assertEquals(List.of("First Light", "Harbor", "Tides"), rows(loaded(albums), "album_name"));
		choose(contextMenu(albums, 1), albums.getString(R.string.cmenu_remove_album_art));
		assertEquals(albums.getString(R.string.art_removed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAlbumIsAddedToAnExistingPlayQ() throws Exception {
		media();
		PlayQ mine = PlayQ.create("Mine", PlayQ.Type.Music, 0, 0);
		ListFragment albums = tab("Album");
		// Add to PlayQ opens a second dialog that lists the PlayQs, and choosing Mine adds the
		// album to it.
		choose((AlertDialog) choose(contextMenu(albums, 1), "Add to PlayQ"), "Mine");
		assertEquals(albums.getString(R.string.added_to_playq), ShadowToast.getTextOfLatestToast());
		// Mine is loaded again from its URI, so the check sees what was saved, not what is held in
		// memory.
		assertTrue(PlayQ.load(mine.getUri()).indexOf(new AlbumItem(albums.getActivity(), "Harbor")) >= 0);
	}
}
