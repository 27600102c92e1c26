/*
 * Lists albums from an index model, opens an album's tracks when a row is tapped, and supplies
 * album play items and queue additions by album name. With the full purchase, the context menu
 * adds three album-art actions: search online, remove the customized art, or pick an image from
 * the gallery. Each action takes its album from mSelectedPosition, so the album is looked up again
 * when a result comes back. Every art change ends by restarting the loader with the class hash as
 * its id, so the list reloads with the new art.
 */
package org.taltalix.romulus.meridian.fragment.index;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.taltalix.romulus.internet.SearchAlbumArtActivity;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.core.ArtWorkManager;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.index.model.AlbumIndexModel;
import org.taltalix.romulus.meridian.fragment.index.model.IndexModel;
import org.taltalix.romulus.meridian.fragment.medialist.AlbumMediaListFragment;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.playitem.AlbumItem;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class AlbumListFragment extends IndexFragment<AlbumIndexModel.AlbumInfo> {

	/**
	 * Request codes that tell onActivityResult which started activity a result belongs to.
	 */
	private static final int SEARCH_ART = 1;
	private static final int PICK_ART = 2;

    @Override
    protected IndexModel createModel() {
        // The title is set here, as the model is created, and not in onActivityCreated as in the
        // sibling lists.
        getActivity().setTitle(R.string.album);
        return new AlbumIndexModel();
    }

    @Override
    protected int getIndexColumnIndex() {
    	return AlbumIndexModel.INDEX_ALBUM_NAME;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	IndexModel.IndexCursor cursor = (IndexModel.IndexCursor) mModel.getAdapter().getItem(position);

    	// The name is read by column name here, but by the fixed INDEX_ALBUM_NAME in getFetchAt,
    	// so both must refer to the same column.
    	String albumName = cursor.getString(cursor.getColumnIndex("album_name"));
    	Bundle b = new Bundle();
    	// The album name is the only argument, stored under the MediaStore album key.
    	b.putString(MediaStore.Audio.Albums.ALBUM, albumName);
    	SingleFragmentActivity.launch(AlbumMediaListFragment.class, b);

        markLastUsedIndex(albumName);
    }

	@Override
	protected void addToPlayQ(PlayQ playQ, int position) {
		// The album is queued by name before the base class does its own queue work.
		playQ.addAlbum(getFetchAt(position));
		super.addToPlayQ(playQ, position);
	}

	@Override
	protected PlayItem getPlayItemAt(int position) {
		return new AlbumItem(getActivity(), getFetchAt(position));
	}

	/**
	 * The row is re-positioned explicitly before reading, so the name comes from this position
	 * even if the shared cursor was moved elsewhere.
	 */
	private String getFetchAt(int position) {
		IndexModel.IndexCursor cursor = (IndexModel.IndexCursor) mModel.getAdapter().getItem(position);
		cursor.moveToPosition(position);
		return cursor.getString(AlbumIndexModel.INDEX_ALBUM_NAME);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Without the full purchase, only the base class's menu items are shown.
		if (PurchaseManager.isFullPurchased()) {
	    	MenuInflater inflater = getActivity().getMenuInflater();
	    	inflater.inflate(R.menu.cmenu_albumlist, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The selected album is marked for every menu item, including the ones passed on to the
		// base class.
		markLastUsedIndex(getFetchAt(mSelectedPosition));

		int itemId = item.getItemId();
		if (itemId == R.id.mi_search_album_art) {
			searchAlbumArt();
			return true;
		} else if (itemId == R.id.mi_remove_album_art) {
			removeCustomizedAlbumArt();
			return true;
		} else if (itemId == R.id.mi_pick_album_art) {
			// The gallery result comes back to onActivityResult under PICK_ART.
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, PICK_ART);
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	private void searchAlbumArt() {
		String album = getFetchAt(mSelectedPosition);

		// Only the first matching track is used. Column 0 gives its file path, and column 2 gives
		// the artist for the search request.
		String[] cols = new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.ARTIST };
		String sel = MediaStore.Audio.Media.ALBUM + "=?";
		String[] selArgs = new String[] { album };
    	Cursor cursor = getActivity().getContentResolver().query(
    			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, sel, selArgs, null);
    	// If there is no cursor or the album has no tracks, nothing is launched and no message is
    	// shown.
    	if (cursor == null)
    		return;
    	else if (!cursor.moveToFirst()) {
    		cursor.close();
    		return;
    	}

		// The folder of the first track is passed on as parent_path.
		String parentPath = new File(cursor.getString(0)).getParent();
    	Uri requestUri = SearchAlbumArtActivity.getRequestUri(album, cursor.getString(2));
    	cursor.close();

		Intent intent = new Intent(getActivity(), SearchAlbumArtActivity.class);
		intent.setData(requestUri);
		intent.putExtra("album_name", album);
		intent.putExtra("parent_path", parentPath);

		// When the result returns under SEARCH_ART, onActivityResult only reloads the list.
		startActivityForResult(intent, SEARCH_ART);
	}

	private void removeCustomizedAlbumArt() {
		String albumName = getFetchAt(mSelectedPosition);
		// The stored custom art is deleted, then ArtWorkManager.postWork runs for the same album
		// before the toast and reload.
		ArtWorkManager.deleteCustomizedArtwork(getActivity().getContentResolver(), albumName);
		ArtWorkManager.postWork(getActivity(), getActivity().getContentResolver(), albumName);
		Utils.showToast(getActivity(), R.string.art_removed);
		// This uses the same loader id as onActivityResult, so the list reloads without the
		// removed art.
		getLoaderManager().restartLoader(getClass().hashCode(), null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Art is saved only for a successful pick. A cancelled pick still reaches the reload
		// below.
		if (requestCode == PICK_ART && resultCode == Activity.RESULT_OK) {
			ContentResolver resolver = getActivity().getContentResolver();
			// mSelectedPosition still holds the row chosen when the menu was opened.
			String albumName = getFetchAt(mSelectedPosition);
			String[] cols = new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.ARTIST };
			String sel = MediaStore.Audio.Media.ALBUM + "=?";
			String[] selArgs = new String[] { albumName };
	    	Cursor cursor = resolver.query(
	    			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, sel, selArgs, null);
	    	if (cursor == null)
	    		return;
	    	else if (!cursor.moveToFirst()) {
	    		cursor.close();
	    		return;
	    	}

			// The folder of the album's first track becomes the save location given to saveArt.
			String parentPath = new File(cursor.getString(0)).getParent();
			cursor.close();

			// The picked image's content URI is queried for its DATA column to get a file path
			// that can be decoded.
			Uri uri = data.getData();
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor imagCursor = resolver.query(uri, projection, null, null, null);
	    	if (imagCursor == null)
	    		return;
	    	else if (!imagCursor.moveToFirst()) {
	    		imagCursor.close();
	    		return;
	    	}
			String imgPath = imagCursor.getString(imagCursor.getColumnIndex(projection[0]));
			imagCursor.close();

			try {
				// decodeFile returns null when the file cannot be decoded, and the recycle check
				// below allows for that.
				Bitmap bm = BitmapFactory.decodeFile(imgPath);
				// The old custom art is removed only after decoding succeeds. An OutOfMemoryError
				// while decoding leaves it in place.
				ArtWorkManager.deleteCustomizedArtwork(getActivity().getContentResolver(), albumName);
				ArtWorkManager.saveArt(getActivity(), resolver, bm, albumName, parentPath);
				/* Before ICS, Bitmap resource needs to be recycled immediately. */
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && bm != null)
					bm.recycle();
			} catch (OutOfMemoryError e) {
				// A too-large image is reported with a toast instead of ending the app.
				Utils.showToast(getActivity(), R.string.image_too_big);
			}

		}

		// Both art requests reload the list whatever the result code, so changes made by the
		// search activity also appear.
		if (requestCode == SEARCH_ART || requestCode == PICK_ART)
			getLoaderManager().restartLoader(getClass().hashCode(), null, this);

		super.onActivityResult(requestCode, resultCode, data);
	}

}
