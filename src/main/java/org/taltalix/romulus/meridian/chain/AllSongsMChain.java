/*
 * Builds a chain of every music item on external media storage as a list of file uris. The media
 * folder filter limits the items, and the order preference sorts them. load() runs the query and
 * starts the chain at the last played uri. getLastIndex() repeats the same selection without
 * sorting to count the rows. store() writes the chain's class, name, uri and current index to the
 * store file.
 */
package org.taltalix.romulus.meridian.chain;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.StorageUtils;
import org.taltalix.romulus.meridian.core.Utils;

import tw.norlara.common.SLog;

public class AllSongsMChain extends UriListMChain {

	protected AllSongsMChain(ArrayList<Uri> list, Uri current) {
		super(new ChainFrame(Uri.fromParts(Chain.SCHEME_ALL_SONG, "", null), ApplicationInstance.getContext()
				.getString(R.string.all_songs), list), current);
	}

	public static AllSongsMChain load() {
		ArrayList<Uri> uris = new ArrayList<>();
		String orderStr = ApplicationInstance.getSharedPreferences().getString("pref_order_by_key", "0");
		Cursor cursor = null;
		// A non-numeric preference makes parseInt throw; a number outside 0 to 3, such as 4, falls
		// through default to the title-key order.
		int order = Integer.parseInt(orderStr);
		String orderBy;
		switch (order) {
		default:
		case 0:
			orderBy = android.provider.MediaStore.Audio.Media.TITLE_KEY;
			break;

		case 1:
			orderBy = android.provider.MediaStore.Audio.Media.DATE_ADDED + " DESC";
			break;

		case 2:
			orderBy = android.provider.MediaStore.Audio.Media.DATA + " ASC";
			break;

		case 3:
			orderBy = android.provider.MediaStore.Audio.Media.ALBUM + " ASC" + ", " + android.provider.MediaStore.Audio.Media.TRACK
					+ " ASC" + ", " + android.provider.MediaStore.Audio.Media.TITLE + " ASC";
			break;
		}

		Utils.QueryParam folderParam = Utils.getMediaFolderParam();
		try {
			// The folder clause is appended right after "IS_MUSIC=1 ", so it must be empty or
			// begin with its own connector for the selection to parse.
			cursor = ApplicationInstance.getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.DATA }, android.provider.MediaStore.Audio.Media.IS_MUSIC + "=1 " + folderParam.clause,
					folderParam.args, orderBy);
			// A null cursor yields an empty chain rather than an error.
			if (cursor == null) {
				return new AllSongsMChain(uris, getLastPlayedUri());
			}

			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Rows with a null path are skipped, so the list can be shorter than the row count
				// getLastIndex reports.
				if (path != null) {
					uris.add(Utils.pathToUri(path));
				}
			}

			cursor.close();
		}
        catch (SQLiteException e) {
            // SQL failures are rethrown unchecked, carrying the selection text and argument count.
            throw new RuntimeException(
                    "Failed while querying "
                            + android.provider.MediaStore.Audio.Media.IS_MUSIC + "=1 " + folderParam.clause
                            + ", args size=" + folderParam.args.length
                            + "; " + folderParam.args.toString(), e);
        }

		return new AllSongsMChain(uris, getLastPlayedUri());
	}

	/**
	 * Counts the same rows that load() selects, without sorting, and returns the last index; returns
	 * 0 when the query returns null.
	 */
	@Override
	protected int getLastIndex() {
		Cursor cursor = null;

		Utils.QueryParam folderParam = Utils.getMediaFolderParam();
		cursor = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA }, android.provider.MediaStore.Audio.Media.IS_MUSIC + "=1 " + folderParam.clause,
				folderParam.args, null);

		if (cursor != null) {
			int size = cursor.getCount();
			cursor.close();
			return size - 1;
		}

		return 0;
	}

	@Override
	public void store() {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(StorageUtils.getPathWorkAround(StorageUtils.getFilesDir())
					+ "/" + STORE_FILENAME)), 8192);
			// The layout is the same as CueMChain.store, whose fifth line counts the extra lines
			// that follow.
			bw.write(this.getClass().getName() + "\n");
			bw.write(mFrame.chainName + "\n");
			bw.write(mFrame.chainUri.toString() + "\n");
			bw.write(mCurrent + "\n");
			bw.write("-1\n"); // No additional info is needed here, -1 is a placeholder.
			bw.close();

		}
		catch (IOException e) {
			// A write failure is only logged, and the chain stays unsaved.
			SLog.e("Failed to store MChain", e);
			return;
		}
	}

	@Override
	public ChainFrame getFrame() {
		return mFrame;
	}
}
