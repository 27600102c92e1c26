/*
 * Shows a media browser list and turns the user's picks on its rows into file, playlist, PlayQ and
 * playback actions. A MeridianBrowser is built from the host activity's intent extras and
 * refreshed through initBrowser; the fragment acts as its callback, installing its adapter,
 * swapping cursors, showing progress and setting the title. Opening a row's context menu stores
 * that row's position and file path in fields and in MConfig. onContextItemSelected, the dialog
 * callbacks and onActivityResult then act on those stored values, so the menu must open before
 * they run. Public static reload flags are consumed in onResume. When the activity is embedded in
 * a parent, the title, ads, menus and receivers go through that parent instead.
 */
package org.taltalix.romulus.meridian.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.BaseMainActivity;
import org.taltalix.romulus.meridian.CreatePlayQActivity;
import org.taltalix.romulus.meridian.CreatePlaylistActivity;
import org.taltalix.romulus.meridian.SettingsActivity;
import org.taltalix.romulus.meridian.VideoPlayActivity;
import org.taltalix.romulus.meridian.core.AdManager;
import org.taltalix.romulus.meridian.core.ArtWorkManager;
import org.taltalix.romulus.meridian.core.HasAds;
import org.taltalix.romulus.meridian.core.Resumer;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.core.browser.AndroidPlaylistBrowser;
import org.taltalix.romulus.meridian.core.browser.MeridianBrowser;
import org.taltalix.romulus.meridian.core.browser.PlayQBrowser;
import org.taltalix.romulus.meridian.core.index.AndroidPlaylistIndex;
import org.taltalix.romulus.meridian.database.MConfig;
import org.taltalix.romulus.meridian.database.MimeCursor;
import org.taltalix.romulus.meridian.dialog.RatingDialogFragment;
import org.taltalix.romulus.meridian.external.AnalyticsV2Facade;
import org.taltalix.romulus.meridian.mediainfo.MediaInfo;
import org.taltalix.romulus.meridian.mediainfo.StandardMediaInfoAdapter;
import org.taltalix.romulus.meridian.musicactv.StandardMusicPlayActivity;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.PlayQPicker;
import org.taltalix.romulus.meridian.queue.MQueue;
import org.taltalix.romulus.meridian.queue.VQueue;
import org.taltalix.romulus.meridian.toolkit.RatingSynchronizer;

import tw.norlara.meridian.tagger.core.R;

/**
 * Music Directory management. Entrance of music files management.
 */

public class MediaListFragment extends ListFragment implements MeridianBrowser.IBrowserCallback, HasAds {

    /**
     * Row position of the last opened context menu, or -1 until one opens; the rating action
     * checks it before showing its dialog.
     */
    private int mSelectedPosition = -1;
    protected MeridianBrowser mBrowser;
    /**
     * File path of the last context-menu row, empty until one opens. Most context actions,
     * confirmation dialogs and activity results read it later rather than capturing it.
     */
    private String mSelectedPath = "";
    /**
     * Request codes for startActivityForResult; onActivityResult matches them to finish adding the
     * selected item to the newly created list.
     */
    private static final int NEW_PLAYLIST = 4095;
    private static final int NEW_PLAYQ = 4097;

    /**
     * Dialog ids passed to RatingDialogFragment and handed back to onRating, which uses them to
     * tell a per-file rating from the star threshold setting.
     */
    private static final int DIALOG_ID_RATING = 0;
    private static final int DIALOG_ID_RATING_THREADSHOLD = 1;


    /**
     * The PlayQPicker.isPicking() state last seen by onResume, used to detect that picking was
     * switched on or off while the fragment was paused.
     */
    protected boolean mPickingPlayQ;
    // Explanation of flags:
    // sFlagReloadAll: Items are added or deleted from the MeridianBrowser,
    // sFlagReloadSingle: The mSelectedPosition element is changed from the originals.
    public static boolean sFlagReloadAll = false;

    /**
     * Set by onRating; rerenderBrowser clears it after reloading the single row whose position was
     * saved in MConfig.
     */
    public static boolean sFlagReloadSingle = false;
    /**
     * Target folder for hideVideo, computed once from the external storage root when the class
     * loads; hideVideo may replace it for the rest of the process.
     */
    public static String HIDDEN_DIR = Utils.getExternalStorageDirectory().getPath()
                    + "/HiddenVideo/";

