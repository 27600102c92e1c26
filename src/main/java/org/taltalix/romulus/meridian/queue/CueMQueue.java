package org.taltalix.romulus.meridian.queue;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import jwbroek.cuelib.CueParser;
import jwbroek.cuelib.CueSheet;
import jwbroek.cuelib.FileData;
import jwbroek.cuelib.Index;
import jwbroek.cuelib.Position;
import jwbroek.cuelib.TrackData;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.core.SLog;
import org.taltalix.romulus.meridian.core.Utils;

/**
 * Queue built from a cue sheet.
 */
public class CueMQueue extends MQueue {

    private CueSheet mCueSheet;
    private File mCueFile;

    /**
     * Factory method, creates a queue for the given cue file.
     * */
    public static CueMQueue load(Context ctx, File cueFile) {
        // The frame's name is the cue file path and it has no path list; only the parsed sheet
        // supplies tracks.
        Frame f = new Frame(CUE, cueFile.getPath(), null, CONTENT_MUSIC);

        return new CueMQueue(f, cueFile);
    }

    protected CueMQueue(Frame frame, File cueFile) {
        super(frame, CONTENT_MUSIC);

        this.mCueFile = cueFile;

        // If parsing fails or yields null, mCueSheet is an empty sheet, with no tracks, and
        // initAfterLoading is skipped.
        try {
            this.mCueSheet = CueParser.parse(cueFile);

            if (this.mCueSheet == null) {
                // A null sheet is handled the same way as a read failure.
                throw new IOException();
            }
        } catch (IOException e) {
            SLog.e("Failed to parse Cue file", e);
            this.mCueSheet = new CueSheet();
            return;
        }
        super.initAfterLoading();
    }

    /**
     *
     * @return the cue path.
     */
    public String getCuePath() {
        return mCueFile.getPath();
    }

    /**
     * @return last index.
     */
    @Override
    protected int getLastIndex() {
        // MQueue's constructor asks before the sheet is read.
        if (mCueSheet == null) return -1;
        List<TrackData> t = mCueSheet.getAllTrackData();
        // Index of the last track across all FILE entries. A sheet with no tracks gives -1.
        return t.size() - 1;
    }

    /**
     * Store the current MQueue to cache.
     */
    @Override
    public void store() {
        try{
            File dir = ApplicationInstance.getContext().getFilesDir();
            BufferedWriter out = new BufferedWriter(new FileWriter(
                    new File(Utils.getPathWorkAround(dir)
                            + "/"
                            + STORE_FILENAME)), 8192);
            out.write(getClass().getName() + "\n");
            out.write(mFrame.name + "\n");
            out.write(mFrame.type + "\n");
            out.write(mContentType + "\n");
            out.write(String.valueOf(mCurrent) + "\n");
            // Count of 1, followed by the single cue path line.
            out.write("1\n");
            out.write(mCueFile.getPath() + "\n");
            out.close();
        } catch(IOException e){
            SLog.e("Failed to store MQueue", e);
        }
    }

    /**
     * @return the cue sheet.
     */
    public CueSheet getCueSheet(){
        return this.mCueSheet;
    }

    @Override
    public String getCurrentPath() {
        String mediaPath = null;
        // Outside the track range the result is null rather than an exception.
        if (mCurrent >= 0 && mCurrent < mCueSheet.getAllTrackData().size()) {
            TrackData track = mCueSheet.getAllTrackData().get(mCurrent);
            mediaPath = track.getParent().getFile();
            // A relative FILE entry is resolved against the cue file's folder. For example,
            // "a.flac" next to /music/x.cue becomes /music/a.flac.
            if (!mediaPath.startsWith("/")) {
                mediaPath = new File(getCuePath()).getParent() + "/" + mediaPath;
            }
        }
        return  mediaPath;
    }

    /**
     * Return the position where a track starts in a file.
     * @return the position in a file ,MiniSec
     */
    @Override
    public long getCurrentTrackStartPosition(){
        // Out of the track range (a sheet with no tracks) the start is 0. This throws if the track
        // has no INDEX, and the first INDEX is taken as the start.
        if (mCurrent < 0 || mCurrent >= mCueSheet.getAllTrackData().size()) return 0;
        TrackData track = mCueSheet.getAllTrackData().get(mCurrent);
        Index i = track.getIndices().get(0);
        Position p = i.getPosition();
        return positionToMiliSec(p);
    }

