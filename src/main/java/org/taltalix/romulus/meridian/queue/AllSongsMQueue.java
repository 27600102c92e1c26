/*
 * Builds a music queue of every music file the media store reports, ordered by a user preference,
 * and stores its state in a compact form. load reads the "pref_order_by_key" preference, turns it
 * into a sort clause, queries the external audio table with the media-folder filter, and passes
 * the resulting DATA paths to the FileListMQueue constructor. getLastIndex re-runs the same filter
 * to count rows. store writes the shared header but no path list.
 */
package org.taltalix.romulus.meridian.queue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.SLog;
import org.taltalix.romulus.meridian.core.Utils;

/**
 * All Songs MQueue.
 */
public class AllSongsMQueue extends FileListMQueue {

    /**
     * The constructor
     *
     * @param files the files
     */
    protected AllSongsMQueue(ArrayList<String> files) {
        super(new Frame(ALL_SONG,
                ApplicationInstance.getContext().getString(R.string.all_songs),
                files, CONTENT_MUSIC), CONTENT_MUSIC);
    }

    /**
     * To load the all songs queue.
     *
     * @param ctx the context
     * @return the all song queue
     */
    public static AllSongsMQueue load(Context ctx) {
        ArrayList<String> files = new ArrayList<String>();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The stored value is a string, so it is parsed below; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        String order = pref.getString("pref_order_by_key", "0");
        String orderStr = null;

        // Example: "3" sorts by album, then track, then title, all ascending; "0" and any value
        // other than 1 to 3 fall through to the title key.
        switch (Integer.parseInt(order)) {
            case 1: // Date
                orderStr = AudioColumns.DATE_ADDED + " DESC";
                break;
            case 2: // Directory
                orderStr = AudioColumns.DATA + " ASC";
                break;
            case 3: // Album
                orderStr = AudioColumns.ALBUM + " ASC, "
                        + AudioColumns.TRACK + " ASC, "
                        + AudioColumns.TITLE + " ASC";
                break;
            default: // Name
                orderStr = AudioColumns.TITLE_KEY;
        }

        Utils.QueryParam param = Utils.getMediaFolderParam();

        // The media-folder clause is appended after the music flag, and its placeholders are bound
        // from param.args in the query.
        String select = "is_music=1 " + param.clause;
        Cursor c = null;
        try{
            // Only the DATA column is fetched, so each row adds one file path in the chosen order;
            // a null cursor leaves the list empty.
            c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { AudioColumns.DATA }, select, param.args, orderStr);

            if (c != null) {
                while (c.moveToNext()) {
                    files.add(c.getString(0));
                }

                c.close();
            }
        } catch (SQLiteException ex) {
            // The SQLiteException is wrapped unchecked, with the selection and the argument count
            // in the message.
            throw new RuntimeException("Failed while querying " + select + ", args size="
                                        + param.args.length + "; " + param.args.toString(), ex);
        }

        return new AllSongsMQueue(files);
    }

    @Override
    protected int getLastIndex() {
        // Counts rows with the same selection as load but no sort order, since only the count is
        // read; a null cursor gives 0.
        int ret = 0;
        Utils.QueryParam param = Utils.getMediaFolderParam();
        Cursor c = ctx.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{AudioColumns.DATA}, "is_music=1 " + param.clause, param.args, null);

        if (c != null) {
            ret = c.getCount();
            c.close();
        }
        return ret;
    }

    @Override
    public void store() {
        try {
            File dir = ApplicationInstance.getContext().getFilesDir();
            BufferedWriter out = new BufferedWriter(
                    new FileWriter(
                            new File(Utils.getPathWorkAround(dir) + "/" + STORE_FILENAME)),
                    8192);
            // Same header layout as FileListMQueue.store: class name, frame name, frame type,
            // content type and current index, one per line.
            out.write(getClass().getName() + "\n");
            out.write(mFrame.name + "\n");
            out.write(mFrame.type + "\n");
            out.write(mContentType + "\n");
            out.write(String.valueOf(mCurrent) + "\n");
            // -1 takes the place of the path count that FileListMQueue writes, and no paths follow
            // it.
            out.write("-1\n");
            out.close();
        } catch (IOException e) {
            SLog.e("Failed to store MQueue", e);
        }
    }

    /**
     * Returns the frame held by this queue itself.
     */
    public Frame getFrame() {
        return mFrame;
    }
}
