/*
 * Lists artists from ArtistIndexModel and passes a tapped artist's name to launchFetch. It also
 * supplies artist play items and queue additions, each by name read from the row at a list
 * position.
 */
package org.taltalix.romulus.meridian.fragment.index;

import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.fragment.index.model.ArtistIndexModel;
import org.taltalix.romulus.meridian.fragment.index.model.IndexModel;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.playitem.ArtistItem;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class ArtistListFragment extends IndexFragment<ArtistIndexModel.ArtistInfo> {

    @Override
    protected IndexModel createModel() {
        return new ArtistIndexModel();
    }

    @Override
    protected int getIndexColumnIndex() {
    	return ArtistIndexModel.INDEX_ARTIST_NAME;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set after the base setup has run.
        getActivity().setTitle(R.string.artist);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	IndexModel.IndexCursor cursor = (IndexModel.IndexCursor) mModel.getAdapter().getItem(position);

        // This reads the column by name, while getFetchAt uses INDEX_ARTIST_NAME. Both must refer
        // to the same column.
        String artistName = cursor.getString(cursor.getColumnIndex("artist_name"));
        Bundle b = new Bundle();
        b.putString(MediaStore.Audio.Artists.ARTIST, artistName);
        // launchFetch receives a single entry keyed by the MediaStore artist key.
        launchFetch(b);

        markLastUsedIndex(artistName);
    }

	@Override
	protected void addToPlayQ(PlayQ playQ, int position) {
		playQ.addArtist(getFetchAt(position));
		super.addToPlayQ(playQ, position);
	}

	@Override
	protected PlayItem getPlayItemAt(int position) {
		return new ArtistItem(getActivity(), getFetchAt(position));
	}

	/**
	 * The cursor is moved to the row explicitly before reading, so the artist name matches the
	 * position asked for.
	 */
	private String getFetchAt(int position) {
		IndexModel.IndexCursor cursor = (IndexModel.IndexCursor) mModel.getAdapter().getItem(position);
		cursor.moveToPosition(position);
		return cursor.getString(ArtistIndexModel.INDEX_ARTIST_NAME);
	}

}
