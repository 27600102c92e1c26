/*
 * Stand-in for jwbroek.cuelib.Index (cuelib, not served): one INDEX line's time.
 */
package jwbroek.cuelib;

public class Index {
	private final Position position;

	Index(Position position) {
		this.position = position;
	}

	public Position getPosition() {
		return position;
	}
}
