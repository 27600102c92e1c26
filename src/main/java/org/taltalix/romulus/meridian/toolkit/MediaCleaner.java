package org.taltalix.romulus.meridian.toolkit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;

import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.Utils;

/**
 * Removes rows of the media database that stand for nothing: videos whose files are gone and
 * genres without members.
 */
public class MediaCleaner {

	/** Deletes the video rows whose files no longer exist. */
	public static void cleanVideo(Activity act) {
		run(act, true);
	}

	/** Deletes the genres that have no members. */
	public static void cleanGenre(Activity act) {
		run(act, false);
	}

	private static void run(final Activity act, final boolean video) {
		final ProgressDialog d = ProgressDialog.show(act, act.getString(R.string.working), act.getString(R.string.please_wait));
		final ContentResolver res = act.getContentResolver();
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return video ? deleteGoneVideos(res) : deleteEmptyGenres(res);
			}

			@Override
			protected void onPostExecute(Integer removed) {
				d.dismiss();
				Utils.showToast(act, act.getString(R.string.entries_removed, removed));
			}
		}.execute();
	}

	static int deleteGoneVideos(ContentResolver res) {
		int removed = 0;
		Cursor c = res.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA }, null, null, null);
		if (c == null) {
			return 0;
		}
		while (c.moveToNext()) {
			String path = c.getString(1);
			if (path == null || !new File(path).exists()) {
				removed += res.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Video.Media._ID + "=?", new String[] { String.valueOf(c.getLong(0)) });
			}
		}
		c.close();
		return removed;
	}

	static int deleteEmptyGenres(ContentResolver res) {
		int removed = 0;
		Cursor c = res.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Genres._ID }, null, null, null);
		if (c == null) {
			return 0;
		}
		while (c.moveToNext()) {
			long id = c.getLong(0);
			Cursor m = res.query(MediaStore.Audio.Genres.Members.getContentUri("external", id),
					new String[] { MediaStore.Audio.Genres.Members.AUDIO_ID }, null, null, null);
			if (m == null) {
				continue;
			}
			boolean empty = m.getCount() == 0;
			m.close();
			if (empty) {
				removed += res.delete(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
						MediaStore.Audio.Genres._ID + "=?", new String[] { String.valueOf(id) });
			}
		}
		c.close();
		return removed;
	}
}
