/*
 * Abstract music queue over an indexed track list, with repeat and shuffle navigation and
 * restoring of the last saved queue. Subclasses report the list size through getLastIndex and the
 * current path, and react to index changes in onCurrentChanged. next and prev pick an index with
 * getNextSongIndex or getPrevSongIndex, then apply it through setCurrent, skipping local files
 * that are missing. Shuffle keeps a permutation in mShuffleOrder built from a Random seed held in
 * default shared preferences under "shuffle_seed". The same order is therefore rebuilt until the
 * seed is reset at wrap-around or after seven days. Repeat and shuffle modes are read from and
 * written back to MConfig keys shared by music queues.
 */
package org.taltalix.romulus.meridian.queue;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.Resumer;
import org.taltalix.romulus.meridian.core.SLog;
import org.taltalix.romulus.meridian.database.MConfig;
import org.taltalix.romulus.meridian.nulls.NullMQueue;

//TODO seperate shuffle and repeat to sub-objects 
public abstract class MQueue implements IHasTagInfo {
	/**
	 * Content kinds kept in mContentType; oneshot() frames pass CONTENT_MUSIC, not CONTENT_ONESHOT.
	 */
	public static final int CONTENT_MUSIC = 0;
	public static final int CONTENT_AUDIOBOOK = 1;
	public static final int CONTENT_ONESHOT = 2;

	/** Navigation directions */
	public static final int NEXT = 0;
	public static final int PREV = 1;
	public static final int FIRST = 2;
	public static final int LAST = 3;
	public static final int CURRENT = Integer.MAX_VALUE;

	/* Queue list Types */
	public static final int FOLDER = 1;
	public static final int PLAYQ = 2;
	public static final int ARTIST = 3;
	public static final int ALBUM = 4;
	public static final int GENRE = 5;
	public static final int PLAYLIST = 6;
	public static final int COMPOSER = 7;
	public static final int ONESHOT = 8;
	public static final int CUE = 9;
	public static final int ALL_SONG = 10;
	public static final int RECENT_ADDED = 11;

	/** RepeatMode */
	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_ALL = 1;
	public static final int REPEAT_CURRENT = 2;

	/** ShuffleMode */
	public static final int SHUFFLE_NONE = 0;
	public static final int SHUFFLE_NORMAL = 1;

	/** LocalStorage filename */
	final protected static String STORE_FILENAME = "LastMQueue";

	/**
	 * Supplies the queue name and type; the paths themselves are consumed by subclasses.
	 */
	protected Frame mFrame;
	protected int mContentType = CONTENT_MUSIC;

	/** <b>mCurrent</b> is playlist index */
	protected int mCurrent = 0;	// for a list index
	/** <b>mRepeatMode</b> for repeat mode */
	protected int mRepeatMode = -1;
	/** <b>mShuffleMode</b> for shuffle mode, and <b>mShuffleOrder</b> for mappings */
	protected int mShuffleMode  = -1;
	/**
	 * Maps shuffle position to list index: get(p) is the track played at position p. Only
	 * generateShuffleList assigns it, so it stays null until that first runs.
	 */
	private ArrayList<Integer> mShuffleOrder;

	// Use for later filtering
	protected String mExtraInfo;

	/**
	 * Taken once at construction; used for the shared-preferences reads and writes of the shuffle
	 * seed.
	 */
	protected Context ctx = ApplicationInstance.getContext();

	protected MQueue(Frame frame, int contentType) {
		mFrame = frame;
		mContentType = contentType;
		// Runs inside the base constructor, so the stored modes are applied, and written back to
		// MConfig, before any subclass constructor body runs.
		initAfterLoading();
	}

	protected void initAfterLoading() {
		// Modes are stored as strings; a non-numeric stored value makes parseInt throw out of the
		// constructor.
		setRepeatMode(Integer.parseInt(MConfig.get("MConfig.RepeatModeMusic", String.valueOf(REPEAT_NONE))));
		setShuffleMode(Integer.parseInt(MConfig.get("MConfig.ShuffleModeMusic", String.valueOf(SHUFFLE_NONE))));
	}

