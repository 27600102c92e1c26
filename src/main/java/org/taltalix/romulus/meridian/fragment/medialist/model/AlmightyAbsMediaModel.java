/*
 * Defines the common row model for media lists. Each entry is an AlmightyMediaInfo whose display
 * fields are flattened into an eleven-column matrix row in COLS order. The adapter reads those
 * columns back by their INDEX_* positions to fill a list item. Subclasses build entries with
 * createInfo or createFileInfo, can prune them with applyStarThreshold, and order them with sort,
 * whose comparator chains several tie-breakers. The constructor installs a filter provider that
 * wraps the loader's current cursor, so mLoader needs a MediaCursor before any filtering runs.
 */
package org.taltalix.romulus.meridian.fragment.medialist.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.Resumer;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.mediainfo.CueInfo;
import org.taltalix.romulus.meridian.fragment.mediainfo.DBAudioAbsInfo;
import org.taltalix.romulus.meridian.fragment.mediainfo.DirectoryInfo;
import org.taltalix.romulus.meridian.fragment.mediainfo.NetMediaInfo;
import org.taltalix.romulus.meridian.fragment.mediainfo.NonDBAndlessInfo;
import org.taltalix.romulus.meridian.fragment.mediainfo.NotExistsInfo;
import org.taltalix.romulus.meridian.fragment.mediainfo.PlayQItemInfo;
import org.taltalix.romulus.meridian.fragment.mediainfo.UnknownMediaInfo;
import org.taltalix.romulus.meridian.fragment.mediainfo.VideoFileInfo;
import org.taltalix.romulus.meridian.mediainfo.PlayableJudge;
import org.taltalix.romulus.meridian.playq.PlayQPicker;

public abstract class AlmightyAbsMediaModel extends AbsMediaModel {

	public static final String _ID = "_id"; 
	public static final String LINE1L = "line1L";
	public static final String LINE1R = "line1R";	
	public static final String LINE2L = "line2L";
	public static final String LINE2R = "line2R";
	public static final String LINE3L = "line3L";
	public static final String LINE1LCOLOR = "line1LColor";
	public static final String LINE2LCOLOR = "line2LColor";
	public static final String RATING = "rating";
	public static final String ICON = "icon";
	
	/**
	 * These positions must match both the order of COLS and the array built in toMatrixValues, so
	 * a change to one must be made in all three. INDEX_URI points at the "uri" column, which has
	 * no name constant.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_LINE1L = 1;
	public static final int INDEX_LINE1R = 2;	
	public static final int INDEX_LINE2L = 3;
	public static final int INDEX_LINE2R = 4;
	public static final int INDEX_LINE3L = 5;
	public static final int INDEX_LINE1LCOLOR = 6;
	public static final int INDEX_LINE2LCOLOR = 7;
	public static final int INDEX_RATING = 8;
	public static final int INDEX_ICON = 9;
	public static final int INDEX_URI = 10;
	
	public static final String[] COLS = new String[] {
													_ID,
													LINE1L,
													LINE1R,
													LINE2L,
													LINE2R,
													LINE3L,
													LINE1LCOLOR,
													LINE2LCOLOR,
													RATING,
													ICON,
													"uri",
												};
	
	/**
	 * The defaults drive what bindView shows: empty text, white text, rating 0, which hides the
	 * rating bar, and icon -1, which hides the icon.
	 */
	static public class AlmightyMediaInfo extends AbsMediaModel.AbsMediaInfo {

		public static final String DELETED = "Deleted";
		public static String[] COLUMNS_RAPID_LIST = new String[] {
									MediaStore.Audio.AudioColumns.DATA,
									MediaStore.Audio.AudioColumns.TITLE,
									MediaStore.Audio.AudioColumns.ARTIST,
									MediaStore.Audio.AudioColumns.ALBUM,
									MediaStore.Audio.AudioColumns.DURATION,
								};		
		/**
		 * An entry with an empty Uri and an empty title. Its private constructor means only code
		 * nested in AlmightyMediaInfo can create one.
		 */
		static public class Null extends AlmightyMediaInfo {

			private Null() {
				super(Uri.EMPTY, "");
			}
		}
		
		public String line1L = "";
		public String line1R = "";
		public String line2R = "";
		public String line2L = "";
		public String line3L = "";
		/**
		 * bindView reads line1LColor back with getString and Integer.parseInt, so the stored value
		 * must survive as a decimal string.
		 */
		public int line1LColor = Color.WHITE;
		public int line2LColor = Color.WHITE;
		public int rating = 0;
		/**
		 * A drawable resource id. Any negative value hides the icon view.
		 */
		public int icon = -1;

