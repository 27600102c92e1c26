/*
 * Shows a filterable, pull-to-refresh list of media entries and turns taps and context-menu
 * choices into playback, play-queue edits and file operations. A subclass supplies the model and
 * loader that fill the list. onStart creates the model once and starts a loader keyed by the class
 * name; later starts restart it, and onLoadFinished swaps the new cursor into the model's adapter
 * and reveals the list. onCreateContextMenu stores the long-pressed row in mSelectedPosition,
 * which the context actions, their dialogs and onActivityResult read back later to find the file.
 * While a play-queue pick is running, taps and menu items toggle queue membership instead of
 * opening files, then reload so the rows show the change.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.CreatePlayQActivity;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.VideoPlayActivity;
import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.chain.MChain;
import org.taltalix.romulus.meridian.chain.VChain;
import org.taltalix.romulus.meridian.core.ArtWorkManager;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.core.Resumer;
import org.taltalix.romulus.meridian.core.StorageUtils;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.core.browser.CueBrowser;
import org.taltalix.romulus.meridian.database.MConfig;
import org.taltalix.romulus.meridian.fragment.medialist.model.MixedMediaDBCursor;
import org.taltalix.romulus.meridian.dialog.RatingDialogFragment;
import org.taltalix.romulus.meridian.fragment.medialist.model.AbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.HiddenVideoModel;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.PlayQPicker;
import org.taltalix.romulus.meridian.toolkit.RatingSynchronizer;

import tw.norlara.common.SLog;

/**
 * Generic over the info type carried by the model's cursors. The class is its own loader callback,
 * rating-dialog callback and pull-to-refresh listener, so results from all three come back into
 * the same instance state.
 */
