/*
 * Shows the entries of a play queue loaded from the URI in the "qUri" fragment argument. The model
 * wraps the loaded PlayQ, whose URI becomes the chain URI under the "playq" scheme and whose name
 * becomes the activity title after each finished load. Clicking a row reads that row's URI column
 * and opens it as music or video according to the queue's type.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.loader.content.Loader;

import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.fragment.medialist.model.AbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.PlayQMediaModel;
import org.taltalix.romulus.meridian.playq.PlayQ;

/**
 * Concrete implement for PlayQMedia
 * <p/>
 *
 */
public class PlayQMediaFragment extends MediaListFragment<AlmightyAbsMediaModel.AlmightyMediaInfo> {
    @Override
    protected AbsMediaModel createModel() {
        // When PlayQ.load yields null, no model is created.
        PlayQ playQ = PlayQ.load(Uri.parse(getArguments().getString("qUri")));
        if (playQ == null)
            return null;
        else
            return new PlayQMediaModel(getActivity(), playQ);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected PlayQMediaModel getModel() {
        return (PlayQMediaModel) mModel;
    }

    @Override
    protected Uri generateChainUri() {
        // The queue's full URI string becomes the scheme-specific part of a "playq" URI, so each
        // queue gets its own chain URI.
        return Uri.fromParts("playq", getModel().getPlayQ().getUri().toString(), null);
    }

    @Override
    public void onLoadFinished(Loader<AbsMediaModel.MediaCursor<AlmightyAbsMediaModel.AlmightyMediaInfo>> loader,
            AbsMediaModel.MediaCursor<AlmightyAbsMediaModel.AlmightyMediaInfo> data) {
        super.onLoadFinished(loader, data);
        // The title is set after every finished load, so it follows the queue's name at that time.
        getActivity().setTitle(generateChainName());
    }

    @Override
    protected String generateChainName() {
        return getString(R.string.playq) + ": " + getModel().getPlayQ().getName();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final AbsMediaModel.MediaCursor c = (AbsMediaModel.MediaCursor) mModel.getAdapter().getItem(position);
        // getColumnIndexOrThrow throws IllegalArgumentException if the row has no URI column.
        final Uri uri = Uri.parse(c.getString(c.getColumnIndexOrThrow(AbsMediaModel.URI)));

        // Music, AudioBook and AndroidCommon queues all open the music player, Video opens the
        // video player, and any other type does nothing on click.
        switch (getModel().getPlayQ().getType()) {
            case Music:
            case AudioBook:
            case AndroidCommon:
                openMusic(uri);
                break;
            case Video:
                openVideo(uri);
                break;
        }
    }
}
