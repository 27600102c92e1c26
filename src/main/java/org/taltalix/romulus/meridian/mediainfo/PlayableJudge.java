package org.taltalix.romulus.meridian.mediainfo;

import android.graphics.Color;

import org.taltalix.romulus.lp4parser.MP4Information;

/**
 * Judges from an MP4 file's codecs whether Android plays it, and colours the judgement line of a
 * media row.
 */
public class PlayableJudge {

	public static final String PLAYABLE = "Playable";
	public static final String WARNING = "Warning";
	public static final String UNPLAYABLE = "Unplayable";

	static public int COLOR_PLAYABLE = Color.rgb(150, 225, 150);
	static public int COLOR_WARNING = Color.rgb(255, 210, 150);
	static public int COLOR_UNPLAYABLE = Color.rgb(255, 130, 130);
	static public int COLOR_NORMAL = Color.rgb(200, 200, 200);

	private static final String[] VIDEO_CODECS = {"avc1", "avc3", "mp4v", "s263", "h263", "hvc1", "hev1", "vp09", "av01"};
	private static final String[] AUDIO_CODECS = {"mp4a", "samr", "sawb", "opus", "fLaC"};

	/**
	 * "Playable", "Warning - ..." for an audio track Android may not play, or "Unplayable - ..."
	 * for a file with no video track or a video codec Android doesn't play.
	 */
	public static String judgeMP4(String path, MP4Information mp4i) {
		if (mp4i == null || mp4i.codec_v == null || mp4i.codec_v.length() == 0) {
			return UNPLAYABLE + " - no MP4 video track";
		}
		if (!contains(VIDEO_CODECS, mp4i.codec_v)) {
			return UNPLAYABLE + " - " + mp4i.codec_v + " video";
		}
		// A video without sound plays.
		if (mp4i.codec_a != null && mp4i.codec_a.length() > 0 && !contains(AUDIO_CODECS, mp4i.codec_a)) {
			return WARNING + " - " + mp4i.codec_a + " audio";
		}
		return PLAYABLE;
	}

	/**
	 * The colour of a row's third line: by the judgement it starts with, plain for any other text
	 * (an album name, a file name).
	 */
	public static int getColor(String judgement) {
		if (judgement == null) return COLOR_NORMAL;
		if (judgement.startsWith(PLAYABLE)) return COLOR_PLAYABLE;
		if (judgement.startsWith(WARNING)) return COLOR_WARNING;
		if (judgement.startsWith(UNPLAYABLE) || judgement.startsWith("Deleted")
				|| judgement.startsWith("Unknown or Deleted") || judgement.startsWith("Non-media")) {
			return COLOR_UNPLAYABLE;
		}
		return COLOR_NORMAL;
	}

	private static boolean contains(String[] codecs, String codec) {
		for (String c : codecs) {
			if (c.equalsIgnoreCase(codec)) return true;
		}
		return false;
	}
}
