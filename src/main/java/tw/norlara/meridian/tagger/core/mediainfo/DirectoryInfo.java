/*
 * Folder entry of a mixed file list; its row carries the dir_id text in the duration column, and
 * order 100 makes folders compare greater than other files (30) and songs (20).
 */
package tw.norlara.meridian.tagger.core.mediainfo;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;

import tw.norlara.meridian.tagger.core.R;

public class DirectoryInfo extends FileInfo implements FileInfoMixable {

	public DirectoryInfo(Context ctx, String path) {
		super(ctx, path);
	}

	@Override
	public String getTitle() {
		return new File(path).getName();
	}

	@Override
	public MixedFileInfoCursor.Filler toMixedFileInfo() {
		return new MixedFileInfoCursor.Filler(
				getTitle(),
				"",
				ctx.getResources().getString(R.string.dir_id),
				"",
				"",
				"",
				"",
				COLOR,
				path,
				true
				);
	}

	@Override
	public int getOrder() {
		return 100;
	}

	@Override
	public int compareTo(FileInfoMixable another) {
		// Among equal orders the Music folder of external storage comes first, then paths compare
		// ignoring case, e.g. /sdcard/Music before /sdcard/Alarms; another type of equal order
		// ranks after this folder.
		int ct = getOrder() - another.getOrder();
		if (ct == 0) {
			if (!(another instanceof DirectoryInfo))
				ct = -1;
			else if (path.equals(Environment.getExternalStorageDirectory() + "/Music"))
				ct = -1;
			else if (another.getPath().equals(Environment.getExternalStorageDirectory() + "/Music"))
				ct = 1;
			else
				ct = path.compareToIgnoreCase(((DirectoryInfo) another).path);
		}
		return ct;
	}

	private static final int COLOR = Color.rgb(225, 195, 195);

	@Override
	public boolean filter(CharSequence constraint) {
		// Matches anywhere in the lower-cased full path, so a parent folder's name matches each
		// folder under it.
		return path.toLowerCase().contains(constraint.toString().toLowerCase());
	}
	
	
}
