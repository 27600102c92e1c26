/*
 * Shows albums filtered by a single key and value taken from the fragment arguments, and titles
 * the screen with them. Row 0 opens every track matching the filter, and any other row behaves
 * like a normal album tap.
 */
package org.taltalix.romulus.meridian.fragment.index;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.index.model.FetchAlbumIndexModel;
import org.taltalix.romulus.meridian.fragment.index.model.IndexModel;
import org.taltalix.romulus.meridian.fragment.medialist.FetchAudioListFragment;

public class FetchAlbumListFragment extends AlbumListFragment {

	/**
	 * These are set in createModel, so onListItemClick relies on the model having been created
	 * first.
	 */
	protected String key;
	protected String fetch;

	@Override
	protected IndexModel createModel() {
		Bundle b = getArguments();
		// Only the first key of the arguments is used. An empty bundle makes next() throw
		// NoSuchElementException.
		key = b.keySet().iterator().next();
		fetch = b.getString(key);

		// The title is the key's prefix and the value joined by ": ".
		getActivity().setTitle(Utils.convertFetchKeyToTitlePrefix(key) + ": " + fetch);

		return new FetchAlbumIndexModel(key, fetch);
	}

	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Row 0 is the all-tracks entry, and it passes the same key and value on to the track
        // list.
        if (position == 0) {
        	Bundle b = new Bundle();
        	b.putString(key, fetch);
        	SingleFragmentActivity.launch(FetchAudioListFragment.class, b);
        } else {
        	super.onListItemClick(l, v, position, id);
        }

    }

}
