/*
 * Shows the current video chain through a CurrentVChainModel, which is built without the playback
 * service, and reports that model's chain frame, URI and name as this list's chain.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import android.net.Uri;

import androidx.loader.content.Loader;

import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.fragment.medialist.model.AbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.CurrentVChainModel;

/**
 * Current Media/Play List Browser
 *
 */
public class CurrentVChainFragment extends MediaListFragment<AlmightyAbsMediaModel.AlmightyMediaInfo>{
	@Override
	protected AbsMediaModel createModel(){
		return new CurrentVChainModel();
	}

	@Override
	protected CurrentVChainModel getModel(){
		return (CurrentVChainModel)mModel;
	}

	/**
	 * Only defers to the base class; no scrolling to a last item is done here.
	 */
	@Override
	public void onLoadFinished(Loader<AbsMediaModel.MediaCursor<AlmightyAbsMediaModel.AlmightyMediaInfo>> loader, AbsMediaModel.MediaCursor<AlmightyAbsMediaModel.AlmightyMediaInfo> data){
		super.onLoadFinished(loader, data);
	}

	/**
	 * Each of these reads the model's chain frame, so the model must exist before they are called.
	 */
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
