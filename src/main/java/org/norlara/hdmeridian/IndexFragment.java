/*
 * A list fragment that shows a MeridianIndex built from its arguments. It passes list clicks and
 * menu choices to that index or starts other activities. init builds the index from the
 * "index_type" and "extra" arguments, runs it, binds its adapter and scrolls to the last used row.
 * onResume rebuilds the index when the static reload flag is set, when no index exists, or when
 * PlayQPicker's picking state has changed since the last rebuild. Context menu actions depend on
 * mSelectedPosition, which is recorded when the menu is created. The fragment also acts as the
 * index's callback for title, finish and result.
 */
package org.norlara.hdmeridian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

import org.taltalix.romulus.internet.SearchAlbumArtActivity;
import org.taltalix.romulus.meridian.CreatePlayQActivity;
import org.taltalix.romulus.meridian.MainActivity;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.SettingsActivity;
import org.taltalix.romulus.meridian.core.AdManager;
import org.taltalix.romulus.meridian.core.ArtWorkManager;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.core.index.MeridianIndex;
import org.taltalix.romulus.meridian.core.index.MusicIndex;
import org.taltalix.romulus.meridian.core.index.PlayQIndex;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.PlayQPicker;

public class IndexFragment extends ListFragment implements MeridianIndex.IIndexCallback, MeridianFragment {
	/**
	 * Read in each onResume; while true, every resume of any instance rebuilds its index.
	 */
	public static boolean sFlagReload = false;
	public static boolean sTrackEnabled = true;
	/**
	 * Request codes for startActivityForResult; onActivityResult acts on NEW_PLAYQ and PICK_ART,
	 * and an EDIT_PLAYQ result matches no case there.
	 */
	private static final int NEW_PLAYQ = 4097;
	private static final int EDIT_PLAYQ = 4098;
	private static final int PICK_ART = 4099;

	/**
	 * Adapter position of the row whose context menu was last opened; set in onCreateContextMenu
	 * and read later by the context actions and by onActivityResult.
	 */
	private int mSelectedPosition;
	private MeridianIndex mIndex;

	/**
	 * PlayQPicker.isPicking() as it was at the last rebuild in onResume, kept so a change can be
	 * detected.
	 */
	private boolean mPickingPlayQ;

	/**
	 * True while the adapter is bound; onPause clears it so the next onResume binds the adapter
	 * again.
	 */
	private boolean isRendered = false;

	/**
	 * The whole arguments bundle is later handed to MeridianIndex.createIndex, so the keys here
	 * must match what that factory reads.
	 */
	public static IndexFragment newInstance(int type, String extra) {
		IndexFragment ret = new IndexFragment();
		Bundle args = new Bundle();
		args.putInt("index_type", type);
		args.putString("extra", extra);
		ret.setArguments(args);
		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.index, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		AdManager.exec(getActivity(), R.id.adView);
	}

	@Override
	public void onResume() {
		super.onResume();

		// True when the picker state differs from the stored one, for example when picking started
		// while this fragment was paused; the new state is recorded and the index is rebuilt.
		if (PlayQPicker.isPicking() && !mPickingPlayQ || !PlayQPicker.isPicking() && mPickingPlayQ) {
			mPickingPlayQ = PlayQPicker.isPicking();
			init();
		} else {
			if (sFlagReload || mIndex == null)
				init();

			// The adapter is rebound only after a pause, but the list is scrolled back to the last
			// used row on every resume.
			if (!isRendered)
				setListAdapter(mIndex.getAdapter());
			isRendered = true;

			mIndex.seekToLastUsed(this.getListView());
		}
	}

	@Override
	public void onPause() {
		isRendered = false;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Detaches the index's adapter from the list before the fragment is destroyed.
		setListAdapter(null);

		super.onDestroy();
	}

