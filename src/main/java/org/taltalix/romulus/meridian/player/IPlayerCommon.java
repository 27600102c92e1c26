package org.taltalix.romulus.meridian.player;

/**
 * What MusicPlayer asks of the engine that plays its current song.
 */
public interface IPlayerCommon {
	int getAudioSessionId();

	MusicPlayer.State getState();

	void setState(MusicPlayer.State state);

	void play();

	void stop();

	void pause();

	boolean isPlaying();

	/** Length of the open song in ms. */
	long duration();

	/** Position in the open song in ms. */
	long position();

	void seek(long whereto);

	void setVolume(float vol, float duckVolume);
}
