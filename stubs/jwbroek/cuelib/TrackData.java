/*
 * Stand-in for jwbroek.cuelib.TrackData (cuelib, not served): one TRACK, its TITLE, PERFORMER
 * and INDEX lines.
 */
package jwbroek.cuelib;

import java.util.ArrayList;
import java.util.List;

public class TrackData {
	final FileData parent;
	final List<Index> indices = new ArrayList<Index>();
	String title;
	String performer;

	TrackData(FileData parent) {
		this.parent = parent;
	}

	public FileData getParent() {
		return parent;
	}

	/** The INDEX lines in sheet order, so INDEX 00 comes first when the track has one. */
	public List<Index> getIndices() {
		return indices;
	}

	public String getTitle() {
		return title;
	}

	/** The track's PERFORMER, or the sheet's when the track has none. */
	public String getPerformer() {
		return (performer != null) ? performer : parent.parent.performer;
	}
}
