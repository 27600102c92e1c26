/*
 * Builds the list model for the audio Uris in the playback service's current chain.
 * execCreateLoader takes the chain frame, the Uri list and the current Uri from the service, then
 * works through the Uris in batches of up to 500. Content Uris are resolved to file paths, and
 * file Uris are split by mime into tag-database candidates and other files. Paths found by the tag
 * lookup become DBAudioAbsInfo entries; the rest fall back to an extension-based mime guess and
 * become NonDBAndlessInfo when that mime qualifies. The entry matching the current Uri is
 * remembered so getLastPosition can find its index.
 */
package org.taltalix.romulus.meridian.fragment.medialist.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.MusicPlaybackService;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.core.ServiceBindAgent;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.mediainfo.DBAudioAbsInfo;
import org.taltalix.romulus.meridian.fragment.mediainfo.NonDBAndlessInfo;

import tw.norlara.common.SLog;

public class CurrentMChainModel extends MusicBoundAbsMediaModel {

	private ServiceConnection mConnection;
	private ChainFrame chainFrame;
	private List<Uri> mUris;
	private Uri mCurrentUri = Uri.EMPTY;
	/**
	 * Set during a load to the entry whose Uri equals mCurrentUri. getLastPosition looks it up in
	 * the loader's list.
	 */
	private AlmightyMediaInfo mLastMediaInfo;

	public CurrentMChainModel(Context context, MusicPlaybackService service) {
		super(context, service);
	}

	@Override
	protected MediaLoader<AlmightyMediaInfo> createLoader() {
		return execCreateLoader();
	}

