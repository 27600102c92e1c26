/*
 * Video row base that carries only a URI and a title, taken either from explicit values or from
 * the current row of a mixed media cursor.
 */
package org.taltalix.romulus.meridian.fragment.mediainfo;

import android.net.Uri;

import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.MixedMediaDBCursor;

public class DBVideoAbsInfo extends AlmightyAbsMediaModel.AlmightyMediaInfo {
	
	public DBVideoAbsInfo(final Uri uri, final String pathName) {
		super(uri, pathName);
	}
	
	public DBVideoAbsInfo(final MixedMediaDBCursor mmdbc) {
		super(mmdbc.getUri(), mmdbc.getTitle());
	}
	
}
