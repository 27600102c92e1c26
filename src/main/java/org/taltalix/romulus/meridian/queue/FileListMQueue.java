/*
 * Plays an ordered list of file paths held in mFrame.paths, with mCurrent as the index of the
 * current one. Tag data for the current file is loaded from the audio tag database into mTag in
 * the constructor and again in onCurrentChanged, and most tag getters read from it. store writes
 * the queue state, including every path, to a text file in the app files directory.
 */
package org.taltalix.romulus.meridian.queue;

import android.database.sqlite.SQLiteException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.core.SLog;
import org.taltalix.romulus.meridian.core.Utils;

/**
 * Music Queue(file) class.
 */
public class FileListMQueue extends MQueue {
    /**
     * Starts as a null cursor so the tag getters can run before any tag has been loaded.
     */
    private AudioTagCursor mTag = AudioTagCursor.newNull();

    /**
     * The constructor.
     * @param frame the frame
     * @param contentType the type
     */
    public FileListMQueue(Frame frame, int contentType) {
        super(frame, contentType);

        // For an empty list or an index out of range the path is null, so no tag is loaded and
        // nothing is stored.
        String path = getCurrentPath();
        if (path != null) {
            try {
                mTag = AudioTagManager.getSingleTag_openDB(ctx, path);
            } catch (SQLiteException e) {
                mTag = AudioTagCursor.newNull();
                SLog.e("Can't open audio database", e);
                return;
            }
            // Calls the subclass's store if it has one; AllSongsMQueue writes -1 in place of the
            // path list.
            store();
        }
    }

    /**
     * The method that moves to the given file.
     * @param path the file path
     * @return true if move
     */
    @Override
    public boolean moveToFile(String path) {
        boolean ret = false;
        // indexOf matches by equals and takes the first occurrence, so with duplicate paths the
        // earliest one is chosen.
        int index = mFrame.paths.indexOf(path);

        if (index >= 0) {
            setCurrent(index);
            ret = true;
        }
        return ret;
    }

    /**
     * The method that get last index and return it.
     * @return last index
     */
    @Override
    protected int getLastIndex() {
        // An empty list gives -1.
        return mFrame.paths.size() - 1;
    }

    /**
     * @return the path list
     */
    public ArrayList<String> getPathlist() {
        // Returns the list held by the frame, so changes to it change the queue.
        return mFrame.paths;
    }

    @Override
    public String getCurrentPath() {
        // Example: with 3 paths, mCurrent 3 or -1 gives null.
        return (mCurrent >= 0 && mCurrent < mFrame.paths.size()) ? mFrame.paths.get(mCurrent) : null;
    }

    /**
     * To get the play list array and return it.
     * @return the play list array
     */
    public String[] getPlaylistArray() {
        String[] ret = new String[mFrame.paths.size()];
        mFrame.paths.toArray(ret);
        return ret;
    }

    @Override
    public void store() {
        try{
            File dir = ApplicationInstance.getContext().getFilesDir();
            BufferedWriter out = new BufferedWriter(new FileWriter(
                    new File(Utils.getPathWorkAround(dir)
                            + "/"
                            + STORE_FILENAME)), 8192);
            out.write(getClass().getName() + "\n");
            out.write(mFrame.name + "\n");
            out.write(mFrame.type + "\n");
            out.write(mContentType + "\n");
            out.write(String.valueOf(mCurrent) + "\n");
            // The count tells a reader how many path lines follow.
            out.write(mFrame.paths.size() + "\n");
            for(String s : mFrame.paths)
                out.write(s + "\n");
            out.close();
        } catch(IOException e){
            SLog.e("Failed to store MQueue", e);
        }
    }

    /**
     * Get the start position.
     * @return the start position
     */

    @Override
    public long getCurrentTrackStartPosition(){
        // Each entry is a whole file, so playback starts at 0 ms.
        return 0;
    }

    @Override
    public String getTrackName() {
        String path = getCurrentPath();
        String ret;
        // No path gives ""; a null cursor or an empty title falls back to the file name, e.g.
        // "/sdcard/a.mp3" gives "a.mp3".
        if (path == null) {
            ret = "";
        } else if (mTag instanceof AudioTagCursor.Null) {
            ret = new File(path).getName();
        } else {
            ret = mTag.getTitle();
            if (ret.length() == 0) {
                ret = new File(path).getName();
            }
        }
        return ret;
    }

    @Override
    public String getArtistName() {
        // The tag getters from here on read mTag for the current file, or return the null cursor's
        // values if no tag has loaded.
        return mTag.getArtist();
    }

    @Override
    public long getArtistId() {
        return mTag.getArtistId();
    }

    @Override
    public long getAudioId() {
        return mTag.getId();
    }

    @Override
    public long getAlbumId() {
        return mTag.getAlbumId();
    }

    @Override
    public String getAlbumName() {
        return mTag.getAlbum();
    }

    @Override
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

    @Override
    protected void onCurrentChanged(int position) {
        // Refreshes the tag for the new file; unlike the constructor, no SQLiteException is
        // caught, and a null path keeps the previous tag.
        String path = getCurrentPath();
        if (path != null) {
            mTag = AudioTagManager.getSingleTag_openDB(ctx, path);
        }
    }

    @Override
    public void setRating(int rating) {
        // The rating goes through the current file's tag cursor.
        mTag.setRatingWithSingleCursor(rating);
    }

    @Override
    public String[] getPathList() {
        // Copies the paths one by one into a new array with the same contents as getPlaylistArray.
        int size = mFrame.paths.size();
        String[] ret = new String[size];
        for (int i = 0; i < size; i++) {
            ret[i] = mFrame.paths.get(i);
        }
        return ret;
    }
}
