/*
 * Lists artists for an index screen the same way the album model lists albums. One query collects
 * distinct artist ids from music tracks, and batched queries then fetch each artist's name and
 * album and track counts. The resulting ArtistInfo list backs an IndexLoader whose rows follow
 * COLS. ArtistAdapter binds the name and the two counts by column and turns a row into an
 * ArtistItem for the play queue, while the filter provider rebuilds an IndexCursor from the
 * loader's cursor.
 */
package org.taltalix.romulus.meridian.fragment.index.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.FilterQueryProvider;

import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.playq.playitem.ArtistItem;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class ArtistIndexModel extends IndexModel {

	public static final String _ID = "_id";
	public static final String ARTIST_ID = "artist_id";
	public static final String ARTIST_NAME = "artist_name";
	public static final String ARTIST_ALBUMS = "artist_albums";
	public static final String ARTIST_TRACKS = "artist_tracks";

	public static final int INDEX_ARTIST_ID = 1;
	public static final int INDEX_ARTIST_NAME = 2;
	public static final int INDEX_ARTIST_ALBUMS = 3;
	public static final int INDEX_ARTIST_TRACKS = 4;

	public static final String[] COLS = {
		_ID,
		ARTIST_ID,
		ARTIST_NAME,
		ARTIST_ALBUMS,
		ARTIST_TRACKS,
	};

	/**
	 * The column-name array and the view-id array line up by position: ARTIST_NAME with R.id.name,
	 * ARTIST_ALBUMS with R.id.album_count and ARTIST_TRACKS with R.id.track_count.
	 */
	public class ArtistAdapter extends IndexAdapter {

		public ArtistAdapter (Cursor c) {
			super(ApplicationInstance.getContext(),
					R.layout.li_index_artist,
					c,
					new String[] {
						ARTIST_NAME,
						ARTIST_ALBUMS,
						ARTIST_TRACKS,
					},
					new int[] {
						R.id.name,
						R.id.album_count,
						R.id.track_count
					},
					0);
		}

		@Override
		protected PlayItem getPlayQItem(Cursor cursor) {
			return new ArtistItem(ApplicationInstance.getContext(),
					cursor.getString(INDEX_ARTIST_NAME));
		}

	};

	public class ArtistInfo extends IndexInfo {
		protected long artistId;
		protected String album_count;
		protected String track_count;
		/**
		 * Positions 0 to 3 follow the artists query projection (_ID, ARTIST, NUMBER_OF_ALBUMS,
		 * NUMBER_OF_TRACKS). The counts are stored already formatted through string resources, so
		 * the list shows text rather than raw numbers.
		 */
		public ArtistInfo (Cursor c) {
			// INDEX_ARTIST_ID
			artistId = c.getLong(0);
			// INDEX_ARTIST_NAME
			name = c.getString(1);
			// INDEX_ARTIST_ALBUMS
			album_count = ApplicationInstance.getContext().getString(
					R.string.album_count,
					c.getInt(2));
			// INDEX_ARTIST_TRACKS
			track_count = ApplicationInstance.getContext().getString(
					R.string.track_count,
					c.getInt(3));
		}

		/**
		 * The row id comes first, then the values in COLS order, which the INDEX_ constants depend
		 * on.
		 */
		@Override
		public Object[] toMatrixValues(long id) {
			// attention order
			return new Object[] {
					id,
					artistId,
					name,
					album_count,
					track_count
			};
		}
	}

	public ArtistIndexModel () {

		mAdapter = new ArtistAdapter(null);
		// Needs mLoader to exist before any filter runs, since the new cursor is built from its
		// cursor.
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				return new IndexCursor<ArtistIndexModel.ArtistInfo>(COLS, (IndexCursor<ArtistIndexModel.ArtistInfo>) mLoader.cursor, constraint.toString());
			}
		});

	}

	@Override
	protected IndexLoader<ArtistInfo> createLoader() {

		// use intermediate artist list

		ContentResolver cr = ApplicationInstance.getContext().getContentResolver();
		ArrayList<ArtistInfo> cursorList = new ArrayList<ArtistInfo>();
		ArrayList<Long> artistList = new ArrayList<Long>();
		Utils.QueryParam qp;
		{
			// Unlike the album model, there is no extra condition here; only the media folder
			// parameters narrow the track scan.
			qp = Utils.getMediaFolderParam();
		}

		int offset;
		Cursor c = cr.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media.ARTIST_ID},
				MediaStore.Audio.Media.IS_MUSIC + "=1 " + qp.clause,
				qp.args,
				MediaStore.Audio.Media.ARTIST + " COLLATE NOCASE ASC");
		if ( c!= null ) {
			while ( c.moveToNext() ) {
				long artistId = c.getLong(0);
				// Negative ids are skipped, and each id is kept once, at its first position in
				// artist-name order.
				if ( artistId < 0 ) continue;
				if ( ! artistList.contains(artistId) ) {
					artistList.add(artistId);
				}
			}
			c.close();
		}

		// Each query binds at most 500 ids, so 501 ids make two queries, of 500 and 1.
		for ( offset=0; offset < artistList.size(); offset += 500 ) {
			StringBuilder artist_id_clause = new StringBuilder().append(MediaStore.Audio.Artists._ID).append(" IN (");
			int subLen = Math.min(offset+500, artistList.size());
			String[] subValues = new String[subLen-offset];
			for ( int i=offset; i < subLen; i++ ) {
				artist_id_clause.append("?,");
				subValues[i-offset] = String.valueOf(artistList.get(i));
			}
			if ( artist_id_clause.charAt(artist_id_clause.length()-1) == ',' ) {
				artist_id_clause.deleteCharAt(artist_id_clause.length()-1);
			}
			artist_id_clause.append(")");

			c = ApplicationInstance.getContext().getContentResolver().query(
					MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
					new String[] {
							MediaStore.Audio.Artists._ID,
							MediaStore.Audio.Artists.ARTIST,
							MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
							MediaStore.Audio.Artists.NUMBER_OF_TRACKS
					},
					artist_id_clause.toString(),
					subValues,
					MediaStore.Audio.Artists.ARTIST + " COLLATE NOCASE ASC");
			// There is no name deduplication here: every returned artist row becomes an entry.
			if (c!= null){
				while ( c.moveToNext() ) {
					ArtistInfo ai = new ArtistInfo(c);
					cursorList.add(ai);
				}
				c.close();
			}
		}
		return new IndexLoader<ArtistInfo>(COLS, cursorList);
	}

}
