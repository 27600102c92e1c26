/*
 * Represents an audiobook as a file-stored play queue, with the name and file held by a
 * FileStoredQEntity whose file uri is also the queue uri. Resuming play starts at the last-played
 * entry or the first entry, and a PlayQBrowser expands the queue into the uri list the music
 * player receives. Converting to music or video hands the same file, items and playback state to a
 * new queue object; other targets keep this one.
 */
package org.taltalix.romulus.meridian.playq;

import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.core.browser.MeridianBrowser;
import org.taltalix.romulus.meridian.core.browser.PlayQBrowser;
import org.taltalix.romulus.meridian.fragment.index.PlayQListFragment;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class AudioBookPlayQ extends PlayQ {

    public AudioBookPlayQ(Uri uri, String name, ArrayList<PlayItem> itemList,
                          int order, int orderScope, String imagePath, Uri last, int lastTime) {
        super(uri, itemList, order, orderScope, imagePath, last, lastTime, new FileStoredQEntity(uri, name));
    }

    @Override
    public PlayQ.Type getType() {
        return Type.AudioBook;
    }

    @Override
    public void resumePlay() {
        if (!checkResumability())
            return;

        Uri firstUri;

        // The last-played uri takes priority over the first entry; if neither exists, nothing is
        // launched.
        if (mLastPlayed != null) {
            firstUri = mLastPlayed;
        } else {
            firstUri = getFirstUri();
        }

        if (firstUri == null)
            return;

        // The browser has a no-op callback and an unseen ListView; it exists only so exec() can
        // produce the flat uri list.
        PlayQBrowser browser = PlayQBrowser.makeBrowser(ApplicationInstance.getContext(),
                MeridianBrowser.newNullCallback(), new ListView(ApplicationInstance.getContext()), this);
        browser.exec();

        // The "audiobook" scheme sets this chain frame apart from the "playq" frames that
        // AndroidCommonPlayQ builds around its uri.
        MusicPlayActivity.launch(ApplicationInstance.getContext(), new ChainFrame(
                Uri.fromParts("audiobook", mUri.toString(), null),
                getName(), browser.getMusicUriList()), firstUri, mLastPlayedTime);
    }

    /**
     * Creates the backing file first, then an empty queue on it.
     */
    public static PlayQ create(String name, int order, int orderScope)
            throws IOException {
        File f = FileStoredQEntity.create(name);
        return new AudioBookPlayQ(Uri.fromFile(f), name, new ArrayList<PlayItem>(),
                order, orderScope, null, null, 0);
    }

    @Override
    public String getName() {
        FileStoredQEntity entity = (FileStoredQEntity)mEntity;
        return entity.getName();
    }

    @Override
    public void setName(String name) {
        FileStoredQEntity entity = (FileStoredQEntity)mEntity;
        entity.setName(name);
        // The file is renamed with the queue, and the uri follows it.
        mUri = Uri.fromFile(entity.mFile);
    }

    @Override
    public PlayQ convertTo(PlayQ.Type next) {
        switch (next) {
            case Music:
                // The new queue reuses mUri, so it points at the same backing file rather than at
                // a copy.
                return new FileStoredMusicPlayQ(mUri, getName(), getItemList(),
                        mOrder, mOrderScope, mImagePath, mLastPlayed, mLastPlayedTime);
            case Video:
                return new FileStoredVideoPlayQ(mUri, getName(), getItemList(),
                        mOrder, mOrderScope, mImagePath, mLastPlayed, mLastPlayedTime);
            case AudioBook:
                return this;
            // AndroidCommon is not handled here and falls through to return this queue.
            case AndroidCommon:
                break;
        }
        return this;
    }

    @Override
    protected void addProRelatedContextMenus(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int pos) {
        // Audiobook queues get an Open entry in their context menu.
        menu.add(0, PlayQListFragment.CMENU_OPEN, 0, R.string.open);
    }
}