		protected AlmightyMediaInfo(Uri uri, String title) {
				super(uri, title);
		}

		/**
		 * Element order must match COLS. The rowId passed in becomes the _id column.
		 */
		@Override
		public Object[] toMatrixValues(long rowId) {	
			return new Object[] {
							rowId,
							line1L,
							line1R,
							line2L,
							line2R,
							line3L,
							line1LColor,
							line2LColor,
							rating,
							icon,
							uri,
							};
		}
	}
	
	/**
	 * The order value picks where the chain of keys starts: date added, then title, then album and
	 * track, then Uri path, then hash code. The switch falls through, so each later key only
	 * breaks ties left by the earlier ones.
	 */
	static public class MediaInfoComprator implements Comparator<AlmightyMediaInfo> {

		private static final int ORDER_BY_TITLE = 0;
		private static final int ORDER_BY_DATE_ADDED = 1;
		private static final int ORDER_BY_PATH = 2;
		private static final int ORDER_BY_ALBUM_TRACK = 3;
		
		private int mOrder;
		public MediaInfoComprator(int order) {
			mOrder = order;
		}

		@Override
		public int compare(AlmightyMediaInfo mi1, AlmightyMediaInfo mi2) {
			
			// Entries that are equal return 0 before any field is read.
			if(mi1.equals(mi2)) {
				return 0;
			}

			long result10;
			
			switch(mOrder) {
			case ORDER_BY_DATE_ADDED:
				if ("file".equals(mi1.uri.getScheme()) && "file".equals(mi2.uri.getScheme())) {
					File f1 = new File(mi1.uri.getPath());
					File f2 = new File(mi2.uri.getPath());
					// The difference in modification times is reduced to ±1 rather than cast to
					// int, because millisecond gaps such as 3,000,000,000 would overflow an int.
					// The date key only applies when both Uris use the file scheme; otherwise the
					// title decides.
					result10 = f1.lastModified() - f2.lastModified();
					if (result10 != 0)
						return (result10 >= 0) ? 1 : -1;
				}
				/* FALLTHROUGH */

			
			case ORDER_BY_TITLE:
			// Unknown order values, such as 7, sort by title.
			default:
				// A row with an empty first line sorts before a row with one; two such rows go on to
				// the later tie-breakers.
				if(mi1.line1L.equals("") && !mi2.line1L.equals("")) return -1;
				if(mi2.line1L.equals("") && !mi1.line1L.equals("")) return 1;
				// The comparison ignores case, so "apple" sorts before "Banana".
				int result0 = mi1.line1L.compareToIgnoreCase(mi2.line1L);
				if(result0 != 0) {
					return result0;
				}
				/* FALLTHROUGH */
			
			case ORDER_BY_ALBUM_TRACK:
				// The album and track keys only apply when both entries are DBAudioAbsInfo; any
				// other pair goes straight to the path key.
				boolean mi1IsAudioInfo = mi1 instanceof DBAudioAbsInfo; 
				boolean mi2IsAudioInfo = mi2 instanceof DBAudioAbsInfo;
				if(mi1IsAudioInfo && mi2IsAudioInfo) {
					String mi1Album = ((DBAudioAbsInfo)mi1).album;
					String mi2Album = ((DBAudioAbsInfo)mi2).album;

					// Album names compare case-sensitively, unlike titles, so "abc" sorts after
					// "Xyz".
					if (mi1Album != null && mi2Album != null) {
						// If album not set, skip comparison to order by track number.
						int result1 = mi1Album.compareTo(mi2Album);
						if(result1 != 0) {
							return result1;
						}
					}
					
					// Track numbers compare by subtraction, so track 3 against track 11 gives -8
					// and track 3 comes first.
					int result2 = ((DBAudioAbsInfo)mi1).track - ((DBAudioAbsInfo)mi2).track;
					if(result2 != 0){
						return result2;
					}
					
					if(mi1IsAudioInfo && !mi2IsAudioInfo) {
						return -1;
					}
					
					if(mi2IsAudioInfo && !mi1IsAudioInfo) {
						return 1;
					}
				}
				/* FALLTHROUGH */
				
			case ORDER_BY_PATH:	
				// The path key compares the whole Uri strings, ignoring case.
				int result3 = mi1.uri.toString().compareToIgnoreCase(mi2.uri.toString());
				if(result3 != 0) {
					return result3;
				}				
			}
			// This is the last resort. Integer.compare avoids the overflow that subtracting hash
			// codes could cause. Two distinct entries with the same hash compare as equal.
			return  Integer.compare(mi1.hashCode(), mi2.hashCode());
		}
	}
	
