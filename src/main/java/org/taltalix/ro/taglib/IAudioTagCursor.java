package org.taltalix.ro.taglib;

/**
 * The tags of the audio file a tag cursor stands on.
 */
public interface IAudioTagCursor {
	String getPath();

	String getMime();

	String getTitle();

	String getArtist();

	String getAlbum();

	String getComposer();

	int getTrack();

	long getDuration();

	int getRating();
}
