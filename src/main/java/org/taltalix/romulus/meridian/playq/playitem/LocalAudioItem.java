/*
 * Play item for a single audio URI, held in real form and written to XML in virtual form.
 * getUriList always returns that one URI, without checking that the file exists.
 */
package org.taltalix.romulus.meridian.playq.playitem;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.core.StorageUtils;
import org.xmlpull.v1.XmlSerializer;

public class LocalAudioItem extends PlayItem {
	
	private Uri mUri = null;
	
	public LocalAudioItem (Uri uri) {
		mUri = StorageUtils.toRealUri(uri);
		mType = ItemType.LocalAudio;
	}
	
	@Override
	public ArrayList<Uri> getUriList() {
		ArrayList<Uri> aList = new ArrayList<Uri>();
		aList.add(mUri);
		return aList;
	}

	@Override
	public String toString() {
		String str = "";
		str += mType.name();
		str += SEPERATOR;
		str += mUri.toString();
		return str;
	}

	@Override
	public String getTitle() {
		String ret = null;
		// For a file URI the title is just the file name. Any other scheme shows the whole URI
		// string.
		if ("file".equals(mUri.getScheme()))
			ret = new File(mUri.getPath()).getName();
		else
			ret = mUri.toString();
		return ret;
	}
	
	public String getPath() {
		return mUri.getPath();
	}

	@Override
	public void writeXMLAttribute(XmlSerializer serializer)
			throws IOException {
		serializer.attribute(null, "id",
				StorageUtils.toVirtualUri(mUri).toString());
	}
}
