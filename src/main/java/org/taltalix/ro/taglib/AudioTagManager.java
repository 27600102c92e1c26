package org.taltalix.ro.taglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.core.Utils;

/**
 * The app's own tag database. Per audio file it keeps the tags the media database gave when the
 * file was last read, and the user's rating, which only this database holds.
 */
public class AudioTagManager {
	static final String RATING = "rating";
	private static final String TABLE = "audio_tag";
	private static final String PATH = MediaStore.Audio.Media.DATA;
	private static final String ID = MediaStore.Audio.Genres.Members.AUDIO_ID;

	private static SQLiteOpenHelper sHelper;
	private static Context sHelperContext;
	private static int sOpenCount = 0;

	private static class TagDBHelper extends SQLiteOpenHelper {
		TagDBHelper(Context ctx) {
			super(ctx, "audiotag.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The media database's own column names, so that one reader serves both.
			db.execSQL("CREATE TABLE " + TABLE + " (" + PATH + " TEXT PRIMARY KEY, " + ID + " INTEGER,"
					+ " artist_id INTEGER, album_id INTEGER, duration INTEGER, mime_type TEXT, title TEXT,"
					+ " artist TEXT, album TEXT, composer TEXT, track INTEGER, " + RATING + " INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static synchronized SQLiteDatabase db() {
		Context ctx = ApplicationInstance.getContext();
		if (sHelper == null || sHelperContext != ctx) {
			sHelper = new TagDBHelper(ctx);
			sHelperContext = ctx;
		}
		return sHelper.getWritableDatabase();
	}

	public static synchronized void openAdapter() {
		sOpenCount++;
		db();
	}

	/** The database closes when the last adapter opened is closed. */
	public static synchronized void closeAdapter() {
		if (--sOpenCount <= 0 && sHelper != null) {
			sOpenCount = 0;
			sHelper.close();
		}
	}

	/** The tags of these files, those the media database holds. */
	public static AudioTagCursor createTag(String[] paths) {
		ArrayList<AudioTagCursor.Tag> tags = new ArrayList<AudioTagCursor.Tag>();
		for (Utils.QueryParam qp : Utils.buildMultipleClause(MediaStore.MediaColumns.DATA, (Object[]) paths)) {
			ArrayList<AudioTagCursor.Tag> part = readMedia(ApplicationInstance.getContext(),
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, qp.clause, qp.args, null);
			if (part == null) {
				return null;
			}
			tags.addAll(part);
		}
		return new AudioTagCursor(tags);
	}

	/** The tags of the audio files that the selection picks, in its order; null if unreadable. */
	public static AudioTagCursor createTag(Context ctx, String selection, String[] args, String orderBy) {
		return createTag(ctx, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, args, orderBy);
	}

	/** The same over another table of audio rows, such as a genre's members. */
	public static AudioTagCursor createTag(Context ctx, Uri uri, String selection, String[] args, String orderBy) {
		ArrayList<AudioTagCursor.Tag> tags = readMedia(ctx, uri, selection, args, orderBy);
		return tags == null ? null : new AudioTagCursor(tags);
	}

	/**
	 * The tags of one file, standing on its row: from the media database, else as last kept here,
	 * else a Null cursor.
	 */
	public static AudioTagCursor getSingleTag_openDB(Context ctx, String path) {
		AudioTagCursor ret = createTag(ctx, MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null);
		if (ret == null || ret.getCount() == 0) {
			Cursor c = db().query(TABLE, null, PATH + "=?", new String[] {path}, null, null, null);
			ArrayList<AudioTagCursor.Tag> kept = new ArrayList<AudioTagCursor.Tag>();
			if (c.moveToFirst()) {
				AudioTagCursor.Tag t = readTag(c);
				t.rating = c.getInt(c.getColumnIndexOrThrow(RATING));
				kept.add(t);
			}
			c.close();
			ret = kept.isEmpty() ? AudioTagCursor.newNull() : new AudioTagCursor(kept);
		}
		ret.moveToNext();
		return ret;
	}

	/** Sets one column, such as the rating, of a file's row, making the row if there is none. */
	public static void updateOrInsertOneIndex_openExtraDB(String path, String column, int value) {
		ContentValues v = new ContentValues();
		v.put(column, value);
		upsert(path, v);
	}

	/** Updates the file's row with these values, or makes the row if there is none. */
	private static void upsert(String path, ContentValues v) {
		if (db().update(TABLE, v, PATH + "=?", new String[] {path}) == 0) {
			v.put(PATH, path);
			db().insert(TABLE, null, v);
		}
	}

	/**
	 * Reads audio rows of the media database, keeps their tags here and adds the ratings kept
	 * here. Null when the media database can't be read.
	 */
	private static ArrayList<AudioTagCursor.Tag> readMedia(Context ctx, Uri uri, String selection, String[] args, String orderBy) {
		Cursor c = ctx.getContentResolver().query(uri, null, selection, args, orderBy);
		if (c == null) {
			return null;
		}
		ArrayList<AudioTagCursor.Tag> ret = new ArrayList<AudioTagCursor.Tag>();
		while (c.moveToNext()) {
			AudioTagCursor.Tag t = readTag(c);
			ContentValues v = new ContentValues();
			v.put(ID, t.id);
			v.put(MediaStore.Audio.Media.ARTIST_ID, t.artistId);
			v.put(MediaStore.Audio.Media.ALBUM_ID, t.albumId);
			v.put(MediaStore.Audio.Media.DURATION, t.duration);
			v.put(MediaStore.Audio.Media.MIME_TYPE, t.mime);
			v.put(MediaStore.Audio.Media.TITLE, t.title);
			v.put(MediaStore.Audio.Media.ARTIST, t.artist);
			v.put(MediaStore.Audio.Media.ALBUM, t.album);
			v.put(MediaStore.Audio.Media.COMPOSER, t.composer);
			v.put(MediaStore.Audio.Media.TRACK, t.track);
			upsert(t.path, v);
			Cursor r = db().query(TABLE, new String[] {RATING}, PATH + "=?", new String[] {t.path}, null, null, null);
			t.rating = r.moveToFirst() ? r.getInt(0) : 0;
			r.close();
			ret.add(t);
		}
		c.close();
		return ret;
	}

	/**
	 * The tags of the cursor's row, a media database row or one kept here; the audio id is
	 * "audio_id" where the row has it (a genre's members, the rows kept here), else "_id".
	 */
	private static AudioTagCursor.Tag readTag(Cursor c) {
		int idCol = c.getColumnIndex(ID);
		if (idCol < 0) {
			idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
		}
		AudioTagCursor.Tag t = new AudioTagCursor.Tag();
		t.id = c.getLong(idCol);
		t.path = string(c, MediaStore.Audio.Media.DATA);
		t.mime = string(c, MediaStore.Audio.Media.MIME_TYPE);
		t.title = string(c, MediaStore.Audio.Media.TITLE);
		t.artist = string(c, MediaStore.Audio.Media.ARTIST);
		t.album = string(c, MediaStore.Audio.Media.ALBUM);
		t.composer = string(c, MediaStore.Audio.Media.COMPOSER);
		t.track = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
		t.duration = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
		t.artistId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
		t.albumId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
		return t;
	}

	/** A text column, "" where it is null. */
	private static String string(Cursor c, String column) {
		String s = c.getString(c.getColumnIndexOrThrow(column));
		return s == null ? "" : s;
	}
}
