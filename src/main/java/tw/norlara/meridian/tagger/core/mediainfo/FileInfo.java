/*
 * Abstract base of file entries; it passes context and path to MediaInfo.
 */
package tw.norlara.meridian.tagger.core.mediainfo;

import android.content.Context;

abstract public class FileInfo extends MediaInfo {

	protected FileInfo(Context ctx, String path) {
		super(ctx, path);
	}

}
