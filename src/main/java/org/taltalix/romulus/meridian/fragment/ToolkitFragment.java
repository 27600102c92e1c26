/*
 * Lists the maintenance tools and runs the chosen one. A loader builds the rows off the UI thread
 * as string arrays of id, marker, title and description, which PicDescRowAdapter turns into a
 * cursor for the list. Clicks are matched by row id against the TOOLKIT_ constants, the same
 * values the loader writes as each row's first field. Rescans walk the file tree on a plain
 * background thread and hand each file to MediaScannerNotifier, while the duplicate resolver first
 * deletes the external audio table on the UI thread.
 */
package org.taltalix.romulus.meridian.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.core.StorageUtils;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.mediainfo.PicDescRowAdapter;
import org.taltalix.romulus.meridian.toolkit.DLMissingArtsActivity;
import org.taltalix.romulus.meridian.toolkit.MediaCleaner;
import org.taltalix.romulus.meridian.toolkit.RatingSynchronizer;

public class ToolkitFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created in onActivityCreated with no cursor; rows arrive through onLoadFinished and are
     * released in onLoaderReset.
     */
    private PicDescRowAdapter mAdapter;

    /**
     * Row ids; they only name actions and need not match display order, which the loader fixes as
     * 0, 3, 1, 2, 4, 5.
     */
    private static final int TOOLKIT_DOWNLOAD_MISSING_ARTS = 0;
    private static final int TOOLKIT_CLEAN_VIDEO = 1;
    private static final int TOOLKIT_CLEAN_GENRE = 2;
    private static final int TOOLKIT_SYNC_RATING = 3;
    private static final int TOOLKIT_RESCAN_SD = 4;
    private static final int TOOLKIT_RESOLVE_DUPLICATE = 5;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new PicDescRowAdapter(getActivity(), R.layout.listitem_pic_desc, null, new String[0], new int[0]);
        setListAdapter(mAdapter);
        // Loader id 0 is the only loader here; initLoader reuses an existing one with that id
        // rather than building a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks on disabled row views do nothing, so this check comes before the switch.
        if (!v.isEnabled()) {
            return;
        }

        // Ids with no case, such as the -1 of the last row, fall through and do nothing.
        switch ((int) id) {
            case TOOLKIT_DOWNLOAD_MISSING_ARTS:
                startActivity(new Intent(getActivity(), DLMissingArtsActivity.class));
                break;
            case TOOLKIT_CLEAN_VIDEO:
                MediaCleaner.cleanVideo(getActivity());
                break;
            case TOOLKIT_CLEAN_GENRE:
                MediaCleaner.cleanGenre(getActivity());
                break;
            case TOOLKIT_SYNC_RATING:
                RatingSynchronizer.exec(getActivity());
                break;
            case TOOLKIT_RESCAN_SD:
                // The walk runs off the UI thread; the toast below is shown at once, before the
                // scan finishes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        rescanMedia(StorageUtils.getDefaultStorageDirectory());
                    }
                }).start();
                Utils.showToast(getActivity(), R.string.sd_rescan_hint, Toast.LENGTH_LONG);
                break;
            case TOOLKIT_RESOLVE_DUPLICATE:
                resolveDuplicated();
                break;
        }
    }

    /**
     * Asks for confirmation first; Cancel has an empty listener, so it only closes the dialog.
     */
    private void resolveDuplicated() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.resolve_duplicate)
                .setMessage(R.string.clean_music_hint)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog covers the delete, which runs synchronously on the
                        // UI thread, and is dismissed on both success and failure.
                        final ProgressDialog d =
                                ProgressDialog.show(
                                        getActivity(),
                                        getString(R.string.working),
                                        getString(R.string.please_wait));
                        try {
                            // Deletes every row of the external audio table, not only duplicates.
                            // The external storage root is then scanned again, as the rescan row
                            // does (apps may not send MEDIA_MOUNTED).
                            getActivity().getContentResolver().delete(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    null,
                                    null);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    rescanMedia(Environment.getExternalStorageDirectory());
                                }
                            }).start();
                            // Only the rescan runs on the thread; the dialog closes as soon as it
                            // starts, not when it ends.
                            d.dismiss();
                            Utils.showToast(getActivity(), R.string.sd_rescan_hint, Toast.LENGTH_LONG);
                        } catch (Exception e) {
                            d.dismiss();
                            Utils.showToast(getActivity(),
                                    "Failed. If SD card is mounted to a PC, please disconnect it.");
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new AsyncTaskLoader<Cursor>(getActivity()) {
            @Override
            protected void onStartLoading() {
                // Every start forces a fresh load, so the list is rebuilt on each return rather
                // than reusing an earlier cursor.
                forceLoad();
            }

            @Override
            protected void onStopLoading() {
                // Stopping cancels an unfinished load.
                cancelLoad();
            }

            @Override
            public Cursor loadInBackground() {
                // Read once per load, so a purchase made while the list is shown appears only
                // after the next load.
                boolean isFullPu = PurchaseManager.isFullPurchased();
                // Each row is {id, marker, title, description}, all as strings.
                List<String[]> data = new ArrayList<>();
                // -3 marks items that require the full version
                data.add(new String[]{
                                String.valueOf(TOOLKIT_DOWNLOAD_MISSING_ARTS),
                                isFullPu ? String.valueOf(-1) : String.valueOf(-3),
                                getResources().getString(R.string.download_missing_album_arts),
                                getResources().getString(R.string.download_missing_album_arts_desc)
                        }
                );

                data.add(new String[]{
                                String.valueOf(TOOLKIT_SYNC_RATING),
                                isFullPu ? String.valueOf(-1) : String.valueOf(-3),
                                getResources().getString(R.string.sync_ratings),
                                getResources().getString(R.string.sync_ratings_desc)
                        }
                );

                data.add(new String[]{
                                String.valueOf(TOOLKIT_CLEAN_VIDEO),
                                String.valueOf(-1),
                                getResources().getString(R.string.clean_video),
                                getResources().getString(R.string.clean_video_desc)
                        }
                );

                data.add(new String[]{
                                String.valueOf(TOOLKIT_CLEAN_GENRE),
                                String.valueOf(-1),
                                getResources().getString(R.string.clean_genre),
                                getResources().getString(R.string.clean_genre_desc)
                        }
                );

                data.add(new String[]{
                                String.valueOf(TOOLKIT_RESCAN_SD),
                                String.valueOf(-1),
                                getResources().getString(R.string.sd_rescan),
                                getResources().getString(R.string.sd_rescan_desc)
                        }
                );

                data.add(new String[]{
                                String.valueOf(TOOLKIT_RESOLVE_DUPLICATE),
                                String.valueOf(-1),
                                getResources().getString(R.string.resolve_duplicate),
                                getResources().getString(R.string.resolve_duplicate_desc)
                        }
                );

                // The last row uses id -1, which matches no case in onListItemClick, so clicking
                // it does nothing; its marker is -2.
                data.add(new String[]{
                                "-1",
                                String.valueOf(-2),
                                getResources().getString(R.string.tabs_hint),
                                getResources().getString(R.string.tabs_hint_desc)
                        }
                );

                return PicDescRowAdapter.getCursor(data);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Called on the UI thread with the cursor built in loadInBackground.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference before the loader's cursor goes away.
        mAdapter.swapCursor(null);
    }

    /**
     * Recurses into subdirectories, skipping hidden ones (names starting with '.') and any named
     * "cache". Each regular file gets its own MediaScannerNotifier, with the mime of its extension.
     */
    private void rescanMedia(File dir) {
        // listFiles returns null for unreadable paths and non-directories, which ends this branch;
        // an empty directory gives an empty array and also adds nothing.
        if (dir.listFiles() == null) {
            return;
        }
        for (File f : dir.listFiles()) {
            if (f.isFile()) {
                // The mime comes from the file's extension through MimeTypeMap; an unknown
                // extension gives null, which is passed on as is.
                new MediaScannerNotifier(f.getPath(), MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getExtension(f.getName())));
            } else if (f.isDirectory() && !f.getName().startsWith(".") && !f.getName().equals("cache")) {
                // The name test is exact and case-sensitive: Music/Album and Music/Cache are
                // entered, while Music/.thumbs and data/cache are not.
                rescanMedia(f);
            }
        }

    }
}
