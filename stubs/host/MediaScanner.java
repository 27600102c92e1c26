// Stands in for Android's media scanner, which the host lacks: reads a file's tags and duration
// (jaudiotagger for audio, the project's lp4parser for MP4 video) into MediaStoreProvider's
// rows, writes embedded cover art to the album art table, and deletes the rows of missing files.
package host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.taltalix.romulus.lp4parser.Box;
import org.taltalix.romulus.lp4parser.LightMP4Parser;
import org.taltalix.romulus.lp4parser.MP4Information;
import org.taltalix.romulus.lp4parser.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaScanner {
	private static final String[][] MIMES = {
		{ "mp3", "audio/mpeg" }, { "flac", "audio/flac" }, { "ogg", "audio/ogg" }, { "oga", "audio/ogg" },
		{ "opus", "audio/ogg" }, { "m4a", "audio/mp4" }, { "aac", "audio/aac" }, { "wav", "audio/x-wav" },
		{ "wma", "audio/x-ms-wma" }, { "aif", "audio/x-aiff" }, { "aiff", "audio/x-aiff" },
		{ "mp4", "video/mp4" }, { "m4v", "video/mp4" }, { "3gp", "video/3gpp" }, { "mov", "video/quicktime" },
		{ "mkv", "video/x-matroska" }, { "webm", "video/webm" }, { "avi", "video/avi" },
		{ "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" }, { "gif", "image/gif" },
		{ "bmp", "image/bmp" }, { "webp", "image/webp" },
	};

	static {
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
	}

	/** The mime type of a file name by its extension, or null. */
	public static String mimeOf(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		for (String[] m : MIMES) {
			if (m[0].equals(ext)) {
				return m[1];
			}
		}
		return null;
	}

	/**
	 * Scans one file into the media provider: inserts or updates its row (found by _data) and
	 * returns the row's content uri. A missing file's rows are deleted; unknown files give null.
	 */
	public static Uri scan(Context context, String path) {
		ContentResolver resolver = context.getContentResolver();
		File file = new File(path);
		String mime = mimeOf(path);
		Uri[] tables = { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI };
		if (!file.isFile()) {
			for (Uri table : tables) {
				resolver.delete(table, "_data = ?", new String[] { path });
			}
			return null;
		}
		if (mime == null) {
			return null;
		}
		String name = file.getName();
		ContentValues v = new ContentValues();
		v.put("_data", path);
		v.put("_display_name", name);
		v.put("_size", file.length());
		v.put("mime_type", mime);
		v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
		v.put("date_modified", file.lastModified() / 1000);
		Uri table;
		byte[] art = null;
		if (mime.startsWith("audio/")) {
			table = tables[0];
			art = readAudio(file, v);
		} else if (mime.startsWith("video/")) {
			table = tables[1];
			readVideo(file, v);
		} else {
			table = tables[2];
		}
		Uri row = upsert(resolver, table, path, v);
		if (art != null && row != null) {
			saveArt(context, row, art);
		}
		return row;
	}

	/** Fills an audio row from the file's header and tag; returns the tag's cover art, if any. */
	private static byte[] readAudio(File file, ContentValues v) {
		v.put("is_music", 1);
		v.put("artist", "<unknown>");
		v.put("album", file.getParentFile() == null ? "<unknown>" : file.getParentFile().getName());
		v.put("duration", 0);
		try {
			AudioFile af = AudioFileIO.read(file);
			v.put("duration", Math.round(af.getAudioHeader().getPreciseTrackLength() * 1000));
			Tag tag = af.getTag();
			if (tag == null) {
				return null;
			}
			put(v, "title", tag, FieldKey.TITLE);
			put(v, "artist", tag, FieldKey.ARTIST);
			put(v, "album", tag, FieldKey.ALBUM);
			put(v, "album_artist", tag, FieldKey.ALBUM_ARTIST);
			put(v, "composer", tag, FieldKey.COMPOSER);
			put(v, "genre", tag, FieldKey.GENRE);
			v.put("track", number(tag.getFirst(FieldKey.TRACK)));
			v.put("year", number(tag.getFirst(FieldKey.YEAR)));
			Artwork artwork = tag.getFirstArtwork();
			return artwork == null ? null : artwork.getBinaryData();
		} catch (Exception e) {
			return null;
		}
	}

	private static void put(ContentValues v, String column, Tag tag, FieldKey key) {
		String value = tag.getFirst(key);
		if (value != null && value.trim().length() > 0) {
			v.put(column, value.trim());
		}
	}

	/** The leading number of a tag value ("3/12" gives 3, "2019-05-01" gives 2019), or 0. */
	private static int number(String s) {
		int n = 0;
		for (int i = 0; s != null && i < s.length() && Character.isDigit(s.charAt(i)); i++) {
			n = n * 10 + s.charAt(i) - '0';
		}
		return n;
	}

	/**
	 * Fills a video row's duration and resolution from its MP4 boxes, when it has them. The title
	 * stays the file name (jaudiotagger refuses MP4 files with video).
	 */
	private static void readVideo(File file, ContentValues v) {
		MP4Information info = LightMP4Parser.parse(file.getPath());
		if (info.width > 0 && info.height > 0) {
			v.put("width", info.width);
			v.put("height", info.height);
			v.put("resolution", info.width + "x" + info.height);
		}
		long ms = mp4Duration(file);
		v.put("duration", ms > 0 ? ms : info.duration * 1000L);
	}

	/** An MP4 file's duration in ms, from moov/mvhd, or 0. */
	public static long mp4Duration(File file) {
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			Box moov = child(raf, 0, raf.length(), "moov");
			Box mvhd = moov == null ? null : child(raf, moov.offset, moov.offset + moov.size - 8, "mvhd");
			if (mvhd == null) {
				return 0;
			}
			raf.seek(mvhd.offset);
			int version = raf.read();
			raf.skipBytes(version == 1 ? 19 : 11);
			byte[] b4 = new byte[4];
			raf.readFully(b4);
			long timescale = Tools.b4toi(b4) & 0xffffffffL;
			byte[] d = new byte[version == 1 ? 8 : 4];
			raf.readFully(d);
			long duration = Tools.btol(d);
			return timescale == 0 ? 0 : duration * 1000 / timescale;
		} catch (IOException e) {
			return 0;
		}
	}

	/** The first box of a type between two offsets; a box's offset is where its content starts. */
	private static Box child(RandomAccessFile raf, long from, long to, String type) throws IOException {
		for (long at = from; at < to; ) {
			raf.seek(at);
			Box box = Box.readBox(raf);
			if (box == null || box.size < 8) {
				return null;
			}
			if (type.equals(box.type)) {
				return box;
			}
			at += box.size;
		}
		return null;
	}

	private static Uri upsert(ContentResolver resolver, Uri table, String path, ContentValues v) {
		long id = -1;
		Cursor c = resolver.query(table, new String[] { "_id" }, "_data = ?", new String[] { path }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getLong(0);
			}
			c.close();
		}
		if (id < 0) {
			return resolver.insert(table, v);
		}
		Uri row = ContentUris.withAppendedId(table, id);
		resolver.update(row, v, null, null);
		return row;
	}

	/** Writes cover art to a file and records it as the art of the row's album. */
	private static void saveArt(Context context, Uri row, byte[] art) {
		ContentResolver resolver = context.getContentResolver();
		long albumId = -1;
		Cursor c = resolver.query(row, new String[] { "album_id" }, null, null, null);
		if (c != null) {
			if (c.moveToFirst() && !c.isNull(0)) {
				albumId = c.getLong(0);
			}
			c.close();
		}
		if (albumId < 0) {
			return;
		}
		File dir = new File(context.getCacheDir(), "albumthumbs");
		File file = new File(dir, String.valueOf(albumId));
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(art);
		} catch (IOException e) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put("album_id", albumId);
		v.put("_data", file.getPath());
		resolver.insert(Uri.parse("content://media/external/audio/albumart"), v);
	}

	/** The duration in ms of an audio or MP4 file, 0 when it can't be read. */
	public static long durationOf(File file) {
		String mime = mimeOf(file.getName());
		if (mime == null || !file.isFile()) {
			return 0;
		}
		if (mime.startsWith("video/")) {
			return mp4Duration(file);
		}
		try {
			return Math.round(AudioFileIO.read(file).getAudioHeader().getPreciseTrackLength() * 1000);
		} catch (Exception e) {
			return 0;
		}
	}
}
