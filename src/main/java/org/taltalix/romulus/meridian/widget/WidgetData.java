package org.taltalix.romulus.meridian.widget;

import org.taltalix.romulus.meridian.chain.MChain;

/**
 * What a widget shows of the current song: its title, artist and album, the chain's name and
 * the song's place in it as "position/size".
 */
public class WidgetData {
	private final String mTitleName;
	private final String mArtistName;
	private final String mAlbumName;
	private final String mPlaylistName;
	private final String mPlaylistPosition;

	public WidgetData(MChain chain) {
		mTitleName = chain.getTrackName();
		mArtistName = chain.getArtistName();
		mAlbumName = chain.getAlbumName();
		mPlaylistName = chain.getName();
		mPlaylistPosition = (chain.getCurrentPosition() + 1) + "/" + chain.getSize();
	}

	public String getTitleName() {
		return mTitleName;
	}

	public String getArtistName() {
		return mArtistName;
	}

	public String getAlbumName() {
		return mAlbumName;
	}

	public String getPlaylistName() {
		return mPlaylistName;
	}

	public String getPlaylistPosition() {
		return mPlaylistPosition;
	}
}
