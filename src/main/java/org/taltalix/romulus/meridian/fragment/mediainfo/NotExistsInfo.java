/*
 * Placeholder row for an item that cannot be found: the prompt is the title and line one, the URI
 * is empty, and the status is fixed.
 */
package org.taltalix.romulus.meridian.fragment.mediainfo;

import android.net.Uri;

import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;

public class NotExistsInfo extends AlmightyAbsMediaModel.AlmightyMediaInfo {

	public NotExistsInfo(final String prompt) {
		super(Uri.EMPTY, prompt);
		line1L = prompt;
		line3L = "Unknown or Deleted";
	}

}
