package org.taltalix.romulus.meridian.chain;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import jwbroek.cuelib.CueParser;
import jwbroek.cuelib.CueSheet;
import jwbroek.cuelib.FileData;
import jwbroek.cuelib.Position;
import jwbroek.cuelib.TrackData;

import org.taltalix.romulus.meridian.core.StorageUtils;
import org.taltalix.romulus.meridian.core.Utils;

import tw.norlara.common.SLog;

/**
 * Chain over the tracks of a single cue sheet; mCurrent indexes getAllTrackData, which spans every
 * FILE entry.
 */
public class CueMChain extends MChain {

	public static CueMChain load(Context ctx, File cueFile) {
		// The frame's uri and name are both the cue path, and its content list is empty.
		ChainFrame frame = new ChainFrame(Uri.fromParts(Chain.SCHEME_CUE, cueFile.getPath(), null), cueFile.getPath(), new ArrayList<Uri>());
		return new CueMChain(frame, cueFile);
	}

	private File mCueFile;
	private CueSheet mCueSheet;

	protected CueMChain(ChainFrame frame, File cueFile) {
		super(frame);
		mCueFile = cueFile;

		// On failure initAfterLoading is skipped and the sheet is an empty one, with no tracks.
		try {
			mCueSheet = CueParser.parse(mCueFile);
			if (mCueSheet == null) {
				// A null parse result is handled like a read failure.
				throw new IOException();
			}
		}
		catch (IOException e) {
			SLog.e("Failed to parse Cue file", e);
			mCueSheet = new CueSheet();
			return;
		}

		initAfterLoading();
	}

	public String getCuePath() {
		return mCueFile.getPath();
	}

	/**
	 * Last valid track index, or -1 for a sheet with no tracks or not parsed yet (super(frame)
	 * runs initAfterLoading before the sheet is read).
	 */
	@Override
	protected int getLastIndex() {
		if (mCueSheet == null) {
			return -1;
		}
		return mCueSheet.getAllTrackData().size() - 1;
	}

	@Override
	protected void onCurrentChanged(int cur) {
	}

