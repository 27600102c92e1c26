/*
 * Narrows the album list to tracks whose column key equals fetch, by feeding both values to
 * AlbumIndexModel's track query, and puts an "All songs" pseudo row at the head of the list.
 */
package org.taltalix.romulus.meridian.fragment.index.model;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;

public class FetchAlbumIndexModel extends AlbumIndexModel {

	public class FetchAllSongsInfo extends AlbumInfo {
		FetchAllSongsInfo(Cursor c) {
			super(c);
		}
	}

	protected String key;
	protected String fetch;

	public FetchAlbumIndexModel (String key, String fetch) {
		this.key = key;
		this.fetch = fetch;
	}

	@Override
	protected ArrayList<AlbumInfo> createInitialInfoList () {
		ArrayList<AlbumInfo> initial = super.createInitialInfoList();
		initial.add(generateFetchAllSongsInfo());
		return initial;
	}

	@Override
	protected String getExtraQueryKey() {
		return key;
	}

	@Override
	protected String getExtraQueryValue() {
		return fetch;
	}

	/**
	 * Builds a one-row cursor with album id -1, so the album adapter shows a song icon and no
	 * artist for it. moveToFirst is needed because AlbumInfo reads the current row.
	 */
	protected FetchAllSongsInfo generateFetchAllSongsInfo () {
		MatrixCursor mc = new MatrixCursor(new String[] {
				ALBUM_ID,
				ALBUM_NAME,
				ALBUM_ARTIST});
		mc.addRow(new Object[] {
				-1,
				ApplicationInstance.getContext().getString(R.string.all_songs),
				""});
		mc.moveToFirst();
		return new FetchAllSongsInfo(mc);
	}

}
