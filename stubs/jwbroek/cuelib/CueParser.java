/*
 * Stand-in for jwbroek.cuelib.CueParser (cuelib, not served): reads the FILE, TRACK, TITLE,
 * PERFORMER and INDEX lines of a CUE sheet; every other command is skipped.
 */
package jwbroek.cuelib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CueParser {

	/**
	 * Parses the sheet in the given file, read as UTF-8. A TRACK before any FILE, or a bad INDEX
	 * time, throws IOException.
	 */
	public static CueSheet parse(File file) throws IOException {
		CueSheet sheet = new CueSheet();
		FileData fileData = null;
		TrackData track = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.replace("\uFEFF", "").trim();
				int space = line.indexOf(' ');
				if (space < 0) {
					continue;
				}
				String command = line.substring(0, space).toUpperCase();
				String rest = line.substring(space + 1).trim();
				if (command.equals("FILE")) {
					fileData = new FileData(sheet, firstWord(rest));
					sheet.fileData.add(fileData);
					track = null;
				} else if (command.equals("TRACK")) {
					if (fileData == null) {
						throw new IOException("TRACK before FILE in " + file);
					}
					track = new TrackData(fileData);
					fileData.trackData.add(track);
				} else if (command.equals("TITLE") && track != null) {
					track.title = firstWord(rest);
				} else if (command.equals("PERFORMER")) {
					if (track != null) {
						track.performer = firstWord(rest);
					} else {
						sheet.performer = firstWord(rest);
					}
				} else if (command.equals("INDEX") && track != null) {
					String[] parts = rest.split("\\s+");
					track.indices.add(new Index(parsePosition(parts[parts.length - 1])));
				}
			}
		} finally {
			reader.close();
		}
		return sheet;
	}

	/** The quoted value, or the text up to the first space when it has no quotes. */
	private static String firstWord(String text) {
		if (text.startsWith("\"")) {
			int end = text.indexOf('"', 1);
			return (end < 0) ? text.substring(1) : text.substring(1, end);
		}
		int space = text.indexOf(' ');
		return (space < 0) ? text : text.substring(0, space);
	}

	/** mm:ss:ff, frames being 1/75 s. */
	private static Position parsePosition(String text) throws IOException {
		String[] parts = text.split(":");
		if (parts.length != 3) {
			throw new IOException("Bad INDEX time " + text);
		}
		try {
			return new Position(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		} catch (NumberFormatException e) {
			throw new IOException("Bad INDEX time " + text);
		}
	}
}
