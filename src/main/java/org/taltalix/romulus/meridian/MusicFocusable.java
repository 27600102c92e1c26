package org.taltalix.romulus.meridian;

/**
 * Told by AudioFocusHelper when audio focus comes and goes.
 */
public interface MusicFocusable {
	void onGainedAudioFocus();

	/**
	 * @param canDuck true when playing on at a low volume is allowed
	 */
	void onLostAudioFocus(boolean canDuck);
}
