/*
 * Base for video queues. It reports the Video type and resumes playback by opening the video
 * player on this queue. resumePlay picks the remembered item, or else the first one. It lists the
 * queue's URIs through a PlayQBrowser and wraps them in a ChainFrame keyed by a playq URI built
 * from this queue's URI. It then launches VideoPlayActivity at the remembered position.
 */
package org.taltalix.romulus.meridian.playq;

import android.net.Uri;
import android.widget.ListView;

import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.VideoPlayActivity;
import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.core.browser.MeridianBrowser;
import org.taltalix.romulus.meridian.core.browser.PlayQBrowser;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public abstract class VideoPlayQ extends PlayQ {
	
	protected VideoPlayQ(Uri uri, ArrayList<PlayItem> itemList, int order,
			int orderScope, String imagePath, Uri lastPlayed,
			int lastPlayedTime, QEntity entity) {
		super(uri, itemList, order, orderScope, imagePath, lastPlayed,
				lastPlayedTime, entity);
	}

	@Override
	public Type getType() {
		return Type.Video;
	}
	
	@Override
	public void resumePlay() {
		if (!checkResumability())
			return;
		
		// If nothing is remembered, playback starts from the first item. A null or empty URI means
		// there is nothing to play.
		Uri lastPlayed = (mLastPlayed == null)
						  ? getFirstUri()
						  : mLastPlayed;
		
		if ((lastPlayed == null) || lastPlayed.equals(Uri.EMPTY))
			return;
		
		// The browser gets a throwaway ListView and a null callback. Only its URI list is used
		// after exec.
		PlayQBrowser browser = PlayQBrowser.makeBrowser(
				ApplicationInstance.getContext(),
				MeridianBrowser.newNullCallback(),
				new ListView(ApplicationInstance.getContext()),
				this);
		browser.exec();
		
		ChainFrame chainFrame = new ChainFrame(
				Uri.fromParts("playq", mUri.toString(), null), getName(),
				browser.getUriList());
		
		String scheme = lastPlayed.getScheme();
		
		if (scheme.toLowerCase().startsWith("http")
			|| scheme.toLowerCase().startsWith("rtsp")) {
			VideoPlayActivity.launch(
					chainFrame, lastPlayed, mLastPlayedTime);
		} else
			VideoPlayActivity.launch(
					chainFrame, lastPlayed, mLastPlayedTime);
	}
}
