/*
 * Row for a URI of unrecognised type. Only file URIs get display lines: the base name, the size,
 * the extension and a status hint looked up from the extension.
 */
package org.taltalix.romulus.meridian.fragment.mediainfo;

import android.net.Uri;

import java.io.File;
import java.util.HashMap;

import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;

public class UnknownMediaInfo extends AlmightyAbsMediaModel.AlmightyMediaInfo {

	public UnknownMediaInfo(Uri uri) {
		super(uri, uri.toString());
        // Any scheme other than file leaves every display line unset, keeping only the URI and its
        // string as the title.
        if("file".equals(uri.getScheme())){
        	File f = new File(uri.getPath());
        	String fname = f.getName();
        	line1L = fname;
        	line1R = Utils.parseFilesize(f.length());
        	String postfix;
        	// A dot at position zero or no dot at all means no extension, so ".hidden" keeps its
        	// full name and gets an empty postfix.
        	if (fname.lastIndexOf('.')>0){
        		line1L = fname.substring(0, fname.lastIndexOf('.'));
        		postfix = fname.substring(fname.lastIndexOf('.')+1);
        		line2R = postfix;
        	}
        	else postfix = "";
            HashMap<String, String> unsupports = new HashMap<String, String>();
            unsupports.put("WMA", "Warning - WMA is supported only up to 8");
            unsupports.put("WMV", "Warning - WMV is supported only up to 8");
            unsupports.put("MOV", "Video Only");
            unsupports.put("OGG", "Refresh to scan media");
            unsupports.put("MP3", "Refresh to scan media");
            // The extension is upper-cased before lookup, so "song.mp3" matches "MP3" and shows
            // "Refresh to scan media"; unknown or empty extensions show "Non-media file".
            line3L = (unsupports.get(postfix.toUpperCase())==null) 
                ? "Non-media file"
                : unsupports.get(postfix.toUpperCase());
        }
	}

}
