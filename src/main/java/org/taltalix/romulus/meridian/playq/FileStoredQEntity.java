/*
 * Persists a play queue as an .mpq file and reads such files back into concrete queue objects.
 * save writes a PlayQ root element carrying version, name, type ordinal, order and order scope,
 * followed by ImagePath, LastPlayed and Items children, with each item written by
 * PlayItem.writeXML. loadQFile parses that XML, and when parsing fails for any reason other than
 * an IOException it rereads the file in an older line-based raw format. create reserves a fresh
 * file name in the queue folder, and setName renames the backing file together with the stored
 * name.
 */
package org.taltalix.romulus.meridian.playq;

import android.net.Uri;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import tw.norlara.common.SLog;

// this class just keeps the data, doesn't provide play function (i.e. play(), open())
public class FileStoredQEntity extends QEntity {
	protected static final String TAG_PLAYQ = "PlayQ";
	protected static final String TAG_IMAGE_PATH = "ImagePath";
	protected static final String TAG_LAST_PLAYED = "LastPlayed";
	protected static final String TAG_ITEMS = "Items";

	protected static final String ATTR_VERSION = "version";
	private static final String VERSION = "2.0";
	protected static final String ATTR_TYPE = "mode";
	protected static final String ATTR_ORDER = "order";
	protected static final String ATTR_ORDER_SCOPE = "order_scope";
	protected static final String ATTR_NAME = "name";
	protected static final String ATTR_TIME = "time";

	protected String mPlayQName = "<NoName>";
	/**
	 * Backing file that save writes, delete removes and setName moves; its path comes from the
	 * constructor's uri.
	 */
	protected File mFile;

	/**
	 * Only the path of the uri is kept; a null name leaves the placeholder name in place.
	 */
	public FileStoredQEntity(Uri uri, String name) {
		mFile = new File(uri.getPath());
    	if (name != null){
    		mPlayQName = name;
    	}
	}

	@Override
	public boolean save(PlayQ playQ) {
		XmlSerializer serializer = Xml.newSerializer();
		try {
			// The queue folder is created first so that a file inside it can be opened for
			// writing.
			File folderPath = new File(PlayQ.getPlayQDir());
			if (!folderPath.exists()) {
				new File(PlayQ.getPlayQDir()).mkdirs();
			}

			FileOutputStream fos = new FileOutputStream(mFile);
			serializer.setOutput(fos, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, TAG_PLAYQ);
			serializer.attribute(null, ATTR_VERSION, VERSION);
			serializer.attribute(null, ATTR_NAME, mPlayQName);
			SLog.d("playq "+mPlayQName);

			// The type is stored as its enum ordinal, which loadQFile maps back through
			// PlayQ.Type.values(), so reordering the enum changes how saved files load.
			serializer.attribute(null, ATTR_TYPE,
					String.valueOf(playQ.getType().ordinal()));
			serializer.attribute(null, ATTR_ORDER,
					String.valueOf(playQ.getOrder()));
			serializer.attribute(null, ATTR_ORDER_SCOPE,
					String.valueOf(playQ.getOrderScope()));

			// ImagePath is always written, empty when there is no image; loadQFile turns empty
			// text back into null.
			serializer.startTag(null, TAG_IMAGE_PATH);
			if( playQ.getImagePath() != null) {
		    	serializer.text(playQ.getImagePath());
			}
		    serializer.endTag(null, TAG_IMAGE_PATH);
		    
		    // When a last played uri exists, the element gets the time as its only attribute,
		    // which loadQFile reads by index 0; otherwise the element is written empty.
		    serializer.startTag(null, TAG_LAST_PLAYED);
		    if( playQ.getLastPlayed() !=null) {
		    	serializer.attribute(null, ATTR_TIME, 
		    			String.valueOf(playQ.getLastPlayedTime()));
		    	serializer.text(playQ.getLastPlayed().toString());
		    	SLog.d("save as "+playQ.getLastPlayedTime() , new Throwable());
		    }
		    serializer.endTag(null, TAG_LAST_PLAYED);

			serializer.startTag(null, TAG_ITEMS);
			for (PlayItem item : playQ.getItemList()) {
				item.writeXML(serializer);
			}
			serializer.endTag(null, TAG_ITEMS);
			// back to Header
			serializer.endTag(null, TAG_PLAYQ);
			serializer.endDocument();

			fos.close();
		} catch (final IllegalArgumentException e) {
			SLog.e("Error when saving MPQ",e);
			return false;
		} catch (final IllegalStateException e) {
			SLog.e("Error when saving MPQ",e);
			return false;
		} catch (final IOException e) {
			SLog.e("Error when saving MPQ",e);
			return false;
		}
		return true;
	}

