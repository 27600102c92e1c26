package org.taltalix.romulus.meridian.musicactv;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.norlara.common.SLog;

/**
 * Timed lyrics from the .lrc file beside an audio file ("song.mp3" reads "song.lrc"), in UTF-8.
 * A line may carry several [mm:ss.xx] time tags; an [offset:ms] tag shifts every line.
 */
public class LrcManager {
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
	private static final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\]");

	private ArrayList<Line> mLines = new ArrayList<Line>();
	private boolean mReady = false;

	private static class Line implements Comparable<Line> {
		final int time;
		final String text;

		Line(int time, String text) {
			this.time = time;
			this.text = text;
		}

		public int compareTo(Line o) {
			return time < o.time ? -1 : (time == o.time ? 0 : 1);
		}
	}

	/** True once lyrics with at least one timed line are loaded. */
	public boolean isReady() {
		return mReady;
	}

	/**
	 * Loads the lyrics beside audioPath, dropping those loaded before.
	 * @return true when there are lyrics to show
	 */
	public boolean load(Context ctx, String audioPath) {
		mReady = false;
		mLines.clear();
		if (audioPath == null) return false;

		int dot = audioPath.lastIndexOf('.');
		int slash = audioPath.lastIndexOf('/');
		File lrc = new File((dot > slash ? audioPath.substring(0, dot) : audioPath) + ".lrc");
		if (!lrc.isFile()) return false;

		int offset = 0;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lrc), "UTF-8"));
			try {
				String s;
				while ((s = br.readLine()) != null) {
					// A UTF-8 byte order mark is read as U+FEFF.
					if (s.length() > 0 && s.charAt(0) == '\uFEFF') s = s.substring(1);
					Matcher om = OFFSET_TAG.matcher(s);
					if (om.find()) {
						offset = Integer.parseInt(om.group(1));
						continue;
					}
					Matcher m = TIME_TAG.matcher(s);
					ArrayList<Integer> times = new ArrayList<Integer>();
					int end = 0;
					while (m.find() && m.start() == end) {
						times.add(toMillis(m.group(1), m.group(2), m.group(3)));
						end = m.end();
					}
					String text = s.substring(end).trim();
					for (int t : times) {
						mLines.add(new Line(t, text));
					}
				}
			} finally {
				br.close();
			}
		} catch (IOException e) {
			SLog.w("Can't read " + lrc, e);
			mLines.clear();
			return false;
		}
		if (mLines.isEmpty()) return false;

		// A positive offset shows the lines sooner.
		ArrayList<Line> shifted = new ArrayList<Line>();
		for (Line l : mLines) {
			shifted.add(new Line(l.time - offset, l.text));
		}
		mLines = shifted;
		Collections.sort(mLines);
		mReady = true;
		return true;
	}

	/** "xx" hundredths, "x" tenths, "xxx" ms. */
	private static int toMillis(String min, String sec, String frac) {
		int ms = Integer.parseInt(min) * 60000 + Integer.parseInt(sec) * 1000;
		if (frac != null) {
			int f = Integer.parseInt(frac);
			if (frac.length() == 1) ms += f * 100;
			else if (frac.length() == 2) ms += f * 10;
			else ms += f / (int) Math.pow(10, frac.length() - 3);
		}
		return ms;
	}

	/** The line sung at positionMs: the last one starting at or before it, "" before the first. */
	public String getText(int positionMs) {
		String text = "";
		for (Line l : mLines) {
			if (l.time > positionMs) break;
			text = l.text;
		}
		return text;
	}
}
