/*
 * Lists genres from GenreIndexModel. Tapping a genre opens either its albums or all of its tracks,
 * depending on a preference. Play items and queue additions are built from the genre name read at
 * a list position.
 */
package org.taltalix.romulus.meridian.fragment.index;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.fragment.index.model.GenreIndexModel;
import org.taltalix.romulus.meridian.fragment.index.model.IndexModel;
import org.taltalix.romulus.meridian.fragment.medialist.GenreAudioListFragment;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.playitem.GenreItem;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class GenreListFragment extends IndexFragment<GenreIndexModel.GenreInfo> {

    @Override
    protected IndexModel createModel() {
        return new GenreIndexModel();
    }

    @Override
    protected int getIndexColumnIndex() {
    	return GenreIndexModel.INDEX_GENRE_NAME;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.genre);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	IndexModel.IndexCursor cursor = (IndexModel.IndexCursor) mModel.getAdapter().getItem(position);

    	// This reads the column by the name "genre_name", while getFetchAt uses INDEX_GENRE_NAME.
    	// Both must point to the same column.
    	String genreName = cursor.getString(cursor.getColumnIndex("genre_name"));
    	Bundle b = new Bundle();
    	// The key "genre" is what GenreAlbumListFragment takes as its filter key and passes on for
    	// its all-tracks row.
    	b.putString("genre", genreName);

    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	// The album level is used unless the preference has been turned off, since the default is
    	// true.
    	boolean useDetailLevel = pref.getBoolean("pref_album_level_key", true);
    	if (useDetailLevel)
    		SingleFragmentActivity.launch(GenreAlbumListFragment.class, b);
    	else
    		SingleFragmentActivity.launch(GenreAudioListFragment.class, b);

        // The genre is marked after the next screen has been launched.
        markLastUsedIndex(genreName);
    }

	@Override
	protected void addToPlayQ(PlayQ playQ, int position) {
		playQ.addGenre(getFetchAt(position));
		super.addToPlayQ(playQ, position);
	}

	@Override
	protected PlayItem getPlayItemAt(int position) {
		return new GenreItem(getActivity(), getFetchAt(position));
	}

	/**
	 * The row is positioned explicitly before reading, so the genre name belongs to the position
	 * passed in.
	 */
	private String getFetchAt(int position) {
		IndexModel.IndexCursor cursor = (IndexModel.IndexCursor) mModel.getAdapter().getItem(position);
		cursor.moveToPosition(position);
		return cursor.getString(GenreIndexModel.INDEX_GENRE_NAME);
	}

}
