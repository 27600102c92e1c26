/*
 * Builds a generated music queue from the external media store: every music row added in the last
 * 14 days that passes the media-folder filter, newest first. All the work happens in the
 * constructor, which computes a cutoff, runs one query and wraps each returned file path as a
 * LocalAudioItem. Renaming, saving, conversion and the context menu do nothing, so the contents
 * stay as built at construction.
 */
package org.taltalix.romulus.meridian.playq;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.playq.playitem.LocalAudioItem;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

public class RecentlyAddedMusicPlayQ extends MusicPlayQ
	implements GeneratedQEntity.HasGeneratedQEntity {
	public static final String SCHEME_SPECIFIC = "recently_added_music";
	
	public RecentlyAddedMusicPlayQ () {
		super(Uri.fromParts("generated", SCHEME_SPECIFIC, null), null,
        	  	Utils.getMediaSortOrder(), 1, null, null,
        	  	0, new GeneratedQEntity());
		
		// The superclass was given a null list, so the list is created here before any row is
		// appended.
		mItemList = new ArrayList<PlayItem>();
		
		// The cutoff is in epoch seconds, the unit of DATE_ADDED; 14 days are 1,209,600 seconds
		// taken off the current time.
		long twoWeeksAgo = Calendar.getInstance().getTimeInMillis() / 1000
						   - 14 * 24 * 60 * 60;
		
	    // The cutoff goes through getMediaFolderParam because the query takes its selection args
	    // only from qParam.args, which must fill the DATE_ADDED placeholder.
	    Utils.QueryParam qParam = Utils.getMediaFolderParam(
	            new String[]{ String.valueOf(twoWeeksAgo) });//天數轉換成秒數
		
		Cursor c = ApplicationInstance.getContext().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{ MediaStore.Audio.AudioColumns.DATA },
				MediaStore.Audio.AudioColumns.IS_MUSIC + "=1"
				+ " AND " + MediaStore.Audio.AudioColumns.DATE_ADDED + ">?"
				+ qParam.clause,
				qParam.args,
				MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC");
		
		// A null cursor leaves the queue empty. Column 0 is DATA, the only projected column.
		if (c != null) {
			while (c.moveToNext())
				mItemList.add(new LocalAudioItem(
						Utils.pathToUri(c.getString(0))));
			c.close();
		}
	}

	@Override
	public String getName() {
		return String.format("%s (%s)",
					ApplicationInstance.getContext()
										.getString(R.string.recently_added),
				    ApplicationInstance.getContext()
				    					.getString(R.string.music));
	}

	@Override
	public void setupContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo, int index) {}

	@Override
	public PlayQ convertTo(Type type) {
		// always fail
		return this;
	}

	@Override
	public boolean save() {
		// always succeed // fake succeed
		return true;
	}

	@Override
	public void setName(String name) {
		// do nothing
	}

}
