package org.taltalix.romulus.meridian.player;

/**
 * How MusicPlayer tells its owner, the playback service, what happened.
 */
public interface IMusicPlayerCallback {
	/** Another song, or another cue track, is now current. */
	void onMetaChanged();

	void onPlayStateChanged();

	void onPlaybackComplete();

	/** The media server died; the player must be opened again. */
	void onServerDead();

	/** Playback starts: the owner goes to the foreground. */
	void startForeground();

	void stopForeground();
}
