/*
 * Tagged-audio row that the factory picks for FLAC MIME types. Line two shows the artist and the
 * MIME subtype, so "audio/flac" gives "flac". The title uses this class's own colour.
 */
package org.taltalix.romulus.meridian.fragment.mediainfo;

import android.graphics.Color;

import org.taltalix.ro.taglib.IAudioTagCursor;

public class LosslessInfo extends DBAudioAbsInfo {

	static public int COLOR = Color.rgb(225,195,225);
	

	public LosslessInfo(final IAudioTagCursor atc) {
		super(atc);
	}
	




	@Override
	protected void setLine2(final IAudioTagCursor atc) {
        final String mime = atc.getMime();
        final int slash = mime.indexOf('/');
        line2L = atc.getArtist();
        line2R = (slash >= 0) ? mime.substring(slash+1) : mime;		
	}

	@Override
	protected int getTitleColor(final IAudioTagCursor atc) {
		return COLOR;
	}

}
