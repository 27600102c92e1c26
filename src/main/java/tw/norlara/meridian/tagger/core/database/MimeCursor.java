package tw.norlara.meridian.tagger.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.provider.MediaStore;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.jaudiotagger.audio.AudioFileFilter;

import tw.norlara.common.SLog;

/**
 * Looks up the mime type of each given path in the media store's video, audio and image tables,
 * and falls back to the file extension when none of them has it. Results are read one at a time
 * through an internal pointer.
 */
public class MimeCursor {
	/**
	 * Maximum number of paths per query, so each IN (...) clause holds at most this many
	 * placeholders. This stays under SQLite's default limit of 999 bound arguments.
	 */
	private static final int DIVIDE_LIMIT = 500;

	/**
	 * One entry per input path, recording which source holds its mime and where.
	 */
	private MimePointer[] mMimePointer;

	/**
	 * One cursor per partition, in partition order. A slot may hold null when the query returned
	 * none.
	 */
	private ArrayList<Cursor> mVideoCursor;
	private ArrayList<Cursor> mAudioCursor;
	private ArrayList<Cursor> mImageCursor;

	// Paths not found in the media store, keyed by their index; their mime is
	// resolved from the file extension.
	private SparseArray<String> mOtherPaths;

	static final int TYPE_VIDEO = 0;
	static final int TYPE_AUDIO = 1;
	static final int TYPE_IMAGE = 2;
	static final int TYPE_OTHERS = 3;

	/**
	 * Index into mMimePointer of the current path. It starts at 0, so getMime reads the first path
	 * before any moveToNext.
	 */
	private int mPointerCursor = 0;

	/** Query MEDIA in groups of at most DIVIDE_LIMIT paths.
	 	Null paths are skipped; their mime is "".*/
	public MimeCursor(Context ctx, String[] paths) {
		mMimePointer = new MimePointer[paths.length];
		mVideoCursor = new ArrayList<Cursor>();
		mAudioCursor = new ArrayList<Cursor>();
		mImageCursor = new ArrayList<Cursor>();
		mOtherPaths = new SparseArray<String>();

		// Always runs at least once, even for an empty array. It stops once no paths remain after
		// the current partition.
		for (int partition = 0;; partition++) {
			int startPosition = partition * DIVIDE_LIMIT;
			// For 1200 paths the partitions hold 500, 500 and 200 paths.
			int size = Math.min(DIVIDE_LIMIT, paths.length - partition * DIVIDE_LIMIT);
			String[] paths_partition = new String[size];
			int skip = 0;

			StringBuffer where = new StringBuffer();
			where.append(" IN (");
			int i;
			// A null path is not counted: size shrinks, skip moves the read offset and i is
			// retried, so paths_partition stays packed with non-null paths.
			for (i = 0; i < size; i++) {
				String path = paths[i + startPosition + skip];
				if (path != null) {
					paths_partition[i] = path;
					where.append("?,");
				} else {
					// Filter out null parameters, also adjust size.
					size--;
					skip++;
					i--;
				}
			}
			// Only the packed paths are bound, one per placeholder.
			paths_partition = Arrays.copyOf(paths_partition, size);
			// Drops the trailing comma, so " IN (?,?," becomes " IN (?,?)" once closed.
			if (where.charAt(where.length() - 1) == ',')
				where.deleteCharAt(where.length() - 1);
			where.append(")");

			// End the flow
			boolean filesLeft;
			// With 1000 paths, after partition 1 the product 2 * 500 is not below 1000, so the
			// loop ends.
			if ((partition + 1) * DIVIDE_LIMIT < paths.length)
				filesLeft = true;
			else
				filesLeft = false;

			ArrayList<String> vs = new ArrayList<String>();
			// Only the DATA column is read here. The mime column is read later by getMime, so the
			// cursor is kept in the list until close().
			Cursor c = ctx
					.getContentResolver()
					.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.MediaColumns.DATA, MediaStore.Video.Media.MIME_TYPE },
							MediaStore.MediaColumns.DATA + where.toString(), paths_partition, null);
			mVideoCursor.add(c);
			// A null cursor still takes its slot, so get(partition) lines up with the partition
			// number.
			if (c != null)
				while (mVideoCursor.get(partition).moveToNext())
					vs.add(mVideoCursor.get(partition).getString(0));

