/*
 * Tagged-audio row that the factory uses for MIME types other than MPEG and FLAC. Line two shows
 * the artist and the MIME subtype, and the title has a fixed colour.
 */
package org.taltalix.romulus.meridian.fragment.mediainfo;

import android.graphics.Color;

import org.taltalix.ro.taglib.IAudioTagCursor;

public class GeneralDBAudioInfo extends DBAudioAbsInfo {

	public GeneralDBAudioInfo(final IAudioTagCursor atc) {
		super(atc);
	}
	
	
	static public int COLOR = Color.rgb(180,225,190);
	




	@Override
	protected void setLine2(final IAudioTagCursor atc) {
        final String mime = atc.getMime();
        final int slash = mime.indexOf('/');
        line2L = atc.getArtist();
        // Keeps only the text after the slash, so "audio/ogg" gives "ogg"; a MIME string with no
        // slash is shown whole.
        line2R = (slash >= 0) ? mime.substring(slash+1) : mime;
	}

	@Override
	protected int getTitleColor(final IAudioTagCursor atc) {
		return COLOR;
	}
	

}
