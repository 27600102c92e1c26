/*
 * Lists play queues and acts on them. A tap resumes or opens a queue, or, in shortcut mode,
 * returns a home-screen shortcut to the caller and finishes. Row URIs pass through getPlayQUri,
 * which keeps media-store playlists and generated queues unchanged and turns file locations into
 * FileProvider content URIs. Loading, opening, sharing and editing all use that converted form.
 * Resumer keeps the last browsed queue, and each load reselects it. The queue itself builds the
 * context menu, and this class handles the selection by its id constants. A broadcast receiver and
 * several activity results reload the list.
 */
package org.taltalix.romulus.meridian.fragment.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.loader.content.Loader;

import java.io.File;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.ChangePlayQAttributeActivity;
import org.taltalix.romulus.meridian.CreatePlayQActivity;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.core.Resumer;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.index.model.IndexModel;
import org.taltalix.romulus.meridian.fragment.index.model.PlayQIndexModel;
import org.taltalix.romulus.meridian.fragment.medialist.PlayQMediaFragment;
import org.taltalix.romulus.meridian.playq.AudioBookPlayQ;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.PlayQPicker;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

import tw.norlara.common.SLog;

public class PlayQListFragment extends IndexFragment<PlayQIndexModel.PlayQIndexInfo> {
  /**
   * Item ids for the context menu built by PlayQ.setupContextMenu and dispatched in
   * onContextItemSelected. CMENU_CHANGE_ATTRIBUTE also serves as a request code.
   */
  public final static int CMENU_DELETE = 0;
  public final static int CMENU_EDIT = 1;
  public final static int CMENU_CHANGE_ATTRIBUTE = 2;
  public final static int CMENU_PLAYQ_PICKER = 3;
  public final static int CMENU_OPEN = 4;
  public final static int CMENU_RESUME = 5;
  public final static int CMENU_EXPORT = 7;
  public final static int CMENU_SHARE = 8;
  /**
   * Argument key. When true, a row tap returns a shortcut instead of playing the queue.
   */
  public final static String CREATE_SHORTCUT = "create_shortcut";

  private boolean mCreateShortcut = false;
  /**
   * Request code for the options-menu CreatePlayQActivity launch. It differs from the base class's
   * code 0, so the base onActivityResult adds no item for it.
   */
  private static final int NEW_PLAYQ = 6;
  /**
   * Set by this class's onCreateContextMenu, and read by the context menu handlers and the delete
   * dialog.
   */
  private int mSelectedPosition;

  @Override
  protected IndexModel createModel() {
    return new PlayQIndexModel();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
    // Registered once the activity exists and removed in onDestroy. Each matching broadcast
    // reloads the list.
    getActivity().registerReceiver(mPurchaseCheckReceiver, new IntentFilter("tw.norlara.meridian.prover.check"));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    try {
      // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
      // this code catches it and carries on.
      getActivity().unregisterReceiver(mPurchaseCheckReceiver);
    } catch (IllegalArgumentException e) {
      // ignore it if receiver not registered
    }
  }

