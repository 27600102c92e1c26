/*
 * Entry for any other file in a mixed list, ordered 30, so it compares after songs and before
 * folders; its row shows the name without extension in green, with the extension as type and the
 * file name as display path.
 */
package tw.norlara.meridian.tagger.core.mediainfo;

import android.content.Context;
import android.graphics.Color;

import java.io.File;

import org.taltalix.romulus.meridian.core.Utils;

public class GenericFileInfo extends FileInfo implements FileInfoMixable {
	
	private File mFile;

	public GenericFileInfo(Context context, String path) {
		super(context, path);
		mFile = new File(path);
	}

	@Override
	public String getTitle() {
		return mFile.getName();
	}

	@Override
	public int getOrder() {
		return 30;
	}

	@Override
	public int compareTo(FileInfoMixable another) {
		int ct = getOrder() - another.getOrder();
		if (ct == 0) {
			// Paths compare case-sensitively here, so "/a/B.mp3" sorts before "/a/a.mp3".
			ct = this.path.compareTo(another.getPath());
		}
		return ct;
	}

	private static final int TITLE_COLOR = Color.rgb(100, 185, 100);
	
	@Override
	public MixedFileInfoCursor.Filler toMixedFileInfo() {
		String title, duration = "",
				path = this.path,
				track = "", artist = "", album = "";
		
		File f = new File(path);		
		String filename = f.getName();
		int extindex = filename.lastIndexOf('.');
		// Only the last extension is cut and a leading dot is kept: "song.tar.gz" gives
		// "song.tar", ".nomedia" stays whole.
		title = extindex > 0 ? filename.substring(0, filename.lastIndexOf('.')) : filename;
		// Empty when the name has no dot or ends with one.
		String type = Utils.getExtension(this.path);
		int color = TITLE_COLOR;
		return new MixedFileInfoCursor.Filler(
				title,
				type,
				duration,
				artist,
				album,
				track,
				filename,
				color,
				path, 
				true);
		}

	@Override
	public boolean filter(CharSequence constraint) {
		String cons = constraint.toString().toLowerCase();
		// Matches anywhere in the lower-cased full path.
		return path.toLowerCase().contains(cons);
	}

}
