/*
 * Row for a lossless audio file with no tag database entry. It shows the base name, the formatted
 * file size, a fixed type label and the extension.
 */
package org.taltalix.romulus.meridian.fragment.mediainfo;

import android.graphics.Color;
import android.net.Uri;

import java.io.File;

import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;

public class NonDBAndlessInfo extends AlmightyAbsMediaModel.AlmightyMediaInfo {

	static public int COLOR_ANDLESS = Color.rgb(225, 195, 225);
	
	public NonDBAndlessInfo(final File f){
		super (Uri.fromFile(f), f.getName());
		
        String path = f.getPath();
        String fname = f.getName();
        int dot = fname.lastIndexOf(".");
        // The name is split only when it has a dot after its first character; "song.ape" gives
        // "song" and "ape", while ".ape" shows the full path instead.
        if (dot>0 && dot<path.length()-1){
        	line1L = fname.substring(0, dot);
        	line2R = fname.substring(dot+1);
        }
        else line1L = path;
        line1LColor = COLOR_ANDLESS;			
        line1R = Utils.parseFilesize(f.length());
        line2L = "Lossless Audio";
	}
	
}
