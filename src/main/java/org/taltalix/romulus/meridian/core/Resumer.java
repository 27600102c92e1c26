/*
 * Remembers where the user left off as strings in the shared application preferences: the last
 * browsed directory, item and play queue, the last video, the last edited file, and one fetch
 * value per index. Each setter writes one key with commit, so the value is saved before it
 * returns. Each getter reads the key back, and most take a caller default.
 */
package org.taltalix.romulus.meridian.core;

import android.net.Uri;

import java.io.File;

import org.taltalix.romulus.meridian.ApplicationInstance;

public class Resumer {
    // Resume
    private static final String LAST_FILE_EDITED = "Resumer.LastFileEdited";
    private static final String LAST_ITEM_BROWSED = "Resumer.LastItemBrowsed";
    private static final String LAST_DIR_BROWSED = "Resumer.LastDirBrowsed";
    /**
     * Index names meant for setLastFetch and getLastFetch.
     */
    public static final String FETCH_ALBUM = "Album";
    public static final String FETCH_GENRE = "Genre";
    private static final String LAST_FETCH = "Resumer.LastFetch/";
    private static final String LAST_PLAYQ_BROWSED = "Resumer.LastPlayQBrowsed";
    private static final String LAST_VIDEO_URI = "Resumer.LastVideoUri";

    /**
     * Paths that no longer exist are ignored, so the previously stored directory is kept.
     */
    public static void setLastDirBrowsed(String path) {
	// Only store paths that still exist.
	if (new File(path).exists())
	    ApplicationInstance.getPreferences().edit()
		    .putString(Resumer.LAST_DIR_BROWSED, path).commit();
    }

    /**
     * Get last browsed dir.
     */
    public static String getLastDirBrowsed(String defValue) {
	return ApplicationInstance.getPreferences().getString(
		Resumer.LAST_DIR_BROWSED, defValue);
    }

    public static void setLastItemBrowsed(Uri uri) {
	ApplicationInstance.getPreferences().edit()
		.putString(Resumer.LAST_ITEM_BROWSED, uri.toString()).commit();
    }

    public static Uri getLastItemBrowsed() {
	// Unlike the other Uri getters this takes no default; when nothing is stored it parses an
	// empty string.
	return Uri.parse(ApplicationInstance.getPreferences().getString(
		Resumer.LAST_ITEM_BROWSED, ""));
    }

    public static void setLastFetch(String indexType, String fetch) {
	// The key is the LAST_FETCH prefix plus indexType, so FETCH_ALBUM gives
	// "Resumer.LastFetch/Album" and each index keeps its own value.
	ApplicationInstance.getPreferences().edit()
		.putString(Resumer.LAST_FETCH + indexType, fetch).commit();
    }

    public static String getLastFetch(String indexType, String defValue) {
	return ApplicationInstance.getPreferences().getString(
		Resumer.LAST_FETCH + indexType, defValue);
    }

    public static void setLastPlayQBrowsed(Uri uri) {
	ApplicationInstance.getPreferences().edit()
		.putString(Resumer.LAST_PLAYQ_BROWSED, uri.toString()).commit();
    }

    public static Uri getLastPlayQBrowsed(Uri defValue) {
	// The default is turned into a string and parsed back, so defValue must not be null.
	return Uri.parse(ApplicationInstance.getPreferences().getString(
		Resumer.LAST_PLAYQ_BROWSED, defValue.toString()));
    }

    public static void setLastVideoUri(Uri uri) {
	ApplicationInstance.getPreferences().edit()
		.putString(Resumer.LAST_VIDEO_URI, uri.toString()).commit();
    }

    public static Uri getLastVideoUri(Uri defValue) {
	return Uri.parse(ApplicationInstance.getPreferences().getString(
		Resumer.LAST_VIDEO_URI, defValue.toString()));
    }

    public static void setLastFileEdited(String path) {
	ApplicationInstance.getPreferences().edit()
		.putString(Resumer.LAST_FILE_EDITED, path).commit();
    }

    public static String getLastFileEdited(String defValue) {
	return ApplicationInstance.getPreferences().getString(
		Resumer.LAST_FILE_EDITED, defValue);
    }
}
