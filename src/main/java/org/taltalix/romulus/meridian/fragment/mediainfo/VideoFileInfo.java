/*
 * Row for a video file. A missing file gets only its name and a deleted status. Otherwise
 * LightMP4Parser.parse yields an MP4Information whose duration, codecs and frame size fill the
 * lines, and PlayableJudge sets the status line from the path and that information.
 */
package org.taltalix.romulus.meridian.fragment.mediainfo;

import android.graphics.Color;
import android.net.Uri;

import java.io.File;

import org.taltalix.romulus.lp4parser.LightMP4Parser;
import org.taltalix.romulus.lp4parser.MP4Information;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;
import org.taltalix.romulus.meridian.mediainfo.PlayableJudge;

public class VideoFileInfo extends AlmightyAbsMediaModel.AlmightyMediaInfo {
	
	static public int COLOR_VIDEO = Color.rgb(195,195,225);
	
	public VideoFileInfo(File f){
		super(Uri.fromFile(f), f.getName());
		// Returning early avoids parsing a file that is not there.
		if(!f.exists()){
			line1L = f.getName();
			line3L = "Deleted";
			return;
		}
		
    	final MP4Information mp4i = LightMP4Parser.parse(f.getPath());
    	
        final String fname = f.getName();
        final int dot = fname.lastIndexOf('.');
        line1L = (dot>0) ? fname.substring(0, dot) : fname;
        // The duration is multiplied by 1000 before MSecToHMMSS, so it is handled here in units a
        // thousand times coarser.
        line1R = Utils.MSecToHMMSS(mp4i.duration * 1000);
		
		if(mp4i.duration>0)
			line2R = (f.length() * 8 / mp4i.duration / 1000) + "kbps";
		String fsize = Utils.parseFilesize(f.length());
		line2L = mp4i.codec_v + "/" + mp4i.codec_a + " codec, " 
				 + mp4i.width + "x" + mp4i.height + " " + fsize;
		line3L = PlayableJudge.judgeMP4(f.getPath(), mp4i);
		line1LColor = COLOR_VIDEO;
	}

}
