/*
 * Lists composers with their track counts. createLoader scans music tracks for composer names,
 * counts the tracks for each name, sorts the names and wraps one ComposerInfo per name in an
 * IndexLoader whose rows follow COLS. ComposerAdapter binds the name and count by column and turns
 * a row into a ComposerItem for the play queue. The filter provider rebuilds an IndexCursor from
 * the loader's cursor.
 */
package org.taltalix.romulus.meridian.fragment.index.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.FilterQueryProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.playq.playitem.ComposerItem;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class ComposerIndexModel extends IndexModel {

	public static final String _ID = "_id";
	public static final String COMPOSER_NAME = "composer_name";
	public static final String COMPOSER_TRACKS = "composer_tracks";

	/**
	 * Unlike the album and artist models there is no separate id column: the composer name sits at
	 * position 1, right after the row id.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_COMPOSER_NAME = 1;
	public static final int INDEX_COMPOSER_TRACKS = 2;

	public static final String[] COLS = {
		_ID,
		COMPOSER_NAME,
		COMPOSER_TRACKS,
	};

	public class ComposerAdapter extends IndexAdapter {

		public ComposerAdapter (Cursor c) {
			super(ApplicationInstance.getContext(),
					R.layout.li_index_composer,
					c,
					new String[] {
						COMPOSER_NAME,
						COMPOSER_TRACKS,
					},
					new int[] {
						R.id.name,
						R.id.track_count
					},
					0);
		}

		@Override
		protected PlayItem getPlayQItem(Cursor cursor) {
			return new ComposerItem(ApplicationInstance.getContext(),
					cursor.getString(INDEX_COMPOSER_NAME));
		}

	};

	public class ComposerInfo extends IndexInfo {
		protected String track_count;
		/**
		 * The count is stored already formatted through the track_count string resource, so the
		 * list shows text.
		 */
		public ComposerInfo (String name, int count) {
			this.name = name;
			track_count = ApplicationInstance.getContext().getString(
					R.string.track_count,
					count);
		}

		@Override
		public Object[] toMatrixValues(long id) {
			// attention order
			return new Object[] {
					id,
					name,
					track_count
			};
		}
	}

	public ComposerIndexModel () {

		mAdapter = new ComposerAdapter(null);
		// Relies on mLoader having been created before filtering, since the new cursor is built
		// from its cursor.
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				return new IndexCursor<ComposerIndexModel.ComposerInfo>(COLS, (IndexCursor<ComposerIndexModel.ComposerInfo>) mLoader.cursor, constraint.toString());
			}
		});

	}

	@Override
	protected IndexLoader<ComposerInfo> createLoader() {
		ContentResolver cr = ApplicationInstance.getContext().getContentResolver();
		ArrayList<ComposerInfo> cursorList = new ArrayList<ComposerInfo>();
		ArrayList<String> composerList = new ArrayList<String> ();
		Utils.QueryParam qp = Utils.getMediaFolderParam();
		HashMap<String, Integer> composerCount = new HashMap<String, Integer> ();

		Cursor c = cr.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media.COMPOSER},
				MediaStore.Audio.Media.IS_MUSIC + "=1 " + qp.clause,
				qp.args,
				MediaStore.Audio.Media.COMPOSER + " COLLATE NOCASE ASC");
		if ( c!= null ) {
			while ( c.moveToNext() ) {
				String composer = c.getString(0);
				// Tracks with no composer are left out of both the list and the counts.
				if ( composer == null ) continue;
				// The first sighting records a name with a count of 1, and later sightings
				// increment it; rows Bach, Bach, Liszt give Bach 2 and Liszt 1.
				if ( ! composerList.contains(composer) ) {
					composerList.add(composer);
					composerCount.put(composer, 1);
				} else {
					composerCount.put(composer, composerCount.get(composer)+1);
				}
			}
			c.close();
		}
		// Collections.sort uses case-sensitive String order, replacing the query's
		// case-insensitive order: "Brahms" sorts before "bach" because uppercase letters come
		// first.
		Collections.sort(composerList);
		for ( String composer : composerList ) {
			cursorList.add(new ComposerInfo(composer, composerCount.get(composer)));
		}
		return new IndexLoader<ComposerInfo>(COLS, cursorList);
	}

}