	/**
	 * Returns a Music, AudioBook or Video queue built from the file at fullPath, or null when it
	 * reads neither as XML nor as raw text. An unknown type ordinal or a malformed number makes
	 * the XML attempt throw, which sends control to the raw reader.
	 */
	public static PlayQ loadQFile(String fullPath) {
		FileInputStream fis = null;
		final File file = new File(fullPath);
		InputStreamReader isr;
		final Uri uri = Uri.fromFile(file);

		// values read by the XML parse are kept for the raw format fallback below
		ArrayList <PlayItem> piList = new ArrayList <PlayItem>();
		PlayQ.Type type = PlayQ.Type.Video; // default
		// The default name is the file name up to its last dot, so Road Trip.mpq gives Road Trip;
		// a name without a dot makes substring throw before parsing starts.
		String name = file.getName().substring(0,file.getName().lastIndexOf("."));
		int orderScope = 0;
		String imagePath = "";
		Uri lastPlayed = null;
		int lastPlayedTime = 0;

		XmlPullParser parser;
		try {
			fis = new FileInputStream(file);
			int eventType;
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(fis, "UTF-8");
			int order = 0;

			eventType = parser.next(); // goto TAG_PLAYQ
			while(eventType != XmlPullParser.END_DOCUMENT){
				if (eventType == XmlPullParser.START_TAG) {
					if (TAG_PLAYQ.equals(parser.getName())) {
						for( int i=0 ; i<parser.getAttributeCount(); i++){
							String attrName = parser.getAttributeName(i);
							if ( ATTR_TYPE.equals(attrName) ){
								type = PlayQ.Type.values()[Integer.parseInt(parser.getAttributeValue(i))];
							} else if ( ATTR_NAME.equals(attrName) ){
								name = parser.getAttributeValue(i);
							} else if ( ATTR_ORDER.equals(attrName) ){
								order = Integer.parseInt(parser.getAttributeValue(i));
							} else if ( ATTR_ORDER_SCOPE.equals(attrName) ){
								orderScope = Integer.parseInt(parser.getAttributeValue(i));
							} else if ( ATTR_VERSION.equals(attrName) ){
								parser.getAttributeValue(i);
								// currently unused.
							}
						}
					} else if (TAG_IMAGE_PATH.equals(parser.getName())) {
						if (parser.isEmptyElementTag()) {
							imagePath = null;
						}
						imagePath = parser.nextText();
						if ("".equals(imagePath)) {
							imagePath = null;
						}
					} else if (TAG_LAST_PLAYED.equals(parser.getName())) {
						// Only a non-empty LastPlayed carries the time attribute, so reading index
						// 0 relies on the layout save writes.
						if (!parser.isEmptyElementTag()) {
							lastPlayedTime = Integer
									.parseInt(parser.getAttributeValue(0));
							lastPlayed = Uri.parse(parser.nextText());
						} else {
							lastPlayed = null;
						}

					} else if (TAG_ITEMS.equals(parser.getName())) {
						// nextTag skips the whitespace between items; each child start tag goes to
						// PlayItem.parseXML, and the loop ends at the closing Items tag.
						int tag = parser.nextTag();
						while (!(tag == XmlPullParser.END_TAG && parser
								.getName().equals(TAG_ITEMS))) {
							if (tag == XmlPullParser.START_TAG) {
								piList.add(PlayItem.parseXML(parser));
							}
							tag = parser.nextTag();
						}
					}
				}
				eventType = parser.next();
			}
			
			PlayQ playQ = null;
			// Any type other than Music and AudioBook, Video included, produces a file-backed
			// video queue.
			switch (type) {
			case Music:
				playQ = new FileStoredMusicPlayQ(uri, name, piList, order, orderScope,
						imagePath, lastPlayed, lastPlayedTime);
				break;
			case AudioBook:
				playQ = new AudioBookPlayQ(uri, name, piList, order, orderScope,
						imagePath, lastPlayed, lastPlayedTime);
				break;
			case Video:
			default:
				playQ = new FileStoredVideoPlayQ(uri, name, piList, order, orderScope,
						imagePath, lastPlayed, lastPlayedTime);
				break;
			}
			
			fis.close();
			return playQ;

		} catch (final IOException e) {
			SLog.e("Error when loading MPQ", e);
			if (fis != null)
				try {fis.close();} catch (final IOException e2) {}
			return null;
		} catch (Exception e){
			// not readable as XML, fall back to the raw format
		}
		if (fis != null) {
			try {fis.close();} catch (final IOException e) {
				SLog.e("Error when loading MPQ", e);
				return null;
			} catch (Exception e){
				SLog.e("Error when loading MPQ", e);
				return null;
			}
		}
	
		/* raw */
		try {
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis, "UTF-8");
			final BufferedReader reader = new BufferedReader(isr, 8096);

			String modeStr = reader.readLine();
			// Raw format: the first line holds the type ordinal and each following line one item;
			// lines for which PlayItem.parse returns null are skipped.
			PlayQ.Type rawType = PlayQ.Type.values()[Integer.parseInt(modeStr)];
			// Raw files store no order, so it comes from the pref_order_by_key preference,
			// defaulting to 0.
			int order = Integer.parseInt(ApplicationInstance.getSharedPreferences()
					.getString("pref_order_by_key", "0"));
			
			String entry = reader.readLine();
	    	while (entry != null) {
	    		final PlayItem item = PlayItem.parse(entry);
	    		if (item != null) {
	    			piList.add(item);
	    		}
	    		entry = reader.readLine();
	    	}
	    	reader.close();
	    	fis.close();
	    	
	    	PlayQ playQ = null;
				
			switch (rawType) {
			case Music:
				// Unlike the XML path, the raw path names the queue after the full file name,
				// extension included.
				name = new File(uri.getPath()).getName();
				playQ = new FileStoredMusicPlayQ(uri, name, piList, order, orderScope,
							imagePath, lastPlayed, lastPlayedTime);
				break;
			case AudioBook:
				name = new File(uri.getPath()).getName();
				playQ = new AudioBookPlayQ(uri, name, piList, order, orderScope,
							imagePath, lastPlayed, lastPlayedTime);
				break;
			case Video:
			default:
				name = new File(uri.getPath()).getName();
				playQ = new FileStoredVideoPlayQ(uri, name, piList, order, orderScope,
							imagePath, lastPlayed, lastPlayedTime);
				break;
			}
			
			return playQ;
			
		} catch (final IOException e) {
			SLog.e("Error when loading MPQ", e);
			return null;
		} catch (Exception e){
			SLog.e("Error when loading MPQ", e);
		} finally {
			// A failed read leaves the stream open; closing it again after a read is harmless.
			if (fis != null)
				try {fis.close();} catch (final IOException e) {}
		}
		
