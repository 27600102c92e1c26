/*
 * Video playlist over a list of URIs with a cursor, repeat and shuffle. A Frame carries the name
 * and URIs. Constructing a VQueue writes the frame to "lastvq" in the files directory, a name line
 * and then one URI per line. restore() reads that file back, or else builds all videos from
 * MediaStore sorted by title. next and prev move mCurrent via getIndex and isCursorAt, which read
 * positions through mShuffleOrder when shuffling.
 */
package org.taltalix.romulus.meridian.queue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.SLog;
import org.taltalix.romulus.meridian.database.MConfig;

/**
 * VQueue: Video playlist
 *	
 * TODO Consider refactor to a more general, global Queue system
 */
public class VQueue {
	public static final int NEXT = 0;
	public static final int PREV = 1;
	public static final int FIRST = 2;
	public static final int LAST = 3;
	public static final int CURRENT = 4;
	

	//TODO make this field optional, use existing system for AllSongs and other purpose
	public static final int ALL_VIDEO = 1; 
	public static final int RECENT_ADDED = 2; 

	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_ALL = 1;
	public static final int REPEAT_CURRENT = 2;
	
	public static final int SHUFFLE_NONE = 0;
	public static final int SHUFFLE_NORMAL = 1;
	
	public static final int GALLERY = 3;


	/**
	 * Carries its own leading slash because it is appended directly to the files-directory path.
	 */
	private static final String STORE_FILENAME = "/lastvq";

	private Frame mFrame;
	private int mCurrent = 0;	// for a list index
	private int mRepeatMode = REPEAT_NONE;
	private int mShuffleMode = SHUFFLE_NONE;
	/**
	 * List indices in play order; built only when setShuffleMode enables SHUFFLE_NORMAL.
	 */
	private ArrayList<Integer> mShuffleOrder;
	
	public VQueue(Frame frame) {
		mFrame = frame;
		
		// Every new queue immediately overwrites the saved file.
		store();
	}
	
	/**
	 * Returns a Frame rather than a queue; the first line is the name and each later line one URI.
	 */
	public static Frame restore() {
		Context ctx = ApplicationInstance.getContext();
		
		File file = new File(ctx.getFilesDir().getPath() + STORE_FILENAME);
		if (!file.exists()) return defaultVQueue();

		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String name = in.readLine(), temp = in.readLine();
			ArrayList<Uri> paths = new ArrayList<Uri>();
			while (temp != null) {
				paths.add(Uri.parse(temp));
				temp = in.readLine();
			}
			
			in.close();
			
			return new Frame(name, paths);
		} catch (IOException e) { 
			SLog.e("Error while restoring VQueue", e); 
		}
		