  private BroadcastReceiver mPurchaseCheckReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refresh();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Arguments may be absent, and then shortcut mode stays off.
    if (getArguments() != null)
      mCreateShortcut = getArguments().getBoolean(CREATE_SHORTCUT, false);
  }

  @Override
  public void onListItemClick(ListView lv, View v, int position, long id) {
    if (mCreateShortcut) {
      Intent shortcutIntent = new Intent();
      shortcutIntent.setAction(Intent.ACTION_VIEW);
      // The queue URI paired with the custom MIME type lets the shortcut reopen this queue through
      // ACTION_VIEW.
      shortcutIntent.setDataAndType(getPlayQUri(position), "org.taltalix.romulus.meridian/playq");

      Intent shortcut = new Intent();
      shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
      shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getPlayQName(position));
      shortcut.putExtra(
          Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
          Intent.ShortcutIconResource.fromContext(getActivity(), R.drawable.shortcut_playq));

      // The activity that asked for a shortcut receives it as the result.
      getActivity().setResult(Activity.RESULT_OK, shortcut);
      getActivity().finish();

    } else {
      // Audiobook queues always resume. Other queues resume only when pref_playq_click_resume is
      // set, which defaults to false; otherwise they open for browsing.
      if (getPlayQ(position) instanceof AudioBookPlayQ)
        resumePlayQ(position);
      else {
        if (ApplicationInstance.getSharedPreferences().getBoolean("pref_playq_click_resume",
                false))
          resumePlayQ(position);
        else
          openPlayQ(position);
      }

      // Stores the row text for the base class's reselection on the next load.
      markLastUsedIndex(getTextOn(position));
    }
  }

  @Override
  public void onLoadFinished(Loader<IndexModel.IndexCursor<PlayQIndexModel.PlayQIndexInfo>> loader,
      IndexModel.IndexCursor<PlayQIndexModel.PlayQIndexInfo> data) {
    super.onLoadFinished(loader, data);

    // Runs after the base selection and overrides it with the first row matching the last browsed
    // PlayQ, which is recorded in the form getPlayQUri gives. Uri.EMPTY is the fallback when none
    // was recorded.
    Uri lastPlayQUri = Resumer.getLastPlayQBrowsed(Uri.EMPTY);
    IndexModel.IndexAdapter adapter = mModel.getAdapter();
    // Selects the first row whose converted URI equals the recorded one. For example, a match at
    // row 3 checks rows 0 to 2, selects row 3 and stops. requestFocusFromTouch lets the selection
    // show while in touch mode.
    for (int i = 0; i < adapter.getCount(); i++)
      if (lastPlayQUri.equals(getPlayQUri(i))) {
        getListView().requestFocusFromTouch();
        getListView().setSelection(i);
        break;
      }
  }

  /**
   * PlayQ.load receives the converted URI, so a file queue is loaded by its content URI.
   */
  public PlayQ getPlayQ(int position) {
    return PlayQ.load(getPlayQUri(position));
  }

  public String getPlayQName(int position) {
    MatrixCursor item = (MatrixCursor)mModel.getAdapter().getItem(position);
    // Treats each adapter item as a MatrixCursor row and reads the title column as the queue name.
    return item.getString(PlayQIndexModel.INDEX_TITLE);
  }

  public Uri getPlayQUri(int position) {
    MatrixCursor item = (MatrixCursor)mModel.getAdapter().getItem(position);
    String uriString = item.getString(PlayQIndexModel.INDEX_URI);

    SLog.d("uri=" + uriString);
    SLog.d(uriString.startsWith("generated"));
    // Media-store playlist URIs and generated queues pass through unchanged. Any other string is
    // read as a file URI: its path becomes a File, and FileProvider maps it to a content URI under
    // the package name plus .provider. A provider must be declared with that authority for the
    // mapping to work.
    if(uriString.startsWith("content://media/external/audio/playlists/") ||
            uriString.startsWith("generated"))
      return Uri.parse(uriString);
    else {
      // Convert file uri to content uri
      File file = new File(Uri.parse(uriString).getPath());
      return FileProvider.getUriForFile(
              getContext(),
              getContext().getApplicationContext().getPackageName() + ".provider",
              file);
    }
  }

  @Override
  protected int getIndexColumnIndex() {
    return PlayQIndexModel.INDEX_URI;
  }

  public void openPlayQ(int position) {
    Uri q = getPlayQUri(position);
    // Recorded before the screen launches so that onLoadFinished reselects this row on return.
    Resumer.setLastPlayQBrowsed(q);

    Bundle args = new Bundle();
    // PlayQMediaFragment receives the queue as a string under qUri.
    args.putString("qUri", q.toString());
    SingleFragmentActivity.launch(PlayQMediaFragment.class, args);
  }

  public void resumePlayQ(int position) {
    Uri q = getPlayQUri(position);
    // Starts playback through the queue's resumePlay without opening a screen, then records the
    // queue as last browsed.
    PlayQ.load(q).resumePlay();
    Resumer.setLastPlayQBrowsed(q);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_playq, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.mi_new_playq:
          Intent i = new Intent();
          i.setClass(getActivity(), CreatePlayQActivity.class);
          // onActivityResult reloads the list when this screen returns.
          startActivityForResult(i, NEW_PLAYQ);
          return true;
      case R.id.mi_refresh:
          refresh();
          // falls through to the default handling
      default:
          return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Does not call the base method, so the base menu and its picker entries do not appear here.
    mSelectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

    // from URI to PlayQ
    PlayQ q = PlayQ.load(getPlayQUri(mSelectedPosition));
    // A queue that cannot be loaded leaves the menu empty.
    if (q == null)
      return;
    // The queue adds its own items; onContextItemSelected handles them by id.
    q.setupContextMenu(menu, v, menuInfo, mSelectedPosition);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
    case CMENU_DELETE:
      AlertDialog.Builder message = new AlertDialog.Builder(getActivity());
      message.setMessage(R.string.confirm_delete);
      message.setTitle(R.string.delete);
      // The position is read when Yes is pressed, from the field last set by onCreateContextMenu.
      message.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // from URI to PlayQ, then delete it.
          PlayQ.load(getPlayQUri(mSelectedPosition)).delete();
          Utils.showToast(getActivity(), getString(R.string.playlist_deleted));
          refresh();
        }
      });
      message.setNegativeButton(R.string.no, null);
      message.show();

      return true;

    case CMENU_CHANGE_ATTRIBUTE:
      intent = new Intent(getActivity(), ChangePlayQAttributeActivity.class);
      intent.setData(getPlayQUri(mSelectedPosition));
      // Using the same constant as the request code makes onActivityResult reload the list when
      // the attribute screen returns, whatever its result.
      startActivityForResult(intent, CMENU_CHANGE_ATTRIBUTE);
      return true;
    case CMENU_PLAYQ_PICKER:
      // Starts a picker session for this queue. While it runs, the base class context menu offers
      // add and remove entries for that queue.
      PlayQPicker.startPicking(getActivity(), getPlayQUri(mSelectedPosition), getActivity());
      return true;
    case CMENU_OPEN:
      openPlayQ(mSelectedPosition);
      return true;
    case CMENU_RESUME:
      resumePlayQ(mSelectedPosition);
      return true;
    case CMENU_EXPORT:
      // A music queue becomes an Android playlist; the queue file goes.
      PlayQ.load(getPlayQUri(mSelectedPosition)).convertTo(PlayQ.Type.AndroidCommon).save();
      Utils.showToast(getActivity(), R.string.exported_to_playlist);
      // Reloads so the list shows the converted queue.
      refresh();
      return true;
    case CMENU_SHARE:
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/xml");
      // The stream is the content URI from getPlayQUri, and the read grant lets the chosen app
      // open it.
      intent.putExtra(Intent.EXTRA_STREAM, getPlayQUri(mSelectedPosition));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(intent, getString(R.string.share)));
      return true;
    case CMENU_EDIT:
      // Goes to whichever activity handles ACTION_EDIT for this custom MIME type.
      intent = new Intent(Intent.ACTION_EDIT);
      intent.setDataAndType(getPlayQUri(mSelectedPosition), "org.taltalix.romulus.meridian/playq");
      startActivity(intent);
      return true;
    default:
      // Any other id records the row text and then goes to the base handler.
      markLastUsedIndex(getTextOn(mSelectedPosition));
      return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Both codes only reload the list; the result code is not checked.
    switch (requestCode) {
    case CMENU_CHANGE_ATTRIBUTE:
    case NEW_PLAYQ:
        refresh();
        break;
    }
    // Always passes the result on, and the base acts only on its own request code 0.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected PlayItem getPlayItemAt(int position) {
    // Rows here are whole queues rather than single play items.
    return null;
  }
}
