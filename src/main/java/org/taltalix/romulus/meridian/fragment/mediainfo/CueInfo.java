/*
 * Builds the list-row text for a cue sheet file. The first line shows the base name and file size,
 * the second a fixed type label, and the third depends on whether PurchaseManager reports the full
 * purchase.
 */
package org.taltalix.romulus.meridian.fragment.mediainfo;

import android.graphics.Color;
import android.net.Uri;

import java.io.File;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;

public class CueInfo extends AlmightyAbsMediaModel.AlmightyMediaInfo {
	
	/**
	 * Tint applied to the title text of every cue row.
	 */
	static public int COLOR_CUE = Color.rgb(160, 225, 225);
	
	public CueInfo(final File f){
		super(Uri.fromFile(f), f.getName());
        final String fname = f.getName();
        // Strips the last extension, so "album.cue" gives "album".
        line1L = fname.substring(0, fname.lastIndexOf('.'));
        line1R = Utils.parseFilesize(f.length());
        line2L = "Cue File";
        line2R = "cue";
        if(PurchaseManager.isFullPurchased()){
        	line3L = "Playable";
        }
        else {
        	line3L = ApplicationInstance.getContext().getString(R.string.pro_feature);
        }
        line1LColor = COLOR_CUE;
	}
}