		// Default main list
		return defaultVQueue();
	}
	
	/**
	 * Returns null when the query gives no cursor; each DATA column path becomes a file URI.
	 */
	private static Frame defaultVQueue() {
		Context ctx = ApplicationInstance.getContext();
		
		Cursor c = ctx.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
				new String[] { MediaStore.Video.Media.DATA }, 
				null, null, MediaStore.Video.Media.TITLE); 
				

		if (c == null) return null;
		ArrayList<Uri> paths = new ArrayList<Uri>();
		while (c.moveToNext()) 
			paths.add(Uri.fromFile(new File(c.getString(0))));
		c.close();
		
		return new Frame(ctx.getResources().
				getString(R.string.all_videos), paths);
	}
	
	/**
	 * Write failures are only logged.
	 */
	private void store() {
		Context ctx = ApplicationInstance.getContext();
		
		File file = new File(ctx.getFilesDir().getPath() + STORE_FILENAME);
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			out.write(mFrame.name + "\n");
			
			for (Uri u : mFrame.uris) 
				out.write(u.toString() + "\n");
			
			out.close();
		} catch (IOException e) { SLog.e("Error while storing VQueue", e); }
	}
	
	/**
	 * An absent URI sets -1, which getSafeUri maps to the first item.
	 */
	public void moveToUri(Uri uri) {
		mCurrent = mFrame.uris.indexOf(uri);
	}
	
	public Uri getCurrentUri() {
		return getSafeUri();
	}
	
	public String getName() { return mFrame.name; }

	/**
	 * REPEAT_CURRENT returns the current item, clamping a bad cursor to 0. At the end, REPEAT_ALL
	 * restarts at the first item, and other modes return null without moving.
	 */
	public Uri next() {
		Uri uri = null;

		if (mRepeatMode == REPEAT_CURRENT) {
			if (mCurrent < 0 || mCurrent >= mFrame.uris.size()) mCurrent = 0;
			uri = mFrame.uris.get(mCurrent);
		} else if (isCursorAt(LAST)) {
			switch (mRepeatMode) {
			case REPEAT_ALL: 
				mCurrent = getIndex(FIRST); 
				uri = mFrame.uris.get(mCurrent); 
				break;
			default: return null;
			}
		} else {
			mCurrent = getIndex(NEXT);
			uri = getSafeUri();
		}

		return uri;
	}

	public Uri prev() {
		Uri uri = null;

		// At the start, REPEAT_CURRENT keeps the current item; every other mode, including
		// REPEAT_NONE, wraps to the last.
		if (isCursorAt(FIRST)) {
			switch (mRepeatMode) {
				case REPEAT_CURRENT:
					uri = getSafeUri();
					break;
				default:
					mCurrent = getIndex(LAST);
					uri = mFrame.uris.get(mCurrent);
					break;
			}
		} else {
			mCurrent = getIndex(PREV);
			uri = getSafeUri();
		}

		return uri;
	}

	/**
	 * Clamps out-of-range cursors to the nearest end: mCurrent 7 with five items gives index 4. An
	 * empty list throws IndexOutOfBoundsException.
	 */
	public Uri getSafeUri() {
		return mCurrent >= 0 && mCurrent < mFrame.uris.size() ? 
				mFrame.uris.get(mCurrent) 
					: (mCurrent < 0 ? mFrame.uris.get(0) 
							: mFrame.uris.get(mFrame.uris.size() - 1)); 
					// ^ there should be other error handling, like return null and trigger error message
	}

	/**
	 * Returns a list index. In shuffle mode it steps through shuffle positions and maps back, and
	 * it returns -1 for unknown locations or modes.
	 */
	private int getIndex(int location) {
		switch (mShuffleMode) {
		case SHUFFLE_NONE:
			switch (location) {
			case FIRST: return 0;
			case LAST: return mFrame.uris.size() - 1;
			case NEXT: return mCurrent + 1;
			case PREV: return mCurrent - 1;
			}
			break;
		case SHUFFLE_NORMAL:
			switch (location) {
			case FIRST: return mShuffleOrder.get(0);
			case LAST: return mShuffleOrder.get(mShuffleOrder.size() - 1);
			case NEXT: return mShuffleOrder.get(mShuffleOrder.indexOf(mCurrent) + 1);
			case PREV: return mShuffleOrder.get(mShuffleOrder.indexOf(mCurrent) - 1);
			}

			break;
		}
		return -1;
	}
	
	/**
	 * Only FIRST and LAST are answered; any other location gives false.
	 */
	public boolean isCursorAt(int location) {
		switch (location) {
		case FIRST:
			switch (mShuffleMode) {
			case SHUFFLE_NONE: return mCurrent <= 0;
			case SHUFFLE_NORMAL: return mShuffleOrder.indexOf(mCurrent) <= 0;
			}
			break;
			
		case LAST:
			switch (mShuffleMode) {
			case SHUFFLE_NONE: return mCurrent >= mFrame.uris.size() - 1;
			case SHUFFLE_NORMAL: 
				return mShuffleOrder.indexOf(mCurrent) >= mFrame.uris.size() - 1;
			}
			break;
		}
		
		return false;
	}

	private void generateShuffleList() {
		mShuffleOrder = new ArrayList<Integer>(mFrame.uris.size());

		if (mFrame.uris.size() <= 0) return;
		for (int i = 0; i < mFrame.uris.size(); i++) mShuffleOrder.add(i);

		// Unseeded, so each enable produces a new order.
		Collections.shuffle(mShuffleOrder);
		
		// keep the current item at the head of the shuffled order
		if (mCurrent >= 0) {
			// Swaps the current item to the head. For example, [3,1,0,2] with mCurrent 0 becomes
			// [0,1,3,2], so shuffle starts with what is playing.
			int indexOfFirst = mShuffleOrder.indexOf(mCurrent);
			int replaceWith = mShuffleOrder.get(0);
			mShuffleOrder.set(0, mCurrent);
			mShuffleOrder.set(indexOfFirst, replaceWith);
		}
	}

	public String getListName() { return mFrame.name; }

	public int getRepeatMode() { return mRepeatMode; }

	public void setRepeatMode(Context ctx, int repeatMode) {
		mRepeatMode = repeatMode;
		MConfig.update("MConfig.RepeatModeVideo", repeatMode);
	}

	public int getShuffleMode() { return mShuffleMode; }

	public List<Uri> getUriList() { return mFrame.uris; }
	
	public void setShuffleMode(Context ctx, int shuffleMode) {
		mShuffleMode = shuffleMode;
		if (shuffleMode == SHUFFLE_NORMAL) generateShuffleList();

		MConfig.update("MConfig.ShuffleModeVideo", shuffleMode);
	}

	public Uri[] getPlaylistArray() {
		Uri[] ret = new Uri[mFrame.uris.size()];
		mFrame.uris.toArray(ret);

		return ret;
	}

	/**
	 * A play queue is recognised by a name prefixed with the localized playq string and a colon.
	 */
	public boolean isPlayQ(Context ctx) {
		try {
			return mFrame.name.startsWith(
					ctx.getString(R.string.playq) + ":");
		} catch (NullPointerException e) { 
			/* mFrame or mFrame.name may be null */
			return false;
		}
	}
	
	/*
	 * predefined temp queues */
	public static Frame oneshot(Uri uri) {
		ArrayList<Uri> a = new ArrayList<Uri>();
		a.add(uri);
		Frame f= new Frame(
				ApplicationInstance.getContext().
					getString(R.string.play_oneshot), a);
		return f;
	}

	/**
	 * URIs are parcelled as strings and reparsed on read, in name-then-list order.
	 */
	public static class Frame implements Parcelable {

		protected String name;
		protected ArrayList<Uri> uris;

		public Frame(String name, ArrayList<Uri> paths) {
			this.name = name;
			this.uris = paths;
		}

		public static final Parcelable.Creator<Frame> CREATOR
		= new Parcelable.Creator<Frame>() {
			public Frame createFromParcel(Parcel in) {
				return new Frame(in);
			}

			public Frame[] newArray(int size) {
				return new Frame[size];
			}
		};

		private Frame(Parcel in) {
			name = in.readString();

			ArrayList<String> val = new ArrayList<String>();
			in.readStringList(val);

			uris = new ArrayList<Uri>();
			for (String s : val) uris.add(Uri.parse(s));
		}

		@Override
		public int describeContents() { return 0; }

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);

			ArrayList<String> val = new ArrayList<String>(uris.size());
			for (Uri u : uris) val.add(u.toString());

			dest.writeStringList(val);
		}

		public String getName() { return name; }
		public ArrayList<Uri> getUris() { return uris; }

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append(this.getClass().getName());
			b.append("{");
			b.append("name:");
			b.append(name);
			b.append(", uris size=");
			b.append(uris.size());
			b.append(", content=[");
			// URIs are appended with no separator between them.
			for (Uri u : uris) b.append(u.toString());
			
			b.append("]}");
			return b.toString();
		}
	}
}
