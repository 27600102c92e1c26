/*
 * Genre entries become rows of an in-memory cursor: MCursor adds one row per genre numbered by
 * position, and its filtering constructor keeps genres whose name contains the constraint, reusing
 * the source's list and closing the source.
 */
package tw.norlara.meridian.tagger.core.mediainfo;

import java.util.List;

import org.taltalix.romulus.meridian.ApplicationInstance;
import tw.norlara.meridian.tagger.core.R;

public class GenreInfo extends IndexInfo {
	
	protected long genreId;
	protected int count;
	
	public GenreInfo(long genreId, String name, int count) {
		this.genreId = genreId;
		this.name = name;
		this.count = count;
	}
	
	@Override
	public Object[] toMatrixValues(long index) {
		// The count becomes text through the song_count string of the application context each
		// time a row is built.
		return new Object[] {
				index, // _ID
				genreId, // GENRE_ID
				name, // TEXT
				ApplicationInstance.getContext().getString(R.string.song_count, count) // COUNT
		};
	}

	
	public static class MCursor extends IndexCursor {

		public static final String _ID = "_id";
		public static final String GENRE_ID = "genre_id";
		public static final String TEXT = "text";
		public static final String COUNT = "count";
		
		public static final String[] COLS = new String[] {
			_ID,
			GENRE_ID, TEXT, COUNT
		};
		
		private List<GenreInfo> mList;
		
		public MCursor(List<GenreInfo> list) {
			super(COLS);
			mList = list;
			for (IndexInfo i : list) {
				// Reading getCount before addRow numbers the rows 0, 1, 2 in list order.
				addRow(i.toMatrixValues(getCount()));
			}
		}
		
		public MCursor(MCursor src, String constraint) {
			super(COLS);
			mList = src.mList;
			// A null or empty constraint keeps every genre.
			boolean always = constraint == null || constraint.length() == 0;
			for (IndexInfo al : mList) {
				if (always || al.filter(constraint))
					addRow(al.toMatrixValues(getCount()));
			}
			// Closing the source means it must not be used once the filtered cursor exists.
			src.close();
		}
		
	}
	
	
}
