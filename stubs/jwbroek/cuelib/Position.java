/*
 * Stand-in for jwbroek.cuelib.Position (cuelib, not served): a time of mm:ss:ff, ff being
 * frames of 1/75 s.
 */
package jwbroek.cuelib;

public class Position {
	private final int minutes;
	private final int seconds;
	private final int frames;

	Position(int minutes, int seconds, int frames) {
		this.minutes = minutes;
		this.seconds = seconds;
		this.frames = frames;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getSeconds() {
		return seconds;
	}

	public int getFrames() {
		return frames;
	}
}