	/**
	 * The index runs exec before its adapter is read, and the scroll happens only after the
	 * adapter is set on the list view; registering the list makes a long press call
	 * onCreateContextMenu.
	 */
	private void init() {
		mIndex = MeridianIndex.createIndex(getActivity(), this, getArguments());
		mIndex.exec();
		setListAdapter(mIndex.getAdapter());
		mIndex.seekToLastUsed(this.getListView());

		// Lets typed text filter the list rows.
		this.getListView().setTextFilterEnabled(true);

		isRendered = true;

		registerForContextMenu(getListView());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mIndex.onListItemClick(position);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While the index is creating a shortcut, no options are added to the menu.
		if (!mIndex.isCreatingShortcut()) {
			super.onCreateOptionsMenu(menu, inflater);
			mIndex.createOptionsMenu(menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Ids are matched by number; any id not handled here returns false.
		switch (item.getItemId()) {
		case 91: // refresh
			init();
			return true;
		case 92: { // settings
			Intent intent = new Intent();
			intent.setClass(getActivity(), SettingsActivity.class);
			startActivity(intent);
		}

			return true;
		case 93: { // main screen
			Intent i = new Intent(getActivity(), MainActivity.class);
			startActivity(i);
		}

			return true;
		case 95: { // new play queue
			Intent intent = new Intent();
			intent.setClass(getActivity(), CreatePlayQActivity.class);
			startActivityForResult(intent, NEW_PLAYQ);
		}

			return true;
		case 96: // open media cleaner, or its store page if not installed
			try {
				// getApplicationInfo throws NameNotFoundException when the package is absent, and
				// that sends control to the store link in the catch block.
				getActivity().getPackageManager().getApplicationInfo("org.norlara.mediacleaner", 0);

				Intent intent = new Intent();
				intent.setComponent(new ComponentName("org.norlara.mediacleaner",
						"org.norlara.mediacleaner.MainActivity"));
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=org.norlara.mediacleaner"));
				startActivity(intent);
			}

			return true;
		}

		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
		if (!mIndex.isCreatingShortcut()) {
			// The menu is registered on the list view, so the info is an AdapterContextMenuInfo;
			// its position is stored for the action chosen later.
			mSelectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfoIn).position;
			mIndex.onCreateContextMenu(menu, view, menuInfoIn, mSelectedPosition);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Several cases cast mIndex to the index type their action needs (IPlaylistIndex,
		// PlayQIndex or MusicIndex).
		switch (item.getItemId()) {
		case 0: // delete playlist
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setMessage(R.string.confirm_delete);
			b.setTitle(R.string.delete);
			b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					((MeridianIndex.IPlaylistIndex) mIndex).delete(mSelectedPosition);
					Utils.showToast(getActivity(),
							getString(R.string.playlist_deleted));
					// Rebuilds the index so the deleted playlist leaves the list.
					init();
				}
			});
			b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			});
			b.show();
			return true;
		case 1: // edit playlist
			((MeridianIndex.IPlaylistIndex) mIndex).edit(mSelectedPosition);
			return true;
		case 2: { // edit play queue
			Intent intent = new Intent(getActivity(), CreatePlayQActivity.class);
			intent.putExtra("edit", true);
			intent.putExtra("name", ((PlayQIndex) mIndex).getPlayQName(mSelectedPosition));
			startActivityForResult(intent, EDIT_PLAYQ);
		}
			return true;
		case 4: { // start picking items for a play queue
			String queuename = ((PlayQIndex) mIndex)
					.getPlayQName(mSelectedPosition);
			Activity parent = getActivity();
			String title = PlayQPicker.startPicking(getActivity(), queuename,
					parent);

			// Shows the title returned by startPicking, on the host activity when one is attached.
			if (parent == null)
				setTitle(title);
			else
				parent.setTitle(title);

			return true;
		}
		case 5: { // remove from the play queue being picked
			PlayQ q = PlayQPicker.getPlayQ();
			// indexOf finds where this row's text sits in the queue being picked, and that item is
			// removed; invalidateViews redraws the rows so the change shows.
			q.removeItem(PlayQPicker.indexOf(mIndex.getTextOn(mSelectedPosition), mIndex));
			getListView().invalidateViews();

			return true;
		}
		case 6: { // add to the play queue being picked
			// Does nothing unless a queue is being picked.
			if (PlayQPicker.isPicking()) {
				mIndex.addToPlayQ(PlayQPicker.getPlayQ(), mSelectedPosition,
						false);
				getListView().invalidateViews();
			}

			return true;
		}
		case 8: {
			((PlayQIndex) mIndex).exportToPlaylist(mSelectedPosition);
			return true;
		}
		case 9:
			searchAlbumArt(false);
			return true;
		case 10:
			searchAlbumArt(true);
			return true;
		case 11:
			removeCustomizedAlbumArt();
			return true;
		case 12:
			pickAlbumArt();
			return true;
		case 13: {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			// The preference defaults to false and selects whether the queue is opened or resumed.
			boolean playqClickResume = sp.getBoolean("pref_playq_click_resume",
					false);
			if (playqClickResume)
				((PlayQIndex) mIndex).openPlayQ(mSelectedPosition);
			else
				((PlayQIndex) mIndex).resumePlayQ(mSelectedPosition);

			return true;
		}
		case 701: {
			Intent intent = new Intent();
			intent.setClass(getActivity(), CreatePlayQActivity.class);
			startActivityForResult(intent, NEW_PLAYQ);
			return true;
		}
		case 702: { // add to the play queue named by the menu item
			// The target queue is loaded by the menu item's title, so the title must be the exact
			// queue name.
			PlayQ queue = PlayQ.Loader.loadForName(getActivity(), item
					.getTitle().toString());
			mIndex.addToPlayQ(queue, mSelectedPosition, true);
			return true;
		}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// NEW_PLAYQ builds a queue from the returned "name", "mode", "order", "order_scope" and
		// "image" extras, saves it, then adds the row at mSelectedPosition to it.
		switch (requestCode) {
		case NEW_PLAYQ:
			if (resultCode == Activity.RESULT_OK) {
				PlayQ queue = PlayQ.Loader.loadForName(getActivity(), intent
						.getExtras().getString("name"));
				queue.setMode(intent.getExtras().getInt("mode"));
				queue.setOrder(intent.getExtras().getInt("order"));
				queue.setOrderScope(intent.getExtras().getInt("order_scope"));
				queue.setImagePath(intent.getStringExtra("image"));
				queue.save();
				mIndex.addToPlayQ(queue, mSelectedPosition, true);
			}

			break;
		case PICK_ART:
			if (resultCode == Activity.RESULT_OK) {
				// Queries the tracks of the selected album; the folder of the first track's file
				// is where the picked art is saved.
				String albumName = ((MusicIndex) mIndex)
						.getFetch(mSelectedPosition);
				Cursor c = getActivity().managedQuery(
						android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { "_data", "composer", "artist" },
						"album=?", new String[] { albumName }, null);

				if (c == null)
					;
				else if (!c.moveToFirst())
					c.close();
				else {
					String path = c.getString(0);
					String parentPath = new File(path).getParent();

					Uri selectedImage = intent.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// Resolves the picked image's Uri to a file path through its DATA column.
					Cursor cursor = getActivity().getContentResolver().query(
							selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String imagePath = cursor.getString(columnIndex);
					cursor.close();

					try {
						// Old customized art is deleted only after the image decodes, so an image
						// that can't be decoded or runs out of memory leaves it in place.
						Bitmap picked = BitmapFactory.decodeFile(imagePath);
						if (picked != null) {
							ArtWorkManager.deleteCustomizedArtwork(getActivity()
									.getContentResolver(), albumName);
							ArtWorkManager.saveArt(getActivity(), getActivity()
									.getContentResolver(), picked, albumName,
									parentPath);
							picked.recycle();
						}
					} catch (OutOfMemoryError e) {
						Utils.showToast(getActivity(), R.string.image_too_big);
					}
				}
			}
		}
	}

