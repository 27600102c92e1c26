/*
 * Keeps audiobook queues in step with the audiobook folder on storage. A background task first
 * deletes audiobook queues whose source directory is gone. It then creates a queue for each
 * subdirectory whose name no queue has yet, and runs the optional callback after both steps.
 * Nothing runs without read access to external storage.
 */
package org.taltalix.romulus.meridian.playq;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.core.StorageUtils;
import org.taltalix.romulus.meridian.playq.playitem.DirectoryItem;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

import tw.norlara.common.SLog;

public class AutoPlayQScanner {
    private Runnable mOnDone;

    /**
     * As exec(), and runs onDone on the calling thread once the scan is over.
     */
    public void exec(Runnable onDone) {
        mOnDone = onDone;
        exec();
    }

    public void exec() {
        // Without read permission this returns at once, and a callback passed to exec(Runnable) is
        // then never run.
        if (ApplicationInstance.getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return;

        // This is time-consuming.  Use asyncTask.
        ExecuteTask task = new ExecuteTask();
        task.execute();
    }

    /**
     * Only queues whose first item is a DirectoryItem are checked; empty queues and queues built
     * from other items are kept whatever is on disk.
     */
    private void purgeDeletedAudioBooks() {
        for (PlayQ playQ : PlayQ.listAudioBookPlayQs()) {
            if (playQ == null)
                continue;
            if (!(playQ instanceof AudioBookPlayQ))
                continue;
            if (playQ.size() == 0)
                continue;

            PlayItem item = playQ.getItem(0);
            if (!(item instanceof DirectoryItem))
                continue;
            File dir = new File(((DirectoryItem)item).getDirPath());
            if (!dir.exists()) {
                playQ.delete();
            }
        }
    }

    private void scanAudioBooks() {
        SharedPreferences sp = ApplicationInstance.getSharedPreferences();
        // The folder comes from preferences and defaults to an AudioBook directory under the
        // default storage directory.
        String baseDir = sp.getString(
                "pref_audiobook_folder_key",
                StorageUtils.getDefaultStorageDirectory().getPath() + "/AudioBook/");
        File folder = new File(baseDir);
        if (!folder.exists() || folder.listFiles() == null)
            return;

        for (File f : folder.listFiles()) {
            if (!f.isDirectory())
                continue;

            String playQName = f.getName();
            // Folders are matched to queues only by name, so renaming a queue makes the next scan
            // create a new one for the same folder.
            if (PlayQ.isNameExist(playQName))
                continue;

            try {
                // Create a new PlayQ for each new folder.
                PlayQ audioBook = PlayQ.create(playQName, PlayQ.Type.AudioBook, 3, 0);
                audioBook.addDirectory(f, true);
            } catch (IOException e) {
                SLog.e("Can't create PlayQ for audiobook " + playQName, e);
            }
        }
    }

    class ExecuteTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            purgeDeletedAudioBooks();
            scanAudioBooks();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread after both the purge and the scan have
            // finished.
            if (mOnDone != null)
                mOnDone.run();
        }
    }

}
