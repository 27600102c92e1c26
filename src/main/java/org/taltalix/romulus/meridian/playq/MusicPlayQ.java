/*
 * Abstract base for music queues: it reports the Music type and resumes playback in the music
 * player activity.
 */
package org.taltalix.romulus.meridian.playq;

import android.content.Context;
import android.net.Uri;
import android.widget.ListView;

import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.core.browser.MeridianBrowser;
import org.taltalix.romulus.meridian.core.browser.PlayQBrowser;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public abstract class MusicPlayQ extends PlayQ {
	protected MusicPlayQ(Uri uri, ArrayList<PlayItem> itemList, int order, int orderScope, 
			String imagePath, Uri lastPlayed, int lastPlayedTime, QEntity entity) {
		super(uri, itemList, order, orderScope, imagePath, lastPlayed, lastPlayedTime, entity);
	}

	@Override
	public Type getType() {
		return Type.Music;
	}
	
	@Override
	public void resumePlay(){
		if (!checkResumability()) {
			return;
		}
		Uri lastPlayedUri = null;
		
		// Playback resumes at the last played uri with its saved time, or at the first item when
		// none is recorded; a queue without a first uri does nothing.
		if (mLastPlayed == null){
			lastPlayedUri = getFirstUri();
			if(lastPlayedUri == null)
				return;
		} else {
			lastPlayedUri = mLastPlayed;
		}
		
		final Context context = ApplicationInstance.getContext();
		
		// The browser gets a null callback and a throwaway ListView and is run only so that
		// getMusicUriList can supply the player's uri list, which is wrapped in a ChainFrame whose
		// playq uri carries this queue's uri.
		final PlayQBrowser browser = PlayQBrowser.makeBrowser(
				context, MeridianBrowser.newNullCallback(), new ListView(context), this);
		
		browser.exec();
		MusicPlayActivity.launch(context, new ChainFrame(Uri
				.fromParts("playq", mUri.toString(), null), 
				getName(), browser.getMusicUriList() ), 
				lastPlayedUri, mLastPlayedTime);
	}
}
