package org.taltalix.romulus.meridian.mediainfo;

import android.graphics.Color;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.taltalix.romulus.lp4parser.MP4Information;

/**
 * Tells from an MP4's parsed codecs whether the platform player can play it, and gives the
 * color the media lists show such a verdict line in.
 */
public class PlayableJudge {
	public static final String PLAYABLE = "Playable";
	public static final String VIDEO_ONLY = "Video Only";
	public static final String UNSUPPORTED = "Unsupported";

	// Sample entry types of the codecs the platform decodes.
	private static final List<String> VIDEO_CODECS = Arrays.asList(
			"avc1", "avc3", "mp4v", "s263", "h263", "hvc1", "hev1", "vp09", "av01");
	private static final List<String> AUDIO_CODECS = Arrays.asList("mp4a", "samr", "sawb");

	/**
	 * An unknown video codec is unsupported; an unknown audio codec plays the picture only.
	 */
	public static String judgeMP4(String path, MP4Information mp4i) {
		if (!new File(path).exists()) return "Deleted";
		if (mp4i.codec_v == null || mp4i.codec_v.length() == 0) return UNSUPPORTED + " format";
		if (!VIDEO_CODECS.contains(mp4i.codec_v)) return UNSUPPORTED + " video codec " + mp4i.codec_v;
		if (mp4i.codec_a != null && mp4i.codec_a.length() > 0 && !AUDIO_CODECS.contains(mp4i.codec_a))
			return VIDEO_ONLY;
		return PLAYABLE;
	}

	/**
	 * Green for playable, orange for warnings, red for what can't be played; other text (an album
	 * name) stays white.
	 */
	public static int getColor(String text) {
		if (text == null) return Color.WHITE;
		if (text.startsWith(PLAYABLE)) return Color.rgb(0x90, 0xe0, 0x90);
		if (text.startsWith("Warning") || text.startsWith(VIDEO_ONLY)) return Color.rgb(0xff, 0xd2, 0x96);
		if (text.startsWith(UNSUPPORTED) || text.contains("Deleted") || text.startsWith("Non-media"))
			return Color.rgb(0xff, 0x80, 0x80);
		return Color.WHITE;
	}
}