	public boolean next() {
		// Each attempt advances one step, so at most 20 missing files are skipped in a row. On
		// failure mCurrent stays at the last index tried.
		final int RETRY_MAX = 20 ; // in case too much unavailable files, or error

		boolean ok = false;
		for (int count = 0; count < RETRY_MAX; ++count) {
			int nextIndex = getNextSongIndex();
			// A negative index means the end of the list was reached with no repeat, so retrying
			// cannot help.
			if(nextIndex < 0) break;

			setCurrent(nextIndex);
			if (isCurrentFileExists()) {
				ok = true;
				break;
			}
		}

		return ok;
	}

	public boolean prev() {
		final int RETRY_MAX = 20 ; // in case too much unavailable files

		boolean ok = false;
		// Mirrors next(), stepping backwards with the same retry limit.
		for (int count = 0; count < RETRY_MAX; ++count) {
			int prevIndex = getPrevSongIndex();
			if(prevIndex < 0) break;

			setCurrent(prevIndex);
			if (isCurrentFileExists()) {
				ok = true;
				break;
			}
		}

		return ok;
	}

	/**
	 * Paths starting with '/' are checked on disk. Any other non-empty path is treated as a stream
	 * and counted as available; null or empty paths count as unavailable.
	 */
	private boolean isCurrentFileExists() {
		String fp = getCurrentPath();
		if(fp == null || fp.length() == 0) return false;
		else if(fp.charAt(0) == '/')
			return new File(fp).exists();
		else
			return true; // streaming
	}

	/**
	 * In shuffle mode this compares the current item's shuffle position, not its list index, to
	 * the last index. For example, order [2,0,1] with mCurrent 1 gives position 2, which equals
	 * getLastIndex() 2.
	 */
	protected boolean isAtLast() {
		boolean atLast = false;
		switch (mShuffleMode) {
		default:
			atLast = (mCurrent == getLastIndex());
			break;
		case SHUFFLE_NORMAL:
			atLast = (mShuffleOrder.indexOf(mCurrent) == getLastIndex());
			break;
		}

		return atLast;
	}

	/**
	 * In shuffle mode indexOf returns -1 when mCurrent is absent from the order, which also counts
	 * as first.
	 */
	protected boolean isAtFirst() {
		boolean atFirst = false;
		switch (mShuffleMode) {
		default:
			atFirst = (mCurrent <= 0);
			break;
		case SHUFFLE_NORMAL:
			atFirst = mShuffleOrder.indexOf(mCurrent) <= 0;
			break;
		}

		return atFirst;
	}

