/*
 * Keeps the video playlist that playback walks through: a frame with a name, a chain URI and an
 * ordered list of content URIs, plus an index into that list. restore rebuilds the last frame from
 * a text file in the app files folder, or builds one from every video MediaStore knows, sorted by
 * title. The constructor then loads the repeat and shuffle modes from MConfig and writes the frame
 * back through store. next and prev move the index by asking isCursorAt whether it sits at an end
 * and getIndex for the new index; both follow either list order or a shuffled order of indexes.
 * setShuffleMode and moveToUri rebuild that shuffled order with the current item first.
 */
package org.taltalix.romulus.meridian.chain;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.StorageUtils;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.database.MConfig;

import tw.norlara.common.SLog;

public class VChain extends Chain{
    public static final int NEXT = 0;
    public static final int PREV = 1;
    public static final int FIRST = 2;
    public static final int LAST = 3;
    private static final String STORE_FILENAME = "/lastVChain2";

    public static ChainFrame restore(){
        String chainName;
        String tmp;
        Uri chainUri;
        ArrayList<Uri> ul;

        final File f;
        try{
            // If getFilesDir gives null, getPath throws here and the default chain is used
            // instead.
            f = new File(StorageUtils.getFilesDir().getPath() + STORE_FILENAME);
        }catch(NullPointerException e){
            return defaultVChain();
        }
        // With no saved file, the chain of all videos is returned.
        if(!f.exists()) return defaultVChain();

        // Any exception while reading or parsing below is logged and answered with the default
        // chain.
        try{
            final BufferedReader br = new BufferedReader(new FileReader(f));
            // The layout matches store: line one is the chain name, line two the chain URI, and
            // each later line one content URI, read in order until end of file.
            chainName = br.readLine();
            chainUri = Uri.parse(br.readLine());
            ul = new ArrayList<>();

            while((tmp = br.readLine()) != null){
                ul.add(Uri.parse(tmp));
            }
            br.close();

            return new ChainFrame(chainUri, chainName, ul);
        }catch(Exception e){
            SLog.e("Error while restoring VChain", e);
            return defaultVChain();
        }
    }

