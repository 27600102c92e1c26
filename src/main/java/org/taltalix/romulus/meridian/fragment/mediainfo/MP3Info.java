/*
 * Tagged-audio row chosen for MPEG MIME types. Line two shows the artist and the fixed label "mp3"
 * instead of the MIME subtype, and the title has a private colour.
 */
package org.taltalix.romulus.meridian.fragment.mediainfo;

import android.graphics.Color;

import org.taltalix.ro.taglib.IAudioTagCursor;

public class MP3Info extends DBAudioAbsInfo {
	
	static private int COLOR = Color.rgb(195,225,225);

	public MP3Info(final IAudioTagCursor atc) {
		super(atc);
	}


	@Override
	protected int getTitleColor(final IAudioTagCursor atc) {
        return COLOR; 
	}
	

	@Override
	protected void setLine2(final IAudioTagCursor atc) {
        line2L = atc.getArtist();
        line2R = "mp3";
	}
	
}
