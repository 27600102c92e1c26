/*
 * Base list screen that loads rows through a loader, shows them with the model's adapter, and lets
 * the user filter, refresh, and add rows to or remove them from a play queue. Subclasses supply
 * the model in createModel, which onCreate calls. onStart installs the model's adapter and starts
 * the loader. Each finished load swaps the new cursor into that adapter and reselects the row last
 * recorded by markLastUsedIndex. The loader id and the preference key both come from the concrete
 * class, so each subclass keeps its own loader and its own remembered row.
 */
package org.taltalix.romulus.meridian.fragment.index;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.CreatePlayQActivity;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.fragment.index.model.IndexModel;
import org.taltalix.romulus.meridian.fragment.medialist.FetchAudioListFragment;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.PlayQPicker;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

/**
 * T is the row info type of the model's cursor. The class is both the loader callback for that
 * cursor and the swipe-to-refresh listener.
 */
public abstract class IndexFragment<T extends IndexModel.IndexInfo> extends ListFragment
    implements LoaderManager.LoaderCallbacks<IndexModel.IndexCursor<T>>, SwipeRefreshLayout.OnRefreshListener {

  /**
   * Created in onCreate by createModel and then read by the adapter, loader and filter code, so it
   * must not be used before onCreate.
   */
  protected IndexModel mModel;

  protected SwipeRefreshLayout swipeLayout;
  /**
   * Row of the last long-pressed item, set in onCreateContextMenu. It is still read when a
   * CreatePlayQActivity result arrives later, so it must outlive the menu.
   */
  protected int mSelectedPosition;
  private static final int CMENU_REMOVE_FROM_PLAYQ = 1;
  /**
   * Request code for the CreatePlayQActivity launch, matched in onActivityResult.
   */
  private static final int NEW_PLAYQ = 0;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.index_list, container, false);
  }

  /**
   * Called from onCreate; the returned model supplies both the list adapter and the loader.
   */
  protected abstract IndexModel createModel();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setHasOptionsMenu(true);

    mModel = createModel();
  }

  @Override
  public void onStart() {
    super.onStart();
    ListView lv = getListView();

    setListAdapter(mModel.getAdapter());
    // Uses the same id as restartLoader in refresh and getLoader in onContextItemSelected.
    // initLoader reuses an existing loader with that id instead of starting a new load.
    getLoaderManager().initLoader(getClass().hashCode(), null, this);

    lv.setTextFilterEnabled(true);
    // Without this registration, long presses on rows never reach onCreateContextMenu.
    registerForContextMenu(lv);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    swipeLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_container);
    swipeLayout.setOnRefreshListener(this);
    swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_blue_bright, android.R.color.holo_green_light);

    final EditText filter = (EditText)getView().findViewById(R.id.filter);
    // Defaults to true, so the filter bar shows unless the preference has been turned off.
    boolean filterEnabled = ApplicationInstance.getSharedPreferences().getBoolean(
            "pref_use_filter_key",
            true);

    if (filterEnabled) {
      getView().findViewById(R.id.filter_container).setVisibility(View.VISIBLE);
      filter.addTextChangedListener(new TextWatcher(){
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Skips text events that arrive before a model exists.
          if (mModel != null)
            setFilterString(s);
        }
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      });
      getView().findViewById(R.id.clear_filter).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Setting empty text fires onTextChanged, which passes the empty string to the adapter's
          // filter.
          filter.setText("");
        }
      });
    } else {
      getView().findViewById(R.id.filter_container).setVisibility(View.GONE);
    }
  }

  @Override
  public void onDestroy() {
    // Detaches the model's adapter from the list before the fragment is torn down.
    setListAdapter(null);
    super.onDestroy();
  }

  protected abstract int getIndexColumnIndex();

  protected void markLastUsedIndex(String index) {
    SharedPreferences p = ApplicationInstance.getSharedPreferences();
    // Keyed by the concrete class name so each subclass remembers its own row. commit writes
    // synchronously.
    p.edit().putString(getClass().getName(), index).commit();
  }

  protected String getLastUsedIndex() {
    // Returns an empty string when nothing has been stored for this class.
    return ApplicationInstance.getSharedPreferences()
            .getString(getClass().getName(), "");
  }

  /**
   * Scans every row and selects each one whose index column equals the stored value, so with
   * duplicates the last match stays selected. The cursor ends after the last row.
   */
  protected void moveToLast(IndexModel.IndexCursor<T> c) {
    String last = getLastUsedIndex();
    int idx = getIndexColumnIndex();
    c.moveToFirst();

    while (!c.isAfterLast()) {
        if (last.equals(c.getString(idx)))
            getListView().setSelection(c.getPosition());
        c.moveToNext();
    }
  }

  public Loader<IndexModel.IndexCursor<T>> onCreateLoader(int id, Bundle args) {
    // The double cast through the raw Loader type adapts whatever loader the model builds to this
    // fragment's generic cursor type. The id and args are not used.
    return (Loader<IndexModel.IndexCursor<T>>)(Loader)mModel.initLoader();
  }

  public void onLoadFinished(Loader<IndexModel.IndexCursor<T>> loader, IndexModel.IndexCursor<T> cursor) {
    // The rows must be in the adapter before moveToLast selects one.
    mModel.getAdapter().swapCursor(cursor);
    moveToLast(cursor);
    // Stops the spinner that a swipe started through onRefresh. The layout is null until
    // onActivityCreated has run.
    if (swipeLayout != null)
      swipeLayout.setRefreshing(false);
  }

  public void onLoaderReset(Loader<IndexModel.IndexCursor<T>> loader) {
    // Drops the cursor so the adapter no longer reads the loader's data after a reset.
    mModel.getAdapter().swapCursor(null);
  }

  public void setFilterString(CharSequence c) {
    // filters the list through the adapter's filter
    mModel.getAdapter().getFilter().filter(c);
  }

  /**
   * Opens a result list for the given bundle. It uses the album-level fragment when the preference
   * is on, which is the default, and the audio-level fragment otherwise. It reads the activity's
   * default shared preferences rather than ApplicationInstance's.
   */
  protected void launchFetch(Bundle bundle) {
    SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(getActivity());
    boolean useAlbumLevel = prefs.getBoolean(
        "pref_album_level_key", true);

    if (useAlbumLevel)
      SingleFragmentActivity.launch(FetchAlbumListFragment.class, bundle);
    else
      SingleFragmentActivity.launch(FetchAudioListFragment.class, bundle);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Saved here because onContextItemSelected does not receive the row position.
    mSelectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    getActivity().getMenuInflater().inflate(R.menu.cmenu_index_base, menu);

    // During a picker session, a row already in the picked queue gets a remove entry in place of
    // the add entry. Otherwise the add entry opens a submenu listing the queues.
    if (PlayQPicker.isPicking()) {
      PlayQ playQ = PlayQPicker.getPlayQ();
      if (playQ.indexOf(getPlayItemAt(mSelectedPosition)) >= 0) { // PlayQ contains the item
         menu.add(0, CMENU_REMOVE_FROM_PLAYQ, 0, getString(R.string.remove_from_playq));
         menu.removeItem(R.id.mi_add_to_playq);
      }
    } else {
      SubMenu playQSubMenu = menu.findItem(R.id.mi_add_to_playq).getSubMenu();
      PlayQ.makeSubMenu(playQSubMenu);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case 701: // submenu entry for creating a new PlayQ
      Intent i = new Intent();
      i.setClass(getActivity(), CreatePlayQActivity.class);
      startActivityForResult(i, NEW_PLAYQ);
      return true;

    case R.id.mi_add_to_playq:
      if (PlayQPicker.isPicking()) {
        addToPlayQ(PlayQPicker.getPlayQ(), mSelectedPosition);
        // Reloads through the same loader id so the list reflects the changed queue.
        getLoaderManager().getLoader(getClass().hashCode()).forceLoad();
      }

      return true;

    case CMENU_REMOVE_FROM_PLAYQ:
      if (PlayQPicker.isPicking()) {
        PlayQ playQ = PlayQPicker.getPlayQ();
        removeFromPlayQ(playQ, mSelectedPosition);
        getLoaderManager().getLoader(getClass().hashCode()).forceLoad();
      }
      return true;

    case 702: // submenu entry for an existing PlayQ
      // The item's order within the submenu selects which queue to load.
      PlayQ playQ = PlayQ.loadForSubMenuOrder(item.getOrder());
      addToPlayQ(playQ, mSelectedPosition);
      return true;

    default:
      return super.onContextItemSelected(item);
    }
  }

  protected abstract PlayItem getPlayItemAt(int position);

  /**
   * Here it only shows the added toast, and only when no picker session is running. Neither
   * parameter is read in this class.
   */
  protected void addToPlayQ(PlayQ playQ, int scrollPos) {
    if (!PlayQPicker.isPicking())
      Toast.makeText(getActivity(), R.string.added_to_playq, Toast.LENGTH_SHORT).show();
  }
  protected void removeFromPlayQ(PlayQ playQ, int scrollPos) {
      // The context menu offers removal only when this index is zero or more.
      int idx = playQ.indexOf(getPlayItemAt(scrollPos));
      playQ.removeItem(idx);
  }

  /**
   * Returns the item itself when the adapter holds strings, and column 1 when the item is a
   * MatrixCursor. It returns an empty string for anything else, including null.
   */
  public String getTextOn(int position) {
    Object item = getListAdapter().getItem(position);

    if (item instanceof String)
      return (String)item;
    else if (item instanceof MatrixCursor) {
      MatrixCursor cursor = (MatrixCursor)item;
      return cursor.getString(1);
    } else
      return "";
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // NEW_PLAYQ is the CreatePlayQActivity launch above. The new PlayQ gets the item saved when
    // the menu opened.
    if (requestCode == NEW_PLAYQ && resultCode == Activity.RESULT_OK)
      addToPlayQ(PlayQ.load(data.getData()), mSelectedPosition);
  }

  public void onRefresh() {
    refresh();
  }

  /**
   * restartLoader discards the current load and starts a fresh one, unlike initLoader in onStart.
   * onLoadFinished then stops the refresh spinner.
   */
  public void refresh() {
    getLoaderManager().restartLoader(getClass().hashCode(), null, this);
  }
}