	/**
	 * Returns the list index to play next, or -1 when playback should stop.
	 */
	protected int getNextSongIndex() {
		int nextIndex = -1;
		if (mShuffleMode == SHUFFLE_NONE) {
			switch (mRepeatMode) {
			case REPEAT_ALL:
				// Even with shuffle off, wrapping stores a new seed and rebuilds the order, so the
				// next shuffle order built will differ.
				if (isAtLast()) {
					// reset the shuffle seed
					PreferenceManager.getDefaultSharedPreferences(ctx).edit()
					.putLong("shuffle_seed",System.currentTimeMillis()).commit();
					generateShuffleList();
					nextIndex = 0;
				} else nextIndex = mCurrent + 1;
				break;
			case REPEAT_CURRENT:
				nextIndex = mCurrent;
				break;
			default:
				if (isAtLast()) break;
				nextIndex = mCurrent + 1;
			}
		}
		else 	//shuffle
		{
			switch (mRepeatMode) {
			case REPEAT_ALL:
			// With shuffle on, REPEAT_CURRENT falls through to the REPEAT_ALL path and walks the
			// shuffle order instead of repeating one track.
			case REPEAT_CURRENT:
				if(mShuffleOrder.size() == 0)
					nextIndex = mCurrent;
				else if (isAtLast()) {
					// reset the shuffle seed
					PreferenceManager.getDefaultSharedPreferences(ctx).edit()
					.putLong("shuffle_seed",System.currentTimeMillis()).commit();
					// The new seed is stored before generateShuffleList reads it back, so each
					// wrap starts a fresh permutation at position 0.
					generateShuffleList();
					nextIndex = mShuffleOrder.get(0);
				} else {
					try
					{
						// If mCurrent is absent, indexOf gives -1, so this lands on position 0.
						// Running past the end is caught below and also restarts at the head.
						nextIndex = mShuffleOrder.get(mShuffleOrder.indexOf(mCurrent) + 1);
					}
					catch(IndexOutOfBoundsException ioobe) {
						nextIndex = mShuffleOrder.get(0);
					}
				}
				break;
			default:
				// Without repeat, the order is regenerated with a new seed, but nextIndex stays
				// -1, so playback stops at the end.
				if (isAtLast()) {
					// reset the shuffle seed
					PreferenceManager.getDefaultSharedPreferences(ctx).edit()
					.putLong("shuffle_seed",System.currentTimeMillis()).commit();
					generateShuffleList();
				} else {
					int i = mShuffleOrder.indexOf(mCurrent) + 1;
					nextIndex = i<mShuffleOrder.size()?mShuffleOrder.get(i):mShuffleOrder.get(0);
				}
				break;
			}
		}

		return nextIndex;
	}

	/**
	 * Without shuffle this wraps in every repeat mode: with five items and mCurrent 0 it returns
	 * 4. An empty list gives getLastIndex() -1, and prev() then stops.
	 */
	protected int getPrevSongIndex() {
		int prevIndex;
		if (mShuffleMode == SHUFFLE_NONE) {
			if (isAtFirst()) prevIndex =  getLastIndex();
			else prevIndex = mCurrent - 1;
		}
		else {
			if(mShuffleOrder.size() == 0) {
				prevIndex = mCurrent;
			}
			else {
				int newInd;
				// Only a default branch exists, so every repeat mode steps back the same way.
				switch (mRepeatMode) {
				default:
					if (isAtFirst()) {
						// Wraps to the last shuffle position; the clamp keeps an empty size from
						// producing a negative position.
						int v = getLastIndex();
						newInd = v<0?0:v;
					} else {
						newInd = mShuffleOrder.indexOf(mCurrent) - 1;
					}
					if(newInd < 0) newInd = 0;
					prevIndex = mShuffleOrder.get(newInd);
					break;
				}
			}
		}
		return prevIndex;
	}

	protected int getFirstSongIndex() {
		return mShuffleMode != SHUFFLE_NONE ? mShuffleOrder.get(0) : 0;
	}

	/**
	 * getLastIndex is used here as a shuffle position, which is in range because the order holds
	 * getLastIndex()+1 entries.
	 */
	protected int getLastSongIndex() {
		return mShuffleMode == SHUFFLE_NONE ? getLastIndex()
				: mShuffleOrder.get(getLastIndex());
	}

	protected abstract int getLastIndex();

	/**
	 * The seed is replaced when it is older than 604,800,000 ms (seven days), or unset, since the
	 * default 0 is always that old. Otherwise the same seed and size give the same permutation, so
	 * rebuilding keeps the order; size 3 shuffles [0,1,2].
	 */
	public void generateShuffleList() {
		long seed = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("shuffle_seed",0);
		//pass 7 days to change seed
		if(System.currentTimeMillis()-seed > 1000l*60*60*24*7){
			seed=System.currentTimeMillis();
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("shuffle_seed", seed).commit();
		}
		Random rand = new Random(seed);

		// Replaced even when empty, so an empty queue leaves a size-0 order rather than a stale
		// one.
		mShuffleOrder = new ArrayList<Integer>();
		int size = getLastIndex() + 1;

		if (size < 1) {
			return;
		}
		for (int i = 0; i < size; i++) {
			mShuffleOrder.add(i);
		}
		Collections.shuffle(mShuffleOrder, rand);
	}

