/*
 * Builds the entry list for one directory. Subdirectories become DirectoryInfo items, and regular
 * files are typed in chunks of 400 through MixedMediaDBCursor. Audio that the tag database knows
 * becomes rated tag items, and every other typed file becomes a generic file item. mCurrentDir is
 * the only state: setDir and up change it, and createLoader reads it. Directories come first, with
 * /Video and /Music ones floated to the top, followed by the sorted files.
 */
package org.taltalix.romulus.meridian.fragment.medialist.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.chain.MChain;
import org.taltalix.romulus.meridian.core.Resumer;
import org.taltalix.romulus.meridian.core.StorageUtils;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.mediainfo.DBAudioAbsInfo;
import org.taltalix.romulus.meridian.fragment.mediainfo.DirectoryInfo;

import tw.norlara.common.SLog;

public class FolderModel extends AlmightyAbsMediaModel {
	/**
	 * Must be non-null before createLoader runs, since createLoader calls listFiles on it.
	 */
	private File mCurrentDir;

	public FolderModel(Context context, File dir) {
		super(context);
		setDir(dir);
	}

	public void setDir(File dir) {
		mCurrentDir = dir;
	}

	/**
	 * Opens the AudioTagManager adapter and closes it both on the early return and after the try
	 * block. An exception inside the chunk loop ends listing with the entries gathered so far.
	 */
	@Override
	protected MediaLoader<? extends AbsMediaInfo> createLoader() {
		ArrayList<AlmightyMediaInfo> dirInfo = new ArrayList<AlmightyMediaInfo>();
		ArrayList<AlmightyMediaInfo> fileInfo = new ArrayList<AlmightyMediaInfo>();

		AudioTagManager.openAdapter();
		File[] files = mCurrentDir.listFiles();

		// listFiles gives null when the path can't be read or isn't a directory; the user then
		// sees an access-denied toast and gets an empty list.
		if (files == null) {
			AudioTagManager.closeAdapter();
			Utils.showToast(ApplicationInstance.getContext(), R.string.access_denied);
			return new MediaLoader<AlmightyMediaInfo>(COLS, fileInfo);
		}

		try {
			// Files are processed in chunks of 400
			for (int start = 0; start < files.length; start += 400) {
				// Create an array of paths to load the mime.
				int prefetchSize = 400;
				// Clamps the last chunk: with 950 files the chunks start at 0, 400 and 800, and
				// the last one holds 150 paths.
				if ((files.length - start) <= 400) {
					prefetchSize = files.length - start;
				}
				ArrayList<String> prefetchPath = new ArrayList<String>(prefetchSize);
				for (int i = 0; i < prefetchSize; i++) {
					prefetchPath.add(files[start + i].getPath());
				}

				// Caches path list for later Databasable mime to database access
				ArrayList<String> dataBasablePath = new ArrayList<String>();
				// Caches mime list for special mime(folder, application, image) access
				HashMap<String, String> mimeCache = new HashMap<String, String>();
				// Load mime from database for first time, speed up mime access when running
				// through the main loop
				MixedMediaDBCursor prefetchMime = new MixedMediaDBCursor(prefetchPath);

				for (int i = start; i < files.length && i < (start + 400); i++) {
					File file = files[i];
					String path = file.getPath();
					if (file.isDirectory()) {
						dirInfo.add(new DirectoryInfo(file));
					} else if (file.isFile()) {
						String mime = prefetchMime.getMime();
						// Check whether to prefetch audio tag information from
						// database
						if (Utils.isAudioDatabasableMime(mime)) {
							dataBasablePath.add(path);
						}
						// An empty mime falls back to the extension, so "clip.xyz" gives
						// "application/x-xyz". With no dot or a trailing dot nothing is cached, so
						// the file gets no entry.
						if (mime.equals("")) {
							int dotPos = path.lastIndexOf('.');
							if (dotPos >= 0 && (dotPos < (path.length() - 1))) {
								mime = "application/x-" + path.substring(dotPos + 1);
								mimeCache.put(path, mime);
							}
						} else {
							mimeCache.put(path, mime);
						}
					}
					// Advances once for every entry, directories included, so the cursor slot
					// stays at i - start. The cursor starts on slot 0, which is why each entry is
					// read before advancing.
					prefetchMime.moveToNext();
				}
				prefetchMime.close();

				// Labelled block: a null tag cursor breaks out of the audio step while the rest of
				// the chunk still runs.
				audioInfo: {
					String lastPlayedPath = MChain.getLastPlayedUri().getPath();
					StringBuilder selection = new StringBuilder();
					selection.append(MediaStore.Audio.Media.DATA + " IN (");
					for (int j = 0; j < dataBasablePath.size(); j++) {
						selection.append("?,");
					}
					// Drops the trailing comma, so three paths give "DATA IN (?,?,?)".
					if (selection.charAt(selection.length() - 1) == ',') {
						selection.deleteCharAt(selection.length() - 1);
					}
					selection.append(")");
					final AudioTagCursor cursor = AudioTagManager.createTag(ApplicationInstance.getContext(),
							selection.toString(), dataBasablePath.toArray(new String[0]),
							MediaStore.Audio.Media.TITLE_KEY);
					if (cursor == null) {
						break audioInfo;
					}

					SharedPreferences sPref = ApplicationInstance.getSharedPreferences();
					boolean showUnrated = sPref.getBoolean("pref_show_unrated_key", true);
					int ratingThreshold = sPref.getInt("pref_rating_threshold_key", 0);
					while (cursor.moveToNext()) {
						int rating = cursor.getRating();
						// Unrated tracks (rating 0 or less) pass when showUnrated is set; other
						// tracks need rating >= threshold. With threshold 3 and showUnrated off,
						// ratings 0 and 2 are dropped and 4 is kept. At the default threshold 0,
						// any rating of 0 or more passes.
						if ((rating <= 0 && showUnrated) || rating >= ratingThreshold) {
							AlmightyMediaInfo item = DBAudioAbsInfo.makeInfoFromTagCursor(cursor);
							if (cursor.getPath().equals(lastPlayedPath)) {
								item.icon = R.drawable.bar_last;
							}
							fileInfo.add(item);
						}
						// Removed even when the rating filter dropped the track, so it doesn't
						// come back as a plain file entry below.
						mimeCache.remove(cursor.getPath());
					}
					cursor.close();
				}

				for (Map.Entry<String, String> entry : mimeCache.entrySet()) {
					String path = entry.getKey();
					String mime = entry.getValue();
					// Only application/x types are refined. Paths under the hidden directory
					// become "video/hidden". Elsewhere, a type that MimeTypeMap knows for the
					// extension replaces it, and audio or video types found this way also
					// construct a MediaScannerNotifier.
					if (mime.startsWith("application/x")) {
						if (path.startsWith(Utils.getHiddenDir())) {
							mime = "video/hidden";
						} else {
							MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
							int dotPos = path.lastIndexOf('.');
							if (dotPos >= 0) {
								String extension = mimeMap.getMimeTypeFromExtension(path.substring(dotPos + 1));
								if (extension != null) {
									if (Utils.isAudioDatabasableMime(extension)) {
										new MediaScannerNotifier(path, extension);
									} else if (Utils.isVideoMime(extension)) {
										new MediaScannerNotifier(path, extension);
									}
									mime = extension;
								}
							}
						}
					}
					fileInfo.add(createFileInfo(path, mime));
				}

				String storageDir = StorageUtils.getPathWorkAround(StorageUtils.getDefaultStorageDirectory());

				String current_dir = StorageUtils.getPathWorkAround(mCurrentDir);
				if (current_dir.equals("/")) {
					ArrayList<AlmightyMediaInfo> reOrdered = new ArrayList<AlmightyMediaInfo>();
					synchronized (fileInfo) {
						for (AlmightyMediaInfo info : fileInfo) {
							if (info.getUri().equals(storageDir)) {
								reOrdered.add(info);
								break;
							}
						}
						for (AlmightyMediaInfo info : fileInfo) {
							if (!info.getUri().equals(storageDir)) {
								reOrdered.add(info);
							}
						}
						fileInfo = reOrdered;
					}
				}
			}
		} catch (Exception e) {
			SLog.e("", e);
		}
		AudioTagManager.closeAdapter();

		// The unreadable-directory return skips this, but it is reached after a listing cut short
		// by an exception.
		Resumer.setLastDirBrowsed(mCurrentDir.getPath());

		String orderBy = ApplicationInstance.getSharedPreferences().getString("pref_order_by_key", "0");
		// The stored order must be an integer string, or parseInt throws.
		int order = Integer.parseInt(orderBy);

		Collections.sort(dirInfo, new MediaInfoComprator(order));
		dirInfo = floatFreqDirs(dirInfo);

		Collections.sort(fileInfo, new MediaInfoComprator(order));
		dirInfo.addAll(fileInfo);

		return new MediaLoader<AlmightyMediaInfo>(COLS, dirInfo);
	}