    /**
     * Return the end position of the current track, taken from the start of the next track.
     * @return the end position, or -1 if there is no next track in the same FILE.
     */
    public long currentTrackEndPosition(){
        try{
            // A next track in another FILE counts from that file's start, so it gives -1. For the
            // last track the lookup throws and -1 is returned.
            TrackData track = mCueSheet.getAllTrackData().get(mCurrent + 1);
            if (track.getParent() != mCueSheet.getAllTrackData().get(mCurrent).getParent())
                return -1;
            Index i = track.getIndices().get(0);
            Position p = i.getPosition();
            return positionToMiliSec(p);
            }
        catch(java.lang.IndexOutOfBoundsException e){
            }
           return -1;

    }

    /**
     * @param p: the position representative in CUE way.
     * @return the miliseconds number of the position
     */

    public static long positionToMiliSec(Position p){

        // Integer division makes 1000/75 equal 13 ms per frame. For example, 01:02:30 gives 60000
        // + 2000 + 390 = 62390 ms.
        long minP = p.getMinutes() * 60 * 1000;
        long secP = p.getSeconds() * 1000;
        // 75 frames per second, rounded down to whole milliseconds per frame
        long frmP = p.getFrames() * (1000 / 75);
        return minP +
                secP + frmP;
    }

    /**
     * Move the current track position to the target index.
     * @param indexForAllTrack : the target index of tracks that spread over all files
     */

    public void moveToIndex(int indexForAllTrack){
        setCurrent(indexForAllTrack);
    }

    /**
     * Move the current track position to the nearest position from the ms from the beginning.
     * @param whereto: the number of miliseconds from the beginning on the given audio file
     * @return the new current index, or -1 if not moved.
     */

    public int moveToPosition(String filename,long whereto){
        // filename must equal the FILE entry exactly as written in the sheet, not the resolved
        // path from getCurrentPath.
        for(FileData f : mCueSheet.getFileData())
            if(f.getFile().equals(filename)) {
                int index = mCueSheet.getAllTrackData().indexOf(f.getTrackData().get(0));
                // index ends on the last track starting at or before whereto. If none does, it
                // stays on the file's first track.
                for (TrackData t : f.getTrackData()) {
                    if (positionToMiliSec(t.getIndices().get(0).getPosition()) > whereto)
                        break;
                    else
                        index = mCueSheet.getAllTrackData().indexOf(t);
                }

                // -1 tells the caller the track did not change.
                if (mCurrent == index)
                    return -1;

                else {
                    setCurrent(index);
                    return mCurrent;
                }
            }
        return -1;
    }

    /**
     * @return the track name
     */

    @Override
    public String getTrackName() {
        String ret = "";
        if (mCurrent >= 0 && mCurrent < mCueSheet.getAllTrackData().size()) {
            TrackData track = mCueSheet.getAllTrackData().get(mCurrent);
            ret = track.getTitle();
        }
        return ret;
    }

    /**
     * @return the artist name
     */

    @Override
    public String getArtistName() {
        String artist = "";
        if (mCurrent >= 0 && mCurrent < mCueSheet.getAllTrackData().size()) {
            TrackData track = mCueSheet.getAllTrackData().get(mCurrent);
            artist = track.getPerformer();
        }
        return artist;
    }

    @Override
    public long getArtistId() {
        return -1;
    }

    @Override
    public long getAudioId() {
        return -1;
    }

    @Override
    public long getAlbumId() {
        return -1;
    }

    /**
     * @return the album name
     */

    @Override
    public String getAlbumName() {
        String path = getCurrentPath();
        // The media file name stands in as the album name.
        return path == null ? "" : new File(path).getName();
    }

    @Override
    public String getComposerName() {
        return "";
    }

    @Override
    public int getTrackNumber() {
        return -1;
    }

    @Override
    public int getRating() {
        return 0;
    }

    @Override
    protected void onCurrentChanged(int position) {
    }

    @Override
    public boolean moveToFile(String path) {
        // Always reports success without moving.
        return true;
    }

    @Override
    public void setRating(int rating) {

    }

    @Override
    public String[] getPathList() {
        // Holds only the current media path, which may be null.
        String[] ret = new String[1];
        ret[0] = getCurrentPath();
        return ret;
    }
    public Frame getFrame() {
        return mFrame;
    }
}
