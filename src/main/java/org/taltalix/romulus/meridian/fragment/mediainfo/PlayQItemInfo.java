/*
 * Play-queue row whose title string is both parsed into its URI and shown as line one, with the
 * given text as line two.
 */
package org.taltalix.romulus.meridian.fragment.mediainfo;

import android.net.Uri;

import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;

public class PlayQItemInfo extends AlmightyAbsMediaModel.AlmightyMediaInfo {

	public PlayQItemInfo(String title, String line2) {
		super(Uri.parse(title), title);
		line1L = title;
		line2L = line2;
	}

}
