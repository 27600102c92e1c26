package tw.norlara.meridian.tagger.core.isolated;

import java.io.File;

import org.taltalix.romulus.meridian.ApplicationInstance;

/**
 * Keeps browsing and editing state in the app's shared preferences so screens can resume where the
 * user left off. Each getter returns defValue when nothing has been stored under its key.
 */
public class Resumer {
    // Resume
    private static final String LAST_FILE_EDITED = "Resumer.LastFileEdited";
    private static final String LAST_ITEM_BROWSED = "Resumer.LastItemBrowsed";
    private static final String LAST_DIR_BROWSED = "Resumer.LastDirBrowsed";
    public static final String FETCH_ALBUM = "Album";
    public static final String FETCH_GENRE = "Genre";
    /**
     * Key prefix completed by an index type, such as "Resumer.LastFetch/Album" for FETCH_ALBUM.
     * This gives each index type its own entry.
     */
    private static final String LAST_FETCH = "Resumer.LastFetch/";
    private static final String LAST_PLAYQ_BROWSED = "Resumer.LastPlayQBrowsed";

    /**
     * A path that does not exist leaves the previously stored value in place.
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

    public static void setLastItemBrowsed(String path) {
	// commit() writes to storage synchronously before returning, as in every setter here.
	ApplicationInstance.getPreferences().edit()
		.putString(Resumer.LAST_ITEM_BROWSED, path).commit();
    }

    public static String getLastItemBrowsed(String defValue) {
	return ApplicationInstance.getPreferences().getString(
		Resumer.LAST_ITEM_BROWSED, defValue);
    }

    public static void setLastFetch(String indexType, String fetch) {
	ApplicationInstance.getPreferences().edit()
		.putString(Resumer.LAST_FETCH + indexType, fetch).commit();
    }

    public static String getLastFetch(String indexType, String defValue) {
	return ApplicationInstance.getPreferences().getString(
		Resumer.LAST_FETCH + indexType, defValue);
    }

    public static void setLastPlayQBrowsed(String name) {
	ApplicationInstance.getPreferences().edit()
		.putString(Resumer.LAST_PLAYQ_BROWSED, name).commit();
    }

    public static String getLastPlayQBrowsed(String defValue) {
	return ApplicationInstance.getPreferences().getString(
		Resumer.LAST_PLAYQ_BROWSED, defValue);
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
