/*
 * Album entries become rows of an in-memory cursor: MCursor adds one row per AlbumInfo numbered by
 * position, and its filtering constructor rebuilds rows from the source's list, keeping albums
 * whose name contains the constraint, then closes the source.
 */
package tw.norlara.meridian.tagger.core.mediainfo;

import android.net.Uri;

import java.util.List;

public class AlbumInfo extends IndexInfo {
	
	
	protected long albumId;
	protected String artist;
	protected Uri imageUri;
	
	public AlbumInfo(long albumId, String name, String artist, Uri imageUri) {
		this.albumId = albumId;
		this.name = name;
		this.artist = artist;
		this.imageUri = imageUri;
	}
	
	
	@Override
	public Object[] toMatrixValues(long index) {
		// Values follow the order of MCursor.COLS, so changing one means changing the other.
		return new Object[] {
				index, // _ID
				name, // MAINTEXT
				artist, // SUBTEXT
				imageUri.toString(), // IMAGEURI
				albumId // DATA
		};
	}

	
	public static class MCursor extends IndexCursor {
		
		public static final String _ID = "_id"; // index
		public static final String MAINTEXT = "main";
		public static final String SUBTEXT = "sub";
		public static final String IMAGEURI = "image";
		public static final String DATA = "data";
		public static final String[] COLS = new String[] {
			_ID,
			MAINTEXT,
			SUBTEXT,
			IMAGEURI,
			DATA
		};
		
		private List<AlbumInfo> mList;
		
		public MCursor(List<AlbumInfo> list) {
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
			// A null or empty constraint keeps every album.
			boolean always = constraint == null || constraint.length() == 0;
			for (IndexInfo al : mList) {
				if (always || al.filter(constraint))
					addRow(al.toMatrixValues(getCount()));
			}
			// The source cursor is closed here and must not be read afterwards.
			src.close();
		}
		
		
		
	}
	
	
}
