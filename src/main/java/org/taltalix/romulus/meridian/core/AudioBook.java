/*
 * Describes an audio book that is either a cue file or a folder, and lists the files of a folder
 * book in play order. getPathList walks the folder tree, asks MediaStore which of those paths it
 * knows and takes them first in track order, then adds the rest in reverse path order when
 * MixedMediaDBCursor reports an audio MIME type. The nested task asks the media scanner to scan
 * each file directly inside a folder.
 */
package org.taltalix.romulus.meridian.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.taltalix.romulus.meridian.fragment.medialist.model.MixedMediaDBCursor;

@Deprecated
public class AudioBook{
    public static final int MODE_CUE = 0;
    public static final int MODE_DIR = 1;

    private File mFile;
    private String mTitle;
    private int mMode;
    private Context mCtx;

    /**
     * Get root path for audio books
     */
    public static String getAudiobookRoot(final Context ctx){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        String path = prefs.getString("pref_audiobook_folder_key", StorageUtils.getDefaultStorageDirectory().getPath() + "/AudioBook/");
        // The result ends in a slash, e.g. /x/Books becomes /x/Books/, so names can be appended
        // directly.
        path = (path.endsWith("/")) ? path : path + "/";

        return path;
    }

    public static AudioBook makeCueBook(final File f){
        final AudioBook abook = new AudioBook();

        abook.mMode = MODE_CUE;
        abook.mFile = f;
        // Drops the last four characters, the extension, e.g. story.cue gives story; a name
        // shorter than four characters throws.
        abook.mTitle = f.getName().substring(0, f.getName().length() - 4);

        return abook;
    }

    public static AudioBook makeDirBook(final Context ctx, final File f){
        final AudioBook abook = new AudioBook();

        abook.mMode = MODE_DIR;
        abook.mFile = f;
        abook.mTitle = f.getName();
        // Only folder books keep the context, and addFilesRecursively uses it to choose
        // getPathWorkAround over the plain path.
        abook.mCtx = ctx;

        return abook;
    }

    public File getFile(){
        return mFile;
    }

    public String getTitle(){
        return mTitle;
    }

    public int getMode(){
        return mMode;
    }

    /**
     * Retrieve all path of files of the chosen audio book.
     */
    public ArrayList<String> getPathList(final Context ctx){
        // Cue books have no file list here and get null.
        if(mMode != MODE_DIR) return null;

        ArrayList<String> pathList = new ArrayList<String>();
        ArrayList<String> unfounds = new ArrayList<String>();

        addFilesRecursively(mFile, unfounds);

        // generate selection
        String selection = MediaStore.Audio.AudioColumns.DATA + " IN (";
        // One placeholder per path, e.g. three files give DATA IN (?,?,?) with the three paths as
        // arguments.
        String[] selectionArgs = new String[unfounds.size()];
        for(int n = 0; n < unfounds.size(); n++){
            selection += "?,";
            selectionArgs[n] = unfounds.get(n);
        }
        if(selection.endsWith(",")) selection = selection.substring(0, selection.length() - 1);
        selection += ")";

        // files known to MediaStore, ordered by track
        final Cursor cursor = ctx.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Audio.AudioColumns.DATA },
                selection,
                selectionArgs,
                MediaStore.Audio.Media.TRACK + " ASC"
        );

        // Each path MediaStore returns moves from unfounds to pathList, so pathList begins in
        // track order and unfounds keeps only files MediaStore does not know.
        while(cursor.moveToNext()){
            pathList.add(cursor.getString(0));
            unfounds.remove(cursor.getString(0));
        }
        cursor.close();

        // remaining files: keep those with an audio MIME type
        Collections.sort(unfounds);
        // Sorting then reversing gives descending path order, e.g. b.mp3 before a.mp3.
        Collections.reverse(unfounds);
        String[] ufArray = new String[unfounds.size()];
        for(int n = 0; n < unfounds.size(); n++){
            ufArray[n] = unfounds.get(n);
        }

        // The cursor below is built from the same order as unfounds. It advances for every path,
        // even rejected ones, so it stays aligned with the loop.
        MixedMediaDBCursor mcursor = new MixedMediaDBCursor(new ArrayList<String>(Arrays.asList(ufArray)));

        for(String path : unfounds){
            if(Utils.isAudioDatabasableMime(mcursor.getMime())){
                pathList.add(path);
            }

            mcursor.moveToNext();
        }

        return pathList;
    }

    /**
     * Collects every regular file under dir into al, depth-first in the order listFiles gives.
     */
    private void addFilesRecursively(final File dir, final ArrayList<String> al){
        // listFiles gives null for a folder that can't be read; it adds nothing.
        File[] files = dir.listFiles();
        if(files == null) return;
        for(File file : files){
            if(file.isFile()){
                if(mCtx != null){
                    al.add(StorageUtils.getPathWorkAround(file));
                }else{
                    al.add(file.getPath());
                }
            }else if(file.isDirectory()){
                addFilesRecursively(file, al);
            }
        }
    }

    /**
     * Scans only the files directly in the first folder given, not its subfolders, sending each to
     * MediaScannerNotifier with the type audio/unknown.
     */
    static class AudiobookMarkingTask extends AsyncTask<File, Void, Void>{
        private Context mCtx;

        public AudiobookMarkingTask(Context ctx){
            mCtx = ctx;
        }

        @Override
        protected Void doInBackground(File... params){
            File[] files = params[0].listFiles();
            if(files == null) return null;
            for(File file : files){
                if(file.isFile()){
                    String path = StorageUtils.getPathWorkAround(file);
                    new MediaScannerNotifier(path, "audio/unknown");
                }
            }

            return null;
        }
    }
}
