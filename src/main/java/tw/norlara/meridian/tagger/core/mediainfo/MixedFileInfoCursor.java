package tw.norlara.meridian.tagger.core.mediainfo;

import android.database.MatrixCursor;

import java.util.List;

/**
 * Rows are added in list order and not sorted here. Each row's _ID is its position.
 */
public class MixedFileInfoCursor extends MatrixCursor {

	public static final String _ID = "_id";
	public static final String TITLE = "TITLE";
	public static final String TYPE = "TYPE";
	public static final String DURATION = "DURATION";
	public static final String ARTIST = "ARTIST";
	public static final String ALBUM = "ALBUM";
	public static final String TRACK = "TRACK";
	public static final String DISPLAY_PATH = "DISPLAY_PATH";
	public static final String COLOR_TITLE = "COLOR_TITLE";
	public static final String PATH = "Path";
	public static final String IS_MULTILINE = "is_multiline";
	
	public static final String[] COLS = new String[] {
		_ID,
		TITLE,
		TYPE,
		DURATION,
		ARTIST,
		ALBUM,
		TRACK,
		DISPLAY_PATH,
		COLOR_TITLE,
		PATH,
		IS_MULTILINE
	};
	private List<FileInfoMixable> mList;
	
	public static class Filler {		
		Object[] data;
		/**
		 * Row values of a mixed file info cursor for one file.<br>
		 * String parameters may be null
		 * @param title
		 * @param type
		 * @param duration
		 * @param artist
		 * @param album
		 * @param track # of this track
		 * @param display_path
		 * @param color
		 * @param path 
		 * @param is_multiline
		 */
		public Filler(
				String title, 
				String type,
				String duration, 
				String artist, 
				String album, 
				String track,
				String display_path,
				int color,
				String path, 
				boolean is_multiline) {
			// The leading 0 is a placeholder that add() replaces. The order must match COLS. color
			// and is_multiline are stored as strings.
			data = new Object[] {
					0, // id
					title, // TITLE
					type, // TYPE
					duration, // DURATION
					artist, // ARTIST
					album, // ALBUM
					track,
					display_path,
					String.valueOf(color), // COLOR_TITLE
					path, // PATH
					String.valueOf(is_multiline) // IS_MULTILINE
			};
		}
	}
	
	public MixedFileInfoCursor(List<FileInfoMixable> list) {
		super(COLS);
		mList = list;
		for (FileInfoMixable f : list) {
			add(f);
		}
	}
	/**
	 * Rows are renumbered from 0 in the filtered copy. The list is shared and src is closed, so
	 * src must not be used afterwards. A null or empty constraint keeps every entry.
	 */
	public MixedFileInfoCursor(MixedFileInfoCursor src, CharSequence constraint) {
		super(COLS);
		mList = src.mList;
		boolean always = 
				constraint == null || constraint.length() == 0;
		for (FileInfoMixable f : mList) {
			if (always || f.filter(constraint)) {
				add(f);
			}
		}
		src.close();
	}
	
	public void add(FileInfoMixable info) {
		Object[] data = info.toMixedFileInfo().data;
		// Overwrites slot 0 of the filler's array in place, before the row is copied into the
		// cursor.
		data[0] = getCount();
		addRow(data);
	}
}
