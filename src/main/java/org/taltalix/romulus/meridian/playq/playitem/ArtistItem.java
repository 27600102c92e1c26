/*
 * Play item for an artist, stored by name, that expands to that artist's music files as URIs.
 * getUriList resolves the name to the first matching artist ID. It then lists music rows with that
 * ARTIST_ID, ordered by a user preference. toString and the XML id attribute record only the name.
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

public class ArtistItem extends PlayItem {
	private Context ctx = null;
	private String mName = null;
	
	public ArtistItem (Context ctx, String name) {
		super();
		this.ctx = ctx;
		mName = name;
		mType = ItemType.Artist;
	}

	@Override
	public ArrayList<Uri> getUriList() {
		ArrayList<Uri> aList = new ArrayList<Uri>();
		// Only the first artist row is used. A null cursor or no match returns an empty list.
		Cursor c = ctx.getContentResolver().query(
				MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				new String[] { BaseColumns._ID },
				MediaStore.Audio.Artists.ARTIST + "=?",
				new String[] { mName },
				null);
		if ((c == null))
			return aList;
		if (c.moveToFirst()) {
			long artistID = c.getLong(c.getColumnIndex(
					BaseColumns._ID));
			c.close();
			
			SharedPreferences sharedPreferences =
					PreferenceManager.getDefaultSharedPreferences(ctx);
			// A value of "3" orders by album then track. Any other value, including "0" when the
			// key is unset, orders by title. ASC binds only to the last column, which gives
			// "album, track ASC"; album falls back to SQL's default ascending order.
			String orderBy = sharedPreferences.getString(
					"pref_order_by_key", "0").equals("3")
							? AudioColumns.ALBUM + ", "
								+ AudioColumns.TRACK
							: AudioColumns.TITLE;
			// qParam.args are the only selection args passed, so the artist ID goes through them
			// to fill the ARTIST_ID placeholder.
			Utils.QueryParam qParam = Utils.getMediaFolderParam(
        			new String[]{ String.valueOf(artistID) });
			
			c = ctx.getContentResolver().query(
	        		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
	        		new String [] { MediaStore.Audio.Media.DATA },
	        		MediaStore.Audio.Media.IS_MUSIC + "=1 AND "
	        		+ MediaStore.Audio.AudioColumns.ARTIST_ID + "=?"
	        		+ qParam.clause,
	        		qParam.args,
	        		orderBy + " ASC");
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
