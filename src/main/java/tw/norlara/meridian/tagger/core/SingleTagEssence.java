package tw.norlara.meridian.tagger.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.mp4.field.Mp4TagBinaryField;

import tw.norlara.common.SLog;

/**
 * Holds the editable text fields and artworks of one audio file. Only the seven text fields go
 * through a Parcel. file and artworks do not, so a parceled copy has a null file and an empty
 * artwork list.
 */
public class SingleTagEssence extends TagEssence implements Parcelable {
	
	public static final Parcelable.Creator<SingleTagEssence> CREATOR = new Parcelable.Creator<SingleTagEssence>() {
		@Override
		public SingleTagEssence createFromParcel(Parcel in) {
			return new SingleTagEssence(in);
		}
		
		@Override
		public SingleTagEssence[] newArray(int size) {
			return new SingleTagEssence[size];
		}
	};

	private File file;
	
	public SingleTagEssence() {
		// Default constructor
	}
	
	/**
	 * The read order must match the write order in writeToParcel.
	 */
	private SingleTagEssence(Parcel in) {
		title = loadParcel(in);
		artist = loadParcel(in);
		album = loadParcel(in);
		track = loadParcel(in);
		genre = loadParcel(in);
		composer = loadParcel(in);
		comment = loadParcel(in);
	}
	
	/**
	 * The listed read errors are logged and swallowed, never thrown. In that case artworks stays
	 * an empty list.
	 */
	public SingleTagEssence(File f) {
		file = f;
		try {
			AudioFile audioFile = AudioFileIO.read(f);
			Tag tag;
			// Prefers an ID3v2.4 view of MP3 tags and falls back to the file's tag, or a default
			// one when that is null.
			if (audioFile instanceof MP3File) {
				tag = ((MP3File) audioFile).getID3v2TagAsv24();
				if (tag == null) {
					tag = audioFile.getTagOrCreateDefault();
				}
			} else {
				tag = audioFile.getTagOrCreateDefault();
			}
			
			// MP4 tags are read through Mp4FieldKey. Only the image bytes of the first artwork field
			// are kept, without its atom headers, with no MIME type or description.
			if (tag instanceof Mp4Tag) {
				title = ((Mp4Tag) tag).getFirst(Mp4FieldKey.TITLE);
				artist = ((Mp4Tag) tag).getFirst(Mp4FieldKey.ARTIST);
				album = ((Mp4Tag) tag).getFirst(Mp4FieldKey.ALBUM);
				track = ((Mp4Tag) tag).getFirst(Mp4FieldKey.TRACK);
				genre = ((Mp4Tag) tag).getFirst(Mp4FieldKey.GENRE);
				composer = ((Mp4Tag) tag).getFirst(Mp4FieldKey.COMPOSER);
				comment = ((Mp4Tag) tag).getFirst(Mp4FieldKey.COMMENT);
				
				ArrayList<Artwork> list = new ArrayList<Artwork>();
				
				TagField artwork = ((Mp4Tag) tag).getFirstField(Mp4FieldKey.ARTWORK);
				if (artwork != null) {
					Artwork art = ArtworkFactory.getNew();
					list.add(art);
					// The art is already in the list, and filling it afterwards still shows
					// through the same reference.
					art.setBinaryData(((Mp4TagBinaryField) artwork).getData());
				}
				
				artworks = list;
			} else {
				title = tag.getFirst(FieldKey.TITLE);
				artist = tag.getFirst(FieldKey.ARTIST);
				album = tag.getFirst(FieldKey.ALBUM);
				track = tag.getFirst(FieldKey.TRACK);
				genre = tag.getFirst(FieldKey.GENRE);
				try {
					composer = tag.getFirst(FieldKey.COMPOSER);
				} catch (UnsupportedOperationException e) {
					/* 
					 * Not all formats support this field, and are negligible. 
					 * However, related methods won't return null values but 
					 * throw an exception, so avoid the conversing crash here.
					 */
					composer = "";
				}
				try {
					comment = tag.getFirst(FieldKey.COMMENT);
				} catch (UnsupportedOperationException e) {
					/* 
					 * Not all formats support this field, and are negligible. 
					 * However, related methods won't return null values but 
					 * throw an exception, so avoid the conversing crash here.
					 */
					comment = "";
				}
				
				/*
				 * Keep a copy of the tag's artwork list so that it can be
				 * modified without touching the tag.
				 */
				artworks = new ArrayList<Artwork>(tag.getArtworkList());
			}
		} catch (IOException e) {
			SLog.e("Can't open file " + f.getPath(), e);
		} catch (TagException e) {
			SLog.e("Can't open file " + f.getPath(), e);
		} catch (ReadOnlyFileException e) {
			SLog.e("Can't open file " + f.getPath(), e);
		} catch (InvalidAudioFrameException e) {
			SLog.e("Can't open file " + f.getPath(), e);
		} catch (CannotReadException e) {
			SLog.e("Can't open file " + f.getPath(), e);
		}
	}
	
	private CharSequence loadParcel(Parcel in) {
		Object o = in.readValue(null);
		// Anything that is not a CharSequence, such as a value of another type, is read back as
		// null.
		if (o == null || !(o instanceof CharSequence)) {
			return null;
		}
		return (CharSequence) o;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeParcel(dest, title);
		writeParcel(dest, artist);
		writeParcel(dest, album);
		writeParcel(dest, track);
		writeParcel(dest, genre);
		writeParcel(dest, composer);
		writeParcel(dest, comment);
	}
	
	/**
	 * A null is written as a null marker, which loadParcel turns back into null.
	 */
	private void writeParcel(Parcel dest, CharSequence cs) {
		if (cs == null) {
			dest.writeValue(null);
		} else {
			dest.writeValue(cs);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public File getFile() {
		return file;
	}
	
	@Override
	public String getName() {
		// Requires file to be set. It is null for instances from the default constructor or from a
		// Parcel.
		return file.getName();
	}
	
	@Override
	public String getParent() {
		return file.getParent();
	}
	
	public String getPath() {
		return file.getPath();
	}
}
