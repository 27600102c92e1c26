/*
 * Converts between real file paths and virtual paths in which the default storage directory prefix
 * is replaced by the *default* marker. The default directory comes from the
 * pref_default_storage_key preference, passed through getPathWorkAround. That method rewrites
 * legacy external-storage mount prefixes to the current external storage path. transform migrates
 * the saved media folder list and the default storage preference into this form. The URI helpers
 * wrap the path conversions under the virtualfile scheme.
 */
package org.taltalix.romulus.meridian.core;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import org.taltalix.romulus.meridian.ApplicationInstance;

public class StorageUtils {
	public static final String SEPERATOR = "::";
	public static final String SCHEME_VIRTUAL_FILE = "virtualfile";
	private static final String DEFAULT_STORAGE = "*default*";
	// Legacy mount points of the external storage, mapped onto the current external storage path.
	private static final String[] STORAGE_CANDIDATES = new String[] {
			"/sdcard", "/mnt/sdcard", "/storage/sdcard0", "/storage/emulated/legacy"
	};

	public static File getDefaultStorageDirectory(){
		String defaultDir = PreferenceManager.getDefaultSharedPreferences(ApplicationInstance.getContext())
				.getString("pref_default_storage_key", null);
		// Falls back to external storage when the preference is unset or names a directory that
		// does not exist.
		if (defaultDir == null) {
			return Environment.getExternalStorageDirectory();
		} else {
			File file = new File(getPathWorkAround(defaultDir));
			if (!file.exists())
				return Environment.getExternalStorageDirectory();
			else
				return file;
		}

	}

	// virtual path -> real path
	public static String toRealPath(String virtualPath) {
		if (virtualPath.startsWith(DEFAULT_STORAGE)) {
			return getDefaultStorageDirectory().getPath() + virtualPath.substring(DEFAULT_STORAGE.length());
		} else {
			return virtualPath;
		}
	}
	
	// virtual path <- real path
	public static String toVirtualPath(String realPath) {
		String defaultDir = getDefaultStorageDirectory().getPath();
		// The match is a plain string prefix test against the current default directory.
		if (realPath.startsWith(defaultDir)) {
			return DEFAULT_STORAGE + realPath.substring(defaultDir.length());
		} else {
			return realPath;
		}
	}

	public static void transform(Context ctx) {
		// The older media_folders key is read first, and the include key is used only when it is
		// absent. Entries in either are separated by "::".
		String media_folders = ApplicationInstance.getSharedPreferences().getString("media_folders", null);
		if (media_folders == null) {
			media_folders = ApplicationInstance.getSharedPreferences().getString("pref_media_folder_include_key", null);
		}

		String newFolders = "";
		if (media_folders != null) {
			for (String folderStr : media_folders.split(StorageUtils.SEPERATOR))
			{
				File folder = new File(folderStr);
				// Folders that no longer exist are dropped. Survivors are virtualized against the
				// default directory as it stands before the default storage key is written below.
				if (folder.exists()) {
					newFolders = newFolders + StorageUtils.toVirtualPath(getPathWorkAround(folder)) + SEPERATOR;
				}
			}
		}

		// Removes the last two characters, the trailing separator. Example: "a::b::" becomes
		// "a::b". If no folder survived, an empty string is stored.
		if (newFolders.endsWith(SEPERATOR))
			newFolders = newFolders.substring(0, newFolders.length() - 2);

		PreferenceManager
			.getDefaultSharedPreferences(ctx)
			.edit()
			.putString("pref_media_folder_include_key", newFolders)
			.commit();

		String default_storage = ApplicationInstance.getSharedPreferences().getString("pref_default_storage_key", null);
		String externalPath = Environment.getExternalStorageDirectory().getPath();
		if (default_storage == null) {
			ApplicationInstance.getSharedPreferences().edit().putString("pref_default_storage_key", externalPath).commit();
			default_storage = externalPath;
		} else {
			// A stored legacy path such as /sdcard that maps onto the current external path is
			// replaced by that path.
			if (!default_storage.equals(externalPath) &&
					getPathWorkAround(new File(default_storage)).equals(externalPath)) {
				ApplicationInstance.getSharedPreferences().edit().putString("pref_default_storage_key", externalPath).commit();
			}
		}
	}

	public static String getPathWorkAround(File file) {
		return getPathWorkAround(file.getPath());
	}

	public static String getPathWorkAround(String filePathStr) {
		for (String candidate : STORAGE_CANDIDATES) {
			// Example: with external storage at /storage/emulated/0, "/mnt/sdcard/Music" becomes
			// "/storage/emulated/0/Music". The first candidate whose prefix matches wins.
			if (filePathStr.startsWith(candidate))
				return Environment.getExternalStorageDirectory().getPath() + filePathStr.substring(candidate.length());
		}
		return filePathStr;
	}

	public static Uri toVirtualUri(Uri uri) {
		// Non-file URIs pass through unchanged. For file URIs, the virtual path becomes the
		// scheme-specific part of the new URI.
		if (!"file".equals(uri.getScheme()))
			return uri;
		else
			return Uri.fromParts(SCHEME_VIRTUAL_FILE, toVirtualPath(uri.getPath()), null);
	}

	public static Uri toRealUri(Uri uri) {
		if (!SCHEME_VIRTUAL_FILE.equals(uri.getScheme()))
			return uri;
		else
			return Utils.pathToUri(toRealPath(uri.getSchemeSpecificPart()));
	}

	public static File getFilesDir() {
		File filesDir = ApplicationInstance.getContext().getFilesDir();
		// Tries the app files directory, then external storage, then the default storage
		// directory, and returns the first that exists.
		if (filesDir != null && filesDir.exists())
			return filesDir;
		else {
			File externalStorageDirectory = Environment.getExternalStorageDirectory();
			if (externalStorageDirectory != null && externalStorageDirectory.exists())
				return externalStorageDirectory;
			else {
				File defaultStorageDirectory = getDefaultStorageDirectory();
				if (defaultStorageDirectory != null && defaultStorageDirectory.exists())
					return defaultStorageDirectory;
				else
					// Nowhere to save anything; stop functioning.
					throw new RuntimeException("No available FilesDir.");
			}
		}
	}
}
