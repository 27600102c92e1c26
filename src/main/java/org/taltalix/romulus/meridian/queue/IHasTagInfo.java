package org.taltalix.romulus.meridian.queue;

/** Describe a queue can return tag info. */
public interface IHasTagInfo {
    /**
     * @return the path
     */
    public String getCurrentPath();

    /**
     * @return queue position
     */
    public int getQueuePosition();

    /**
     * @return the queue size
     */
    public int getQueueSize();

    /**
     * @return the track name
     */
    public String getTrackName();

    /**
     * @return the artist name
     */
    public String getArtistName();

    /**
     * @return the artist id
     */
    public long getArtistId();

    /**
     * @return the audio id
     */
    public long getAudioId();

    /**
     * @return the album id
     */
    public long getAlbumId();

    /**
     * @return the album name
     */
    public String getAlbumName();

    /**
     * @return the composer name
     */
    public String getComposerName();

    /**
     * @return the track number
     */
    public int getTrackNumber();

    /**
     * @return the rating
     */
    public int getRating();
}
