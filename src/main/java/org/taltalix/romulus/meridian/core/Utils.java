package org.taltalix.romulus.meridian.core;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

import org.taltalix.romulus.meridian.ApplicationInstance;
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
	
	/**
	 * Sizes under 1024 KB use K, larger ones use M. The fraction is truncated to two digits, not
	 * rounded: 1536 bytes gives "1.50K".
	 */
	public static String parseFilesize(long bytes) {
		String ret = null;
		float dd = bytes / 1024.0f;
		if (dd < 1024) {
			ret = String.valueOf((int) dd) + "." + String.valueOf((int) ((dd - (int) dd) * 100)) + "K";
		}
		else {
			dd /= 1024.0f;
			ret = String.valueOf((int) dd) + "." + String.valueOf((int) ((dd - (int) dd) * 100)) + "M";
		}
		return ret;
	}
	
	/**
	 * The returned clause and args are both null, so callers add no extra selection.
	 */
	public static QueryParam getMediaFolderParam(Context ctx, boolean appendAND,
			String... args) {
		QueryParam ret = new QueryParam();
		ret.clause = "";
		ret.clause = null;
		return ret;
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
