/*
 * Play item for a composer name. It expands to every media row whose COMPOSER equals that name, as
 * file URIs ordered by album and then track. Unlike the album, artist and genre items, it queries
 * the media table directly, with no ID lookup and no IS_MUSIC filter.
 */
package org.taltalix.romulus.meridian.playq.playitem;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.core.Utils;
import org.xmlpull.v1.XmlSerializer;

public class ComposerItem extends PlayItem {
	private Context ctx = null;
	private String mName = null;
	
	public ComposerItem (Context ctx, String name) {
		super();
		this.ctx = ctx;
		mName = name;
		mType = ItemType.Composer;
	}
	
	@Override
	public ArrayList<Uri> getUriList() {
		ArrayList<Uri> aList = new ArrayList<Uri>();
		// The name is passed to getMediaFolderParam so that qParam.args, the only selection args
		// given, fill the COMPOSER placeholder.
		Utils.QueryParam qParam = Utils.getMediaFolderParam(
				new String[]{ mName });
		
		Cursor c = ctx.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String [] { MediaStore.Audio.Media.DATA },
				MediaStore.Audio.AudioColumns.COMPOSER + "=?"
				+ qParam.clause,
				qParam.args,
				AudioColumns.ALBUM + ", "
				+ AudioColumns.TRACK + " ASC");
		if(c == null)
			return aList;
		// moveToFirst guards the do-while so an empty result adds nothing. Both branches close the
		// cursor.
		if(c.moveToFirst()){
			do
				aList.add(Utils.pathToUri(c.getString(0)));
			while (c.moveToNext());
			c.close();
		}
		else{
			c.close();
			return aList;
		}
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