		return null;
	}
	
	/**
	 * Reserves a new empty .mpq file in the queue folder for the encoded name. Ten names are
	 * tried: the plain name, then name (0) through name (8), so Mix gives Mix.mpq, then Mix
	 * (0).mpq and so on. If every attempt fails, the fixed path workaround.mpq is returned without
	 * being created.
	 */
	public static File create(String originalName) throws IOException {
			final String name = Utils.encodeFileName(originalName);

			File file = null;
			boolean suc = false;
			final int MaxTry = 10;
			String id = name;
			for (int i = 0; i < MaxTry; i++) {
				file = new File(PlayQ.getPlayQDir() + "/" + id + ".mpq");
				suc = file.createNewFile();
				if (suc) {
					break;
				}
				id = name + " (" + i + ")";
			}
			if (!suc) {
				file = new File(PlayQ.getPlayQDir() + "/workaround.mpq");
			}
			return file;
	}
	
	public String getName() {
		return mPlayQName;
	}

	/**
	 * name must be non-null. The file is renamed in its folder only when the name differs and no
	 * file has the new name there, and mFile follows the new path only when renameTo succeeds.
	 */
	public void setName(String name) {
		if (!name.equals(mPlayQName)) {
			final File newFile = new File(mFile.getParent() + "/"
					+ Utils.encodeFileName(name) + ".mpq");
			// Another queue's file is never replaced; without a rename the queue keeps its file.
			if (!newFile.exists() && mFile.renameTo(newFile))
				mFile = newFile;
		}
		// The stored name changes even when the file could not be renamed.
		mPlayQName = name;
	}
	
	@Override
	public void delete(PlayQ playQ) {
		mFile.delete();
	}
}