    /**
     * Builds the fallback frame: every external video's file path from MediaStore, sorted by title
     * and turned into a URI with Utils.pathToUri, under an all-videos chain URI and the localized
     * all_videos name.
     */
    private static ChainFrame defaultVChain(){
        final Context ctx = ApplicationInstance.getContext();
        final Cursor cursor = ctx.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Video.Media.DATA },
                null,
                null,
                MediaStore.Video.Media.TITLE);

        // A null cursor still gives a frame with the same chain URI and name, only with an empty
        // list, so this method returns a frame in every case.
        if(cursor == null) return new ChainFrame(Uri.fromParts(SCHEME_ALL_VIDEO, "", null), ctx.getResources().getString(R.string.all_videos), new ArrayList<>());
        else{
            final ArrayList<Uri> newList = new ArrayList<>();

            while(cursor.moveToNext()){
                newList.add(Utils.pathToUri(cursor.getString(0)));
            }

            cursor.close();
            return new ChainFrame(Uri.fromParts(SCHEME_ALL_VIDEO, "", null), ctx.getResources().getString(R.string.all_videos), newList);
        }
    }

    public VChain(ChainFrame frame){
        super();

        // The frame must be set before the modes, since setShuffleMode builds its order from the
        // frame's list; both setters also write their values back to MConfig.
        mFrame = frame;
        // The modes start from the stored settings, as MChain's do.
        setRepeatMode(ApplicationInstance.getContext(), Integer.parseInt(MConfig.get("MConfig.RepeatModeVideo", String.valueOf(REPEAT_NONE))));
        setShuffleMode(ApplicationInstance.getContext(), Integer.parseInt(MConfig.get("MConfig.ShuffleModeVideo", String.valueOf(SHUFFLE_NONE))));
        // Saving right away means the next restore returns this frame.
        store();
    }

    /**
     * Overwrites the saved file in the layout restore reads; a write error is only logged, and the
     * chain keeps working in memory.
     */
    private void store(){
        try{
            final File f = new File(StorageUtils.getFilesDir().getPath() + STORE_FILENAME);
            final BufferedWriter bw = new BufferedWriter(new FileWriter(f));

            bw.write(mFrame.chainName + "\n");
            bw.write(mFrame.chainUri.toString() + "\n");

            final Iterator<Uri> its = mFrame.contentUris.iterator();
            while(its.hasNext()){
                bw.write(its.next().toString() + "\n");
            }

            bw.close();
        }catch(Exception e){
            SLog.e("Error while storing VChain", e);
        }
    }

    public void moveToUri(Uri uri){
        // indexOf gives -1 for a URI not in the list; getSafeUri then answers the first item, and
        // next without shuffle moves to index 0.
        mCurrent = mFrame.contentUris.indexOf(uri);
        // The order built in the constructor knew no current item; shuffled play starts here.
        if(mShuffleMode == SHUFFLE_NORMAL) generateShuffleList();
    }

    @Override
    public Uri getCurrentUri(){
        // Goes through getSafeUri, so an index outside the list is clamped to the nearest end
        // instead of throwing.
        return getSafeUri();
    }

    @Override
    public Uri next(){
        // Repeat mode 2 replays the current item; an index outside the list (-1 for a URI not in
        // it) goes to 0. An empty list has nothing to play.
        if(mFrame.contentUris.isEmpty()){
            return null;
        }else if(mRepeatMode == REPEAT_CURRENT){
            mCurrent = (mCurrent < 0 || mCurrent >= mFrame.contentUris.size()) ? 0 : mCurrent;
            return mFrame.contentUris.get(mCurrent);
        }else if(isCursorAt(LAST)){
            if(mRepeatMode == REPEAT_ALL){
                mCurrent = getIndex(FIRST);

                return mFrame.contentUris.get(mCurrent);
            }else{
                return null;
            }
        }else{
            // Example without shuffle: list size 3 and mCurrent 1 give 2; with shuffle order
            // [2,0,1] and mCurrent 0 it gives 1.
            mCurrent = getIndex(NEXT);
            return getSafeUri();
        }
    }

    public Uri prev(){
        // At the first item, repeat mode 2 keeps the current item and other modes wrap to the
        // last. An empty list has nothing to play.
        if(mFrame.contentUris.isEmpty()){
            return null;
        }else if(isCursorAt(FIRST)){
            if(mRepeatMode == REPEAT_CURRENT){
                // stay on the current item
            }else{
                mCurrent = getIndex(LAST);
            }

            return getSafeUri();
        }else{
            // Steps back one place in the active order, e.g. mCurrent 2 gives 1 without shuffle,
            // or 0 with shuffle order [1,0,2].
            mCurrent = getIndex(PREV);

            return getSafeUri();
        }
    }

    /**
     * Clamps mCurrent into the list: for size 3, an index of 5 gives item 2 and -1 gives item 0;
     * only an empty list gives null.
     */
    @Override
    public Uri getSafeUri(){
        if(mCurrent >= 0 && mCurrent < mFrame.contentUris.size()){
            return mFrame.contentUris.get(mCurrent);
        }else if(mFrame.contentUris.isEmpty()){
            return null;
        }else if(mCurrent < 0){
            return mFrame.contentUris.get(0);
        }else{
            return mFrame.contentUris.get(mFrame.contentUris.size()-1);
        }
    }

    /**
     * Turns a direction constant into a list index, by list order or by the shuffle order; an
     * unknown mode or direction gives -1. NEXT and PREV do not check the ends, so next and prev
     * ask isCursorAt first.
     */
    private int getIndex(final int pos){
        if(mShuffleMode == SHUFFLE_NORMAL){
            if(pos == NEXT){
                // Finds mCurrent's place in the order and takes its neighbour: order [2,0,1] with
                // mCurrent 0 sits at place 1, so NEXT gives 1 and PREV gives 2.
                return mShuffleOrder.get(mShuffleOrder.indexOf(mCurrent) + 1);
            }else if(pos == PREV){
                return mShuffleOrder.get(mShuffleOrder.indexOf(mCurrent) - 1);
            }else if(pos == FIRST){
                return mShuffleOrder.get(0);
            }else if(pos == LAST){
                return mShuffleOrder.get(mShuffleOrder.size()-1);
            }else{
                return -1;
            }
        }else if(mShuffleMode == SHUFFLE_NONE){
            if(pos == NEXT){
                return mCurrent + 1;
            }else if(pos == PREV){
                return mCurrent - 1;
            }else if(pos == FIRST){
                return 0;
            }else if(pos == LAST){
                return mFrame.contentUris.size() - 1;
            }else{
                return -1;
            }
        }else{
            return -1;
        }
    }

    /**
     * Reports whether mCurrent is at the first or last place of the active order; an index of -1
     * counts as the first place, and any other direction or mode gives false.
     */
    @Override
    public boolean isCursorAt(int pos){
        if(pos == FIRST){
            if(mShuffleMode == SHUFFLE_NONE){
                return mCurrent <= 0;
            }else if(mShuffleMode == SHUFFLE_NORMAL){
                return mShuffleOrder.indexOf(mCurrent) <= 0;
            }
        }else if(pos == LAST){
            if(mShuffleMode == SHUFFLE_NONE){
                return mCurrent >= mFrame.contentUris.size() - 1;
            }else if(mShuffleMode == SHUFFLE_NORMAL){
                // The shuffle order is built with one entry per list item, so its last place is
                // the list size minus one.
                return mShuffleOrder.indexOf(mCurrent) >= mFrame.contentUris.size() - 1;
            }
        }

        return false;
    }

    /**
     * Makes a random permutation of the indexes 0 to size-1 and swaps the current index into place
     * 0, so shuffled play starts from the item now playing.
     */
    private void generateShuffleList(){
        mShuffleOrder = new ArrayList<>(mFrame.contentUris.size());

        // An empty list leaves an empty order.
        if(mFrame.contentUris.size() <= 0) return;

        int i;
        for(i = 0; i < mFrame.contentUris.size(); i++){
            mShuffleOrder.add(i);
        }

        Collections.shuffle(mShuffleOrder);

        // keep the current item at the head of the shuffled order
        int tmp;
        // Example: size 4, mCurrent 2, shuffled [3,1,2,0]: 2 sits at place 2 and swaps with 3,
        // giving [2,1,3,0]. An index of -1 is not in the order and skips the swap.
        if(mCurrent >= 0){
            i = mShuffleOrder.indexOf(mCurrent);
            tmp = mShuffleOrder.get(0);
            mShuffleOrder.set(0, mCurrent);
            mShuffleOrder.set(i, tmp);
        }
    }

    public Uri getChainUri(){
        return mFrame.chainUri;
    }

    @Override
    public int getRepeatMode(){
        return mRepeatMode;
    }

    @Override
    public void setRepeatMode(Context ctx, int mode){
        // ctx is not used; the mode is saved under the key the constructor reads.
        mRepeatMode = mode;

        MConfig.update("MConfig.RepeatModeVideo", mRepeatMode);
    }

    @Override
    public int getShuffleMode(){
        return mShuffleMode;
    }

    public List<Uri> getUriList(){
        // Returns the frame's own list, not a copy, so changes made through it change what
        // navigation walks.
        return mFrame.contentUris;
    }

    @Override
    public void setShuffleMode(Context ctx, int mode){
        mShuffleMode = mode;

        // Only NORMAL rebuilds the order; any other mode leaves the old order in place, where
        // nothing reads it.
        if(mShuffleMode == SHUFFLE_NORMAL){
            generateShuffleList();
        }

        MConfig.update("MConfig.ShuffleModeVideo", mShuffleMode);
    }

    public Uri[] getPlaylistArray(){
        // Copies the list into a new array of exactly its size, so later list changes do not show
        // in the returned array.
        final Uri[] ar = new Uri[mFrame.contentUris.size()];
        mFrame.contentUris.toArray(ar);

        return ar;
    }

    public boolean isPlayQ(Context ctx){
        // Tells a play-queue chain by the scheme of its chain URI alone; ctx is not used.
        return SCHEME_PLAYQ.equals(mFrame.chainUri.getScheme());
    }

    /**
     * Builds a one-item frame for playing a single URI, under a chain URI holding only the oneshot
     * scheme and the localized play_oneshot name.
     */
    public static ChainFrame oneshot(Uri landingUri){
        final ArrayList<Uri> list = new ArrayList<>();
        list.add(landingUri);

        final Context ctx = ApplicationInstance.getContext();
        return new ChainFrame(new Uri.Builder().scheme(SCHEME_ONESHOT).build(), ctx.getString(R.string.play_oneshot), list);
    }
}
