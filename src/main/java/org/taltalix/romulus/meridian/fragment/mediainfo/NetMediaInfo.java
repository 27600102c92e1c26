/*
 * Row for a network address: the full URL string is both the title and line one, tinted with
 * COLOR_URL, and line two is labelled "URL".
 */
package org.taltalix.romulus.meridian.fragment.mediainfo;

import android.graphics.Color;
import android.net.Uri;

import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;

public class NetMediaInfo extends AlmightyAbsMediaModel.AlmightyMediaInfo {

	static public int COLOR_URL = Color.rgb(190, 225, 185);
	
	public NetMediaInfo(final Uri url) {
		super(url, url.toString());
		line1L = url.toString();
		line1LColor = COLOR_URL;
		line2R = "URL";
	}

}
