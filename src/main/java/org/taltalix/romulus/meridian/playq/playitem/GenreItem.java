/*
 * Play item for a genre, stored by name, that expands to the genre's music files as URIs.
 * getUriList resolves the name to the first matching genre ID. It then reads that genre's members
 * list, filtered to music and the media folders, and orders them by a user preference. toString
 * and the XML id attribute record only the name.
 */
package org.taltalix.romulus.meridian.playq.playitem;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.core.Utils;
import org.xmlpull.v1.XmlSerializer;

public class GenreItem extends PlayItem {
	private Context ctx = null;
	private String mName = null;
	
	public GenreItem (Context ctx, String name) {
		super();
		this.ctx = ctx;
		mName = name;
		mType = ItemType.Genre;
	}

	@Override
	public ArrayList<Uri> getUriList() {
		ArrayList<Uri> aList = new ArrayList<Uri>();
		// Only the first genre row with this name is used. A null cursor or no match gives an
		// empty list.
		Cursor c = ctx.getContentResolver().query(
				MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
				new String[] { BaseColumns._ID },
				MediaStore.Audio.Genres.NAME + "=?",
				new String[] { mName },
				null);
		if ((c == null))
			return aList;
		if (c.moveToFirst()) {
			long genreID = c.getLong(c.getColumnIndex(
					BaseColumns._ID));
			c.close();
			
			SharedPreferences sharedPreferences =
					PreferenceManager.getDefaultSharedPreferences(ctx);
			// "3" orders by album then track, with ASC applying to track. Any other value, or "0"
			// when unset, orders by title.
			String orderBy = sharedPreferences.getString(
					"pref_order_by_key", "0").equals("3")
							? AudioColumns.ALBUM + ", "
								+ AudioColumns.TRACK
							: AudioColumns.TITLE;
			// No argument is passed because the members query has no placeholder of its own.
			// qParam.args serve only qParam.clause.
			Utils.QueryParam qParam = Utils.getMediaFolderParam();
			c = ctx.getContentResolver().query(
	        		MediaStore.Audio.Genres.Members.getContentUri("external", genreID),
	        		new String [] { MediaStore.Audio.Media.DATA },
	        		MediaStore.Audio.Media.IS_MUSIC + "=1"
	        		+ qParam.clause,
	        		qParam.args,
	        		orderBy + " ASC");
			// A null members cursor returns the still-empty list.
			if (c == null)
				return aList;
			while (c.moveToNext())
				aList.add(Utils.pathToUri(c.getString(0)));
			c.close();
		} else
			c.close();
		return aList;
	}

	@Override
	public String toString() {
		String str = "";
		str += mType.name();
		str += SEPERATOR;
		str += mName;
		return str;
	}

	@Override
	public String getTitle() {
		return mName;
	}

	@Override
	public void writeXMLAttribute(XmlSerializer serializer)
			throws IOException {
		serializer.attribute(null, "id", mName);
	}
}
