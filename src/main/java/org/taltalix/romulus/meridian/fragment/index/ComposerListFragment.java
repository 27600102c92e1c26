/*
 * Lists composers from ComposerIndexModel and passes a tapped composer's name to launchFetch under
 * the MediaStore composer key. Play items and queue additions are built from the composer name
 * read at a list position.
 */
package org.taltalix.romulus.meridian.fragment.index;

import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.fragment.index.model.ComposerIndexModel;
import org.taltalix.romulus.meridian.fragment.index.model.IndexModel;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.playitem.ComposerItem;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class ComposerListFragment extends IndexFragment<ComposerIndexModel.ComposerInfo> {

	@Override
	protected IndexModel createModel() {
    	return new ComposerIndexModel();
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set once the base class has finished its activity setup.
        getActivity().setTitle(R.string.composer);
    }

    @Override
    protected int getIndexColumnIndex() {
    	return ComposerIndexModel.INDEX_COMPOSER_NAME;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	IndexModel.IndexCursor cursor = (IndexModel.IndexCursor) mModel.getAdapter().getItem(position);

    	// This reads the column by the name "composer_name", while getFetchAt uses
    	// INDEX_COMPOSER_NAME. The two must stay in line.
    	String composerName = cursor.getString(cursor.getColumnIndex("composer_name"));
        Bundle b = new Bundle();
        b.putString(MediaStore.Audio.Media.COMPOSER, composerName);
        // The bundle holds exactly one key, which a fetch-style list reads back as its filter.
        launchFetch(b);

        markLastUsedIndex(composerName);
    }

	@Override
	protected void addToPlayQ(PlayQ playQ, int position) {
		playQ.addComposer(getFetchAt(position));
		super.addToPlayQ(playQ, position);
	}

	@Override
	protected PlayItem getPlayItemAt(int position) {
		return new ComposerItem(getActivity(), getFetchAt(position));
	}

	/**
	 * The row is positioned explicitly so the composer read matches the position passed in.
	 */
	private String getFetchAt(int position) {
		IndexModel.IndexCursor cursor = (IndexModel.IndexCursor) mModel.getAdapter().getItem(position);
		cursor.moveToPosition(position);
		return cursor.getString(ComposerIndexModel.INDEX_COMPOSER_NAME);
	}

}