    /**
     * The layout resource comes from MeridianBrowser based on the activity's intent extras, so one
     * fragment class can render different browser kinds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Intent intent = getIntent();
        return inflater.inflate(MeridianBrowser.getContentView(intent.getExtras()), container, false);
    }

    /**
     * Shortcut launches are recognised by the intent's MIME type and handed to the matching
     * browser class before ads are loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Intent intent = getActivity().getIntent();
        // Support shortcuts, two types so far
        // Type1: playlist
        // Type2: PlayQ
        if ("vnd.android.cursor.dir/playlist".equals(intent.getType())) {
            AndroidPlaylistBrowser.handleShortcut(intent);
        } else if ("org.taltalix.romulus.meridian/playq".equals(intent.getType())) {
            PlayQBrowser.handleShortcut(intent);
        }
        loadAds();
    }

    @Override
    public void onResume() {
        // A switch in picking state needs only a rebuild; otherwise pending reload flags are
        // applied first and the browser is rebuilt anyway.
        super.onResume();


        // 0: Not picking PlayQ
        // 1: Picking PlayQ

        // 0to1: duplicate initBrowser is not fatal
        // 1to1: no dirs, rerender only
        // 1to0: could go to a playlist with 1st sort
        if ((PlayQPicker.isPicking() && !mPickingPlayQ) || (!PlayQPicker.isPicking() && mPickingPlayQ)) {
            // 0to1, 1to0
            mPickingPlayQ = PlayQPicker.isPicking();
            // For example, if the fragment paused while not picking and picking has since started,
            // mPickingPlayQ becomes true and the browser is rebuilt once for picking mode.
            initBrowser();
        } else {
            // With no state switch, rerenderBrowser consumes any pending reload flag before the
            // unconditional rebuild below.
            rerenderBrowser();
            initBrowser();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics sessions are paired with onStart and onStop so they match the fragment's
        // visible period.
        AnalyticsV2Facade.start(getActivity());
    }


    @Override
    public void onStop() {
        super.onStop();
        AnalyticsV2Facade.stop(getActivity());
    }

    @Override
    public void onDestroy() {
        // The list adapter is detached before the superclass teardown so the ListView stops
        // referencing the browser's adapter.
        setListAdapter(null);
        super.onDestroy();
    }


    /**
     * A full reload takes priority over a single-row reload. Each flag is cleared only after its
     * work runs. If the single reload throws, its flag stays set, so the next call tries again.
     */
    private void rerenderBrowser() {
        if (sFlagReloadAll) {
            initBrowser();
            sFlagReloadAll = false;
        } else if (sFlagReloadSingle) {
            try {
                // The position comes from the MConfig key written in onCreateContextMenu and
                // defaults to "0". For example, a context menu opened on row 5 stored "5", so row
                // 5 is reloaded.
                mBrowser.reloadSingle(Integer.parseInt(MConfig.get("BrowserActivity.mSelectedPosition", "0")));
                sFlagReloadSingle = false;
            } catch (NullPointerException e) {
                Log.e("MeridianBrowser", "NullPointer", e);
            } catch (NumberFormatException e) {
                Log.e("MeridianBrowser", "NumberFormat", e);
            }
        }
    }

    /**
     * A new browser is created on every call, with this fragment as callback and the current list
     * view. Many actions call this after changing files so the list matches storage again.
     */
    protected void initBrowser() {
        Intent intent = getIntent();
        mBrowser = MeridianBrowser.createBrowser(intent.getExtras(), this,  getListView());
        try {
            // A NullPointerException from exec is reported as an unreadable SD card through a
            // toast. The title bar, text filter and context menu are still set up afterwards.
            mBrowser.exec();
        } catch (NullPointerException ex) {
            Utils.showToast(getActivity(), "Can't access SD card.");

            Log.e("MeridianBrowser", "NullPointer", ex);
        }
        mBrowser.setupTitleBar(getActivity());
        getListView().setTextFilterEnabled(true);
        registerForContextMenu(getListView());
    }

