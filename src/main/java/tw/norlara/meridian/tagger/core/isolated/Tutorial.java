/*
 * Shows a one-time hint dialog for a given tutorial index, remembered by a flag in the default
 * shared preferences. Unknown indexes do nothing.
 */
package tw.norlara.meridian.tagger.core.isolated;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import tw.norlara.meridian.tagger.core.R;

public class Tutorial {
    // Tutorial
    public static final int SEARCH_ALBUM_ART = 0;

    public static void showDialog(Context context, int tutorialIndex) {
	final SharedPreferences p = PreferenceManager
		.getDefaultSharedPreferences(context);
	AlertDialog.Builder b = new AlertDialog.Builder(context);
	switch (tutorialIndex) {
	case SEARCH_ALBUM_ART:
	    // The flag is set only from the OK button, so if the dialog is closed another way the hint
	    // appears again next time.
	    if (!p.getBoolean("tutorial_search_album_art", false)) {
		b.setTitle(R.string.search_album_art);
		b.setMessage(R.string.search_album_art_hint);
		b.setNeutralButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				dialog.dismiss();
				p.edit()
					.putBoolean("tutorial_search_album_art",
						true).commit();
			    }
			});
		b.show();
	    }
	    break;
	}
    }
}
