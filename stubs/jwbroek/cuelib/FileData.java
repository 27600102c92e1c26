/*
 * Stand-in for jwbroek.cuelib.FileData (cuelib, not served): one FILE entry and its tracks.
 */
package jwbroek.cuelib;

import java.util.ArrayList;
import java.util.List;

public class FileData {
	final CueSheet parent;
	final String file;
	final List<TrackData> trackData = new ArrayList<TrackData>();

	FileData(CueSheet parent, String file) {
		this.parent = parent;
		this.file = file;
	}

	/** The file name as written in the sheet. */
	public String getFile() {
		return file;
	}

	public List<TrackData> getTrackData() {
		return trackData;
	}
}
