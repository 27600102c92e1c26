package org.taltalix.romulus.meridian.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.jaudiotagger.audio.SupportedFileFormat;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.ID3EditActivity;
import org.taltalix.romulus.meridian.R;

import tw.norlara.common.SLog;

public class Utils {
	public static String preAppName(Resources rs, int id) {
		return new StringBuilder(rs.getString(R.string.app_name)).append(" - ").append(rs.getString(id)).toString();	
	}
	
	private static String[] cols_id = new String[] {MediaStore.Audio.Media._ID};
	
	public static int getIdFromPath(Context ctx, String path) {
		int ret = -1;
		Uri uri = null; 
		String selection = null;
		String[] selectionArgs = null;
		ContentResolver res = ctx.getContentResolver();
		if (path.startsWith("content://media/")) {
			// already a media content uri
			uri = Uri.parse(path);
		}
		else {
			// file path, look it up by its data column
			uri = MediaStore.Audio.Media.getContentUriForPath(path);
			selection = MediaStore.Audio.Media.DATA + "=?";
			selectionArgs = new String[] {path};
		}
		try {
			Cursor c = res.query(uri, cols_id, selection, selectionArgs, null);
			if (c != null) {
				if (c.getCount() != 0) {
					c.moveToFirst();
					ret = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));
				}
				c.close();
			}
		}
		catch (UnsupportedOperationException usopexc) {
		}
		return ret;
	}
	
	public static class QueryParam {
		public String clause;
		public String[] args;
	}
	
	/**
	 * Get cursor from content resolver.
	 * @param context 
	 * @param uri 
	 * @param projection 
	 * @param selection 
	 * @param selectionArgs 
	 * @param order 
	 * @return the query result, null if there is no resolver or the query is unsupported
	 */
	public static Cursor query(Context context, 
							   Uri uri, 
							   String[] projection, 
							   String selection, 
							   String[] selectionArgs, 
							   String order) {
		Cursor ret = null;
		try {
			ContentResolver res = context.getContentResolver();
			// The caller owns the returned cursor and must close it.
			ret = res == null ? null : res.query(uri, projection, selection, selectionArgs, order);
		}
		catch (UnsupportedOperationException usopexc) {
			ret = null;
		}
		return ret;
	}

	
	/**
	 * The package name comes from a component built from cls. Returns "Unknown Version" if the
	 * package lookup fails.
	 */
	public static String getVersionName(Context context, Class<?> cls)
	{
		String ret = "Unknown Version";
		try {
			ComponentName comp = new ComponentName(context, cls);
			PackageInfo pinfo = 
					context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			ret = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ret;
	}
	
	/**
	 * Convert milisecs to [-]mm:ss format
	 * @param milisec
	 * @return
	 */
	public static String MSecToMMMSS(int milisec)
	{
		// The minus sign is shown only for a full second or more, so -999 gives "00:00". Minutes
		// are not capped: 125000 gives "02:05", -61000 gives "-01:01", and 3600000 gives "60:00".
		String neg = milisec > -1000 ? "" : "-";
		int isec = Math.abs(milisec) / 1000;
		int imin = isec / 60;
		isec %= 60;
		String ssec = (isec < 10 ? "0" : "") + String.valueOf(isec);
		String smin = (imin < 10 ? "0" : "") + String.valueOf(imin);
		return neg + smin + ":" + ssec;
	}
	
	public static QueryParam getMediaFolderParam(Context ctx, String... args) {
		return getMediaFolderParam(ctx, true, args);
	}
	
	public static QueryParam getMediaFolderParam(Context ctx) {
		return getMediaFolderParam(ctx, true, new String[0]);
	}
	
	public static QueryParam getMediaFolderParam() {
		return getMediaFolderParam(ApplicationInstance.getContext(), true, new String[0]);
	}
	
	public static QueryParam getMediaFolderParam(String[] args) {
		return getMediaFolderParam(ApplicationInstance.getContext(), true, args);
	}
	
	public static QueryParam getMediaFolderParam(boolean appendAND, String[] args) {
		return getMediaFolderParam(ApplicationInstance.getContext(), appendAND, args);
	}
	
	/**
	 * Sizes under 1024 KB use K, larger ones use M. The fraction is truncated to two digits, not
	 * rounded: 1536 bytes gives "1.50K".
	 */
	public static String parseFilesize(long bytes) {
		String ret = null;
		float dd = bytes / 1024.0f;
		if (dd < 1024) {
			ret = String.valueOf((int) dd) + "." + String.format(Locale.US, "%02d", (int) ((dd - (int) dd) * 100)) + "K";
		}
		else {
			dd /= 1024.0f;
			ret = String.valueOf((int) dd) + "." + String.format(Locale.US, "%02d", (int) ((dd - (int) dd) * 100)) + "M";
		}
		return ret;
	}
	
	/**
	 * Limits a query to the media folders of the settings ("::" between folders). The clause is
	 * "" without folders, else " AND (_data LIKE ? OR ...)", without " AND" when appendAND is
	 * false; args are the caller's own, then one "folder/%" per folder.
	 */
	public static QueryParam getMediaFolderParam(Context ctx, boolean appendAND,
			String... args) {
		QueryParam ret = new QueryParam();
		ArrayList<String> argList = new ArrayList<String>(Arrays.asList(args));
		String folders = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("pref_media_folder_include_key", "");
		StringBuilder clause = new StringBuilder();
		for (String folder : folders.split(StorageUtils.SEPERATOR)) {
			if (folder.length() > 0) {
				clause.append(clause.length() == 0 ? "(" : " OR ").append(MediaStore.MediaColumns.DATA + " LIKE ?");
				argList.add(StorageUtils.toRealPath(folder) + "/%");
			}
		}
		ret.clause = clause.length() == 0 ? "" : (appendAND ? " AND " : "") + clause + ")";
		ret.args = argList.toArray(new String[0]);
		return ret;
	}
	
	/**
	 * "column IN (?,?,...)" over the values, one clause of at most 500 values per QueryParam.
	 */
	public static ArrayList<QueryParam> buildMultipleClause(String column, Object... values) {
		ArrayList<QueryParam> ret = new ArrayList<QueryParam>();
		for (int start = 0; start == 0 || start < values.length; start += 500) {
			QueryParam qp = new QueryParam();
			qp.args = new String[Math.min(500, values.length - start)];
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < qp.args.length; i++) {
				qp.args[i] = String.valueOf(values[start + i]);
				marks.append(i == 0 ? "?" : ",?");
			}
			qp.clause = column + " IN (" + marks + ")";
			ret.add(qp);
		}
		return ret;
	}
	
	public static Uri pathToUri(String path) {
		return Uri.fromFile(new File(path));
	}
	
	/** Audio the media database holds, typed "audio/...". */
	public static boolean isAudioDatabasableMime(String mime) {
		return mime != null && mime.startsWith("audio/");
	}
	
	public static boolean isVideoMime(String mime) {
		return mime != null && mime.startsWith("video/");
	}
	
	public static boolean isImageMime(String mime) {
		return mime != null && mime.startsWith("image/");
	}
	
	/** Lossless audio that the media database doesn't hold, typed by its extension. */
	public static boolean isAndlessMime(String mime) {
		return Arrays.asList("application/x-ape", "application/x-wv", "application/x-tta").contains(mime);
	}
	
	public static boolean isPlayableMime(String mime) {
		return isAudioDatabasableMime(mime) || isVideoMime(mime) || isAndlessMime(mime);
	}
	
	/** Whether the tag library can write this file's tag, by its extension. */
	public static boolean isSupportTagEdit(String path) {
		for (SupportedFileFormat format : SupportedFileFormat.values()) {
			if (format.getFilesuffix().equalsIgnoreCase(getExtension(path))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Convert milisecs to h:mm:ss format, e.g. 3725000 gives "1:02:05".
	 */
	public static String MSecToHMMSS(int milisec) {
		int isec = milisec / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", isec / 3600, isec / 60 % 60, isec % 60);
	}
	
	/**
	 * Convert milisecs to mm:ss format, e.g. 125000 gives "02:05".
	 */
	public static String MSecToMMSS(int milisec) {
		return MSecToMMMSS(milisec);
	}
	
	/** The name with each character a file name can't hold replaced by "_". */
	public static String encodeFileName(String name) {
		return name.replaceAll("[/\\\\:*?\"<>|]", "_");
	}
	
	public static boolean deleteFile(String path) {
		// The media store forgets the file too, so the lists built from it drop it.
		ContentResolver resolver = ApplicationInstance.getContext().getContentResolver();
		String[] args = new String[] {path};
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", args);
		resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", args);
		return new File(path).delete();
	}
	
	/** The folder hidden videos are moved to, ending with "/". */
	public static String getHiddenDir() {
		return StorageUtils.getDefaultStorageDirectory().getPath() + "/HiddenVideo/";
	}
	
	public static void showToast(Context ctx, int resId) {
		Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
	}
	
	public static void showToast(Context ctx, int resId, int duration) {
		Toast.makeText(ctx, resId, duration).show();
	}
	
	public static void showToast(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}
	
	/** Removes every member of an Android playlist. */
	public static void clearPlaylist(Context ctx, long playlistId) {
		ctx.getContentResolver().delete(
				MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), null, null);
	}
	
	/** The list order of the settings, an index into order_by_labels. */
	public static int getMediaSortOrder() {
		return Integer.parseInt(ApplicationInstance.getPreferences().getString("pref_order_by_key", "0"));
	}
	
	/** The label of a fetch key (a media column such as "artist"), the key itself if unknown. */
	public static String convertFetchKeyToTitlePrefix(String key) {
		Context ctx = ApplicationInstance.getContext();
		if (MediaStore.Audio.AudioColumns.ARTIST.equals(key)) {
			return ctx.getString(R.string.artist);
		} else if (MediaStore.Audio.AudioColumns.ALBUM.equals(key)) {
			return ctx.getString(R.string.album);
		} else if (MediaStore.Audio.AudioColumns.COMPOSER.equals(key)) {
			return ctx.getString(R.string.composer);
		} else if ("genre".equals(key)) {
			return ctx.getString(R.string.genre);
		}
		return key;
	}
	
	/** Silences notification sounds while music plays, and brings them back. */
	public static void muteNotification(boolean mute) {
		AudioManager am = (AudioManager) ApplicationInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
		am.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,
				mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
	}
	
	/** Plays a short sound from res/raw, then hands over to the listener. */
	public static void soundNotify(Context ctx, int rawId, MediaPlayer.OnCompletionListener listener) {
		MediaPlayer mp = MediaPlayer.create(ctx, rawId);
		mp.setOnCompletionListener(listener);
		mp.start();
	}
	
	/**
	 * Opens the tag editor for the file. An activity gets the editor's result under request code
	 * 5209 (MusicPlayActivity then updates its track info).
	 */
	public static void editTag(Context ctx, File file) {
		Intent i = new Intent(ctx, ID3EditActivity.class);
		i.setData(Uri.fromFile(file));
		if (ctx instanceof Activity) {
			((Activity) ctx).startActivityForResult(i, 5209);
		} else {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}
	}
	
	public static void vibrate(Context ctx) {
		((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
	}
	
	/**
	 * The seven tab switches of the main screen: folder, video, music, playq, toolkit, history and
	 * audiobook. Their defaults are those of the preference screen.
	 */
	public static boolean[] getTabPref(Context ctx) {
		PreferenceManager.setDefaultValues(ctx, R.layout.preference, false);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		String[] keys = {"pref_tab_folder_key", "pref_tab_video_key", "pref_tab_music_key",
				"pref_tab_playq_key", "pref_tab_toolkit_key", "pref_tab_history_key",
				"pref_tab_audiobook_key"};
		boolean[] ret = new boolean[keys.length];
		for (int i = 0; i < keys.length; i++) {
			ret[i] = sp.getBoolean(keys[i], false);
		}
		return ret;
	}

	public static boolean isNexusOne() {
		return "Nexus One".equals(Build.MODEL);
	}
	
	public static final Uri MORE_APPS = Uri.parse("http://www.appmaker.example/?utm_source=tagger&utm_medium=house&utm_campaign=Tagger");
	
	/**
	 * NEW_TASK is required because the application context is not an Activity.
	 */
	public static void showMoreApps(String prom) {
		Context ctx = ApplicationInstance.getContext();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW); 
        intent.setData(MORE_APPS);			
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        ctx.startActivity(intent);
	}
	
	/**
	 * Returns the text after the last dot, e.g. "a.tar.gz" gives "gz". Returns "" for null, for no
	 * dot, or for a trailing dot.
	 */
	public static String getExtension(String path) {
		String ret;
		
		if (path == null)
			ret = "";
		else {
			int i = path.lastIndexOf(".");
			ret = (i >= 0 && i + 1 < path.length()) ? path.substring(i + 1) : "";
		}
		return ret;
	}
	
	/**
	 * Ensures the specified file exists, creating it and any parent folders
	 * as necessary. Returns true if the file exists / was created, false if it
	 * doesnt exist and was unable to be created.
	 */
	static boolean ensureFileExists(String file) {
		File target = new File(file);
		if (target.exists()) {
			return true;
		}

		// if the file does not exists, make sure the path down to it exists
		// first
		int mountPoint = file.indexOf('/', 1);
		if (mountPoint < 1)
			return false;
		String mount = file.substring(0, mountPoint);
		File treeRoot = new File(mount);
		if (!treeRoot.exists())
			return false;
		File parent = target.getParentFile();
		// The mkdirs result is ignored; any failure shows up when createNewFile fails.
		parent.mkdirs();
		try {
			return target.createNewFile();
		} catch (IOException ioe) {
			SLog.e("File creation failed", ioe);
		}
		return false;
	}
	

}
