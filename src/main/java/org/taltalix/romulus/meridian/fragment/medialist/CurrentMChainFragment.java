/*
 * Shows the chain held by the playback service through a CurrentMChainModel and reloads whenever
 * the service broadcasts a chain or metadata change. The receiver is registered in onStart and
 * unregistered in onStop, so updates arrive only while the fragment is started. onStop also
 * unbinds the model. The chain URI, name and frame all come from the model's chain frame.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.loader.content.Loader;

import org.taltalix.romulus.meridian.MusicPlaybackService;
import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.fragment.medialist.model.CurrentMChainModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.MusicBoundAbsMediaModel;

/**
 * Current Media/Play List Browser
 *
 */
public class CurrentMChainFragment extends AudioListFragment{
	/**
	 * Restarts the loader only when it exists, has started and a model is present. An
	 * IllegalStateException from the loader calls is ignored, so the broadcast then has no effect.
	 */
	private BroadcastReceiver mMetaReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			try{
				Loader<?> l = getLoaderManager().getLoader(getLoaderId());
				if((l != null) && (null != getModel()) && l.isStarted()){
					getLoaderManager().restartLoader(getLoaderId(), null, CurrentMChainFragment.this);
				}
			}catch(IllegalStateException e){
			}
		}
	};

	@Override
	protected MusicBoundAbsMediaModel createModel(MusicPlaybackService service){
		return new CurrentMChainModel(getActivity(), service);
	}

	@Override
	protected CurrentMChainModel getModel(){
		return (CurrentMChainModel)mModel;
	}

	@Override
	public void onStart(){
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MusicPlaybackService.CHAIN_CHANGED);
		intentFilter.addAction(MusicPlaybackService.META_CHANGED);
		getActivity().registerReceiver(mMetaReceiver, intentFilter);
	}

	@Override
	public void onStop(){
		super.onStop();
		getActivity().unregisterReceiver(mMetaReceiver);
		if(getModel() != null){
			getModel().unbind(getActivity());
		}
	}

	@Override
	protected Uri generateChainUri(){
		return getModel().getChainFrame().getChainUri();
	}

	@Override
	protected String generateChainName(){
		return getModel().getChainFrame().getChainName();
	}

	@Override
	protected ChainFrame generateChainFrame(){
		return getModel().getChainFrame();
	}
}