	/**
	 * Every index change goes through here so subclasses can react in onCurrentChanged.
	 */
	protected void setCurrent(int v) {
		mCurrent = v;
		onCurrentChanged(mCurrent);
	}

	protected abstract void onCurrentChanged(int current);

	public String getName() {
		return mFrame.name;
	}

	public int getRepeatMode() { return mRepeatMode; }

	public void setRepeatMode(int v) {
		mRepeatMode = v;
		MConfig.update("MConfig.RepeatModeMusic", String.valueOf(mRepeatMode));
	}

	public int getShuffleMode() { return mShuffleMode; }

	/**
	 * Enabling shuffle always rebuilds the order from the current seed and list size.
	 */
	public void setShuffleMode(int v) {
		mShuffleMode = v;
		if (v == SHUFFLE_NORMAL) generateShuffleList();

		MConfig.update("MConfig.ShuffleModeMusic", String.valueOf(mShuffleMode));
	}

	public void cycleRepeat() {
		// Cycles 0, 1, 2, then back to 0; the initial -1 steps to 0.
		if (++mRepeatMode > REPEAT_CURRENT) mRepeatMode = 0;
		setRepeatMode(mRepeatMode);
	}

	public void switchShuffle() {
		if (++mShuffleMode > SHUFFLE_NORMAL) mShuffleMode = 0;
		setShuffleMode(mShuffleMode);
	}

	public abstract void setRating(int v);

	/**
	 * Returns the play position: the shuffle position when shuffling, which is -1 if mCurrent is
	 * absent, otherwise the list index.
	 */
	public int getCurrentPosition() {
		return mShuffleMode==SHUFFLE_NORMAL ? 
				mShuffleOrder.indexOf(mCurrent) : mCurrent;
	}

	public abstract long getCurrentTrackStartPosition();

	public abstract String getCurrentPath();

	public abstract String[] getPathList();

	public int getSize() { return getLastIndex()+1;	}

	public int getContentType() { return mContentType; }

	public int getType() { return mFrame.type; }

	public boolean isMusic() { return mContentType == CONTENT_MUSIC; }

	public void setExtraInfo(String info) {
		mExtraInfo = info;
	}

	public String getExtraInfo() {
		return mExtraInfo;
	}

	public boolean isPlayQ() {
		return mFrame.type == PLAYQ;
	}

	/** 
	 * <p>move to a file</p> 
	 * @param matchFilepath target file path 
	 */
	public abstract boolean moveToFile(String matchFilepath);

	public abstract void store() ;

	/**
	 * Parcelable carrier of type, name, path list and content type. writeToParcel and
	 * Frame(Parcel) must keep the same field order.
	 */
	public static class Frame implements Parcelable {

		protected String name;
		/**
		 * Starts as an empty list because Frame(Parcel) fills it in place with readStringList; the
		 * public constructor replaces it with the caller's list reference.
		 */
		protected ArrayList<String> paths = new ArrayList<String>();
		protected int type;
		protected int contentType;

		public Frame(int type, String name, ArrayList<String> paths, int contentType) {
			this.type = type;
			this.name = name;
			this.paths = paths;
			this.contentType = contentType;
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
			type = in.readInt();
			contentType = in.readInt();
			name = in.readString();
			in.readStringList(paths);
		}

		@Override
		public int describeContents() { return 0; }

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(type);
			dest.writeInt(contentType);
			dest.writeString(name);
			dest.writeStringList(paths);
		}

		public int getType() { return type; }

