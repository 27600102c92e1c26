package org.taltalix.ro.taglib;

import java.util.ArrayList;

/**
 * Rows of the tag database, one audio file each. It starts before its first row, as a Cursor
 * does, except the single-file cursors of AudioTagManager, which stand on their one row.
 */
public class AudioTagCursor implements IAudioTagCursor {

	/** One file's tags. */
	static class Tag {
		long id, artistId, albumId, duration;
		String path, mime, title, artist, album, composer;
		int track, rating;
	}

	private final ArrayList<Tag> mTags;
	private int mPos = -1;

	AudioTagCursor(ArrayList<Tag> tags) {
		mTags = tags;
	}

	/** A cursor for a file the database doesn't hold: empty tags, rating 0, nothing stored. */
	public static class Null extends AudioTagCursor {
		Null() {
			super(new ArrayList<Tag>());
		}

		@Override
		Tag current() {
			Tag t = new Tag();
			t.path = t.mime = t.title = t.artist = t.album = t.composer = "";
			return t;
		}

		@Override
		public void setRatingWithSingleCursor(int rating) {
		}
	}

	public static AudioTagCursor newNull() {
		return new Null();
	}

	Tag current() {
		return mTags.get(mPos);
	}

	public boolean moveToNext() {
		if (mPos < mTags.size()) {
			mPos++;
		}
		return mPos < mTags.size();
	}

	/** Moves onto the row of this file; false, where it stays, when there is none. */
	public boolean moveToPath(String path) {
		for (int i = 0; i < mTags.size(); i++) {
			if (mTags.get(i).path.equals(path)) {
				mPos = i;
				return true;
			}
		}
		return false;
	}

	public int getCount() {
		return mTags.size();
	}

	public void close() {
		mTags.clear();
		mPos = -1;
	}

	/** Stores the rating of the current file in the tag database and in this row. */
	public void setRatingWithSingleCursor(int rating) {
		AudioTagManager.updateOrInsertOneIndex_openExtraDB(getPath(), AudioTagManager.RATING, rating);
		current().rating = rating;
	}

	public long getId() {
		return current().id;
	}

	public long getArtistId() {
		return current().artistId;
	}

	public long getAlbumId() {
		return current().albumId;
	}

	public String getPath() {
		return current().path;
	}

	public String getMime() {
		return current().mime;
	}

	public String getTitle() {
		return current().title;
	}

	public String getArtist() {
		return current().artist;
	}

	public String getAlbum() {
		return current().album;
	}

	public String getComposer() {
		return current().composer;
	}

	public int getTrack() {
		return current().track;
	}

	public long getDuration() {
		return current().duration;
	}

	public int getRating() {
		return current().rating;
	}
}