	/**
	 * Returns null, and builds no loader, when the service is missing or dead.
	 */
	private MediaLoader<AlmightyMediaInfo> execCreateLoader() {
		ArrayList<AlmightyMediaInfo> infolist = new ArrayList<AlmightyMediaInfo>();

		if(mService == null || mService.isDead()){
			return null;
		}

		// The tag adapter opened here is closed after the try block, so it is also closed when a
		// batch throws and the exception is caught.
		AudioTagManager.openAdapter();
		chainFrame = mService.getChainFrame();
		mUris = mService.getUriList();
		mCurrentUri = mService.getCurrentUri();
		
		try {
			int retrieveSize = 500;
			for (int i = 0; i < mUris.size(); i = i + retrieveSize) {
				ArrayList<String> separatedFiles = new ArrayList<String>();
				ArrayList<String[]> otherFiles = new ArrayList<String[]>();
				// Only the final batch is shortened, so 1,234 Uris are processed as batches of
				// 500, 500 and 234.
				retrieveSize = mUris.size() - i > retrieveSize ? retrieveSize : mUris.size() - i;
				ArrayList<String> allList = new ArrayList<String>(retrieveSize);
				// allList holds the batch's paths in Uri order. The inner loop advances the mixer
				// once per Uri, so the mixer row stays in step with Uri j.
				for (Uri uri : mUris.subList(i, i + retrieveSize))
					allList.add(uri.getPath());
				MixedMediaDBCursor mixer = new MixedMediaDBCursor(allList);
				int end = (i+retrieveSize < mUris.size()) ? i+retrieveSize : mUris.size();
				String path, mime;
				for (int j = i; j < end; j++, mixer.moveToNext()) {
					Uri uri = mUris.get(j);
					if ("content".equals(uri.getScheme())) {
						try {
							ContentResolver cr = ApplicationInstance.getContext().getContentResolver();
							// A content Uri is replaced by its DATA path, which becomes a tag
							// candidate without any mime check. A Uri that cannot be resolved
							// contributes no entry.
							Cursor c = cr.query(uri, new String[]{ MediaStore.MediaColumns.DATA }, null, null, null);
							if (c != null) {
								// Resolve the content Uri to a file path
								if (c.moveToFirst()) {
									String pathval = c.getString(0);
									separatedFiles.add(pathval);
									allList.set(j - i, pathval);
								}
								c.close();
							}
						} catch (Exception e) {
							// Entries that cannot be resolved are skipped.
						}
					} else if ("file".equals(uri.getScheme())) {
						String type = mixer.getMime();
						if (Utils.isAudioDatabasableMime(type)) {
							separatedFiles.add(uri.getPath());
						} else {
							// Files whose mime is not stored in the tag database are kept as
							// {path, mime} pairs for the fallback pass below.
							String []result = new String[2];
							result[0] = uri.getPath();
							result[1] = type;
							otherFiles.add(result);
						}
					}
				}
				mixer.close();
				// One tag query is made for all candidates in the batch.
				AudioTagCursor cursor = AudioTagManager.createTag(separatedFiles.toArray(new String[separatedFiles.size()]));
				if (cursor != null) {
					ArrayList<String> tmpList = new ArrayList<String>();
					for (String pathVal : separatedFiles) {
						if (cursor.moveToPath(pathVal)) {
							DBAudioAbsInfo info = DBAudioAbsInfo.makeInfoFromTagCursor(cursor);
							// A database entry for the current track gets the bar_playing icon.
							if (info.getUri().equals(mCurrentUri)) {
								mLastMediaInfo = info;
								info.icon = R.drawable.bar_playing;
							}
							infolist.add(info);
						} else {
							tmpList.add(pathVal);
						}
					}
					if(tmpList.size() > 0){
						for (String pathVal : tmpList) {
							// Paths the tag lookup missed get a guessed mime built from their
							// extension, so "/m/a.flac" becomes "application/x-flac". A path with
							// no dot, or one ending in a dot, is dropped.
							int separatePos = pathVal.lastIndexOf('.');
							if (separatePos >= 0 && separatePos < pathVal.length()-1) {
								String ext = pathVal.substring(separatePos+1);
								otherFiles.add(new String[]{pathVal, "application/x-"+ext});
							}
						}
						tmpList.clear();
					}
					cursor.close();
				}
				for (String[] data : otherFiles) {
					AlmightyMediaInfo info;
					path = data[0];
					mime = data[1];
					// Guessed "application/x" mimes are resolved again. Paths under the hidden
					// directory become "video/hidden", and all others are looked up by extension
					// in MimeTypeMap.
					if (mime.startsWith("application/x")) {
						if (path.startsWith(Utils.getHiddenDir())) {
							// For hidden files
							mime = "video/hidden";
						} else {
							MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
							int separatePos = path.lastIndexOf('.');
							if (separatePos >= 0) {
								String ext = path.substring(separatePos + 1);
								mime = mimeMap.getMimeTypeFromExtension(ext);
								// Hint the media scanner about the resolved file; the result is ignored.
								if (Utils.isAudioDatabasableMime(mime) || Utils.isVideoMime(mime)) {
									new MediaScannerNotifier(path, mime);
								}
							}
						}
					}
					// Only Andless mimes produce an entry here; all other files are left out of
					// the list.
					if (Utils.isAndlessMime(mime)) {
						info = new NonDBAndlessInfo(new File(path));
					} else {
						info = null;
					}
					if (info != null) {
						// A matching non-database entry is remembered but gets no playing icon,
						// unlike the database case above. All other entries have their icon
						// cleared to -1.
						if (info.uri.equals(mCurrentUri)) {
							mLastMediaInfo = info;
						} else {
							info.icon = -1;
						}
						infolist.add(info);
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends all remaining batches, but entries already collected still go
			// into the loader.
			SLog.e("", e);
		}

		AudioTagManager.closeAdapter();
		return new MediaLoader<AlmightyMediaInfo>(COLS, infolist);
	}

	/**
	 * Returns -1 when the remembered entry is null or not in the current list.
	 */
	public int getLastPosition() {
		return mLoader.getInfoList().indexOf(mLastMediaInfo);
	}
	
	public void unbind(Context context) {
		if(mConnection != null){
			ServiceBindAgent.unbind(context, mConnection);
		}
	}

	/**
	 * Holds the frame from the most recent load, and null before the first successful one.
	 */
	public ChainFrame getChainFrame() {
		return chainFrame;
	}
}
