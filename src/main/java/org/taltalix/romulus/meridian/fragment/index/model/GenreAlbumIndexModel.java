/*
 * Lists the albums that have tracks in the genre named by fetch, after an "All songs" row. It
 * looks up the genre id by name, reads album ids from that genre's member tracks, then fetches
 * album names and artists in batches of up to 500 ids. This method builds the list itself rather
 * than calling its parent's loader, and it reads only fetch, not key.
 */
package org.taltalix.romulus.meridian.fragment.index.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashSet;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.core.Utils;

public class GenreAlbumIndexModel extends FetchAlbumIndexModel {

	public GenreAlbumIndexModel(String key, String fetch) {
		super(key, fetch);
	}

	@Override
	protected IndexLoader<AlbumInfo> createLoader() {

		ArrayList<AlbumInfo> albumInfoList = new ArrayList<AlbumInfo>();
		albumInfoList.add(generateFetchAllSongsInfo());
		Context context = ApplicationInstance.getContext();
		ContentResolver cr = context.getContentResolver();
		Cursor c;

		{
			// The genre name must match exactly, and the id from the first matching row is used.
			c = context.getContentResolver().query(
					MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
					new String[] {MediaStore.Audio.Genres._ID},
					MediaStore.Audio.Genres.NAME + "=?",
					new String[] {fetch},
					null);
			// If the genre lookup fails or finds no genre of that name, the list holds only the
			// "All songs" row.
			if ( c == null ) return new IndexLoader<GenreAlbumIndexModel.AlbumInfo>(COLS, albumInfoList);
		}
		if ( !c.moveToFirst() ) {
			c.close();
			return new IndexLoader<GenreAlbumIndexModel.AlbumInfo>(COLS, albumInfoList);
		}
		// This reads the genre's member tracks on the external volume; the track query below still
		// applies the media folder parameters.
		Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", c.getLong(0));
		c.close();

		ArrayList<Long> albumList = new ArrayList<Long>();
		Utils.QueryParam qp;
		{
			qp = Utils.getMediaFolderParam();
		}

		int offset;
		c = cr.query(
				uri,
				new String[] {MediaStore.Audio.Media.ALBUM_ID},
				MediaStore.Audio.Media.IS_MUSIC + "=1 " + qp.clause,
				qp.args,
				MediaStore.Audio.Media.ALBUM + " ASC");
		if ( c!= null ) {
			while ( c.moveToNext() ) {
				long albumId = c.getLong(0);
				// Each id is kept once, at its first position in album-name order.
				if ( ! albumList.contains(albumId) ) {
					albumList.add(albumId);
				}
			}
			c.close();
		}
		for ( offset=0; offset < albumList.size(); offset += 500 ) {
			String selection = MediaStore.Audio.Albums._ID + " IN (";
			// The batch size is the smaller of 500 and the number of ids left, so 1203 ids give
			// batches of 500, 500 and 203.
			int subLen = albumList.size()-offset >= 500 ? 500 : albumList.size()-offset;
			String[] subValues = new String[subLen];
			for ( int i=offset; i < albumList.size() && i < offset+500; i++ ) {
				selection += "?,";
				subValues[i-offset] = String.valueOf(albumList.get(i));
			}
			// The comma after the last "?" is dropped so that the IN list is well formed.
			if ( selection.endsWith(",") ) {
				selection = selection.substring(0, selection.length()-1);
			}
			selection += ")";

			// Rows come back sorted by ALBUM_KEY rather than by the case-insensitive name order
			// used in the album model.
			c = context.getContentResolver().query(
					MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					new String[] {
						MediaStore.Audio.Albums._ID,
						MediaStore.Audio.Albums.ALBUM,
						MediaStore.Audio.Albums.ARTIST
					},
					selection,
					subValues,
					MediaStore.Audio.Albums.ALBUM_KEY);
			if (c!= null){
				// The duplicate-name set is new for each batch, so only repeats inside one batch
				// are dropped.
				HashSet<String> dupFilter = new HashSet<String>();
				while ( c.moveToNext() ) {
					String albumName = c.getString(1);
					if ( dupFilter.contains(albumName) ) continue;
					AlbumInfo ai = new AlbumInfo(c);
					albumInfoList.add(ai);
					dupFilter.add(albumName);
				}
				c.close();
			} else {
				return new IndexLoader<GenreAlbumIndexModel.AlbumInfo>(COLS, albumInfoList);
			}
		}
		return new IndexLoader<GenreAlbumIndexModel.AlbumInfo>(COLS, albumInfoList);
	}

}