			ArrayList<String> as = new ArrayList<String>();
			c = ctx
					.getContentResolver()
					.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.MIME_TYPE },
							MediaStore.MediaColumns.DATA + where.toString(), paths_partition, null);
			mAudioCursor.add(c);
			if (c != null)
				while (mAudioCursor.get(partition).moveToNext())
					as.add(mAudioCursor.get(partition).getString(0));

			ArrayList<String> is = new ArrayList<String>();
			c = ctx
					.getContentResolver()
					.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.MediaColumns.DATA, MediaStore.Images.Media.MIME_TYPE },
							MediaStore.MediaColumns.DATA + where.toString(), paths_partition, null);
			mImageCursor.add(c);
			if (c != null)
				while (mImageCursor.get(partition).moveToNext())
					is.add(mImageCursor.get(partition).getString(0));

			// Video is checked before audio, then image, so a path present in several tables takes
			// the first match. indexOf is linear, so matching costs up to 500 x 500 string
			// compares per table. Every slot of the partition is matched, null paths included, so
			// the pointers stay in line with paths; a null path matches nothing and gets "".
			for (i = 0; i < size + skip; i++) {
				int vi = vs.indexOf(paths[startPosition + i]);
				if (vi >= 0) {
					mMimePointer[partition * DIVIDE_LIMIT + i] = new MimePointer(TYPE_VIDEO, partition * DIVIDE_LIMIT + vi);
					continue;
				}
				int ai = as.indexOf(paths[startPosition + i]);
				if (ai >= 0) {
					mMimePointer[partition * DIVIDE_LIMIT + i] = new MimePointer(TYPE_AUDIO, partition * DIVIDE_LIMIT + ai);
					continue;
				}
				int ii = is.indexOf(paths[startPosition + i]);
				if (ii >= 0) {
					mMimePointer[partition * DIVIDE_LIMIT + i] = new MimePointer(TYPE_IMAGE, partition * DIVIDE_LIMIT + ii);
					continue;
				}
				// For unmatched paths the absolute path index is both the position and the
				// mOtherPaths key.
				mMimePointer[partition * DIVIDE_LIMIT + i] = new MimePointer(TYPE_OTHERS, partition * DIVIDE_LIMIT + i);
				mOtherPaths.put(partition * DIVIDE_LIMIT + i, paths[startPosition + i]);

			}

			if (!filesLeft)
				break;
		}
	}

	/** Moves by only one. */
	public boolean moveToNext() {
		// There is no bound check here. Past the end, getMime catches the array index error and
		// returns an empty string.
		mPointerCursor++;
		return true;
	}

	/**
	 * Returns the mime of the current path. Returns an empty string when none is found or the
	 * pointer is out of range; never null.
	 */
	public String getMime() {
		String ret;
		try {
			// Splits the stored position into partition and row: 1203 gives partition 2, row 203.
			int partition = mMimePointer[mPointerCursor].position / DIVIDE_LIMIT;
			int realPosition = mMimePointer[mPointerCursor].position % DIVIDE_LIMIT;
			switch (mMimePointer[mPointerCursor].type) {
			case TYPE_VIDEO:
				mVideoCursor.get(partition).moveToPosition(realPosition);
				ret = mVideoCursor.get(partition).getString(
						mVideoCursor.get(partition).getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
				break;
			case TYPE_AUDIO:
				mAudioCursor.get(partition).moveToPosition(realPosition);
				ret = mAudioCursor.get(partition).getString(
						mAudioCursor.get(partition).getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
				break;
			case TYPE_IMAGE:
				mImageCursor.get(partition).moveToPosition(realPosition);
				ret = mImageCursor.get(partition).getString(
						mImageCursor.get(partition).getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
				break;
			case TYPE_OTHERS:
			default:
				// Do not modify this other than semi-realtime mime.
				String path = mOtherPaths.get(mPointerCursor);
				ret = getOtherMime(path);
				break;
			}
			if (ret == null)
				ret = "";
			return ret;
		} catch (CursorIndexOutOfBoundsException e) {
			SLog.w("getMime() failed");
			return "";
		} catch (ArrayIndexOutOfBoundsException e) {
			SLog.w("getMime() failed");
			return "";
		}
	}

	/** Closes the cursors that getMime reads; getMime must not be called afterwards. */
	public void close() {
		for (ArrayList<Cursor> cursors : Arrays.asList(mVideoCursor, mAudioCursor, mImageCursor))
			for (Cursor c : cursors)
				if (c != null)
					c.close();
	}

	/**
	 * Looks up a single path in the video, audio and image tables in that order, closing each
	 * cursor before the next query. Uses the file extension when no table has the path.
	 */
	public static String getSingleMime(Context ctx, String path) {
		Cursor c = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,

				new String[] { MediaStore.MediaColumns.DATA, MediaStore.Video.Media.MIME_TYPE },

				MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				String mime = c.getString(c.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
				c.close();
				return mime;
			} else {
				c.close();
			}
		}
		c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,

				new String[] { MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.MIME_TYPE },

				MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				String mime = c.getString(c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
				c.close();
				return mime;
			} else {
				c.close();
			}
		}
		c = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,

				new String[] { MediaStore.MediaColumns.DATA, MediaStore.Images.Media.MIME_TYPE },

				MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				String mime = c.getString(c.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
				c.close();
				return mime;
			} else {
				c.close();
			}
		}

		return getOtherMime(path);
	}

	/**
	 * Builds a mime from the extension: "song.mp3" gives "audio/mp3" when AudioFileFilter accepts
	 * the file, otherwise "application/x-mp3". No dot, or a dot at the very end, gives an empty
	 * string.
	 */
	private static String getOtherMime(String path) {
		if (path == null)
			return "";
		int dot = path.lastIndexOf(".");
		if (dot < 0 || dot + 1 >= path.length())
			return "";
		String ext = path.substring(dot + 1);
		if (new AudioFileFilter().accept(new File(path))) {
			return "audio/" + ext;
		} else {
			return "application/x-" + ext;
		}
	}

	public enum MimeCategory {
		Audio, Video, Image
	}

	/**
	 * type is one of the TYPE_ constants. position is partition * DIVIDE_LIMIT plus the cursor row
	 * for media types, and the absolute path index for TYPE_OTHERS.
	 */
	private class MimePointer {
		int type;
		int position;

		public MimePointer(int type, int position) {
			super();
			this.type = type;
			this.position = position;
		}
	}
}