	public AlmightyAbsMediaModel(Context context){
		super();		
		mAdapter = new AlmightyMediaAdatper(context);		
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			
			@Override
			public Cursor runQuery(CharSequence constraint) {				
				// Each filter request builds a new MediaCursor over the loader's current cursor,
				// using the constraint text. The cast requires that cursor to be a MediaCursor.
				return new MediaCursor<AlmightyMediaInfo>(COLS, (MediaCursor<AlmightyMediaInfo>) mLoader.cursor, constraint.toString() );				
			}
		});
	}	
	
	/**
	 * The superclass maps the five text columns to the layout's text views. bindView adds colors,
	 * visibility, the rating, the icon and the queue position.
	 */
	public static class AlmightyMediaAdatper extends AbsMediaAdapter {

		/**
		 * Caches the view lookups once per row view in newView, so bindView can skip findViewById.
		 */
		class ViewHolder {
			TextView inlist;
			ImageView icon;
			RatingBar rating;
			TextView line1L;
			TextView line1R;
			TextView line2L; 
			TextView line2R;
			TextView line3L;			
		}

		public AlmightyMediaAdatper(Context context) {
			super(context,
					R.layout.li_content_media,
					new String[] { LINE1L, LINE1R, LINE2L, LINE2R, LINE3L },
					new int[] { R.id.line1L,
								R.id.line1R,
								R.id.line2L,
								R.id.line2R,
								R.id.line3L },
					0);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View result = super.newView(context, cursor, parent);
			ViewHolder holder = new ViewHolder();
			holder.inlist = (TextView) result.findViewById(R.id.inlist);
			holder.icon = (ImageView) result.findViewById(R.id.icon);
			holder.line1L = (TextView ) result.findViewById(R.id.line1L);
			holder.line1R = (TextView ) result.findViewById(R.id.line1R);
			holder.line2L = (TextView ) result.findViewById(R.id.line2L);
			holder.line2R = (TextView ) result.findViewById(R.id.line2R);
			holder.line3L = (TextView ) result.findViewById(R.id.line3L);
			holder.rating = (RatingBar) result.findViewById(R.id.song_rating);
			// bindView casts getTag to ViewHolder, so every view it binds must come from newView.
			result.setTag(holder);
			return result;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			
			// Rows whose second-right text starts with "VBR" get one fixed color, and all others
			// get another. Both colors are set on every bind because row views are reused.
			if(cursor.getString(INDEX_LINE2R).startsWith("VBR")) {				
				holder.line2R.setTextColor(Color.rgb(0xff, 0xd2, 0x96));
			}else {
				holder.line2R.setTextColor(0xffb0e090);
			}
			
			holder.line2L.setTextColor(Color.WHITE);

			String filename = cursor.getString(INDEX_LINE3L);
			// PlayableJudge chooses the third line's color from the filename text.
			int color = PlayableJudge.getColor(filename);
			holder.line3L.setTextColor(color);			
			
			// The first-line color also serves as a type marker. The directory and URL colors let
			// the first line wrap, and every other color forces a single line.
			int directoryTextColor = Integer.parseInt(cursor.getString(INDEX_LINE1LCOLOR)); 
			holder.line1L.setTextColor(directoryTextColor);
			
			if(directoryTextColor == DirectoryInfo.COLOR_DIR || directoryTextColor ==  NetMediaInfo.COLOR_URL) {
				holder.line1L.setSingleLine(false);
			}else {
				holder.line1L.setSingleLine(true);				
			}
			
			int ratingNum = cursor.getInt(INDEX_RATING);
			// A rating of 0 or less hides the bar.
			if(ratingNum > 0) {
				holder.rating.setVisibility(View.VISIBLE);
				holder.rating.setRating(ratingNum);
			} else {
				holder.rating.setVisibility(View.GONE);
			}
			
			int iconPic = cursor.getInt(INDEX_ICON);
			// Non-negative values are used as a drawable resource id. The default of -1 hides the
			// icon.
			if(iconPic >= 0) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(iconPic);
			} else {
				holder.icon.setVisibility(View.GONE);				
			}

			// While a queue is being picked, each row shows its 1-based position in that queue, so
			// index 0 shows "1". Rows not in the queue show the hyphen string.
			if (PlayQPicker.isPicking()) {
				holder.inlist.setVisibility(View.VISIBLE);
				Uri itemUri = Uri.parse(cursor.getString(INDEX_URI));
				int pos = PlayQPicker.getPlayQ().indexOf(itemUri);
				if (pos >= 0) {
					holder.inlist.setText(String.valueOf(pos + 1));
				} else {
					holder.inlist.setText(R.string.hifen);					
				}
				
			} else {
				holder.inlist.setVisibility(View.GONE);									
			}
			
			// Called last, so the superclass fills the five mapped text columns after the styling
			// above.
			super.bindView(view, context, cursor);
		}
		
		/**
		 * A row converts to the text of its first line.
		 */
		@Override
		public CharSequence convertToString(Cursor cursor) {
			return cursor.getString(INDEX_LINE1L);
		}
	}
	
	/**
	 * Filters the given list in place and returns the same list. A threshold of 0 disables
	 * filtering. With threshold 3 and ratings 0, 2 and 4, the default show-unrated setting keeps 0
	 * and 4; with that setting off, only 4 remains.
	 */
	protected ArrayList<AlmightyMediaInfo> applyStarThreshold(
			ArrayList<AlmightyMediaInfo> list) {
		boolean show = ApplicationInstance.getSharedPreferences().getBoolean("pref_show_unrated_key", true);
		int thresh = ApplicationInstance.getSharedPreferences().getInt("pref_rating_threshold_key", 0);
		if (thresh > 0) {
			List<AlmightyMediaInfo> excludeList = new ArrayList<AlmightyMediaInfo>();
			synchronized(list) {
				for (AlmightyMediaInfo info : list) {
					if (show) {
						if (info.rating <= 0) continue;
					}
					if (info.rating < thresh) {
						excludeList.add(info);
					}
				}
			}
			list.removeAll(excludeList);
		}
		return list;
	}

	/**
	 * File Uris go to createFileInfo. Schemes starting with "http" or "rtsp" in any case, which
	 * includes https, become NetMediaInfo. Any other scheme returns null, which callers must
	 * handle.
	 */
	protected AlmightyMediaInfo createInfo(Uri uri, String mime) {

		if("file".equals(uri.getScheme())) {
			return createFileInfo(uri.getPath(), mime);
		}

		if (uri.getScheme().toLowerCase().startsWith("http") ||
		    uri.getScheme().toLowerCase().startsWith("rtsp")) {
			return new NetMediaInfo(uri);
		}
		return null;
	}

	/**
	 * The order of checks matters. A directory wins whatever the mime is, a null mime means the
	 * path does not exist, and ".cue" files are caught before the Andless mime check. For a mime
	 * of "playq/xyz", substring(6) passes "xyz".
	 */
	protected AlmightyMediaInfo createFileInfo(String path, String mime) {
		File file = new File(path);
		if (file.isDirectory()) {
			return new DirectoryInfo(file);
		} else if (mime == null) {
			return new NotExistsInfo(path);
		} else if (Utils.isVideoMime(mime)) {
			VideoFileInfo vi = new VideoFileInfo(file);
			// Marks the video last recorded by Resumer with the bar_last icon.
			if (vi.uri.equals(Resumer.getLastVideoUri(Uri.EMPTY))) {
				vi.icon = R.drawable.bar_last;
			}
			return vi;
		} else if (file.getName().toLowerCase().endsWith(".cue")) {
			return new CueInfo(file);
		} else if (Utils.isAndlessMime(mime)) {
			return new NonDBAndlessInfo(file);
		} else if (mime.startsWith("playq/")) {
			return new PlayQItemInfo(path, mime.substring(6));
		} else {
			return new UnknownMediaInfo (Uri.fromFile(file));
		}
	}

	/**
	 * A negative order reads the "pref_order_by_key" string preference, which defaults to "0"
	 * (title order). For example, sort(list, -1) with a stored "2" sorts by path. A non-numeric
	 * stored value makes parseInt throw.
	 */
	public static void sort(List<AlmightyMediaInfo> list, int order) {
		
		int _order = (order >= 0)?order:Integer.parseInt(ApplicationInstance.getSharedPreferences().getString("pref_order_by_key", "0"));
		Collections.sort(list, new MediaInfoComprator(_order));
		
	}
}