	@Override
	public void store() {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(StorageUtils.getPathWorkAround(StorageUtils.getFilesDir())
					+ "/" + STORE_FILENAME)), 8192);
			bw.write(this.getClass().getName() + "\n");
			bw.write(mFrame.chainName + "\n");
			bw.write(mFrame.chainUri.toString() + "\n");
			bw.write(mCurrent + "\n");
			bw.write("1\n"); // CUE requires 1 line of extra info: the cue file path.
			bw.write(mCueFile.getPath() + "\n");
			bw.close();

		}
		catch (IOException e) {
			SLog.e("Failed to store MChain", e);
			return;
		}
	}

	public CueSheet getCueSheet() {
		return mCueSheet;
	}

	@Override
	public Uri getCurrentUri() {
		if (mCurrent < 0 || mCurrent >= mCueSheet.getAllTrackData().size()) {
			return Uri.EMPTY;
		}
		return getTrackUri(mCueSheet.getAllTrackData().get(mCurrent));
	}

	private Uri getTrackUri(TrackData track) {
		String mediaFile = track.getParent().getFile();

		// A FILE name without a leading slash is resolved against the cue's folder, e.g. "a.flac"
		// in /music/x.cue gives /music/a.flac.
		if (!mediaFile.startsWith("/")) {
			// Relative path to CUE, we need to derive the absolute path.
			File cue = new File(getCuePath());
			mediaFile = cue.getParent() + "/" + mediaFile;
		}

		return Utils.pathToUri(mediaFile);
	}

	@Override
	public long getCurrentTrackStartPosition() {
		if (mCurrent < 0 || mCurrent >= mCueSheet.getAllTrackData().size()) {
			return 0;
		}
		TrackData track = mCueSheet.getAllTrackData().get(mCurrent);

		return positionToMiliSec(track.getIndices().get(0).getPosition());
	}

	/**
	 * The end is the next track's first index, or -1 for the last track of its FILE (the next
	 * FILE's times count from that file's start).
	 */
	public long currentTrackEndPosition() {
		try {
			TrackData nextTrack = mCueSheet.getAllTrackData().get(mCurrent + 1);
			if (nextTrack.getParent() != mCueSheet.getAllTrackData().get(mCurrent).getParent()) {
				return -1;
			}
			return positionToMiliSec(nextTrack.getIndices().get(0).getPosition());
		}
		catch (IndexOutOfBoundsException e) {
			return -1; // Last track, no end position known
		}
	}

	/**
	 * CUE frames are 1/75 s and each counts as 13 ms here; 3:20:15 gives 180000 + 20000 + 195 =
	 * 200195.
	 */
	public static long positionToMiliSec(Position p) {
		return (long) (p.getMinutes() * 60000) + p.getSeconds() * 1000 + p.getFrames() * 13;
	}

	public void moveToIndex(int index) {
		setCurrent(index);
	}

	/**
	 * Matches filePath exactly against the FILE name as written in the sheet, then picks the last
	 * track starting at or before miliSec. Returns the new index, or -1 when nothing changed or
	 * the file is absent.
	 */
	public int moveToPosition(String filePath, long miliSec) {
		for (FileData file : mCueSheet.getFileData()) {
			if (file.getFile().equals(filePath)) {

				// Before the file's first track starts, that track is taken.
				int newIdx = mCueSheet.getAllTrackData().indexOf(file.getTrackData().get(0));
				for (TrackData track : file.getTrackData()) {
					long trackStartTime = positionToMiliSec(track.getIndices().get(0).getPosition());
					if (trackStartTime > miliSec) {
						break;
					}
					newIdx = mCueSheet.getAllTrackData().indexOf(track);
				}

				if (mCurrent == newIdx) {
					return -1; // Same track, nothing changed
				}
				else {
					setCurrent(newIdx);
					return mCurrent;
				}
			}
		}

		return -1; // The file we're looking for isn't in the CUE sheet

	}

	@Override
	public String getTrackName() {
		if (mCurrent < 0 || mCurrent >= mCueSheet.getAllTrackData().size()) {
			return "";
		}

		TrackData track = mCueSheet.getAllTrackData().get(mCurrent);

		return track.getTitle();
	}

	@Override
    public String getArtistName() {
        if (mCurrent < 0 || mCurrent >= mCueSheet.getAllTrackData().size()) {
            return "";
        }

        TrackData track = mCueSheet.getAllTrackData().get(mCurrent);

        return track.getPerformer();
    }

    @Override
    public String getComposerName() {
        return "";
    }

	@Override
	public String getAlbumName() {
		// The album name is the current media file's name, e.g. /music/a.flac gives "a.flac".
		String path = getCurrentUri().getPath();
		if (null == path) { return ""; }
		return new File(path).getName();
	}

    @Override
    public long getAudioId() {
        return -1;
    }

	@Override
	public long getAlbumId() {
		return -1;
	}

	@Override
	public long getArtistId() {
		return -1;
	}

	@Override
	public int getTrackNumber() {
		return -1;
	}

	/**
	 * One uri per track, the track's media file, so tracks of one file share a uri.
	 */
	@Override
	public ArrayList<Uri> getUriList() {
		ArrayList<Uri> list = new ArrayList<>();
		for (TrackData track : mCueSheet.getAllTrackData()) {
			list.add(getTrackUri(track));
		}
		return list;
	}

	/**
	 * Keeps the current track when it is in that file; otherwise moves to the file's first track.
	 */
	@Override
	public boolean moveToUri(Uri uri) {
		int index = getUriList().indexOf(uri);
		if (index < 0) {
			return false;
		}
		if (!uri.equals(getCurrentUri())) {
			setCurrent(index);
		}
		return true;
	}

	@Override
	public ChainFrame getFrame() {
		return mFrame;
	}

	@Override
	public int getRating() {
		return 0;
	}

	@Override
	public void setRating(int rating) {}

}
