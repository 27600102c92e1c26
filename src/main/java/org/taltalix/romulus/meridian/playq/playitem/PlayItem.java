package org.taltalix.romulus.meridian.playq.playitem;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.core.Utils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One entry of a PlayQ. In XML an item is an element named after its ItemType with an "id"
 * attribute; in the raw format it is a line "type::value" (toString).
 */
public abstract class PlayItem {
	protected static final String SEPERATOR = "::";

	protected ItemType mType;

	public PlayItem() {
	}

	public abstract ArrayList<Uri> getUriList();

	public abstract String getTitle();

	public abstract void writeXMLAttribute(XmlSerializer serializer) throws IOException;

	public void writeXML(XmlSerializer serializer) throws IOException {
		serializer.startTag(null, mType.name());
		writeXMLAttribute(serializer);
		serializer.endTag(null, mType.name());
	}

	/**
	 * Reads the item whose start tag the parser is on, and leaves the parser on its end tag.
	 * Types without an item class give null.
	 */
	public static PlayItem parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
		ItemType type = ItemType.valueOf(parser.getName());
		String id = parser.getAttributeValue(null, "id");
		String recursively = parser.getAttributeValue(null, DirectoryItem.ATTR_RECUR);

		int depth = parser.getDepth();
		int event = parser.next();
		while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)
				&& event != XmlPullParser.END_DOCUMENT) {
			event = parser.next();
		}

		switch (type) {
		case Directory:
			return new DirectoryItem(Uri.parse(id), Boolean.parseBoolean(recursively));
		default:
			return make(type, id);
		}
	}

	/**
	 * Reads one line of the raw format; null for a line that names no known item.
	 */
	public static PlayItem parse(String line) {
		int sep = line.indexOf(SEPERATOR);
		if (sep < 0)
			return null;
		ItemType type;
		try {
			type = ItemType.valueOf(line.substring(0, sep));
		} catch (IllegalArgumentException e) {
			return null;
		}
		String value = line.substring(sep + SEPERATOR.length());
		if (type == ItemType.Directory) {
			int sep2 = value.indexOf(SEPERATOR);
			if (sep2 < 0)
				return null;
			return new DirectoryItem(Utils.pathToUri(value.substring(sep2 + SEPERATOR.length())),
					Boolean.parseBoolean(value.substring(0, sep2)));
		}
		return make(type, value);
	}

	private static PlayItem make(ItemType type, String value) {
		Context ctx = ApplicationInstance.getContext();
		switch (type) {
		case LocalAudio:
			return new LocalAudioItem(Uri.parse(value));
		case LocalVideo:
			return new LocalVideoItem(Uri.parse(value));
		case Album:
			return new AlbumItem(ctx, value);
		case Artist:
			return new ArtistItem(ctx, value);
		case Composer:
			return new ComposerItem(ctx, value);
		case Genre:
			return new GenreItem(ctx, value);
		default:
			return null;
		}
	}

	/**
	 * Two items are equal when they are of one class and name the same thing.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && o.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