    /**
     * Finds the MediaStore audio _ID whose DATA column equals mSelectedPath and adds that single
     * id to the Android playlist given by id. If no row matches, nothing is added, and the cursor
     * is closed either way.
     */
    private void addToPlayList(int id) {
        // Find the song id again.
        Cursor songID;
            songID = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { BaseColumns._ID }, MediaStore.Audio.AudioColumns.DATA + "=?",
                    new String[] { mSelectedPath }, null);
        if (songID.moveToFirst()) {
            AndroidPlaylistIndex.addToPlaylist( new int[] { songID.getInt(0) } , id);
        }
        songID.close();
    }

    /**
     * The browser's filter query provider is attached so that the text filtering enabled in
     * initBrowser queries through the browser; the title is refreshed afterwards.
     */
    @Override
    public void setBrowserListAdapter() {
        SimpleCursorAdapter ada = mBrowser.getAdapter();
        ada.setFilterQueryProvider(mBrowser.getFilterQueryProvider());
        setListAdapter(ada);
        setDirBar();
    }

    @Override
    public void changeAdapterCursor(Cursor newCursor) {
        // The adapter is assumed to be a StandardMediaInfoAdapter; while no adapter is set, the
        // NullPointerException is swallowed and the new cursor is ignored.
        try {
            ((StandardMediaInfoAdapter) getListAdapter()).changeCursor(newCursor);
        } catch (NullPointerException e) {
            // Do nothing
        }
    }


    private void setDirBar() {
            // The activity is null when the fragment is detached, in which case nothing is
            // updated.
            Activity act = getActivity();
            if (act != null) {
                // Only a top-level activity gets the list name as its window title; an embedded
                // one leaves its parent's title alone.
                if (act.getParent() == null) {
                    act.setTitle(Utils.preAppName(getResources(), mBrowser.getListName()));
                }
                TextView browse = (TextView) getView().findViewById(R.id.label_listname);
                // The in-layout label is updated only when the layout shows it.
                if (browse.getVisibility() == View.VISIBLE) {
                    browse.setText(mBrowser.getListName());
                }
            }
    }

    /**
     * Plays every audio file under the selected directory in scan order. MIME types are read for
     * all scanned paths, and the list is then refilled with just the audio ones. A toast is shown
     * when the scan finds no files or no audio.
     */
    private void recurPlayDir() {
        ArrayList<String> list = recur_scan(new File(mSelectedPath));
        if (list.size() != 0) {
            // Passing an empty array lets toArray allocate an array of exactly the list's size.
            String[] l = {};
            String[] allPaths = list.toArray(l);
            MimeCursor c = new MimeCursor(allPaths);
            // The same list is reused to hold only the paths that pass the audio MIME check.
            list.clear();

            for (String s : allPaths) {
                // The cursor row is read before it advances, so it must start on the row for
                // allPaths[0] and stay in step with the loop.
                String mime = c.getMime();
                if (Utils.isAudioDatabasableMime(mime)) {
                    list.add(s);
                }
                c.moveToNext();
            }

            if (list.size() == 0) {
                Utils.showToast(getActivity(), R.string.no_music_in_dir);
                return;
            }

            // The frame is named after the directory itself and holds only the filtered audio
            // paths; playback starts at the first of them.
            MQueue.Frame frame= new MQueue.Frame(
                    1,
                    new File(mSelectedPath).getName(),
                    list,
                    0);

            StandardMusicPlayActivity.launch(getActivity(), frame , list.get(0));

            // The directory, not a file, is recorded as the last one browsed.
            Resumer.setLastDirBrowsed(mSelectedPath);
        }
        else {
            Utils.showToast(getActivity(), R.string.no_music_in_dir);
        }
    }

    /**
     * Returns file paths depth first: each subdirectory's contents in name order, then this
     * directory's own files in name order. Entries that are neither a directory nor a file are
     * skipped. When listFiles returns null, such as for a non-directory, the result is empty.
     */
    private ArrayList<String> recur_scan(File dir) {
        ArrayList<String> ret = new ArrayList<String>();
        File[] filelist = dir.listFiles();
        if (filelist != null) {
            ArrayList<File> dirs = new ArrayList<File>();
            ArrayList<File> files = new ArrayList<File>();
            for (File file : filelist) {
                if (file.isDirectory())
                    dirs.add(file);
                else if (file.isFile())
                    files.add(file);
            }
            // Names are compared with String.compareTo, which is case-sensitive, so "B" sorts
            // before "a". For subfolders b/ and a/ and files z.mp3 and c.mp3, the order is a's
            // contents, b's contents, c.mp3, z.mp3.
            Comparator<File> comp = new Comparator<File>() {

                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName());

                }
            };
            Collections.sort(dirs, comp);
            Collections.sort(files, comp);

            for (File file : dirs)
                ret.addAll(recur_scan(file));
            for (File file : files)
                ret.add(Utils.getPathWorkAround(file));
            return ret;
        } else {
            return ret;
        }
    }

    /**
     * Moves the selected video into the hidden folder under a changed name, removes its MediaStore
     * video row, tells the scanner about the new path and rebuilds the list.
     */
    private void hideVideo() {
        // do the hiding!!

        if (Utils.isPrefixMNT()) {
            // On devices where this check holds, the static folder path is replaced, and the new
            // value also applies to every later call.
            HIDDEN_DIR = "/mnt/sdcard/HiddenVideo/";
        }
        File dir = new File(HIDDEN_DIR);
        if (!dir.exists())
            dir.mkdirs();

        // First, change the extension of the file to .mhv so that it won't be
        // able to be open by a system video player.
        // Second, remove it from MediaDatabase so that the other application
        // won't be able to retrieve it.

        File f = new File(mSelectedPath);
        // For example, /sdcard/Movies/clip.mp4 becomes HIDDEN_DIR + "clip.mp4.mhv", keeping the
        // old extension inside the new name.
        File dest = new File(HIDDEN_DIR + f.getName() + ".mhv");
        f.renameTo(dest);
        Utils.showToast(getActivity(), R.string.hide_notify);
        // The delete matches the pre-move path, because the MediaStore row still records where the
        // file used to be.
        getActivity().getContentResolver().delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.VideoColumns.DATA + "=?",
                new String[] { Utils.getPathWorkAround(f) });
        new MediaScannerNotifier(Utils.getPathWorkAround(dest), "vnd.android.cursor.dir/video");

        // Refresh the ListView...
        initBrowser();
    }

    // Creates the context menu items
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        // The position is stored before the empty-list check. The path, the MConfig entry and the
        // browser's menu items are set only when the list has entries, so with an empty list the
        // previous path stays in mSelectedPath.
        mSelectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfoIn).position;
        if (mBrowser.getMediaList().size() > 0) {
            menu.setHeaderTitle(((MediaInfo)(mBrowser.getMediaList().get(mSelectedPosition))).getTitle());
            // Saved so that rerenderBrowser can reload this row after another screen or dialog has
            // changed it.
            MConfig.update("BrowserActivity.mSelectedPosition", String.valueOf(mSelectedPosition));
            mSelectedPath = mBrowser.getFilePath(mSelectedPosition);
            mBrowser.onCreateContextMenu(menu, view, menuInfoIn, mSelectedPosition);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids from 1000000 through 2000000 inclusive are treated as playlist ids; for example,
        // 1000042 adds the selected song to playlist 42.
        if (item.getItemId() >= 1000000 && item.getItemId() <= 2000000) {
            // Item ids in this range carry the Android playlist ID
            // offset by 1000000.
            addToPlayList(item.getItemId() - 1000000);
            return true;
        }

        switch (item.getItemId()) {
        case 1:// configure ID3Tag
            // Id 1 is consumed here with no action.
            return true;

        case 2: {
            File file = new File(mSelectedPath);
            // Tag editing is handed to Utils with the selected file.
            Utils.editTag(getActivity(), file);
        }
            return true;

        case 3: // Set rating
            // A position of -1 means no context menu has opened yet, so no dialog is shown.
            if (mSelectedPosition >= 0) {
                showDialog(DIALOG_ID_RATING);
            }
            return true;

        case 4: // Delete
        {
            // Deleting needs a yes from the user. The file path is read from mSelectedPath when
            // yes is clicked, not when the dialog is built. Choosing no does nothing.
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setMessage(R.string.confirm_delete);
            b.setTitle(R.string.delete);
            b.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            File file = new File(mSelectedPath);
                            // The deleted file's parent directory is stored under "last_dir"
                            // before the file is removed.
                            MConfig.update("last_dir", file.getParent());
                            Utils.deleteFile(file.getPath());
                            // Rebuild the DB and UI
                            initBrowser();

                            // Selection moves one row up after the rebuild; for example, deleting
                            // row 5 selects row 4, while rows 0 and 1 leave the selection
                            // unchanged.
                            if (mSelectedPosition > 1) {
                                getListView().setSelection(mSelectedPosition - 1);
                            }
                            Utils.showToast(getActivity(), R.string.delete_notify);
                        }
                    });
            b.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            b.show();
        }
            return true;

        case 5: {// Launch Ringdroid
            try {
                // Opens an external editor activity named by its class, with the raw path parsed
                // as the Uri. If it is not installed, a toast is shown instead of a crash.
                Intent ring = new Intent("android.intent.action.EDIT", Uri.parse(mSelectedPath));
                ring.setClassName("com.ringdroid", "com.ringdroid.RingdroidEditActivity");
                startActivity(ring);
            } catch (ActivityNotFoundException e) {
                Utils.showToast(getActivity(), "Ringdroid is not installed.");
            }
        }
            return true;

        case 6: // Play

        case 19:
            // Cases 6 and 19 share this path, playing a one-item queue that holds only the
            // selected file.
            StandardMusicPlayActivity.launch(getActivity(), MQueue.oneshot(mSelectedPath), mSelectedPath);
            return true;

        case 13: // Recursively play this directory
            recurPlayDir();
            return true;

        case 14: // Hide!!!!!!!!
            hideVideo();
            return true;

        case 18: {// Play at Video mode
            // The file Uri is both the only entry of the one-shot video queue and the item to
            // start with.
            Uri uri = Uri.fromFile(new File(mSelectedPath));
            VideoPlayActivity.launch(VQueue.oneshot(uri), uri);
        }
            return true;

        case 20: {   // Send
            // Finds the Content's URI so that other apps can process it

                Intent intent = new Intent();

            // The intent type is the file's MIME. Audio, video and image files are shared through
            // their MediaStore content Uri, built as EXTERNAL_CONTENT_URI + "/" + _ID, so an audio
            // row with _ID 57 gives .../audio/media/57.
            intent.setAction(Intent.ACTION_SEND);
            String mime = MimeCursor.getSingleMime(mSelectedPath);
            intent.setType(mime);
                if (Utils.isAudioDatabasableMime(mime)) {
                    Cursor c = getActivity().getContentResolver().query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            null,
                            MediaStore.Audio.AudioColumns.DATA + "=?",
                            new String[]{mSelectedPath}, null);
                    // If a media file has no matching MediaStore row, the intent is sent with no
                    // stream attached.
                    if (c.moveToFirst()) {
                        intent.putExtra(
                                Intent.EXTRA_STREAM,
                                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                        .toString()
                                        + "/"
                                        + c.getLong(c
                                        .getColumnIndex(BaseColumns._ID))));
                    }
                    c.close();
                } else if (Utils.isVideoMime(mime)) {
                    Cursor c = getActivity().getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            null,
                            MediaStore.Video.VideoColumns.DATA + "=?",
                            new String[]{mSelectedPath}, null);
                    if (c.moveToFirst()) {
                        intent.putExtra(
                                Intent.EXTRA_STREAM,
                                Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                        .toString()
                                        + "/"
                                        + c.getLong(c
                                        .getColumnIndex(BaseColumns._ID))));
                    }
                    c.close();
                } else if (Utils.isImageMime(mime)) {
                    Cursor c = getActivity().getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            null,
                            MediaStore.Images.ImageColumns.DATA + "=?",
                            new String[]{mSelectedPath}, null);
                    if (c.moveToFirst()) {
                        intent.putExtra(
                                Intent.EXTRA_STREAM,
                                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                        .toString()
                                        + "/"
                                        + c.getLong(c
                                        .getColumnIndex(BaseColumns._ID))));
                    }
                    c.close();
                } else {
                    // Files of any other type are shared through a plain file Uri.
                    intent.putExtra(
                            Intent.EXTRA_STREAM,
                            Uri.fromFile(new File(mSelectedPath)));
                }
            try {
                // When no app accepts ACTION_SEND for this type, a toast is shown.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utils.showToast(getActivity(), "No app for sharing.");
            }
        }
            return true;

        case 21: // add to PlayQ
            // Adding happens only while a PlayQ is being picked, and goes into the queue being
            // picked.
            if (PlayQPicker.isPicking()) {
                mBrowser.addToPlayQ(PlayQPicker.getPlayQ(), mSelectedPath, false,
                        false);
            }
            return true;

        case 22: {// Rename
            // The rename dialog is prefilled with the current name, fully selected so that typing
            // replaces it.
            final File selfile = new File(mSelectedPath);
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            LayoutInflater li =(LayoutInflater)getActivity().getSystemService("layout_inflater");
            View v = li.inflate(R.layout.single_line_input, null);
            final EditText _input = (EditText) v.findViewById(R.id.input);
            // Default filename selected
            _input.setText(selfile.getName());
            _input.selectAll();
            b.setView(v);
            b.setTitle(R.string.rename);
            b.setPositiveButton(R.string.rename,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // The old path, MIME and extension are read before the rename, because
                            // the old path stops existing once the file is renamed.
                            String path = Utils.getPathWorkAround(selfile);
                            String mime = MimeCursor.getSingleMime(path);
                            String ext = Utils.getExtension(path);

                            // get user input.
                            String newName = _input.getText().toString();

                            // append extension if needed
                            if (newName.indexOf('.') < 0 && ext.length() > 0) {
                                // For example, input "song" with extension mp3 becomes "song.mp3".
                                // Input that already has a dot, such as "song.v2", is kept as
                                // typed, and no suffix is added when the extension is empty.
                                newName = newName + "." + ext;
                            }

                            // The renamed file stays in the same parent directory.
                            File newFile = new File(selfile.getParent() + "/"
                                    + newName);

                            // rename the file
                            selfile.renameTo(newFile);

                            // Only the audio or video MediaStore row for the old path is removed,
                            // chosen by MIME; the scanner is then told about the new path with the
                            // original MIME.
                            if (Utils.isAudioDatabasableMime(mime)) {
                                getActivity().getContentResolver().delete(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Audio.AudioColumns.DATA + "=?",
                                        new String[] { path });
                            } else if (Utils.isVideoMime(mime)) {
                                getActivity().getContentResolver().delete(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Video.VideoColumns.DATA + "=?",
                                        new String[] { path });
                            }
                            new MediaScannerNotifier(newFile.getPath(), mime);

                            // Refresh the ListView...
                            initBrowser();
                            // Make sure that the renamed entity will be visible.
                            if (mSelectedPosition > 1) {
                                // Same one-row-up selection rule as after a delete, so the renamed
                                // entry stays in view.
                                getListView()
                                        .setSelection(mSelectedPosition - 1);
                            }
                            Utils.showToast(getActivity(), R.string.rename_notify);
                        }
                    });
            b.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                        }
                    });
            b.show();
        }
            return true;

        case 23: { // remove from PlayQ
            // The item is found by path in the queue being picked, then the rows are redrawn
            // without rebuilding the browser.
            PlayQ q = PlayQPicker.getPlayQ();
            q.removeItem(q.indexOf(mSelectedPath));
            getListView().invalidateViews();
        }
            return true;

        case 26: // Detailed Information
            // Shows a dialog with file facts and, for indexed audio or video, MediaStore details.
            showDetail(mSelectedPath);
            return true;

        case 701: { // Create a New PlayQ
            Intent intent = new Intent();
            // The new queue's settings come back in onActivityResult under NEW_PLAYQ, which then
            // adds the selected item.
            intent.setClass(getActivity(), CreatePlayQActivity.class);
            startActivityForResult(intent, NEW_PLAYQ);
        }
            return true;

        case 702: { // Put to a PlayQ
            // The target queue is looked up by the menu item's title. For a directory, the user
            // chooses whether subdirectories are included: yes passes true and no passes false as
            // the last argument.
            final PlayQ queue = PlayQ.Loader.loadForName(item.getTitle()
                    .toString());
            if (new File(mSelectedPath).isDirectory()) {
                AlertDialog.Builder b = new AlertDialog.Builder(
                        getActivity());
                b.setMessage(R.string.is_recursive);
                b.setTitle(R.string.cmenu_add_to_playq);
                b.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                mBrowser.addToPlayQ(queue,
                                        mSelectedPath, true, true);
                            }
                        });
                b.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                mBrowser.addToPlayQ(queue,
                                        mSelectedPath, true, false);
                            }
                        });
                b.show();
            } else {
                mBrowser.addToPlayQ(queue, mSelectedPath, true, false);
            }
        }
            return true;

        case 999999: {   // Create a new playlist
            Intent intent = new Intent();
            // After the playlist is created, onActivityResult under NEW_PLAYLIST adds the selected
            // song to it.
            intent.setClass(getActivity(), CreatePlaylistActivity.class);
            intent.putExtra("mode", 0);
            startActivityForResult(intent, NEW_PLAYLIST);
        }
            return true;

        default:
            // Unhandled ids fall through to the superclass.
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Preference (97) and back-to-main (93) items are added only when the activity is
        // top-level.
        if(getActivity().getParent() == null) {
            menu.add(Menu.NONE, 97, Menu.NONE, R.string.preference);
            menu.findItem(97).setIcon(R.drawable.menu_preference);
            menu.add(Menu.NONE, 93, Menu.NONE, R.string.back_to_main);
            menu.findItem(93).setIcon(R.drawable.menu_back);
        }

        // While picking inside a BaseMainActivity parent, the menu is left as it is.
        if (PlayQPicker.isPicking()) {
            Activity parent = getActivity().getParent();
            if (parent != null && parent instanceof BaseMainActivity) {
                // Don't do any thing...
                return;
            }
        }
        boolean isPickingMenu = false;
        // Whether the picking toolbox is currently shown is judged from the first item's id, so
        // the menu must already hold at least one item.
        MenuItem item = menu.getItem(0);
        if (item.getItemId() == R.id.menu_ok) {
            isPickingMenu = true;
        }
        // Switching into picking replaces the whole menu with the picking toolbox.
        if (PlayQPicker.isPicking() && !isPickingMenu) {
            menu.clear();
            inflater.inflate(R.menu.menu_picking, menu);
        } else if (!PlayQPicker.isPicking() && isPickingMenu) {
            mBrowser.makeOptionsMenu(menu);
            Activity parent = getActivity().getParent();
            if (parent == null || !(parent instanceof BaseMainActivity)) {
                menu.clear();
                menu.add(Menu.NONE, 93, 1, R.string.back_to_main);
                menu.findItem(93).setIcon(R.drawable.menu_back);
            }
        } else if (MConfig.sFlagRerenderMenu) {
            mBrowser.makeOptionsMenu(menu);
            MConfig.sFlagRerenderMenu = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; this method returns true for each id it handles and
        // false for the rest.
        super.onOptionsItemSelected(item);

        int itemId = item.getItemId();
        if (itemId == 91) { // Refresh
            initBrowser();
            return true;
        } else if (itemId == 90) { // Rating threshold
            // This uses the host activity's showDialog with id 1, not this fragment's private
            // showDialog.
            getActivity().showDialog(1);
            return true;
        } else if (itemId == 93) { // Back to Main
            Intent i = new Intent();
            // The main screen is started by its class name string.
            i.setClassName(getActivity(), "org.taltalix.romulus.meridian.MainActivity");
            startActivity(i);
            return true;
        } else if (itemId == 97) { // Preference
            Intent intent = new Intent();
            intent.setClass(getActivity(), SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (itemId == 95) { // Enter remote address
            // A one-line input prefilled with the rtsp scheme; the confirmed text goes to
            // onInputed.
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            LayoutInflater li =(LayoutInflater)getActivity().getSystemService("layout_inflater");
            View v = li.inflate(R.layout.single_line_input, null);
            final EditText _input = (EditText) v.findViewById(R.id.input);
            _input.setText("rtsp://");
            b.setPositiveButton(R.string.add_url,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onInputed(_input.getText().toString());
                        }
            });
            b.setView(v);
            b.setTitle(R.string.add_url);
            b.show();
            return true;
        } else if (itemId == 96) { // Pick PlayQ
            String listname = mBrowser.getListName();
            // The queue name is whatever follows the first colon plus one more character; for
            // example, "PlayQ: Road" gives "Road". Without a colon, indexOf returns -1 and only
            // the first character is dropped.
            final String queuename = listname.substring(listname.indexOf(":") + 2);
            Activity parent = getActivity().getParent();
            // The title returned by startPicking is shown on the parent if there is one, otherwise
            // on this activity, and then the host activity is finished.
            String title = PlayQPicker.startPicking(getActivity(), queuename, parent);

            if (parent == null) {
                getActivity().setTitle(title);
            } else {
                parent.setTitle(title);
            }
            finish();
            return true;
        } else if (itemId == 92) { // Edit list data
            mBrowser.editData();
            return true;
        } else if (itemId == R.id.menu_ok) { // Ok from the Picking Toolbox
            // Only a top-level activity saves the picked queue and resets its title here; when
            // embedded, nothing is done.
            Activity parent = getActivity().getParent();
            if (parent == null) {
                // Reset the title to original
                getActivity().setTitle(R.string.audition_init);
                PlayQPicker.savePicking(getActivity());
            }
            return true;
        } else if (itemId == R.id.menu_cancel) { // Cancel from the Picking Toolbox
            // Cancelling resets picking and the title only at top level, but the list is rebuilt
            // in both cases.
            Activity parent = getActivity().getParent();
            if (parent == null) {
                PlayQPicker.cancelPicking(getActivity());
                getActivity().setTitle(R.string.audition_init);
            }
            initBrowser();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both cases act on mSelectedPath as stored before the create screen was launched. Results
        // other than RESULT_OK are ignored.
        switch (requestCode) {
        case NEW_PLAYLIST:
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getData();
                if (uri != null) {
                    // The playlist id is the Uri's last path segment, so .../playlists/12 adds the
                    // song to playlist 12. A non-numeric segment makes Integer.valueOf throw
                    // NumberFormatException.
                    addToPlayList(Integer.valueOf(uri.getLastPathSegment()));
                }
            }
            break;
        case NEW_PLAYQ:
            // When playQ creation finished, add the playQ to the songs.
            if (resultCode == Activity.RESULT_OK) {
                // The queue is loaded by the returned name and given its mode, order and order
                // scope from the extras before the selected item is added, with the same
                // subdirectory prompt as the put-to-PlayQ action.
                final PlayQ queue = PlayQ.Loader.loadForName(intent.getExtras().getString("name"));
                queue.setMode(intent.getExtras().getInt("mode"));
                queue.setOrder(intent.getExtras().getInt("order"));
                queue.setOrderScope(intent.getExtras().getInt("order_scope"));
                if (new File(mSelectedPath).isDirectory()) {
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setMessage(R.string.is_recursive);
                    b.setTitle(R.string.cmenu_add_to_playq);
                    b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mBrowser.addToPlayQ(queue, mSelectedPath, true, true);
                        }
                    });
                    b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mBrowser.addToPlayQ(queue, mSelectedPath, true, false);
                        }
                    });
                    b.show();
                } else {
                    mBrowser.addToPlayQ(queue, mSelectedPath, true, false);
                }
            }
            break;
        }
    }

    private void showDetail(String path) {
        // Builds the message as lines: name, readable size, parent folder, MIME, then extra lines
        // from the matching MediaStore row, if one exists.
        File file = new File(path);
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(R.string.detailed_information);
        StringBuffer buf = new StringBuffer();
        buf.append("- " + file.getName() + "\n");
        buf.append("- " + Utils.parseFilesize(file.length()) + "\n");
        buf.append("- " + file.getParent() + "\n");
        buf.append("\n");

        String mime = MimeCursor.getSingleMime(path);

        buf.append(mime + "\n");

        // The format uses the device's default locale and time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            if (Utils.isAudioDatabasableMime(mime)) {
                Cursor c = getActivity().getContentResolver()
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                null, MediaStore.Audio.AudioColumns.DATA + "=?",
                                new String[] { path }, null);
                if (c.moveToFirst()) {
                    // MediaStore date columns hold seconds, so they are multiplied by 1000 for
                    // Date; for example, 1000000000 becomes 1000000000000 ms.
                    buf.append("Added: "
                            + df.format(new Date(c.getLong(c
                                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATE_ADDED)) * 1000))
                            + "\n");
                    buf.append("Modified: "
                            + df.format(new Date(c.getLong(c
                                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATE_MODIFIED)) * 1000))
                            + "\n");
                    // Each type flag with a value above zero adds its label, so one file can list
                    // several, such as "Music  Ringtone ".
                    if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_MUSIC)) > 0)
                        buf.append("Music  ");
                    if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)) > 0)
                        buf.append("Ringtone ");
                    if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)) > 0)
                        buf.append("Notification ");
                    if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)) > 0)
                        buf.append("Alarm ");
                    buf.append("\n");

                    String filepath = ArtWorkManager
                            .getCachedAlbumArtPath(c.getLong(c
                                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID)));
                    // The album art line is added only when the cached path is non-empty.
                    if (filepath.length() > 0)
                        buf.append("Album Art Filename: " + filepath + "\n");
                }
                c.close();
            } else if (Utils.isVideoMime(mime)) {
                Cursor c = getActivity().getContentResolver()
                        .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                null, MediaStore.Video.VideoColumns.DATA + "=?",
                                new String[] { path }, null);
                if (c.moveToFirst()) {
                    buf.append("Added: "
                                    + df.format(new Date(c.getLong(c
                                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_ADDED)) * 1000))
                                    + "\n");
                    buf.append("Modified: "
                        + df.format(new Date(c.getLong(c
                        .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_MODIFIED)) * 1000))
                        + "\n");
                    // The bookmark column value is formatted through Utils.MSecToHMMSS.
                    buf.append("Bookmark: " + Utils.MSecToHMMSS(c.getInt(c
                                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BOOKMARK)))
                        + "\n");
                }
                c.close();
            }

        ad.setMessage(buf.toString());
        ad.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.create().show();
    }

    /**
     * Receives the dialog id handed to RatingDialogFragment along with the chosen rating.
     */
    public void onRating(int id, int rating) {
        switch (id) {
            // Rating is written to the db and to the file.
            case DIALOG_ID_RATING:
                // The path is read again from the stored position. The rating goes into the extra
                // database, and a write task is started to put it in the file.
                String path = mBrowser.getFilePath(mSelectedPosition);
                AudioTagManager.updateOrInsertOneIndex_openExtraDB(path, "rating", rating);
                new RatingSynchronizer.SingleFileWriteTask().execute(path, Integer.valueOf(rating));
                // Setting the flag and calling rerenderBrowser at once reloads just the rated row,
                // using the position saved in MConfig.
                sFlagReloadSingle = true;
                rerenderBrowser();
                break;

            case DIALOG_ID_RATING_THREADSHOLD:
                // commit writes the threshold synchronously before the list is rebuilt with it.
                ApplicationInstance.getSharedPreferences().edit().putInt("pref_rating_threshold_key", rating).commit();
                Utils.showToast(getActivity(), getString(R.string.star_threshold_set_notify) + " " + rating + ".");
                // Refresh
                initBrowser();
                break;
        }
    }

    /**
     * The queue is loaded by the full list name, and the remote Uri is added to it. The browser
     * then runs again, and the rows are redrawn.
     */
    public void onInputed(CharSequence url) {
        PlayQ queue = PlayQ.Loader.loadForName(mBrowser.getListName());
        queue.addRemoteAddress(Uri.parse(String.valueOf(url)));
        Utils.showToast(getActivity(), R.string.added_to_playq);
        mBrowser.exec();
        getListView().invalidateViews();
    }

    @Override
    public void setWorking(boolean show, int progress) {
        LinearLayout workingLayout;
        try {
            // getView is null once the view is gone, for example when a progress message arrives
            // after leaving; the NullPointerException is caught and nothing is shown.
            workingLayout = (LinearLayout) getView().findViewById(R.id.working);
        } catch (NullPointerException e) { // It may happen if we quit before the message delivered.
            return;
        }
        // Progress 0 only shows or hides the working panel. Any other value only updates its text;
        // for example, 45 shows the working string followed by "...45%".
        if (progress == 0) {
            if (show) {
                workingLayout.setVisibility(View.VISIBLE);
            } else {
                workingLayout.setVisibility(View.GONE);
            }
        } else {
            TextView workingText = (TextView) getView().findViewById(R.id.working_text);
            workingText.setText(getString(R.string.working) + "..." + progress + "%");
        }
    }

    @Override
    public void showMoreApps(View v) {
        // Class.toString adds a "class " prefix, so the value passed is "class " followed by the
        // fully qualified class name.
        Utils.showMoreApps(this.getClass().toString());
    }

    @Override
    public void loadAds() {
        // Ads are loaded only when the activity is top-level.
        if (getActivity().getParent() == null)
            AdManager.exec(getActivity());
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter){
        // Receivers are registered on the parent activity when this one is embedded, and on this
        // activity otherwise.
        return getActivity().getParent() == null?
                getActivity().registerReceiver(receiver, filter):
                getActivity().getParent().registerReceiver(receiver, filter);
    }

    @Override
    public void finish(){
        // Finishes the whole host activity, not just this fragment.
        getActivity().finish();
    }

    private Intent getIntent(){
        // Intent extras of the host activity decide the layout and the browser built in
        // initBrowser.
        return getActivity().getIntent();
    }

    /**
     * Shows a rating dialog under the tag "dialog", first removing any earlier fragment with that
     * tag so only one is open. Unknown ids show nothing.
     */
    private void showDialog(int id) {
        String tag = "dialog";
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment;

        switch (id) {
            case DIALOG_ID_RATING:
                // The per-file rating dialog starts at 0 stars.
                newFragment = RatingDialogFragment.newInstance(id, 0, getString(R.string.set_rating), false);
                break;

            case DIALOG_ID_RATING_THREADSHOLD:
                // The threshold dialog starts at the saved threshold, which defaults to 0 when
                // none is stored.
                int threshold = ApplicationInstance.getSharedPreferences().getInt("pref_rating_threshold_key", 0);

                newFragment = RatingDialogFragment.newInstance(id, threshold, getString(R.string.star_threshold), true);
                break;
            default:
                return;
        }

        // show adds the dialog to the prepared transaction under the shared tag and commits it.
        newFragment.show(ft, tag);
    }

}
