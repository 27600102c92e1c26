/*
 * Turns one row of an audio tag cursor into the display lines that all tagged audio rows share.
 * makeInfoFromTagCursor picks a subclass by MIME type. The base constructor fills the title,
 * duration, album, track, composer and rating. It calls the subclass hooks setLine2 and
 * getTitleColor while still constructing, so those hooks should use only the cursor and static
 * state.
 */
package org.taltalix.romulus.meridian.fragment.mediainfo;

import java.io.File;

import org.taltalix.ro.taglib.IAudioTagCursor;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;

public abstract class DBAudioAbsInfo extends AlmightyAbsMediaModel.AlmightyMediaInfo {

	public int track;
	public String album;
	
	
	/**
	 * Prefix matching also accepts MIME strings with extra parameters; anything that is neither
	 * MPEG nor FLAC falls through to GeneralDBAudioInfo.
	 */
	static public DBAudioAbsInfo makeInfoFromTagCursor(final IAudioTagCursor atc){
        final String mime = atc.getMime();
        DBAudioAbsInfo result;
    	if(mime.startsWith("audio/mpeg"))
    		result = new MP3Info(atc);
    	else if(mime.startsWith("audio/flac"))
    		result = new LosslessInfo(atc);
    	else
    		result  = new GeneralDBAudioInfo(atc);
        
    	return result;
	}
	
	
	
	protected DBAudioAbsInfo(final IAudioTagCursor atc) {
		super(Utils.pathToUri(atc.getPath()), atc.getTitle());		
        
        String line1;
        String title = atc.getTitle();
        // An empty tag title falls back to the file name taken from the cursor's path.
        if (title.length()==0)  line1 = (new File(atc.getPath())).getName();
        else line1 = title;
        
        line1LColor = getTitleColor(atc);
        line1L = line1;
        
        setLine2(atc);
        
        album = atc.getAlbum();
        line3L = album;
        
        track = atc.getTrack();
        // A track of zero or below leaves the bare album; track 3 of "Blue" gives "#3. Blue".
        if(track>0) line3L = "#" + track + ". " + album;
        
        final String composer = atc.getComposer();
        // A non-empty composer is appended after the album text, giving for example "#3. Blue
        // (Bach)".
        if (composer.length()>0) line3L += (" (" + composer +")");
        
        int duration = (int) atc.getDuration();
		// A duration of zero or less shows as blank rather than a formatted time.
		line1R = (duration > 0) ? Utils.MSecToMMMSS(duration) : "";
		
		rating = atc.getRating();
	}

	
	protected abstract void setLine2(final IAudioTagCursor atc);
	
	protected abstract int getTitleColor(final IAudioTagCursor atc);
	
}
