/*
 * Play item for a single video URI. It is held in real form after StorageUtils conversion and
 * written to XML in virtual form.
 */
package org.taltalix.romulus.meridian.playq.playitem;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.core.StorageUtils;
import org.xmlpull.v1.XmlSerializer;

public class LocalVideoItem extends PlayItem {
	
	private Uri mUri = null;
	
	public LocalVideoItem(Uri uri) {
		mUri = StorageUtils.toRealUri(uri);
		mType = ItemType.LocalVideo;
	}

	@Override
	public ArrayList<Uri> getUriList() {
		ArrayList<Uri> aList = new ArrayList<Uri>();
		// A missing file yields an empty list, so a deleted video contributes no URI.
		if (new File(mUri.getPath()).exists())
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
		// Unlike the audio item, the title is always the last path segment, whatever the scheme.
		return new File(mUri.getPath()).getName();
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
