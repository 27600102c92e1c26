/*
 * Stand-in for jwbroek.cuelib.CueSheet (cuelib, not served): the FILE entries of a sheet and
 * its own PERFORMER.
 */
package jwbroek.cuelib;

import java.util.ArrayList;
import java.util.List;

public class CueSheet {
	final List<FileData> fileData = new ArrayList<FileData>();
	String performer;

	/** The tracks of every FILE, in sheet order. */
	public List<TrackData> getAllTrackData() {
		List<TrackData> all = new ArrayList<TrackData>();
		for (FileData file : fileData) {
			all.addAll(file.getTrackData());
		}
		return all;
	}

	public List<FileData> getFileData() {
		return fileData;
	}
}
