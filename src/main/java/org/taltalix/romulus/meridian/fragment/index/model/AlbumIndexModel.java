/*
 * Lists albums for an index screen. createLoader first scans music tracks for distinct album ids,
 * then looks those ids up in the albums table in batches, keeping one AlbumInfo per album name. It
 * wraps that list in an IndexLoader whose rows follow the COLS layout. AlbumAdapter binds each
 * row, fetching cover art through an ImageLoader backed by the class-wide sArtCache, and the
 * filter provider rebuilds a filtered IndexCursor from the loader's cursor. Subclasses narrow the
 * track scan through getExtraQueryKey and getExtraQueryValue, and can seed extra rows through
 * createInitialInfoList.
 */
package org.taltalix.romulus.meridian.fragment.index.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.ArtWorkManager;
import org.taltalix.romulus.meridian.core.ImageCache;
import org.taltalix.romulus.meridian.core.ImageLoader;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.playq.playitem.AlbumItem;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class AlbumIndexModel extends IndexModel {

	public static final String _ID = "_id";
	public static final String ALBUM_ID = "album_id";
	public static final String ALBUM_NAME = "album_name";
	public static final String ALBUM_ARTIST = "album_artist";

	/**
	 * Column positions within COLS, as produced by AlbumInfo.toMatrixValues; position 0 holds the
	 * row id.
	 */
	public static final int INDEX_ALBUM_ID = 1;
	public static final int INDEX_ALBUM_NAME = 2;
	public static final int INDEX_ALBUM_ARTIST = 3;

	public static final String[] COLS = {
		_ID,
		ALBUM_ID,
		ALBUM_NAME,
		ALBUM_ARTIST,
	};

	/**
	 * The adapter serves as its own image loader callback: getImage builds the artwork for a key,
	 * and setImage places the result on the view recorded in the load parameter.
	 */
	public class AlbumAdapter extends IndexAdapter implements ImageLoader.IImageLoaderCallback<Long, Drawable> {

		protected ImageLoader<Long, Drawable> mImageLoader =
				new ImageLoader<Long, Drawable>(ApplicationInstance.getContext(), this, AlbumIndexModel.sArtCache);

		/**
		 * The column and view arrays are empty because bindView fills every field by hand.
		 */
		public AlbumAdapter (Cursor c) {
			super(ApplicationInstance.getContext(),
					R.layout.li_index_album,
					c,
					new String[] {},
					new int[] {},
					0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			long album_id = cursor.getLong(INDEX_ALBUM_ID);
			ImageView iv = (ImageView) view.findViewById(R.id.image);
			// When the no-art preference is on, the image view is hidden and no artwork is
			// requested.
			if ( PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_list_noart_key", false) == true ) {
				iv.setVisibility(View.GONE);
			} else {
				Drawable drawable;
				// A negative id marks a pseudo row, such as the all-songs entry from
				// FetchAlbumIndexModel, which gets a fixed song icon instead of artwork.
				if ( album_id < 0 ) {
					drawable = ApplicationInstance.getContext().getResources().getDrawable(R.drawable.ic_song);
				} else {
					drawable = mImageLoader.getCache(album_id);
				}
				// On a cache miss the artwork is requested as a square whose side equals the list
				// item height, so a height of 64 gives a 64 by 64 request.
				if ( drawable == null ) {
					int thumb_size = (int) context.getResources().getDimension(R.dimen.listitem_height);
					ImageLoader.LoadParameter<Long> p = new ImageLoader.LoadParameter<Long>(album_id, iv, thumb_size, thumb_size);
					mImageLoader.displayImage(p);
				} else {
					iv.setImageDrawable(drawable);
				}
			}
			((TextView) view.findViewById(R.id.name)).setText(cursor.getString(INDEX_ALBUM_NAME));
			// Pseudo rows carry an empty artist, so the artist line is hidden for them.
			if ( album_id < 0 ) {
				view.findViewById(R.id.artist).setVisibility(View.GONE);
			} else {
				((TextView) view.findViewById(R.id.artist)).setText(cursor.getString(INDEX_ALBUM_ARTIST));
			}
			super.bindView(view, context, cursor);
		}

		@Override
		public Drawable getImage(ImageLoader.LoadParameter<Long> p) {
			return ArtWorkManager.getArtworkQuick(
					ApplicationInstance.getContext(),
					p.key,
					p.w,
					p.h);
		}

		@Override
		public void setImage(ImageLoader.LoadParameter<Long> p, Drawable result) {
			p.imageView.setImageDrawable(result);
		}

		@Override
		protected PlayItem getPlayQItem(Cursor cursor) {
			return new AlbumItem(ApplicationInstance.getContext(),
					cursor.getString(INDEX_ALBUM_NAME));
		}

	};

	/**
	 * Because this field is static, every AlbumAdapter of every album model shares one artwork
	 * cache keyed by album id.
	 */
	protected static final ImageCache<Long, Drawable> sArtCache = new ImageCache<Long, Drawable> ();

	public class AlbumInfo extends IndexInfo {
		protected long albumId;
		protected String artist;
		/**
		 * Reads cursor positions 0, 1 and 2. These match the projection of the albums query in
		 * createLoader (_ID, ALBUM, ARTIST) and the row built by FetchAlbumIndexModel, not the
		 * COLS positions.
		 */
		public AlbumInfo (Cursor c) {
			// INDEX_ALBUM_ID
			albumId = c.getLong(0);
			// INDEX_ALBUM_NAME
			name = c.getString(1);
			// INDEX_ALBUM_ARTIST
			artist = c.getString(2);
		}

		/**
		 * The row id comes first, then the fields in COLS order, so the INDEX_ constants read the
		 * right values.
		 */
		@Override
		public Object[] toMatrixValues(long id) {
			// attention order
			return new Object[] {
					id,
					albumId,
					name,
					artist
			};
		}
	}

	public AlbumIndexModel () {

		mAdapter = new AlbumAdapter(null);
		// Filtering builds a new IndexCursor over the loader's current cursor, so it relies on
		// mLoader having been created before any filter runs.
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				return new IndexCursor<AlbumIndexModel.AlbumInfo>(COLS, (IndexCursor<AlbumIndexModel.AlbumInfo>) mLoader.cursor, constraint.toString());
			}
		});

	}

	/**
	 * Null means no extra track condition; FetchAlbumIndexModel returns a column name here and a
	 * value from getExtraQueryValue to narrow the list.
	 */
	protected String getExtraQueryKey () {
		return null;
	}
	protected String getExtraQueryValue () {
		return null;
	}
	protected ArrayList<AlbumInfo> createInitialInfoList () {
		return new ArrayList<AlbumInfo>();
	}

	@Override
	protected IndexLoader<AlbumInfo> createLoader() {

		// use intermediate album list

		ContentResolver cr = ApplicationInstance.getContext().getContentResolver();
		ArrayList<AlbumInfo> cursorList = createInitialInfoList();
		ArrayList<Long> albumList = new ArrayList<Long>();
		Utils.QueryParam qp;
		{
			// qp.args is the only argument array passed to the track query, so besides the media
			// folder arguments it has to carry the value for the placeholder that
			// intermediateFolderClause puts in front.
			String folderValue = getExtraQueryValue();
			if ( folderValue != null ) {
				qp = Utils.getMediaFolderParam(new String[] {folderValue});
			} else {
				qp = Utils.getMediaFolderParam();
			}
		}
		String intermediateFolderClause;
		{
			String folderKey = getExtraQueryKey();
			if ( folderKey != null ) {
				intermediateFolderClause = String.format("%s=? AND ", folderKey);
			} else {
				intermediateFolderClause = "";
			}
		}

		int offset;
		// Tracks are read in case-insensitive album-name order, and only their album ids are
		// needed.
		Cursor c = cr.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media.ALBUM_ID},
				intermediateFolderClause + MediaStore.Audio.Media.IS_MUSIC + "=1 " + qp.clause,
				qp.args,
				MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE ASC");
		if ( c!= null ) {
			while ( c.moveToNext() ) {
				long albumId = c.getLong(0);
				// Negative ids are skipped, which keeps them free for pseudo rows like the
				// all-songs entry. A repeated id is kept once, at its first position.
				if ( albumId < 0 ) continue;
				if ( ! albumList.contains(albumId) ) {
					albumList.add(albumId);
				}
			}
			c.close();
		}

		// Ids go to the albums table in batches of at most 500 bound arguments. For 1203 ids the
		// batches cover 0–499, 500–999 and 1000–1202, the last with 203 placeholders.
		for ( offset=0; offset < albumList.size(); offset += 500 ) {
			StringBuilder album_id_clause = new StringBuilder().append(MediaStore.Audio.Albums._ID).append(" IN (");
			int subLen = Math.min(offset+500, albumList.size());
			String[] subValues = new String[subLen-offset];
			for ( int i=offset; i < subLen; i++ ) {
				album_id_clause.append("?,");
				subValues[i-offset] = String.valueOf(albumList.get(i));
			}
			// Each batch appends at least one "?,", so the trailing comma is dropped before the
			// list is closed, giving "_id IN (?,?,?)" for three ids.
			if ( album_id_clause.charAt(album_id_clause.length()-1) == ',' ) {
				album_id_clause.deleteCharAt(album_id_clause.length()-1);
			}
			album_id_clause.append(")");

			c = ApplicationInstance.getContext().getContentResolver().query(
					MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					new String[] {
						MediaStore.Audio.Albums._ID,
						MediaStore.Audio.Albums.ALBUM,
						MediaStore.Audio.Albums.ARTIST
					},
					album_id_clause.toString(),
					subValues,
					MediaStore.Audio.AlbumColumns.ALBUM + " COLLATE NOCASE ASC");
			if (c!= null){
				// Within one batch only the first row of each album name is kept. The set is new
				// for each batch, so a name seen in an earlier batch can appear again.
				HashSet<String> dupFilter = new HashSet<String>();
				while ( c.moveToNext() ) {
					String album = c.getString(1);
					if ( dupFilter.contains(album) ) continue;
					AlbumInfo ai = new AlbumInfo(c);
					cursorList.add(ai);
					dupFilter.add(album);
				}
				c.close();
			}
		}
		return new IndexLoader<AlbumInfo>(COLS, cursorList);
	}

}
