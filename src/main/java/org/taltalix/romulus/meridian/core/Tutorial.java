/*
 * Shows one-time hint dialogs, only for album art search, and records in the default shared
 * preferences that a hint was acknowledged.
 */
package org.taltalix.romulus.meridian.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import org.taltalix.romulus.meridian.R;

public class Tutorial {
	public static final int SEARCH_ALBUM_ART = 0;

	public static void showDialog(final Context context, int type) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Type values other than SEARCH_ALBUM_ART show nothing.
		if (type == SEARCH_ALBUM_ART) {
			// The flag is set only when OK is pressed, so a dialog closed any other way appears
			// again on the next call.
			if (!prefs.getBoolean("tutorial_search_album_art", false)) {
				builder.setTitle(R.string.search_album_art);
				builder.setMessage(R.string.search_album_art_hint);
				builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						prefs.edit().putBoolean("tutorial_search_album_art", true).commit();
					}
				});
				builder.show();
			}
		}
	}
}