public abstract class MediaListFragment<T extends AbsMediaModel.AbsMediaInfo> extends ListFragment implements
        LoaderManager.LoaderCallbacks<AbsMediaModel.MediaCursor<T>>,
        RatingDialogFragment.IRatingDialogFragment_Callback,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null until the first initLoader call, and createModel runs only while it is null. Its
     * adapter backs the ListView and its loader supplies the cursors; getFilePath and
     * getMediaInfoAt index into it by list position.
     */
    protected AbsMediaModel mModel;

    /**
     * Written by onCreateContextMenu and read by every context action, the delete and rename
     * dialogs and onActivityResult. Those run after the menu closes, so they all act on the last
     * long-pressed row. The value -1 makes onContextItemSelected return at once.
     */
    protected int mSelectedPosition = -1;//for context menu

    /**
     * Ids handed to RatingDialogFragment and echoed back as dialogId in onRating, which uses them
     * to decide between rating a file and setting the global threshold.
     */
    private static final int DLG_RATING = 1;
    private static final int DLG_RATING_THRESHOLD = 2;

    public static final int TYPE_ALL_VIDEO        = 1;
    public static final int TYPE_CURRENT_VIDEO    = 2;

    /**
     * Menu.FIRST is 1, so these ids run from 2 to 26. They must stay distinct from each other and
     * from the literal ids 701 and 702 that onContextItemSelected also switches on.
     */
    final int CMENU_EDIT_TAG          = Menu.FIRST + 1;
    final int CMENU_SET_RATING        = Menu.FIRST + 2;
    final int CMENU_DELETE            = Menu.FIRST + 3;
    final int CMENU_OPEN_RINGDROID    = Menu.FIRST + 4;
    final int CMENU_ONESHOT_MUSIC     = Menu.FIRST + 5;
    final int CMENU_RECUR_DIRECTORY   = Menu.FIRST + 12;
    final int CMENU_HIDE_VIDEO        = Menu.FIRST + 13;
    final int CMENU_ONESHOT_VIDEO_ID  = Menu.FIRST + 17;
    final int CMENU_PLAY_AS_MUSIC     = Menu.FIRST + 18;
    final int CMENU_SEND              = Menu.FIRST + 19;
    final int CMENU_ADD_TO_PLAYQ      = Menu.FIRST + 20;
    final int CMENU_RENAME            = Menu.FIRST + 21;
    final int CMENU_REMOVE_FROM_PLAYQ = Menu.FIRST + 22;
    final int CMENU_DETAILED_INFO     = Menu.FIRST + 25;

    /**
     * Request code for the queue-creation activity; onActivityResult matches it to add the
     * selected file to the new queue.
     */
    private static final int NEW_PLAYQ = 0x1003;

    /**
     * Taken from the layout in onActivityCreated; onLoadFinished clears its spinner, and null
     * checks allow a load to finish before it is set.
     */
    protected SwipeRefreshLayout swipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.media_list, container, false);
        final EditText _filter = (EditText)rootView.findViewById(R.id.filter);
        // The filter row is shown unless the preference is explicitly false, because the default
        // is true.
        if (ApplicationInstance.getSharedPreferences().getBoolean("pref_use_filter_key", true)) {
            rootView.findViewById(R.id.filter_container).setVisibility(View.VISIBLE);
            //for filter
            _filter.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Text can change before initLoader has created the model, and setFilterString
                    // would then dereference null.
                    if (mModel != null) {
                        setFilterString(s);
                    }
                }
            });

            //clear filter
            rootView.findViewById(R.id.clear_filter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires onTextChanged with an empty sequence, which passes
                    // through setFilterString and resets the adapter filter.
                    _filter.setText("");
                }
            });
        } else {
            rootView.findViewById(R.id.filter_container).setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is non-null here because onCreateView has returned. The media_list layout must
        // contain swipe_container, or the following call throws.
        swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The model is created only on the first start. onStop calls releaseModels, so later
        // starts restart the loader rather than reusing its old cursor.
        if (mModel == null) { //first time only
            initLoader();
        } else {
            refresh();
        }
        ListView listView = getListView();
        // The list stays hidden, with the loading view showing, until onLoadFinished makes it
        // visible.
        listView.setVisibility(View.GONE);
        listView.setTextFilterEnabled(true);
        registerForContextMenu(listView);
        // Setting the fragment as listener routes long presses to onCreateContextMenu below.
        listView.setOnCreateContextMenuListener(this); //for contextmenu
    }

    @Override
    public void onStop() {
        super.onStop();
        // Subclasses can free model resources here; refresh on the next onStart reloads them.
        releaseModels();
    }

    @Override
    public void onDestroy() {
        // The adapter is detached before the superclass tears down the fragment.
        setListAdapter(null);
        super.onDestroy();
    }

    /**
     * Must return a model whose adapter and loader are ready; a null return makes initLoader
     * finish the host activity.
     */
    protected abstract AbsMediaModel createModel();

    /**
     * Read by generateChainFrame for the playable uri list; it can differ from mModel if a
     * subclass chooses.
     */
    protected abstract AbsMediaModel getModel();

    protected void releaseModels() {};

    protected void refresh() {
        // restartLoader drops the existing loader and calls onCreateLoader again, so
        // mModel.initLoader builds a fresh loader each time.
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    protected void rerender() {
        // Reuses the current loader and forces a reload; the loader must already exist, because
        // initLoader or refresh has run.
        getLoaderManager().getLoader(getLoaderId()).forceLoad();
    }

    /**
     * Any path that reaches setListAdapter has a non-null model, because a failed createModel
     * returns early after finishing the activity.
     */
    protected void initLoader() {
        if (mModel == null) {
            mModel = createModel();
            if (mModel == null) {
                getActivity().finish();
                return;
            }
        }
        setListAdapter(mModel.getAdapter());
        // initLoader reuses a loader with the same id if one exists, and otherwise calls
        // onCreateLoader.
        getLoaderManager().initLoader(getLoaderId(), null, this);
    }

    protected int getLoaderId() {
        // The id is the hash of the concrete class name, so each subclass gets its own loader. Two
        // instances of the same class in one LoaderManager would share an id.
        return this.getClass().getName().hashCode();
    }

    public Loader<AbsMediaModel.MediaCursor<T>> onCreateLoader(int id, Bundle args) {
        // The model's loader type does not carry T, so the cast passes through the raw Loader
        // type; the cursors it yields must really hold T entries.
        return (Loader<AbsMediaModel.MediaCursor<T>>) (Loader) mModel.initLoader();
    }

    public void onLoadFinished(Loader<AbsMediaModel.MediaCursor<T>> loader, AbsMediaModel.MediaCursor<T> data) {
        // The adapter moves to the new cursor before any view work, so filtering and positions
        // stay valid even when there is no view.
        mModel.getAdapter().swapCursor(data);
        // The view can be gone when a load completes after onDestroyView, and the visibility
        // changes are then skipped.
        if (getView() != null) {
            getListView().setVisibility(View.VISIBLE);
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
        }
        // Ends the pull-to-refresh animation started by onRefresh or a swipe.
        if(swipeLayout != null)
            swipeLayout.setRefreshing(false);
    }

    public void onLoaderReset(Loader<AbsMediaModel.MediaCursor<T>> loader) {
        // The adapter drops its cursor, and the spinner returns until the next onLoadFinished.
        mModel.getAdapter().swapCursor(null);
        if (getView() != null) {
            getListView().setVisibility(View.GONE);
            getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }
    }

    public void setFilterString(CharSequence s) {
        // Filtering goes through the adapter's Filter, so it runs on the adapter's cursor rather
        // than on the model's info list.
        mModel.getAdapter().getFilter().filter(s);
    }

    public String getFilePath(int position) {
        AbsMediaModel.MediaCursor<T> c = (AbsMediaModel.MediaCursor<T>) mModel.getAdapter().getItem(position);
        return Uri.parse(
                c.getString(
                        c.getColumnIndexOrThrow("uri")
                )
        ).getPath();
    }

    protected void setContextMenuTitle(ContextMenu menu, int position) {
        // The row must be a MatrixCursor. The line1L column is preferred, with title as the
        // fallback when line1L is absent.
        MatrixCursor item = (MatrixCursor) getListView().getItemAtPosition(position);
        int index = item.getColumnIndex("line1L");
        if (index < 0) index = item.getColumnIndex("title");
        menu.setHeaderTitle(item.getString(index));
    }

    /**
     * A directory is always queued through addDirectory, with recur choosing recursion, and always
     * gets a toast. For a single file, play only controls the toast. Video goes in as local video,
     * and audio goes in as local audio if its MIME is database-audio or passes isAndlessMime.
     * Anything else is refused.
     */
    public void addToPlayQ(PlayQ playq, String path, boolean play, boolean recur) {
        File file = new File(path);
        String mime = MixedMediaDBCursor.getSingleMime(path);
        if (file.isDirectory()) {
            if (recur) {
                playq.addDirectory(file, true);
            } else {
                playq.addDirectory(file, false);
            }
            Utils.showToast(getActivity(), R.string.added_to_playq);
            if (PlayQPicker.isPicking()) {
                // In picking mode the rows show queue membership, so they are redrawn at once;
                // rerender below then reloads them as well.
                getListView().invalidateViews(); //refresh box
            }
        } else {
            if (Utils.isVideoMime(mime)) {
                playq.addLocalVideo(Utils.pathToUri(path));
                if (play) {
                    Utils.showToast(getActivity(), R.string.added_to_playq);
                }
            } else if (
                    Utils.isAudioDatabasableMime(mime) ||
                    Utils.isAndlessMime(mime)
            ) {
                playq.addLocalAudio(Utils.pathToUri(path));
                if (play) {
                    Utils.showToast(getActivity(), R.string.added_to_playq);
                }
            } else {
                if (play) {
                    Utils.showToast(getActivity(), R.string.cannot_add);
                }
                // An unsupported file returns before the picking reload, because nothing was
                // added.
                return;
            }
        }
        if (PlayQPicker.isPicking()) {
            rerender(); //refresh box
        }
    }

    private Uri getSingleCheckUri() {
        // Uses the long-pressed position, not the ListView's checked items, so it reflects the row
        // whose context menu was last opened.
        return getMediaInfoAt(mSelectedPosition).getUri();
    }

    private AbsMediaModel.AbsMediaInfo getMediaInfoAt(int pos) {
        // Assumes the loader's info list is in the same order as the list rows, so a list position
        // can index it directly.
        return (AbsMediaModel.AbsMediaInfo) mModel.getLoader().getInfoList().get(pos);
    }

    private void setRating() {
        // The rating dialog opens at 0 stars, not at the file's current rating; the final flag
        // differs from the threshold dialog.
        RatingDialogFragment
            .newInstance(DLG_RATING, 0, getString(R.string.set_rating), false, this)
            .show(getFragmentManager(), "SET_RATING");
    }

    /**
     * The threshold dialog opens at the stored threshold, 0 if none was ever saved.
     */
    private void setRatingThreshold() {
        RatingDialogFragment
            .newInstance(DLG_RATING_THRESHOLD, ApplicationInstance.getSharedPreferences().getInt("pref_rating_threshold_key", 0), getString(R.string.star_threshold), true, this)
            .show(getFragmentManager(), "SET_RATING_THRESHOLD");
    }

    @Override
    public void onRating(int dialogId, int newRating) {
        switch (dialogId) {
            case DLG_RATING:
                // The new rating goes first into the extra database under "rating". An async task
                // then writes it for the same path, and refresh reloads the list.
                String path = getSingleCheckUri().getPath();
                AudioTagManager.updateOrInsertOneIndex_openExtraDB(
                    path,
                    "rating",
                    newRating
                );
                new RatingSynchronizer.SingleFileWriteTask().execute(path, newRating);
                refresh();
                break;
            case DLG_RATING_THRESHOLD:
                //set and notify
                ApplicationInstance.getSharedPreferences().edit().putInt("pref_rating_threshold_key", newRating).commit();
                Utils.showToast(
                    getActivity(),
                    getString(R.string.star_threshold_set_notify) + " " + newRating + "."
                );
                refresh();
                break;
        }
    }

    /**
     * With one checked row, it sends a single stream built from mSelectedPosition's uri. Otherwise
     * it sends every checked position as a uri list, and a failed launch shows a toast.
     */
    private void share() {
        Intent intent = new Intent();
        SparseBooleanArray arr = getListView().getCheckedItemPositions();
        if (getListView().getCheckedItemCount() == 1) { //send mode
            intent.setAction(Intent.ACTION_SEND);
            Uri uri = getSingleCheckUri();
            intent.setType(MixedMediaDBCursor.getSingleMime(uri.getPath()));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else { //send multiple mode
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (int i=0; i<arr.size(); i++) {
                if(arr.valueAt(i)) {
                    // The MIME type is taken from the first checked entry only and then applies to
                    // the whole multiple send.
                    if (intent.getType() == null) {
                        intent.setType(
                            MixedMediaDBCursor.getSingleMime(
                                getMediaInfoAt(arr.keyAt(i)).getUri().getPath()
                            )
                        );
                    }
                    uris.add(getMediaInfoAt(arr.keyAt(i)).getUri());
                }
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.showToast(getActivity(), "No app for sharing.");
        }
    }

    private void editTag() {
        SparseBooleanArray arr = getListView().getCheckedItemPositions();
        // Proceeds only when the checked-position array holds exactly one entry; that entry's file
        // is passed to the tag editor.
        if (arr.size() == 1) {
            File file = new File(getMediaInfoAt(arr.keyAt(arr.indexOfValue(true))).getUri().getPath());
            Utils.editTag(getActivity(), file);
        }
    }

    private void delete() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(R.string.confirm_delete);
        dialog.setTitle(R.string.delete);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The file is read again from mSelectedPosition when Yes is pressed. Its parent is
                // saved as last_dir before deletion, selection moves up one row when the position
                // is above 1, and refresh reloads the list.
                File file = new File(getFilePath(mSelectedPosition));
                MConfig.update("last_dir", file.getParent());
                Utils.deleteFile(file.getPath());
                if(mSelectedPosition > 1)
                    getListView().setSelection(mSelectedPosition-1);
                Utils.showToast(getActivity(), R.string.delete_notify);
                refresh();
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.show();
    }

    private void rename() {
        // The file is fixed when the dialog is built, and the input field starts with its full
        // name selected.
        final File file = new File(getFilePath(mSelectedPosition));
        final AlertDialog.Builder dialog =
            new AlertDialog.Builder(getActivity());
        LayoutInflater inflater =
            (LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout =
            inflater.inflate(R.layout.single_line_input, null);
        final EditText input = (EditText)layout.findViewById(R.id.input);
        input.setText(file.getName());
        input.selectAll();
        dialog.setView(layout);
        dialog.setTitle(R.string.rename);
        dialog.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The old path from the storage helper is used both to find the MIME and extension
                // and as the _data key when the old MediaStore row is removed.
                String oldPath = StorageUtils.getPathWorkAround(file);
                String filePath = oldPath;
                String mime = MixedMediaDBCursor.getSingleMime(filePath);
                String ext = Utils.getExtension(filePath);

                String newName = input.getText().toString();
                newName = Utils.encodeFileName(newName);
                // An extension is appended only if the new name has no dot: "song" with old
                // extension "mp3" becomes "song.mp3", while "song.v2" is kept as is.
                if (newName.indexOf('.') < 0 && ext.length() > 0)
                    newName += "." + ext;
                File newFile = new File(file.getParent() + "/" + newName);
                // A failed rename returns silently, with no toast and no database change.
                if (!file.renameTo(newFile))
                    return;
                //update db and refresh
                if (Utils.isAudioDatabasableMime(mime)) {
                    getActivity().getContentResolver().delete(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        "_data=?",
                        new String[]{oldPath}
                    );
                } else if (Utils.isVideoMime(mime)) {
                    getActivity().getContentResolver().delete(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        "_data=?",
                        new String[]{oldPath}
                    );
                }
                new MediaScannerNotifier(newFile.getPath(), mime);
                // Inside the anonymous listener, this would be the listener, so the fragment is
                // named explicitly as the loader callback.
                getLoaderManager().restartLoader(getLoaderId(), null, MediaListFragment.this);
                Utils.showToast(getActivity(), R.string.rename_notify);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The position is stored before the menu is built, because every item handler later
        // resolves the file from it.
        int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        mSelectedPosition = position;
        setContextMenuTitle(menu, position);
        String filePath = getFilePath(position);
        File file = new File(filePath);
        // The long-pressed position is also saved through MConfig under a fixed key.
        MConfig.update("BrowserActivity.mSelectedPosition", String.valueOf(position));
        String mime = MixedMediaDBCursor.getSingleMime(filePath);
        // In picking mode only one item is offered: add if the file's uri is not in the queue,
        // remove if it is.
        if (PlayQPicker.isPicking()) {
            if (PlayQPicker.getPlayQ().indexOf(Uri.fromFile(file)) < 0) {
                menu.add(0, CMENU_ADD_TO_PLAYQ, 3, R.string.cmenu_add_to_playq);
            } else {
                menu.add(0, CMENU_REMOVE_FROM_PLAYQ, 3, R.string.remove_from_playq);
            }
        } else {
            // The add-to-queue entry becomes a submenu filled by PlayQ.makeSubMenu. Its items
            // arrive in onContextItemSelected with their own ids and orders.
            SubMenu playq_menu = menu.addSubMenu(0, CMENU_ADD_TO_PLAYQ, 3, R.string.cmenu_add_to_playq);
            PlayQ.makeSubMenu(playq_menu);
            // A directory gets only the recursive-play item besides the queue submenu. A regular
            // file gets MIME-specific items plus send, rename, details and delete, and a path that
            // is neither gets nothing more.
            if (file.isDirectory()) {
                menu.add(0, CMENU_RECUR_DIRECTORY  , 1, R.string.recur_directory);
            } else if (file.isFile()) {
                if (Utils.isAudioDatabasableMime(mime)) {
                    // The tag-editing and external-editor items appear only for audio files whose
                    // path passes isSupportTagEdit.
                    if (Utils.isSupportTagEdit(filePath)) {
                        menu.add(0, CMENU_EDIT_TAG, 3, R.string.cmenu_edit_tag);
                        menu.add(0, CMENU_OPEN_RINGDROID, 3, R.string.cmenu_ringdroid);
                    }
                    menu.add(0, CMENU_SET_RATING, 5, R.string.set_rating);
                    menu.add(0, CMENU_ONESHOT_MUSIC, 5, R.string.play_oneshot);
                } else if (Utils.isVideoMime(mime)) {
                    menu.add(0, CMENU_ONESHOT_VIDEO_ID, 5, R.string.play_oneshot);
                    menu.add(0, CMENU_PLAY_AS_MUSIC, 5, R.string.play_as_music);
                    menu.add(0, CMENU_HIDE_VIDEO, 10, R.string.hide);
                }
                menu.add(0, CMENU_SEND, 9, R.string.cmenu_send);
                menu.add(0, CMENU_RENAME, 9, R.string.rename);
                menu.add(0, CMENU_DETAILED_INFO, 9, R.string.detailed_information);
                menu.add(0, CMENU_DELETE, 9, R.string.cmenu_delete);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only rows with a "uri" column and a file scheme are opened; all other rows fall through
        // to the close broadcast.
        AbsMediaModel.MediaCursor<T> cursor = (AbsMediaModel.MediaCursor<T>) mModel.getAdapter().getItem(position);
        if (cursor.getColumnIndex("uri") >= 0) {
            Uri uri = Uri.parse(
               cursor.getString(
                   cursor.getColumnIndexOrThrow(
                       "uri"
                   )
               )
            );
            //only local files are opened
            if ("file".equals(uri.getScheme())) {
                String filePath = uri.getPath();
                String mime = MixedMediaDBCursor.getSingleMime(filePath);
                if ("".equals(mime)) { //unknown mime: guess it from the extension
                    MimeTypeMap mime_map = MimeTypeMap.getSingleton();
                    int index = filePath.lastIndexOf('.');
                    // Without a dot in the path, the MIME stays "" and the file falls to
                    // openUnknown below. With a dot, the text after the last dot is used; for
                    // "/m/a.mp3" that is "mp3".
                    if (index >= 0) {
                        String ext = filePath.substring(index + 1);
                        mime = mime_map.getMimeTypeFromExtension(ext);
                        if (Utils.isAudioDatabasableMime(mime) || Utils.isVideoMime(mime)) {
                            // A file whose guessed type is audio or video is passed to the media
                            // scanner so the media database learns about it.
                            new MediaScannerNotifier(filePath, mime);
                        }
                    }
                }
                // While picking, a tap toggles queue membership, adding a single file without
                // recursion, and returns before the close broadcast.
                if (PlayQPicker.isPicking()) {
                    PlayQ playq = PlayQPicker.getPlayQ();
                    int idx = playq.indexOf(uri);
                    if (idx < 0) {
                        addToPlayQ(playq, filePath, false, false);
                    } else {
                        playq.removeItem(idx);
                    }
                    rerender();
                    return;
                } else {
                    if (
                        Utils.isAudioDatabasableMime(mime) ||
                        Utils.isAndlessMime(mime)
                    ) {
                        openMusic(uri);
                    } else if (Utils.isVideoMime(mime)) {
                        openVideo(uri);
                    } else if (
                        filePath.toLowerCase().endsWith(".cue") &&
                        PurchaseManager.isFullPurchased()
                    ) {
                        openCue(filePath);
                    } else {
                        openUnknown(uri);
                    }
                }
            }
        }
        // Reached after every non-picking click, including rows that were not opened, and
        // broadcasts the close action.
        getActivity().sendBroadcast(new Intent(
            SingleFragmentActivity.ACTION_CLOSE));
    }

    /**
     * Together with generateChainName, identifies the list being played so the player can build
     * its chain from this view.
     */
    protected abstract Uri generateChainUri();

    //chain uri, chain title
    protected abstract String generateChainName();

    /**
     * The frame carries the subclass's chain uri and name and the model's playable uris; openMusic
     * and openVideo pass the tapped uri alongside it as the starting item.
     */
    protected ChainFrame generateChainFrame() {
        return new ChainFrame(generateChainUri(), generateChainName(),
            getModel().getPlayableUriList());
    }

    protected void openMusic(Uri uri) {
        MusicPlayActivity.launch(getActivity(), generateChainFrame(), uri);
    }

    protected void openVideo(Uri uri) {
        VideoPlayActivity.launch(generateChainFrame(), uri);
    }

    protected void openCue(String path) {
        CueBrowser.startActivity(getActivity(), new File(path));
    }

    protected void openUnknown(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task; a missing handler is reported
        // by toast rather than thrown.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.showToast(getActivity(), R.string.no_app);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource supplies the refresh, threshold, order and picking items handled
        // below.
        inflater.inflate(R.menu.menu_has_star_threshold, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mi_refresh:
                refresh();
                break;
            case R.id.mi_picking_save:
            // Saving or cancelling a pick changes queue membership, so the rows are reloaded to
            // update their marks.
            case R.id.mi_picking_cancel:
                rerender();
                break;
            case R.id.mi_threshold:
                setRatingThreshold();
                break;
            case R.id.mi_order:
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setSingleChoiceItems(
                    R.array.order_by_labels,
                    Integer.parseInt(ApplicationInstance.getSharedPreferences().getString("pref_order_by_key", "0")),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen index is committed before refresh restarts the loader.
                            ApplicationInstance.getSharedPreferences().edit().putString("pref_order_by_key", String.valueOf(which)).commit();
                            dialog.dismiss();
                            refresh();
                        }
                    }
                );
                dialog.show();
                break;
        }
        // The superclass is always called and its result returned, even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a text summary of name, size, parent folder and MIME. For audio or video it adds
     * fields from the MediaStore row whose _data equals the path; if no row matches, only the file
     * facts appear.
     */
    private void showDetail(String path) {
        File file = new File(path);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.detailed_information);
        StringBuffer buffer = new StringBuffer();
        buffer.append("- " + file.getName() + "\n");
        buffer.append("- " + Utils.parseFilesize(file.length()) + "\n");
        buffer.append("- " + file.getParent() + "\n");
        buffer.append("\n");
        String mime = MixedMediaDBCursor.getSingleMime(path);
        buffer.append(mime + "\n");
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        if (Utils.isAudioDatabasableMime(mime)) {
            Cursor c = getActivity().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                "_data=?",
                new String[]{path},
                null
            );
            if (c.moveToFirst()) {
                // MediaStore dates are in seconds, so they are multiplied by 1000 for Date; 1,000
                // seconds becomes 1,000,000 ms.
                buffer.append("Added: "+format.format(new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)) * 1000l)) + "\n");
                buffer.append("Modified: "+format.format(new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)) * 1000l)) + "\n");
                // Each media flag that is set adds one word, so a row can list several roles on
                // one line.
                if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) > 0)
                    buffer.append("Music "+" ");
                if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) > 0)
                    buffer.append("Ringtone ");
                if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) > 0)
                    buffer.append("Notification ");
                if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) > 0)
                    buffer.append("Alarm ");
                buffer.append("\n");
                String artPath = ArtWorkManager.getCachedAlbumArtPath(
                    c.getLong(c.getColumnIndexOrThrow(
                        MediaStore.Audio.Media.ALBUM_ID
                    ))
                );
                // An empty cached path means no album art, and the line is skipped.
                if(artPath.length() > 0)
                    buffer.append("Album Art Filename: "+artPath+"\n");
            }
            c.close();
        } else if (Utils.isVideoMime(mime)) {
            Cursor c = getActivity().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null,
                "_data=?",
                new String[]{path},
                null
            );
            if (c.moveToFirst()) {
                buffer.append("Added: "+format.format(new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)) * 1000l)) + "\n");
                buffer.append("Modified: "+format.format(new Date(c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000l)) + "\n");
                // The bookmark column is read as milliseconds and formatted with MSecToHMMSS.
                buffer.append("Bookmark: "+Utils.MSecToHMMSS(c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media.BOOKMARK))) + "\n");
            }
            c.close();
        }
        dialog.setMessage(buffer.toString());
        dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means no row was long-pressed, and the selection is swallowed.
        if (mSelectedPosition < 0) return true;
        String filePath = "";
        // A NullPointerException is rethrown with more detail: a null model fails requireNonNull,
        // a null uri list gets its own message, and otherwise the message gives the list size and
        // the position.
        try {
            filePath = getFilePath(mSelectedPosition);
        } catch (NullPointerException e) {
            Objects.requireNonNull(mModel, "Model is null");
            if (mModel.getUriList() == null) {
                throw new NullPointerException("Model="+ mModel +", Model.getUriList() is null");
            }

            throw new NullPointerException(String.format(
                    "Model=%s, urilist size=%d, get %d is null",
                    mModel.toString(), mModel.getUriList().size(), mSelectedPosition
            ));
        }
        File file = new File(filePath);
        switch (item.getItemId()) {
            case CMENU_EDIT_TAG:
                Utils.editTag(getActivity(), file);
                return true;
            case CMENU_DETAILED_INFO:
                showDetail(filePath);
                return true;
            case CMENU_RENAME:
                rename();
                return true;
            case CMENU_DELETE:
                delete();
                return true;
            case CMENU_SEND:
                // Audio and video are shared as MediaStore content uris built from the row's _id,
                // for example the base uri plus "/42" for id 42. With no matching row, no stream
                // extra is attached.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                String mime = MixedMediaDBCursor.getSingleMime(filePath);
                intent.setType(mime);
                if (Utils.isAudioDatabasableMime(mime)) {
                    Cursor c = getActivity().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null,
                        "_data=?",
                        new String[]{filePath},
                        null
                    );
                    if(c.moveToFirst())
                        intent.putExtra(
                            Intent.EXTRA_STREAM,
                            Uri.parse(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()+
                                "/"+
                                c.getLong(
                                    c.getColumnIndex(MediaStore.Audio.Media._ID)
                                )
                            )
                        );
                    c.close();
                } else if (Utils.isVideoMime(mime)) {
                    Cursor c = getActivity().getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null,
                        "_data=?",
                        new String[]{filePath},
                        null
                    );
                    if(c.moveToFirst())
                        intent.putExtra(
                            Intent.EXTRA_STREAM,
                            Uri.parse(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()+
                                "/"+
                                c.getLong(
                                    c.getColumnIndex(MediaStore.Video.Media._ID)
                                )
                            )
                        );
                    c.close();
                } else {
                    // Files that are neither database audio nor video are shared by their file
                    // uri.
                    intent.putExtra(
                        Intent.EXTRA_STREAM,
                        Utils.pathToUri(filePath)
                    );
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showToast("No app for sharing.");
                }
                return true;
            case CMENU_RECUR_DIRECTORY:
                recurPlayDir();
                return true;
            case CMENU_OPEN_RINGDROID:
                try {
                    // Opens a fixed external edit activity with the plain path parsed as a Uri; a
                    // missing activity shows a toast.
                    Intent ringdroid = new Intent(
                        Intent.ACTION_EDIT,
                        Uri.parse(getFilePath(mSelectedPosition))
                    );
                    ringdroid.setClassName(
                        "com.ringdroid",
                        "com.ringdroid.RingdroidEditActivity"
                    );
                    startActivity(ringdroid);
                } catch (ActivityNotFoundException e) {
                    showToast("Ringdroid is not installed.");
                }
                return true;
            case CMENU_SET_RATING:
                setRating();
                return true;
            case CMENU_ADD_TO_PLAYQ:
                // Outside picking mode this id opens the submenu, so nothing more is done here.
                if (PlayQPicker.isPicking()) {
                    addDirToPlayQ(
                        PlayQPicker.getPlayQ(),
                        filePath
                    );
                }
                return true;
            case CMENU_REMOVE_FROM_PLAYQ:
                PlayQ playq = PlayQPicker.getPlayQ();
                // Removes the queue entry matching the file's uri, then reloads the rows.
                playq.removeItem(playq.indexOf(Uri.fromFile(file)));
                rerender(); //media list
                return true;
            case CMENU_ONESHOT_MUSIC:
                // A one-shot chain holds only this uri, so playback stops after the single file.
                Uri uri = Uri.fromFile(file);
                MusicPlayActivity.launch(getActivity(), MChain.oneshot(uri), uri);
                return true;
            case CMENU_ONESHOT_VIDEO_ID:
                Uri uri_v = Uri.fromFile(file);
                VideoPlayActivity.launch(VChain.oneshot(uri_v), uri_v);
                return true;
            case CMENU_PLAY_AS_MUSIC:
                // A video file is sent to the music player, also as a one-shot chain.
                MusicPlayActivity.launch(getActivity(), MChain.oneshot(Uri.fromFile(file)), Uri.fromFile(file));
                return true;
            case CMENU_HIDE_VIDEO:
                hideVideo();
                return true;
            case 701: //new play queue
                Intent inte = new Intent();
                inte.setClass(getActivity(), CreatePlayQActivity.class);
                // The new queue's result is handled in onActivityResult under NEW_PLAYQ.
                startActivityForResult(inte, NEW_PLAYQ);
                return true;
            case 702: //existing play queue from the sub menu
                // The submenu item's order selects which saved queue to load. Directories get the
                // recursion prompt, while files are added straight away with play set so a toast
                // appears.
                PlayQ pq = PlayQ.loadForSubMenuOrder(item.getOrder());
                if (file.isDirectory()) {
                    addDirToPlayQ(pq, filePath);
                } else {
                    addToPlayQ(pq, filePath, true, false);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void hideVideo() {
        // The hidden folder is created on first use together with a .nomedia file. If that file
        // cannot be created, the error is only logged and hiding goes ahead.
        File hiddenDir = HiddenVideoModel.HIDDEN_DIR;
        if (!hiddenDir.exists()) {
            hiddenDir.mkdirs();
            try {
                new File(hiddenDir.getPath()+"/.nomedia").createNewFile();
            } catch (IOException e) {
                SLog.e("Can't create .nomedia file");
            }
        }
        File src = new File(StorageUtils.getPathWorkAround(getFilePath(mSelectedPosition)));
        // The File object keeps its old path after renameTo, so the MediaStore delete below
        // removes the row for the video's previous location.
        if (src.renameTo(new File(hiddenDir+"/"+src.getName()))) {
            Utils.showToast(getActivity(), R.string.hide_notify);
            getActivity().getContentResolver().delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "_data=?",
                new String[]{StorageUtils.getPathWorkAround(src)}
            );
        } else {
            Utils.showToast(getActivity(), "Failed to hide video!");
        }
        // Runs whether or not the move worked, so the list always reloads.
        refresh();
    }

    /**
     * Asks whether to recurse: Yes adds the directory recursively and No adds only its direct
     * contents, both with play set so a toast confirms.
     */
    private void addDirToPlayQ(final PlayQ playq, final String path) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(R.string.is_recursive);
        dialog.setTitle(R.string.cmenu_add_to_playq);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                addToPlayQ(
                    playq,
                    path,
                    true,
                    true
                );
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                addToPlayQ(
                    playq,
                    path,
                    true,
                    false
                );
            }
        });
        dialog.show();
    }

    /**
     * Local toast helpers used for messages given as text or as a string resource.
     */
    private void showToast(String msg) {
        Toast.makeText(
            getActivity(), msg, Toast.LENGTH_SHORT
        ).show();
    }

    private void showToast(int msg) {
        Toast.makeText(
            getActivity(), getString(msg), Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Collects every file under the directory and keeps those whose MIME is database audio. It
     * then plays them as a folder chain starting at the first one and records the directory as the
     * last one browsed. An empty scan or no audio match shows the no-music toast.
     */
    private void recurPlayDir() {
        String dirPath = getFilePath(mSelectedPosition);
        ArrayList<String> list = recur_scan(new File(dirPath));
        if (list.size() == 0) {
            showToast(R.string.no_music_in_dir);
            return;
        }
        String[] files = list.toArray(new String[0]);
        MixedMediaDBCursor mimes = new MixedMediaDBCursor(new ArrayList<String>(Arrays.asList(files)));
        list.clear();
        //keep only the audio files
        for (int i=0; i<files.length; i++) {
            // The MIME cursor is built from the same array, so advancing it once per loop keeps it
            // on the row for files[i].
            if (Utils.isAudioDatabasableMime(mimes.getMime())) {
                list.add(files[i]);
            }
            mimes.moveToNext();
        }
        if (list.size() == 0) {
            showToast(R.string.no_music_in_dir);
            return;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String path : list) {
            uris.add(Utils.pathToUri(path));
        }
        // The chain uri uses the scheme "folder" with the directory path as its body, and the
        // directory name as its title.
        ChainFrame chain = new ChainFrame(
            Uri.fromParts("folder", dirPath, null),
            (new File(dirPath)).getName(),
            uris
        );
        MusicPlayActivity.launch(getActivity(), chain, Utils.pathToUri(list.get(0)));
        Resumer.setLastDirBrowsed(dirPath);
    }

    /**
     * A depth-first walk: at each level, subdirectories are visited before files, each sorted by
     * case-sensitive String.compareTo. Children "b.mp3", "Z", "a.mp3" and "A" yield the contents
     * of A, then Z, then "a.mp3" and "b.mp3".
     */
    private ArrayList<String> recur_scan(File f) {
        ArrayList<String> list = new ArrayList<String>();
        File[] children = f.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, and that
        // branch contributes nothing.
        if (children == null) {
            return list;
        }
        ArrayList<File> dirs = new ArrayList<File>();
        ArrayList<File> files = new ArrayList<File>();
        for (File file : children) {
            if (file.isDirectory()) {
                dirs.add(file);
            } else if (file.isFile()) {
                files.add(file);
            }
        }
        Comparator<File> comparator = new Comparator<File>() {
            public int compare(File file1, File file2) {
                return file1.getName().compareTo(file2.getName());
            }
        };
        Collections.sort(dirs, comparator);
        Collections.sort(files, comparator);

        for (File file : dirs) {
            list.addAll(recur_scan(file));
        }
        for (File file : files) {
            list.add(StorageUtils.getPathWorkAround(file));
        }
        return list;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (NEW_PLAYQ) :
                if (resultCode == Activity.RESULT_OK) {
                    // The target file comes from the position long-pressed before the queue
                    // activity started, and the new queue is loaded from the uri the activity
                    // returned.
                    final String path = getFilePath(mSelectedPosition);
                    final PlayQ playq = PlayQ.load(data.getData());
                    // A directory gets the same recursion prompt as addDirToPlayQ, while a single
                    // file is added directly with play set.
                    if (new File(path).isDirectory()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setMessage(R.string.is_recursive);
                        dialog.setTitle(R.string.cmenu_add_to_playq);
                        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                addToPlayQ(
                                    playq,
                                    path,
                                    true,
                                    true
                                );
                            }
                        });
                        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                addToPlayQ(
                                    playq,
                                    path,
                                    true,
                                    false
                                );
                            }
                        });
                        dialog.show();
                    } else {
                        addToPlayQ(playq, path, true, false);
                    }
                }
                break;
       }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh restarts the loader, and onLoadFinished stops the spinner when the new
        // data arrives.
        refresh();
    }
}