	/**
	 * Floats directories whose path ends exactly in /Video or /Music to the front, Video before
	 * Music, while the rest keep their incoming order. data is refilled in place and also
	 * returned, so [Alpha, Music, Video] becomes [Video, Music, Alpha].
	 */
	protected ArrayList<AlmightyMediaInfo> floatFreqDirs(ArrayList<AlmightyMediaInfo> data) {
		ArrayList<AlmightyMediaInfo> pri = new ArrayList<AlmightyMediaInfo>();
		ArrayList<AlmightyMediaInfo> non = new ArrayList<AlmightyMediaInfo>();

		for (AlmightyMediaInfo info : data) {
			if (info.getUri().getPath().endsWith("/Video") || info.getUri().getPath().endsWith("/Music")) {
				pri.add(info);
			} else {
				non.add(info);
			}
		}

		Collections.sort(pri, new Comparator<AlmightyMediaInfo>() {
			@Override
			public int compare(AlmightyMediaInfo lhs, AlmightyMediaInfo rhs) {
				if (lhs.equals(rhs)) {
					return 0;
				}
				// Rank 0 for /Video and 1 for /Music; the lower rank sorts first.
				int[] ord = new int[2];
				AlmightyMediaInfo[] atmp = new AlmightyMediaInfo[]{
						lhs, rhs
				};
				for (int t = 0; t < 2; t++)
				{
					AlmightyMediaInfo tmp = atmp[t];
					if (tmp.getUri().getPath().endsWith("/Video"))
					{
						ord[t] = 0;
					}
					if (tmp.getUri().getPath().endsWith("/Music"))
					{
						ord[t] = 1;
					}
				}
				return ord[0] < ord[1] ? -1 : 1;
			}
		});

		data.clear();
		data.addAll(pri);
		data.addAll(non);
		return data;
	}

	public File getDir() {
		return mCurrentDir;
	}

	/**
	 * Stays put when the directory is null or has no parent, as at "/".
	 */
	public void up() {
		if (mCurrentDir != null && mCurrentDir.getParent() != null) {
			mCurrentDir = mCurrentDir.getParentFile();
		}
	}
}
