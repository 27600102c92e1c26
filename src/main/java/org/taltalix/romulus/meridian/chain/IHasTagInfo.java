/*
 * Getters for the current item's tag metadata, such as artist, album and track, plus its position
 * and size within the play queue.
 */
package org.taltalix.romulus.meridian.chain;

import android.net.Uri;

public interface IHasTagInfo {
	long getArtistId();

	String getArtistName();

	long getAlbumId();

	String getAlbumName();

	long getAudioId();

	int getTrackNumber();

	Uri getCurrentUri();

	String getComposerName();

	String getTrackName();

	int getRating();

	int getQueuePosition();

	int getQueueSize();
}
