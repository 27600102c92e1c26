/*
 * Plays an arbitrary list of Uris held in the frame's contentUris, with mCurrent selecting one of
 * them. Each index change reloads an AudioTagCursor for that track from the tag database, and the
 * tag getters read from that cursor, using the file name when no title exists. store writes the
 * line-based file that MChain.readSavedChain parses back into this class.
 */
package org.taltalix.romulus.meridian.chain;

import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.romulus.meridian.core.StorageUtils;
import org.taltalix.romulus.meridian.toolkit.RatingSynchronizer;

import tw.norlara.common.SLog;

/**
 * UriListMChain 提供任意一個Uri集合的播放。<br/>
 * 
 */
public class UriListMChain extends MChain {
    /**
     * Field initializers run after MChain's constructor, so this null cursor is in place before
     * the constructor body positions the chain.
     */
    private AudioTagCursor mTag = AudioTagCursor.newNull();

    /** 建立新的UriListMChain，並立即儲存 */
    public UriListMChain(ChainFrame frame, Uri uri) {
        this(frame, uri, true);
    }

    /** 還原用UriListMChain，可指定是否立即儲存 */
    UriListMChain(ChainFrame frame, Uri uri, boolean shouldStore) {
        super(frame);
        // moveToUri goes through setCurrent, whose onCurrentChanged already loads the tag once
        // before the guarded load below.
        moveToUri(uri);

        try {
            mTag = AudioTagManager.getSingleTag_openDB(ctx, getCurrentUri().getPath());
        } catch (SQLiteException e) {
            mTag = AudioTagCursor.newNull();
            SLog.e("Can't open audio database", e);
            return;
        }
        if ( shouldStore ) {
            store();
        }
    }

    /**
     * 如果Uri不在清單中，則移至第一首並回傳false。
     */
    public boolean moveToUri(Uri uri) {
        // Uses Uri.equals, so the first matching entry wins when a Uri appears more than once; an
        // unknown Uri logs a warning with a stack trace and moves to index 0.
        int index = mFrame.contentUris.indexOf(uri);
        if ( index>=0 ) {
            setCurrent(index);
            return true;
        } else {
            SLog.w("Failed to move to " + uri.toString(), new Throwable());
            setCurrent(0);
            return false;
        }
    }

    protected int getLastIndex() {
        // An empty list gives -1, so getSize is 0 and no shuffle order is built.
        return mFrame.contentUris.size() - 1;
    }

    @Override
    public Uri getCurrentUri() {
        // Any index outside the list, including a negative one before positioning, yields
        // Uri.EMPTY.
        if ( mCurrent>=0 && mCurrent<mFrame.contentUris.size() ) {
            return mFrame.contentUris.get(mCurrent);
        } else {
            return Uri.EMPTY;
        }
    }

    /** Get the Uri List content and return in a String array format */
    public String[] getPlaylistArray() {
        String[] paths = new String[mFrame.contentUris.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = mFrame.contentUris.get(i).toString();
        }
        return paths;
    }

    public void store() {
        BufferedWriter writer = null;
        try {
            File file = new File(StorageUtils.getPathWorkAround(StorageUtils.getFilesDir())
                + "/" + MChain.STORE_FILENAME);
            // Overwrites the file with lines in exactly the order readSavedChain reads them:
            // class, name, chain Uri, index, count, then one Uri per line.
            writer = new BufferedWriter(new FileWriter(file), 8*1024);
            
            // 寫檔系列指令。
            writer.write(getClass().getName() + "\n");
            writer.write(mFrame.chainName + "\n");
            writer.write(mFrame.chainUri.toString() + "\n");
            writer.write(String.valueOf(mCurrent) + "\n");
            writer.write(mFrame.contentUris.size() + "\n");
            for (Uri uri : mFrame.contentUris) {
                writer.write(uri.toString() + "\n");
            }
            writer.close();
        } catch (IOException e) {
            SLog.e("Failed to store MChain", e);
        }
    }

    public String getTrackName() {
        String path = getCurrentUri().getPath();
        if ( path==null ) {
            return "";
        }
        
        // 當標籤不存在或沒有標題時，以檔案名稱作為曲名。
        if ( mTag instanceof AudioTagCursor.Null ) {
            return new File(path).getName();
        } else {
            String ret = mTag.getTitle();
            return (ret.length()==0)? new File(path).getName() : ret;
        }
    }

    public String getArtistName() {
        return mTag.getArtist();
    }

    public long getArtistId() {
        return mTag.getArtistId();
    }

    public long getAudioId() {
        return mTag.getId();
    }

    public long getAlbumId() {
        return mTag.getAlbumId();
    }

    public String getAlbumName() {
        return mTag.getAlbum();
    }

    public String getComposerName() {
        return mTag.getComposer();
    }
    
    @Override
    public int getTrackNumber() {
        return mTag.getTrack();
    }

    @Override
    public int getRating() {
        return mTag.getRating();
    }

    protected void onCurrentChanged(int index) {
        Uri uri = getCurrentUri();
        if ( uri==null ) {
            return;
        }
        String path = uri.getPath();
        // Reopens the tag for the new track's path, so the tag getters follow every index change.
        mTag = AudioTagManager.getSingleTag_openDB(ctx, path);
    }

    @Override
    public void setRating(int rating) {
        // Updates the rating through the cursor, then starts an asynchronous task that writes the
        // same rating for the cursor's path.
        mTag.setRatingWithSingleCursor(rating);
        new RatingSynchronizer.SingleFileWriteTask().execute(mTag.getPath(), Integer.valueOf(rating));
    }
    
    @Override
    public ArrayList<Uri> getUriList() {
        // Hands out the frame's own list, so changes made by callers change the chain's content.
        return mFrame.contentUris;
    }
    
    @Override
    public long getCurrentTrackStartPosition() {
        // Each Uri is a whole track, so playback of every track starts at 0.
        return 0;
    }
}
