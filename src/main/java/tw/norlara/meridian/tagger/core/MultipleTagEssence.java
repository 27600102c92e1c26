/*
 * Gathers audio files from a list of paths and merges their tags into one set of shared values.
 * Each path may be a file, kept if AudioFileFilter accepts it, or a directory, searched at every
 * depth. The constructor then reads each file's title, artist, album, track, genre, composer and
 * comment into the inherited fields. A field keeps the shared value while the files agree and
 * switches to the "various" placeholder once one differs. A file that fails to read is logged and
 * left out of the merge but stays in files, so a later save still tries it.
 */
package tw.norlara.meridian.tagger.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileFilter;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;

import org.taltalix.romulus.meridian.ApplicationInstance;

import tw.norlara.common.SLog;

public class MultipleTagEssence extends TagEssence {

	public MultipleTagEssence(String[] paths) {
		final AudioFileFilter filter = new AudioFileFilter();
		for (String path : paths) {
			File f = new File(path);
			if (f.isFile()) {
				// Paths that are neither a file nor a directory, such as missing ones, are
				// ignored.
				if (filter.accept(f))
					files.add(f);
			} else if (f.isDirectory()) {
				recursivelyAdd(f);
			}
		}
		
		// With no files, every merged field stays null.
		if (files.size() == 0)
			return;

		for (File file : files) {
			try {
				// Load the file
				final AudioFile f = AudioFileIO.read(file);

				Tag tag;
				// For MP3 the ID3v2 tag is read as version 2.4; a file without one falls back to
				// its default tag.
				if (f instanceof MP3File) {
					tag = ((MP3File)f).getID3v2TagAsv24();
					if (tag == null) // Try anything..!
						tag = f.getTagOrCreateDefault();
				} else {
					tag = f.getTagOrCreateDefault();
				}

				String t, ar, al, tr, g, c, cm; 
				// MP4 tags are read through their own field keys.
				if (tag instanceof Mp4Tag) {
					final Mp4Tag mp4tag = (Mp4Tag)tag;
					t = mp4tag.getFirst(Mp4FieldKey.TITLE);
					ar = mp4tag.getFirst(Mp4FieldKey.ARTIST);
					al = mp4tag.getFirst(Mp4FieldKey.ALBUM);
					tr = mp4tag.getFirst(Mp4FieldKey.TRACK);
					g = mp4tag.getFirst(Mp4FieldKey.GENRE);
					c = mp4tag.getFirst(Mp4FieldKey.COMPOSER);
					cm = mp4tag.getFirst(Mp4FieldKey.COMMENT);
				} else {
					t = tag.getFirst(FieldKey.TITLE);
					ar = tag.getFirst(FieldKey.ARTIST);
					al = tag.getFirst(FieldKey.ALBUM);
					tr = tag.getFirst(FieldKey.TRACK);
					g = tag.getFirst(FieldKey.GENRE);
					// Some tag formats throw for composer or comment; they count as "" and so
					// still take part in the merge.
					try {
						c = tag.getFirst(FieldKey.COMPOSER);
					} catch (UnsupportedOperationException e) {
						c = "";
					}
					try {
						cm = tag.getFirst(FieldKey.COMMENT);
					} catch (UnsupportedOperationException e) {
						cm = "";
					}
				}

				// Trace for titles "A", "A", "B": the first sets "A", the second matches, and the
				// third switches to the placeholder. No later title can restore a shared value.
				if (title == null)
					title = t;
				else if (!title.equals(t))
					title = ApplicationInstance.getContext().getString(R.string.various_fields);

				if (artist == null)
					artist = ar;
				else if (!artist.equals(ar))
					artist = ApplicationInstance.getContext().getString(R.string.various_fields);

				if (album == null)
					album = al;
				else if (!album.equals(al))
					album = ApplicationInstance.getContext().getString(R.string.various_fields);

				if (track == null)
					track = tr;
				else if (!track.equals(tr))
					track = ApplicationInstance.getContext().getString(R.string.various_fields);

				if (genre == null)
					genre = g;
				else if (!genre.equals(g))
					genre = ApplicationInstance.getContext().getString(R.string.various_fields);

				if (composer == null)
					composer = c;
				else if (!composer.equals(c))
					composer = ApplicationInstance.getContext().getString(R.string.various_fields);

				if (comment == null)
					comment = cm;
				else if (!comment.equals(cm))
					comment = ApplicationInstance.getContext().getString(R.string.various_fields);
			} catch (IOException e) {
				SLog.e("Can't open file " + file.getPath(), e);
			} catch (TagException e) {
				SLog.e("Can't open file " + file.getPath(), e);
			} catch (ReadOnlyFileException e) {
				SLog.e("Can't open file " + file.getPath(), e);
			} catch (InvalidAudioFrameException e) {
				SLog.e("Can't open file " + file.getPath(), e);
			} catch (CannotReadException e) {
				SLog.e("Can't open file " + file.getPath(), e);
			}
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so this list exists when the constructor
	 * adds to it.
	 */
	public ArrayList<File> files = new ArrayList<File>();
	
	private void recursivelyAdd(File f) {
		final File[] fs = f.listFiles();
		// listFiles returns null for an unreadable directory or an I/O error, and that directory
		// is skipped.
		if (fs == null) return;
		
		final AudioFileFilter filter = new AudioFileFilter();
		for (File inf : fs) {
			if (inf.isDirectory())
				recursivelyAdd(inf);
			else if (inf.isFile() && filter.accept(inf))
					files.add(inf);
		}
	}
	
	@Override
	public String getName() {
		// Gives a count line formatted from R.string.file_count, then one file name per line, each
		// ending with a newline.
		final StringBuilder b = new StringBuilder();
		b.append(ApplicationInstance.getContext().getString(R.string.file_count, files.size())).append("\n");
		for (File f : files) {
			b.append(f.getName()).append("\n");
		}
		return b.toString();
	}
	
	@Override
	public String getParent() {
		// For example, /m/a.mp3 and /m/b.mp3 give "/m"; adding /n/c.mp3 gives the "various" string
		// instead.
		if (files.size() == 0)
			return "";
		
		String parent = files.get(0).getParent();
		for (File f : files)
			if (!parent.equals(f.getParent())) {
				parent = ApplicationInstance.getContext().getString(R.string.various);
				break;
			}
		return parent;
	}

}
