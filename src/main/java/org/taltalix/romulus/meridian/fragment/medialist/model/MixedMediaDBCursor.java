/*
 * Resolves MIME types and basic metadata for a list of paths by batch-querying the MediaStore
 * video and audio tables. The constructor splits the list into partitions and keeps each
 * partition's two cursors open. For each input slot it records a MimePointer naming the table and
 * row, or Unknown when neither table holds the path. Reads then walk the slots in input order:
 * getters read the current slot, moveToNext advances, and close releases the cursors.
 * getSingleMime is a separate one-path lookup that also tries the image table.
 */
package org.taltalix.romulus.meridian.fragment.medialist.model;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseArray;

import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.core.Utils;

import tw.norlara.common.SLog;

public class MixedMediaDBCursor {
	/**
	 * The most paths bound into one IN (...) query.
	 */
	private final static int DIVIDE_LIMIT = 500;
	/**
	 * Holds one cursor per partition, indexed by partition number; a null query result is still
	 * added so the indices stay aligned.
	 */
	private ArrayList<Cursor> mVideoCursors;
	private ArrayList<Cursor> mAudioCursors;
	/**
	 * Holds the paths of Unknown slots, keyed by their slot in the constructor's list.
	 */
	private SparseArray<String> mUnknownList;
	/**
	 * Holds one pointer per input slot. A null path leaves its slot null, which getType reports as
	 * Unknown and getMime as an empty string.
	 */
	private MimePointer[] mMimePointer;
	/**
	 * Starts at 0, so the first path is readable before any moveToNext, unlike an Android Cursor.
	 */
	private int mPointerCursor = 0;

	public MixedMediaDBCursor(ArrayList<String> pathList) {
		final Context context = ApplicationInstance.getContext();
		mMimePointer = new MimePointer[pathList.size()];
		mVideoCursors = new ArrayList<Cursor>();
		mAudioCursors = new ArrayList<Cursor>();
		mUnknownList = new SparseArray<String>();
		// Partition k covers slots from k * 500 onward. With 1200 paths the partitions start at 0,
		// 500 and 1000, and the loop stops after the third because 3 * 500 >= 1200. An empty list
		// still runs one pass, with an empty IN () list.
		for (int partit = 0, indexOffset = partit * DIVIDE_LIMIT, siz = pathList.size(); true; partit++, indexOffset = partit * DIVIDE_LIMIT) {
			boolean moreTimes = true;

			ArrayList<String> partList = new ArrayList<String>(DIVIDE_LIMIT);
			// The slot in pathList of each path in partList; null paths are left out of the query.
			ArrayList<Integer> partSlots = new ArrayList<Integer>(DIVIDE_LIMIT);
			StringBuffer selection = new StringBuffer();
			selection.append(" IN (");
			for (int i = indexOffset; i < siz && partList.size() < DIVIDE_LIMIT; i++) {
				String path = pathList.get(i);
				if (path != null) {
					partList.add(path);
					partSlots.add(i);
					selection.append("?,");
				}
			}
			if (selection.charAt(selection.length() - 1) == ',') {
				selection.deleteCharAt(selection.length() - 1);
			}
			selection.append(")");
			if ((partit + 1) * DIVIDE_LIMIT >= siz)
			{
				moreTimes = false;
			}
			String[] parts = new String[partList.size()];
			partList.toArray(parts);
			// Query database for mime
			ArrayList<String> videoList = new ArrayList<String>();
			// Search video first
			final Cursor videoMimeCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
					MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.TITLE,
					MediaStore.Video.Media.DURATION, MediaStore.Video.Media.BOOKMARK, MediaStore.Video.Media.SIZE,
					MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media.MINI_THUMB_MAGIC
			}, MediaStore.Video.Media.DATA + selection.toString(), parts, null);
			// Video pointers are only made from a non-null cursor, because videoList stays empty
			// otherwise.
			mVideoCursors.add(videoMimeCursor);
			if (videoMimeCursor != null) {
				int dataIndex = videoMimeCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				// The cursor is read to its end here, so the getters later reposition it with
				// moveToPosition; a path's index in videoList equals its row number.
				while (videoMimeCursor.moveToNext()) {
					videoList.add(videoMimeCursor.getString(dataIndex));
				}
			}

