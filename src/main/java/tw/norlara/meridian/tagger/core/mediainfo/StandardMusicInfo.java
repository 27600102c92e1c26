/*
 * Song entry of a mixed file list, read from one media store row holding the COLS columns; order
 * 20 makes songs compare less than other files (30) and folders (100), with songs ordered by title
 * ignoring case. Its row shows title, extension, mm:ss duration, artist, album and track number.
 */
package tw.norlara.meridian.tagger.core.mediainfo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;

import java.io.File;

import org.taltalix.romulus.meridian.core.Utils;

public class StandardMusicInfo extends FileInfo implements FileInfoMixable {
	
	public static final String[] COLS = new String[] {
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.TRACK,
		MediaStore.Audio.Media.DURATION,
		MediaStore.Audio.Media.DATA
	};
	
	private String title, artist, album;
	private int track;
	private long duration;

	/**
	 * The cursor must sit on a row; getColumnIndexOrThrow throws IllegalArgumentException when a
	 * COLS column is missing from it.
	 */
	public StandardMusicInfo(Context context, Cursor cursor) {
		super(context, cursor.getString(cursor.
				getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
		this.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
		this.artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
		this.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
		this.track = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
		this.duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int getOrder() {
		return 20;
	}

	@Override
	public int compareTo(FileInfoMixable another) {
		int ct = getOrder() - another.getOrder();
		if (ct == 0) {
			// Another type of equal order ranks after this song.
			if (!(another instanceof StandardMusicInfo)) {
				ct = -1;
			}
			else {
				ct = title.compareToIgnoreCase(((StandardMusicInfo)another).title);
			}
		}
		return ct;
	}

	private static final int TITLE_COLOR = Color.rgb(195, 225, 225);
	
	@Override
	public MixedFileInfoCursor.Filler toMixedFileInfo() {
			
		// Duration goes through MSecToMMMSS, e.g. 3725000 ms gives 3725 s, 62 minutes and 5
		// seconds, "62:05"; track 3 shows "#3" and 0 shows nothing.
		return new MixedFileInfoCursor.Filler(
				title,
				Utils.getExtension(path),
				Utils.MSecToMMMSS((int) duration),
				artist, album,
				track > 0 ? ("#" + track) : "",
				new File(path).getName(),
				TITLE_COLOR,
				path, false);
		}

	@Override
	public boolean filter(CharSequence constraint) {
		String cons = constraint.toString().toLowerCase();
		// A match in title, artist, album or path is enough, each compared in lower case.
		return title.toLowerCase().contains(cons) ||
				artist.toLowerCase().contains(cons) ||
				album.toLowerCase().contains(cons) ||
				path.toLowerCase().contains(cons);
	}

}
