/*
 * Lists every music file the base audio list finds, sets the activity title to the all-songs
 * string, and takes its chain frame from the loaded all-songs chain.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import android.net.Uri;
import android.os.Bundle;

import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.chain.AllSongsMChain;
import org.taltalix.romulus.meridian.chain.ChainFrame;

public class AllAudioMediaListFragment extends AudioListFragment{
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.all_songs);
	}

	@Override
	protected Uri generateChainUri(){
		// Scheme "allsong" with an empty scheme-specific part, so every instance yields an equal
		// URI.
		return Uri.fromParts("allsong", "", null);
	}

	@Override
	protected String generateChainName(){
		return getString(R.string.all_songs);
	}

	@Override
	protected ChainFrame generateChainFrame(){
		return AllSongsMChain.load().getFrame();
	}
}