			ArrayList<String> audioList = new ArrayList<String>();
			final Cursor audioMimeCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
					MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION
			}, MediaStore.Audio.Media.DATA + selection.toString(), parts, null);
			mAudioCursors.add(audioMimeCursor);
			if (audioMimeCursor != null) {
				int dataIndex = audioMimeCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				while (audioMimeCursor.moveToNext()) {
					audioList.add(audioMimeCursor.getString(dataIndex));
				}
			}

			// Video is checked before audio, so a path in both tables counts as video. Unknown
			// pointers store i, the index within parts, but the getters look the path up in
			// mUnknownList by slot.
			for (int i = 0; i < parts.length; i++) {
				final String path = parts[i];

				int index = videoList.indexOf(path);
				if (index >= 0) {
					mMimePointer[partSlots.get(i)] = new MimePointer(MimeCategory.Video, partit, index);
				} else {
					index = audioList.indexOf(path);
					if (index >= 0) {
						mMimePointer[partSlots.get(i)] = new MimePointer(MimeCategory.Audio, partit, index);
					} else {
						mMimePointer[partSlots.get(i)] = new MimePointer(MimeCategory.Unknown, partit, i);
						mUnknownList.append(partSlots.get(i), parts[i]);
					}
				}
			}
			if (!moreTimes) {
				break;
			}
		}
	}

	/**
	 * Returns MIME_TYPE from the first matching row in the video, then audio, then image table,
	 * closing each cursor. When none matches, it falls back to the extension rule.
	 */
	public static String getSingleMime(String path) {
		final Context context = ApplicationInstance.getContext();
		final Cursor videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE
		}, MediaStore.Video.Media.DATA + "=?", new String[] {
			path
		}, null);
		if (videoCursor != null) {
			if (videoCursor.moveToFirst()) {
				String result = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
				videoCursor.close();
				return result;
			} else {
				videoCursor.close();
			}
		}

		final Cursor audioCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE
		}, MediaStore.Audio.Media.DATA + "=?", new String[] {
			path
		}, null);
		if (audioCursor != null) {
			if (audioCursor.moveToFirst()) {
				String result = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
				audioCursor.close();
				return result;
			} else {
				audioCursor.close();
			}
		}

		final Cursor imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE
		}, MediaStore.Images.Media.DATA + "=?", new String[] {
			path
		}, null);
		if (imageCursor != null) {
			if (imageCursor.moveToFirst()) {
				String result = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
				imageCursor.close();
				return result;
			} else {
				imageCursor.close();
			}
		}

		return getGeneralMime(path);
	}

	/**
	 * Returns false once past the last slot. After that getMime returns an empty string, but the
	 * other getters index the array directly and must not be called.
	 */
	public boolean moveToNext() {
		mPointerCursor++;
		if (mPointerCursor < mMimePointer.length) {
			return true;
		} else {
			return false;
		}
	}

	public MimeCategory getType() {
		if (mMimePointer[mPointerCursor] == null) {
			return MimeCategory.Unknown;
		}
		return mMimePointer[mPointerCursor].type;
	}

	/**
	 * Video and Audio slots read MIME_TYPE from the stored row. Unknown slots map paths starting
	 * with http or rtsp, in any case, to "network/http" or "network/rtsp", and any other path to
	 * the extension rule. A missing row or index, or a null column value, yields an empty string.
	 */
	public String getMime() {
		String mime = "";
		if (mPointerCursor >= mMimePointer.length || mMimePointer[mPointerCursor] == null) {
			return mime;
		}
		try {
			final int list_index = mMimePointer[mPointerCursor].partition;
			final int index = mMimePointer[mPointerCursor].positionInPartition;
			switch (mMimePointer[mPointerCursor].type) {
			case Video:
				mVideoCursors.get(list_index).moveToPosition(index);
				mime = mVideoCursors.get(list_index)
						.getString(mVideoCursors.get(list_index).getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
				break;
			case Audio:
				mAudioCursors.get(list_index).moveToPosition(index);
				mime = mAudioCursors.get(list_index)
						.getString(mAudioCursors.get(list_index).getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
				break;
			case Unknown:
				final String path = mUnknownList.get(mPointerCursor);
				if (path.toLowerCase().startsWith("http")) {
					mime = "network/http";
				} else if (path.toLowerCase().startsWith("rtsp")) {
					mime = "network/rtsp";
				} else {
					mime = getGeneralMime(path);
				}
				break;
			default:
				break;
			}
		} catch (CursorIndexOutOfBoundsException e) {
			SLog.w("getMime() failed", e);
			return "";
		} catch (ArrayIndexOutOfBoundsException e) {
			SLog.w("getMime() failed", e);
			return "";
		}
		return mime != null ? mime : "";
	}

	/**
	 * Moves the slot's partition cursor onto its row and returns that cursor; Unknown slots and
	 * out-of-range rows or indices give null.
	 */
	private Cursor getCursor() {
		try {
			final int list_index = mMimePointer[mPointerCursor].partition;
			final int index = mMimePointer[mPointerCursor].positionInPartition;

			switch (mMimePointer[mPointerCursor].type) {
			case Video:
				mVideoCursors.get(list_index).moveToPosition(index);
				return mVideoCursors.get(list_index);
			case Audio:
				mAudioCursors.get(list_index).moveToPosition(index);
				return mAudioCursors.get(list_index);
			}
		} catch (CursorIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e) {
			return null;
		}
		return null;
	}

	/**
	 * Unknown slots use the path as the title; "No title" is returned when no cursor row is
	 * reachable.
	 */
	public String getTitle() {
		if (mMimePointer[mPointerCursor].type == MimeCategory.Unknown) {
			return mUnknownList.get(mPointerCursor);
		}

		final Cursor cursor = getCursor();
		if (cursor == null) {
			return "No title";
		}
		switch (mMimePointer[mPointerCursor].type) {
		case Video:
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
		case Audio:
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
		}
		return "No title";
	}

	public String getPath() {
		if (mMimePointer[mPointerCursor].type == MimeCategory.Unknown) {
			return mUnknownList.get(mPointerCursor);
		}

		final Cursor cursor = getCursor();
		if (cursor == null) {
			return "";
		}
		switch (mMimePointer[mPointerCursor].type) {
		case Video:
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
		case Audio:
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		}
		return "";
	}

	/**
	 * Unknown paths that getMime classes as network are parsed as URIs as they stand; other paths
	 * go through Utils.pathToUri. An empty or unreachable cursor gives Uri.EMPTY.
	 */
	public Uri getUri() {
		if (mMimePointer[mPointerCursor].type == MimeCategory.Unknown) {
			// TODO: Should check and get uri for scanned files
			if (getMime().startsWith("network")) {
				return Uri.parse(mUnknownList.get(mPointerCursor));
			}
			return Utils.pathToUri(mUnknownList.get(mPointerCursor));
		}

		final Cursor cursor = getCursor();
		if (cursor == null || cursor.getCount() == 0) {
			return Uri.EMPTY;
		}

		switch (mMimePointer[mPointerCursor].type) {

		case Video:
			return Utils.pathToUri(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
		case Audio:
			return Utils.pathToUri(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
		}
		return Uri.EMPTY;
	}

	/**
	 * Builds "application/x-" plus the text after the last dot, so "/music/a.flac" gives
	 * "application/x-flac". No dot, a trailing dot or null gives an empty string.
	 */
	private static String getGeneralMime(String path) {
		if (path == null) {
			return "";
		}
		int dotPos = path.lastIndexOf(".");
		if (dotPos >= 0 && (dotPos < (path.length() - 1))) {
			return "application/x-" + path.substring(dotPos + 1);
		}
		return "";
	}

	/**
	 * Closes every non-null partition cursor; getters that read cursors must not run afterwards.
	 */
	public void close() {
		if (mVideoCursors != null) {
			for (Cursor mimeCursor : mVideoCursors) {
				if (mimeCursor != null) {
					mimeCursor.close();
				}
			}
		}
		if (mAudioCursors != null) {
			for (Cursor mimeCursor : mAudioCursors) {
				if (mimeCursor != null) {
					mimeCursor.close();
				}
			}
		}
	}

	public enum MimeCategory {
		Audio, Video, Unknown
	}

	/**
	 * partition picks the cursor pair. positionInPartition is the cursor row for Video and Audio
	 * slots, and the index within the partition's query arguments for Unknown slots.
	 */
	private class MimePointer {
		MimeCategory type;
		int partition;
		int positionInPartition;

		public MimePointer(MimeCategory inType, int inPartition, int inPointer) {
			type = inType;
			partition = inPartition;
			positionInPartition = inPointer;
		}
	}
}
