package org.taltalix.romulus.meridian.toolkit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.Utils;

import tw.norlara.common.SLog;

/**
 * Keeps the ratings of the tag database and of the files' tags alike. A rating is 0 to 5 stars;
 * ID3 tags hold it in a POPM frame (0-255), other tags as 0-100.
 */
public class RatingSynchronizer {
	/** POPM values of 0 to 5 stars. */
	private static final int[] POPM = { 0, 1, 64, 128, 196, 255 };

	/**
	 * Writes every rating the tag database holds into its file, and takes a file's own rating for
	 * the songs rated nowhere in the database. Reports the counts when done.
	 */
	public static void exec(final Activity act) {
		final ProgressDialog d = ProgressDialog.show(act, act.getString(R.string.working), act.getString(R.string.please_wait));
		new AsyncTask<Void, Void, int[]>() {
			@Override
			protected int[] doInBackground(Void... params) {
				int written = 0, read = 0;
				AudioTagCursor c = AudioTagManager.createTag(act, null, null, null);
				if (c == null) {
					return new int[] { 0, 0 };
				}
				while (c.moveToNext()) {
					File f = new File(c.getPath());
					if (!f.exists()) {
						continue;
					}
					int rating = c.getRating();
					int inFile = readRating(f);
					if (rating > 0 && rating != inFile) {
						if (writeRating(f, rating)) {
							written++;
						}
					} else if (rating == 0 && inFile > 0) {
						AudioTagManager.updateOrInsertOneIndex_openExtraDB(c.getPath(), "rating", inFile);
						read++;
					}
				}
				c.close();
				return new int[] { written, read };
			}

			@Override
			protected void onPostExecute(int[] result) {
				d.dismiss();
				Utils.showToast(act, act.getString(R.string.ratings_synced, result[0], result[1]));
			}
		}.execute();
	}

	/** The file's rating in stars, 0 when it has none or can't be read. */
	static int readRating(File f) {
		try {
			Tag tag = AudioFileIO.read(f).getTag();
			if (tag == null) {
				return 0;
			}
			String s = tag.getFirst(FieldKey.RATING);
			if (s == null || s.length() == 0) {
				return 0;
			}
			int v = Integer.parseInt(s.trim());
			if (tag instanceof AbstractID3v2Tag) {
				// the nearest of the POPM steps
				int stars = 0;
				for (int i = 1; i < POPM.length; i++) {
					if (Math.abs(POPM[i] - v) < Math.abs(POPM[stars] - v)) {
						stars = i;
					}
				}
				return stars;
			}
			return Math.max(0, Math.min(5, (v + 10) / 20));
		} catch (Exception e) {
			SLog.w("Can't read the rating of " + f, e);
			return 0;
		}
	}

	/** Writes the rating into the file's tag; 0 removes it. False when the file can't be written. */
	static boolean writeRating(File f, int rating) {
		try {
			AudioFile af = AudioFileIO.read(f);
			Tag tag = af.getTagOrCreateAndSetDefault();
			if (rating <= 0) {
				tag.deleteField(FieldKey.RATING);
			} else {
				rating = Math.min(5, rating);
				tag.setField(FieldKey.RATING, String.valueOf(tag instanceof AbstractID3v2Tag ? POPM[rating] : rating * 20));
			}
			af.commit();
			return true;
		} catch (Exception e) {
			SLog.w("Can't write the rating of " + f, e);
			return false;
		}
	}

	/** Writes one file's rating in the background: execute(String path, Integer rating). */
	public static class SingleFileWriteTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			return writeRating(new File((String) params[0]), (Integer) params[1]);
		}
	}
}