	/**
	 * Takes the first track of the selected album. byComposer chooses the composer column (1) over
	 * the artist column (2) for the search request. A null composer shows a toast and starts no
	 * search.
	 */
	private void searchAlbumArt(boolean byComposer) {
		String albumName = ((MusicIndex) mIndex).getFetch(mSelectedPosition);
		Cursor c = getActivity().managedQuery(
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_data", "composer", "artist" }, "album=?",
				new String[] { albumName }, null);

		// A null result does nothing, and an empty cursor is closed with no further action.
		if (c == null)
			;
		else if (!c.moveToFirst())
			c.close();
		else {
			String path = c.getString(0);
			String parentPath = new File(path).getParent();

			Uri uri;
			if (byComposer) {
				String composerName = c.getString(1);
				if (composerName == null) {
					Utils.showToast(getActivity(), R.string.no_composer);
					return;
				}
				uri = SearchAlbumArtActivity
						.getRequestUri(albumName, composerName);
			} else {
				String artistName = c.getString(2);
				uri = SearchAlbumArtActivity.getRequestUri(albumName,
						artistName);
			}

			c.close();

			// Passes the search request Uri, the album name and the album's folder path to
			// SearchAlbumArtActivity.
			Intent intent = new Intent(getActivity(),
					SearchAlbumArtActivity.class);
			intent.setData(uri);
			intent.putExtra(SearchAlbumArtActivity.EXTRA_ALBUM_NAME, albumName);
			intent.putExtra(SearchAlbumArtActivity.EXTRA_PARENT_PATH, parentPath);
			startActivity(intent);
		}
	}

	private void pickAlbumArt() {
		// Picks from the user's images; the result arrives as PICK_ART.
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, PICK_ART);
	}

	private void removeCustomizedAlbumArt() {
		// Deletes the album's customized art, calls ArtWorkManager.postWork for the album, then
		// rebuilds the list so the change shows.
		String albumName = ((MusicIndex) mIndex).getFetch(mSelectedPosition);
		ArtWorkManager.deleteCustomizedArtwork(getActivity()
				.getContentResolver(), albumName);
		ArtWorkManager.postWork(getActivity(), getActivity()
				.getContentResolver(), albumName);
		Utils.showToast(getActivity(), R.string.art_removed);
		init();
	}

	/** implementations for IIndexCallback */

	@Override
	public void setTitle(CharSequence title) {
		// Each IIndexCallback method forwards to the host activity.
		getActivity().setTitle(title);
	}

	@Override
	public void finish() {
		getActivity().finish();
	}

	@Override
	public void setResult(int resultCode, Intent intent) {
		getActivity().setResult(resultCode, intent);
	}

	/** implementations for MeridianFragment */

	@Override
	public int getType() {
		// Delegates to the index, so init must have run first.
		return mIndex.getType();
	}
}