		public String getName() {
			return name;
		}
	}

	/**
	 * Builds a single-path ONESHOT frame named by the localized play_oneshot string.
	 */
	public static Frame oneshot(String filepath) {
		ArrayList<String> a = new ArrayList<String>();
		a.add(filepath);
		Frame f= new Frame(ONESHOT,
				ApplicationInstance.getContext().getString(R.string.play_oneshot), a, CONTENT_MUSIC);
		return f;
	}

	/**
	 * A null files directory counts as no saved queue.
	 */
	public static boolean isStored(Context ctx) {
		File filesDir = ctx.getFilesDir();
		if(filesDir == null) return false;
		File saved = new File(filesDir.getPath() + "/" + STORE_FILENAME);
		return saved.exists();
	}

	/**
	 * The file holds the class name, queue name, type, content type, current index and size, each
	 * on its own line, then class-specific lines. Returns the all-songs queue when no file exists,
	 * and NullMQueue for an unknown class name.
	 */
	public static MQueue readSavedQueue(Context ctx) {
		// TODO use constants for this method
		MQueue returnQueue = null;

		if (!isStored(ctx)) returnQueue =
			AllSongsMQueue.load(ctx);	// default to this 
		else try {
				File saved = new File(ctx.getFilesDir().getPath() + "/" + STORE_FILENAME);
				BufferedReader in = new BufferedReader(new FileReader(saved), 8192);
				String cl = in.readLine(),
					name = in.readLine(),
					temp;
				int type = 0, contentType = 0, current = 0, size = 0;
				try {
					type = Integer.parseInt(in.readLine());
					contentType = Integer.parseInt(in.readLine());
					current = Integer.parseInt(in.readLine());
					temp = in.readLine();
					// A truncated file makes readLine return null, and parseInt(null) throws
					// NumberFormatException, so it takes the same corrupted-file path.
					size = Integer.parseInt(temp);
				} catch (NumberFormatException e) {
					saved.delete(); // Delete corrupted file
					SLog.w("Parse savedQueue Error", e);
					in.close();
					return AllSongsMQueue.load(ctx);	// default to this 
				}

				if (FileListMQueue.class.getName().equals(cl)) {
					// The stored size only sets capacity; every remaining line becomes a path.
					ArrayList<String> paths = new ArrayList<String>(size);
					temp = in.readLine();
					while (temp != null) {
						paths.add(temp);
						temp = in.readLine();
					}
					// The frame always gets CONTENT_MUSIC, while the queue itself receives the
					// stored content type.
					returnQueue = new FileListMQueue(
							new Frame(type, name, paths, CONTENT_MUSIC),
							contentType);

					// The position comes from the resumer's last music path, not the saved current
					// index, which is used only for cue queues.
					String lastPlaying = Resumer.getLastMusicPath(null);
					if(lastPlaying != null) {
						returnQueue.moveToFile(lastPlaying);
					} else {
						returnQueue.setCurrent(0);

					}
				} else if (CueMQueue.class.getName().equals(cl)) {
					String cuePath = in.readLine();
					// A file truncated before this line is bad data, as above.
					if (cuePath == null) {
						saved.delete();
						in.close();
						return AllSongsMQueue.load(ctx);
					}
					returnQueue = CueMQueue.load(ctx, new File(cuePath));
					((CueMQueue) returnQueue).moveToIndex(current);

				} else if (AllSongsMQueue.class.getName().equals(cl)) {
					// The all-songs list is reloaded, so the saved file only supplies its
					// position.
					returnQueue = AllSongsMQueue.load(ctx);

					String lastPlaying = Resumer.getLastMusicPath(null);
					if(lastPlaying != null) {
						returnQueue.moveToFile(lastPlaying);
					} else {
						returnQueue.setCurrent(0);

					}

				} else {
					in.close();
					return new NullMQueue();
				}
				in.close();
			} catch (IOException e) {
				// On an I/O error the method returns whatever was assigned so far, possibly null.
				SLog.e("Failed to restore MQueue", e);
			}
		return returnQueue;
	}

	/* IHasTagInfo */
	@Override public int getQueuePosition() {
		return getCurrentPosition();
	}
	@Override public int getQueueSize() {
		return getSize();
	}

}
