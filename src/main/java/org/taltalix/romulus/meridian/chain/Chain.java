package org.taltalix.romulus.meridian.chain;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Defines the content to be played by the player.
 * <p>
 * It holds the chain's frame, the current position, the repeat mode and the shuffle mode.
 */
public abstract class Chain {
    /**
     * Uri schemes naming the kind of chain; AllSongsMChain builds its uri from SCHEME_ALL_SONG
     * with an empty scheme-specific part.
     */
    public static final String SCHEME_ALL_SONG = "allsong";
    public static final String SCHEME_RECENT_ADDED = "recent";
    public static final String SCHEME_PLAYQ = "playq";
    public static final String SCHEME_ALBUM = "album";
    public static final String SCHEME_ARTIST = "artist";
    public static final String SCHEME_GALLERY = "gallery";
    public static final String SCHEME_ONESHOT = "oneshot";
    public static final String SCHEME_FOLDER = "folder";
    public static final String SCHEME_AUDIOBOOK = "audiobook";
    public static final String SCHEME_GENRE = "genre";
    public static final String SCHEME_COMPOSER = "composer";
    public static final String SCHEME_CUE = "cue";
    public static final String SCHEME_ALL_VIDEO = "allvideo";

    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_ALL = 1;
    public static final int REPEAT_CURRENT = 2;

    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;

    protected ChainFrame mFrame;

    // Index of the current item in the chain, -1 when none.
    protected int mCurrent = -1;
    /**
     * -1 lies outside both the REPEAT_ and SHUFFLE_ values above.
     */
    protected int mRepeatMode = -1;
    protected int mShuffleMode = -1;

    protected ArrayList<Integer> mShuffleOrder;

    public ChainFrame getFrame() {
        return mFrame;
    }

    public String getName() {
        return mFrame.chainName;
    }

    public abstract Uri getCurrentUri();

    /** Moves on and returns the new current uri, or null at the end. */
    public abstract Uri next();

    /** The current uri, or the nearest one when the index is out of range. */
    public abstract Uri getSafeUri();

    /** @param pos FIRST or LAST of the subclass */
    public abstract boolean isCursorAt(int pos);

    public int getRepeatMode() {
        return mRepeatMode;
    }

    public abstract void setRepeatMode(Context ctx, int mode);

    public int getShuffleMode() {
        return mShuffleMode;
    }

    public abstract void setShuffleMode(Context ctx, int mode);
}
