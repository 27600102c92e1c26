// Stands in for Android's media provider (MediaStore, authority "media"), which the host lacks:
// the audio, video and image tables, albums, artists and genres derived from the audio rows,
// playlists with their members, and the album art table, over SQLite. Every volume ("external",
// "internal", ...) names the same rows. HostApplication registers it; MediaScanner fills it.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	public static final String AUTHORITY = "media";

	private static final String[] AUDIO_COLUMNS = { "_data TEXT UNIQUE", "_display_name TEXT", "_size INTEGER",
		"mime_type TEXT", "title TEXT", "title_key TEXT", "artist TEXT", "artist_id INTEGER", "artist_key TEXT",
		"album TEXT", "album_id INTEGER", "album_key TEXT", "album_artist TEXT", "composer TEXT", "genre TEXT",
		"genre_id INTEGER", "track INTEGER", "year INTEGER", "duration INTEGER", "bookmark INTEGER",
		"date_added INTEGER", "date_modified INTEGER", "is_music INTEGER DEFAULT 1", "is_podcast INTEGER DEFAULT 0",
		"is_ringtone INTEGER DEFAULT 0", "is_notification INTEGER DEFAULT 0", "is_alarm INTEGER DEFAULT 0",
		"is_audiobook INTEGER DEFAULT 0" };

	/**
	 * Each audio row holds at most one genre in its genre and genre_id columns, and genres and
	 * genre_members are only views over audio; Android's provider keeps genres in their own tables
	 * with a map, so one track can belong to several genres.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", AUDIO_COLUMNS) + ")",
		"CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
				+ " _size INTEGER, mime_type TEXT, title TEXT, artist TEXT, album TEXT, duration INTEGER,"
				+ " bookmark INTEGER DEFAULT 0, resolution TEXT, width INTEGER, height INTEGER,"
				+ " mini_thumb_magic INTEGER, date_added INTEGER, date_modified INTEGER)",
		"CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
				+ " _size INTEGER, mime_type TEXT, title TEXT, width INTEGER, height INTEGER,"
				+ " date_added INTEGER, date_modified INTEGER)",
		"CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
				+ " date_added INTEGER, date_modified INTEGER)",
		"CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
				+ " audio_id INTEGER, play_order INTEGER)",
		"CREATE TABLE album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER UNIQUE, _data TEXT)",
		// The ids of album, artist and genre names.
		"CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, UNIQUE(kind, name))",
		"CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album_key, MIN(artist) AS artist,"
				+ " MIN(artist_id) AS artist_id, MIN(artist_key) AS artist_key, COUNT(*) AS numsongs,"
				+ " MIN(year) AS minyear, MAX(year) AS maxyear,"
				+ " (SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art"
				+ " FROM audio WHERE is_music = 1 AND album_id IS NOT NULL GROUP BY album_id",
		"CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist, artist_key,"
				+ " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
				+ " FROM audio WHERE is_music = 1 AND artist_id IS NOT NULL GROUP BY artist_id",
		"CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio"
				+ " WHERE genre_id IS NOT NULL GROUP BY genre_id",
		"CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio WHERE genre_id IS NOT NULL",
		"CREATE VIEW playlist_members_view AS SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order, "
				+ audioColumnsOf("a") + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id",
		"CREATE TRIGGER audio_cleanup DELETE ON audio BEGIN"
				+ " DELETE FROM playlist_members WHERE audio_id = old._id; END",
		"CREATE TRIGGER playlists_cleanup DELETE ON playlists BEGIN"
				+ " DELETE FROM playlist_members WHERE playlist_id = old._id; END",
	};

	private static final int AUDIO = 1, ALBUMS = 2, ARTISTS = 3, GENRES = 4, GENRE_MEMBERS = 5,
			PLAYLISTS = 6, PLAYLIST_MEMBERS = 7, ALBUMART = 8, VIDEO = 9, IMAGES = 10;
	/** Added to a code when the uri ends with the row's id. */
	private static final int ID = 100;
	/** The path (after the volume) and the table or view of each code. */
	private static final String[] PATHS = { null, "audio/media", "audio/albums", "audio/artists", "audio/genres",
		"audio/genres/#/members", "audio/playlists", "audio/playlists/#/members", "audio/albumart", "video/media",
		"images/media" };
	private static final String[] TABLES = { null, "audio", "albums", "artists", "genres", "genre_members",
		"playlists", "playlist_members_view", "album_art", "video", "images" };
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int code = 1; code < PATHS.length; code++) {
			// The volume segment is a wildcard, so "external", "internal" or any other volume name
			// reads and writes the same rows; Android's media provider keeps separate storage per
			// volume.
			sMatcher.addURI(AUTHORITY, "*/" + PATHS[code], code);
			sMatcher.addURI(AUTHORITY, "*/" + PATHS[code] + "/#", code + ID);
		}
	}

	private SQLiteOpenHelper mHelper;

	/** The audio columns but _id, each read from the table named by alias. */
	private static String audioColumnsOf(String alias) {
		StringBuilder b = new StringBuilder();
		for (String column : AUDIO_COLUMNS) {
			b.append(b.length() > 0 ? ", " : "").append(alias).append('.').append(column.split(" ")[0]);
		}
		return b.toString();
	}

	/** Where a uri's rows live: the table or view read, the table written, and the uri's own clause. */
	private static class Target {
		int code;
		String read;
		String write;
		String where;
		List<String> args = new ArrayList<String>();
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static Target target(Uri uri) {
		int code = sMatcher.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		Target t = new Target();
		t.code = code;
		List<String> seg = uri.getPathSegments();
		boolean byId = code > ID;
		int base = byId ? code - ID : code;
		t.read = TABLES[base];
		t.write = base == PLAYLIST_MEMBERS ? "playlist_members" : t.read;
		String idColumn = base == ALBUMART ? "album_id" : "_id";
		List<String> clauses = new ArrayList<String>();
		if (base == GENRE_MEMBERS) {
			clauses.add("genre_id = ?");
			t.args.add(seg.get(3));
		} else if (base == PLAYLIST_MEMBERS) {
			clauses.add("playlist_id = ?");
			t.args.add(seg.get(3));
		}
		if (byId) {
			clauses.add(idColumn + " = ?");
			t.args.add(uri.getLastPathSegment());
		}
		t.where = clauses.isEmpty() ? null : String.join(" AND ", clauses);
		return t;
	}

	private static String and(String a, String b) {
		if (b == null || b.trim().length() == 0) {
			return a;
		}
		return a == null ? b : a + " AND (" + b + ")";
	}

	private static String[] args(Target t, String[] more) {
		List<String> all = new ArrayList<String>(t.args);
		if (more != null) {
			all.addAll(Arrays.asList(more));
		}
		return all.isEmpty() ? null : all.toArray(new String[0]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target t = target(uri);
		if (projection != null && projection.length == 0) {
			projection = null;
		}
		Cursor c = mHelper.getReadableDatabase().query(t.read, projection, and(t.where, selection),
				args(t, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * This stub returns null for every uri, unlike Android's media provider, which gives MIME
	 * types such as the audio directory and item content types.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = target(uri);
		if (t.code > ID || !writable(t.code)) {
			throw new UnsupportedOperationException("Can't insert into " + uri);
		}
		ContentValues v = new ContentValues(values);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long now = System.currentTimeMillis() / 1000;
		if (t.code == AUDIO) {
			prepareAudio(db, v);
		}
		if (t.code == PLAYLIST_MEMBERS) {
			v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
		} else if (t.code != ALBUMART && !v.containsKey("date_added")) {
			v.put("date_added", now);
		}
		long id = t.code == ALBUMART ? db.replace(t.write, null, v) : db.insert(t.write, null, v);
		if (id < 0) {
			return null;
		}
		if (t.code == ALBUMART) {
			id = v.getAsLong("album_id");
		}
		Uri row = uri.buildUpon().appendPath(String.valueOf(id)).build();
		notifyChange(uri, t.code);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = target(uri);
		if (!writable(t.code % ID)) {
			throw new UnsupportedOperationException("Can't update " + uri);
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues v = new ContentValues(values);
		if (t.code % ID == AUDIO) {
			prepareAudio(db, v);
		}
		int n = db.update(t.write, v, rowsOf(t, selection), args(t, selectionArgs));
		if (n > 0) {
			notifyChange(uri, t.code % ID);
		}
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = target(uri);
		if (!writable(t.code % ID)) {
			throw new UnsupportedOperationException("Can't delete from " + uri);
		}
		int n = mHelper.getWritableDatabase().delete(t.write, rowsOf(t, selection), args(t, selectionArgs));
		if (n > 0) {
			notifyChange(uri, t.code % ID);
		}
		return n;
	}

	/** Opens the file of a media row, or the art of an album (audio/albumart/ALBUM_ID). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Target t = target(uri);
		if (t.code < ID) {
			throw new FileNotFoundException("Not a row: " + uri);
		}
		String path = null;
		Cursor c = mHelper.getReadableDatabase().query(t.read, new String[] { "_data" }, t.where,
				args(t, null), null, null, null);
		if (c.moveToFirst()) {
			path = c.getString(0);
		}
		c.close();
		if (path == null || !new File(path).exists()) {
			throw new FileNotFoundException("No file for " + uri);
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	private static boolean writable(int code) {
		return code == AUDIO || code == VIDEO || code == IMAGES || code == PLAYLISTS
				|| code == PLAYLIST_MEMBERS || code == ALBUMART;
	}

	/** The clause picking the written table's rows that the uri and the selection name. */
	private static String rowsOf(Target t, String selection) {
		String where = and(t.where, selection);
		if (t.read.equals(t.write) || where == null) {
			return where;
		}
		return "_id IN (SELECT _id FROM " + t.read + " WHERE " + where + ")";
	}

	/** Fills an audio row's keys and the ids of its album, artist and genre names. */
	private static void prepareAudio(SQLiteDatabase db, ContentValues v) {
		String[][] names = { { "title", null }, { "album", "album_id" }, { "artist", "artist_id" },
				{ "genre", "genre_id" } };
		for (String[] n : names) {
			if (!v.containsKey(n[0])) {
				continue;
			}
			String name = v.getAsString(n[0]);
			if (!n[0].equals("genre")) {
				v.put(n[0] + "_key", keyFor(name));
			}
			if (n[1] != null) {
				v.put(n[1], name == null ? null : nameId(db, n[0], name));
			}
		}
	}

	private static Long nameId(SQLiteDatabase db, String kind, String name) {
		ContentValues v = new ContentValues();
		v.put("kind", kind);
		v.put("name", name);
		db.insertWithOnConflict("names", null, v, SQLiteDatabase.CONFLICT_IGNORE);
		Cursor c = db.query("names", new String[] { "_id" }, "kind = ? AND name = ?",
				new String[] { kind, name }, null, null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : null;
		} finally {
			c.close();
		}
	}

	/** The sort key of a name, as MediaStore.Audio.keyFor makes it. */
	@SuppressWarnings("deprecation")
	public static String keyFor(String name) {
		if (name == null) {
			return null;
		}
		try {
			return MediaStore.Audio.keyFor(name);
		} catch (RuntimeException e) {
			return name.trim().toLowerCase();
		}
	}

	private void notifyChange(Uri uri, int code) {
		Context ctx = getContext();
		ctx.getContentResolver().notifyChange(uri, null);
		if (code == AUDIO) {
			String vol = uri.getPathSegments().get(0);
			ctx.getContentResolver().notifyChange(MediaStore.Audio.Albums.getContentUri(vol), null);
			ctx.getContentResolver().notifyChange(MediaStore.Audio.Artists.getContentUri(vol), null);
			ctx.getContentResolver().notifyChange(MediaStore.Audio.Genres.getContentUri(vol), null);
		}
	}
}
