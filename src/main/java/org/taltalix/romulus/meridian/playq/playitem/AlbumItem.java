/*
 * Play item for an album, stored by name, that expands to the album's music files. getUriList
 * looks up the name in the albums table and takes the first match's ID. It then lists music rows
 * with that album ID in track order, as file URIs. The name alone is what toString and the XML id
 * attribute record.
 */
package org.taltalix.romulus.meridian.playq.playitem;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;

import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.core.Utils;
import org.xmlpull.v1.XmlSerializer;

public class AlbumItem extends PlayItem {

	private Context ctx = null;
	private String mName = null;
	
	public AlbumItem (Context ctx, String name) {
		super();
		this.ctx = ctx;
		mName = name;
		mType = ItemType.Album;
	}

	@Override
	public ArrayList<Uri> getUriList() {
		ArrayList<Uri> aList = new ArrayList<Uri>();
		// If several albums share the name, only the first row's ID is used. A null cursor or no
		// match gives an empty list.
		Cursor c = ctx.getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { BaseColumns._ID },
				MediaStore.Audio.Albums.ALBUM + "=?",
				new String[] { mName },
				null);
		if ((c == null))
			return aList;
		if (c.moveToFirst()) {		
			long albumID = c.getLong(c.getColumnIndex(
					BaseColumns._ID));
			c.close();
			
			// qParam.args are the only selection args passed, so the album ID goes through them to
			// bind the ALBUM_ID placeholder.
			Utils.QueryParam qParam = Utils.getMediaFolderParam(
    	            new String[]{ String.valueOf(albumID) });
			
			c = ctx.getContentResolver().query(
	        		Media.EXTERNAL_CONTENT_URI,
	        		new String [] { Media.DATA },
	        		Media.IS_MUSIC + "=1 AND "
	        		+ Media.ALBUM_ID + "=?" + qParam.clause,
	        		qParam.args,
	        		AudioColumns.TRACK + " ASC");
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
		// Yields the enum name, SEPERATOR, then the album name.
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
