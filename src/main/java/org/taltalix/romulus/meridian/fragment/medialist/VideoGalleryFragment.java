/*
 * Lists all videos under a single fixed chain URI titled with the all-videos string. After each
 * finished load, unless a queue pick is in progress, it selects the video the resume store last
 * recorded. The context menu header is taken from the clicked row's "title" column.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import android.database.MatrixCursor;
import android.net.Uri;
import android.view.ContextMenu;

import androidx.loader.content.Loader;

import java.util.List;

import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.Resumer;
import org.taltalix.romulus.meridian.fragment.medialist.model.AbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.VideoGalleryModel;
import org.taltalix.romulus.meridian.playq.PlayQPicker;

public class VideoGalleryFragment extends MediaListFragment<VideoGalleryModel.VideoGalleryInfo> {

    @Override
    protected AbsMediaModel createModel() {
        return new VideoGalleryModel();
    }

    @Override
    protected AbsMediaModel getModel() {
        return this.mModel;
    }

    @Override
    protected Uri generateChainUri() {
        // The URI has the "gallery" scheme and an empty scheme-specific part, identical for every
        // instance.
        return Uri.fromParts("gallery", "", null);
    }

    @Override
    protected String generateChainName() {
        return getString(R.string.all_videos);
    }

    @Override
    public void onLoadFinished(Loader<AbsMediaModel.MediaCursor<VideoGalleryModel.VideoGalleryInfo>> loader,
            AbsMediaModel.MediaCursor<VideoGalleryModel.VideoGalleryInfo> data) {
        super.onLoadFinished(loader, data);
        if (!PlayQPicker.isPicking()) {
            // set selected item
            Uri lastVideoUri = Resumer.getLastVideoUri(Uri.EMPTY);
            // getUriList creates the model's loader first if none is set.
            List<Uri> infos = getModel().getUriList();
            // indexOf returns -1 when the URI is absent, in which case the current selection is
            // left as it is.
            int i = infos.indexOf(lastVideoUri);
            if (i >= 0) {
                getListView().requestFocusFromTouch();
                getListView().setSelection(i);
            }
        }
    }

    @Override
    protected void setContextMenuTitle(ContextMenu menu, int position) {
        // The list item at this position is expected to be the MatrixCursor moved to that row, so
        // the title is read from the current row.
        MatrixCursor cursor = (MatrixCursor) getListView().getItemAtPosition(position);
        menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("title")));
    }

}
