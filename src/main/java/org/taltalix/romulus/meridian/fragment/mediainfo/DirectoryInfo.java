/*
 * Describes a directory row: the name, tinted with COLOR_DIR, goes on the left of line one, and
 * the fixed marker "<DIR>" goes on the right.
 */
package org.taltalix.romulus.meridian.fragment.mediainfo;

import android.graphics.Color;
import android.net.Uri;

import java.io.File;

import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;

public class DirectoryInfo extends AlmightyAbsMediaModel.AlmightyMediaInfo {

	static public int COLOR_DIR = Color.rgb(225,195,195);
	
	public DirectoryInfo(final File dir) {
		super(Uri.fromFile(dir), dir.getName());
		line1L = dir.getName();
		line1R = "<DIR>";
		line1LColor = COLOR_DIR;
	}

}
