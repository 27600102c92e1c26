/*
 * Keeps a current index over a list of track Uris and moves it forward or back by the repeat and
 * shuffle modes, skipping up to 20 entries whose absolute file path is missing on disk. next and
 * prev get an index from getNextSongIndex, getForcedNextSongIndex or getPrevSongIndex and pass it
 * to setCurrent. When the track really changes, setCurrent resets the paused position and calls
 * the subclass's store, then always calls onCurrentChanged. Repeat and shuffle modes are read from
 * and written back to MConfig. The last-played Uri and paused time go to shared preferences, or to
 * the PlayQ for playq and audiobook chains, and readSavedChain rebuilds a chain from the
 * line-based file that store writes.
 */
package org.taltalix.romulus.meridian.chain;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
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
import org.taltalix.romulus.meridian.core.StorageUtils;
import org.taltalix.romulus.meridian.database.MConfig;
import org.taltalix.romulus.meridian.playq.PlayQ;

import tw.norlara.common.SLog;

/**
 * MChain的統一入口。<br/>
 * 
 * MChain負責管理佇列的播放順序，並將每個音訊檔的Tag統一透過getTrackName，getArtistName，getAlbumName等方法對外公開。<br/>
 * 
 * 目前在應用程式中存在下列MChain：<br/>
 * 1. UriListMChain 任意一個Uri集合。<br/>
 * 2. AllSongsMChain 所有歌曲。<br/>
 * 3. CueMChain 一個cue檔指定的集合。<br/>
 * 
 */
public abstract class MChain extends Chain implements IHasTagInfo {
	/**
	 * Cursor positions for isCursorAt, which tests only FIRST and LAST, so NEXT and PREV always
	 * answer false there.
	 */
	public static final int NEXT = 0;
    public static final int PREV = 1;
    public static final int FIRST = 2;
    public static final int LAST = 3;
    
	/**
	 * Name of the saved-chain file under StorageUtils.getFilesDir(): UriListMChain.store writes
	 * it, isStored checks that it exists and readSavedChain parses it.
	 */
	protected static final String STORE_FILENAME = "LastMChain6";
	
    /**
     * Shared-preference keys; because setLastPlayedUri and getLastPlayedUri are static, every
     * chain reads and overwrites the same last-played record.
     */
    protected static final String LAST_PLAYED_URI = "MChain_last_played_uri";
    protected static final String PAUSED_AT = "MChain_paused_at";

    /**
     * Used for the default shared preferences and for opening the audio tag database in
     * subclasses.
     */
    protected Context ctx = ApplicationInstance.getContext();

    public abstract boolean moveToUri(Uri uri);
    
    /**
     * mFrame must be assigned before initAfterLoading, because a stored SHUFFLE_NORMAL mode builds
     * the shuffle order from getLastIndex, which subclasses compute from the frame.
     */
    protected MChain(ChainFrame frame) {
        super();
        mFrame = frame;
        initAfterLoading();
    }

    /**
     * Modes are applied through the setters, so each loaded value is also written straight back to
     * MConfig; a non-numeric stored value makes Integer.parseInt throw NumberFormatException out
     * of the constructor.
     */
    protected void initAfterLoading() {
    	// 實例化時，應從資料庫中轉換重複模式及隨機播放模式。
		setRepeatMode(Integer.parseInt(MConfig.get("MConfig.RepeatModeMusic", String.valueOf(REPEAT_NONE))));
		setShuffleMode(Integer.parseInt(MConfig.get("MConfig.ShuffleModeMusic", String.valueOf(SHUFFLE_NONE))));
    }

    @Override
    public abstract Uri getCurrentUri();
    public abstract ArrayList<Uri> getUriList();
    public abstract long getCurrentTrackStartPosition();
    public abstract void setRating(int rating);

    /**
     * 取得最後索引的值
     * @return 最後一個索引
     **/
    protected abstract int getLastIndex();

    /**
     * 移至最後播放的曲目，若沒有紀錄則移至第一首
     */
    protected void moveToLast() {
        // getLastPlayedUri parses an empty default when nothing has been recorded, which is the
        // case this test catches; otherwise moveToUri decides what happens for a Uri that is not
        // in the list.
        Uri uri = getLastPlayedUri();
        if ( uri.equals(Uri.EMPTY) ) {
            setCurrent(0);
        } else {
            moveToUri(uri);
        }
    }

    /**
     * 切換至下一首，若目標檔案不存在就再跳一次，最多嘗試20次
     * 
     * @param forced
     *            如果是true的話，則忽略重複模式直接移至下一個
     */
    public boolean next(boolean forced) {
        // A negative index means the end of the list with no repeat, so the loop returns false at
        // once; otherwise the cursor is moved and kept only if the file exists. After 20 missing
        // files it returns false, with the cursor left on the last missing entry tried.
        for(int i = 0; i < 20; i++)
        {
            // Forced mode ignores the repeat mode, so at the last track it wraps to the start
            // instead of returning -1.
            int nextIndex = (forced) ?
                    getForcedNextSongIndex() : getNextSongIndex();
        	if( nextIndex >= 0)
        	{
        		setCurrent(nextIndex);
	            if ( isCurrentUriExists() ) {
	                return true;
	            }
        	}
        	else
        	{
        		return false;
        	}
        }
        return false;
    }

    @Override
    public Uri next() {
        // null when no playable next track was found.
        return next(false) ? getCurrentUri() : null;
    }

    @Override
    public Uri getSafeUri() {
        return getCurrentUri();
    }

    @Override
    public boolean isCursorAt(int pos) {
        return (pos == FIRST) ? isAtFirst() : (pos == LAST) && isAtLast();
    }

    /**
     * Same bounded skip loop as next, going backwards; because getPrevSongIndex wraps, a negative
     * index comes back only from an empty sequential list, where getLastIndex is -1.
     */
    public boolean prev() {
    	// 切換至上一首，若目標檔案不存在就再往前跳，最多嘗試20次。
    	for(int i = 0; i < 20; i++)
    	{
    		int nextIndex = getPrevSongIndex();
	        if (nextIndex >= 0) {
		        setCurrent(nextIndex);
	            if ( isCurrentUriExists() ) {
	                return true;
	            }
	        }
	        else
	        {
	        	return false;
	        }
    	}
        return false;
    }

    /**
     * 紀錄目前曲目停在的點
     * @param timeFromBeginning 從曲目開頭起算的位置
     */
    public void recordPausedPosition(long timeFromBeginning) {
        // The scheme picks the target: an audiobook saves only to its PlayQ, a playq saves to both
        // the PlayQ and the global preferences, and any other chain saves only to the global
        // preferences.
        String scheme = mFrame.getChainUri().getScheme();
        if ( SCHEME_AUDIOBOOK.equals(scheme) ) {
            recordPlayQPausedPosition(timeFromBeginning);
        } else if ( SCHEME_PLAYQ.equals(scheme) ) {
            recordPlayQPausedPosition(timeFromBeginning);
            recordMusicPausedPosition(timeFromBeginning);
        } else {
            recordMusicPausedPosition(timeFromBeginning);
        }
    }

    private void recordPlayQPausedPosition(long timeFromBeginning) {
        // The PlayQ is reloaded from the chain Uri on every call; if none exists, a stack trace is
        // logged and nothing is saved.
        PlayQ q = PlayQ.load(mFrame.chainUri);
        if ( q==null ) {
            SLog.e("Can't find PlayQ, uri=" + mFrame.chainUri, new Throwable());
            return;
        }
        q.setLastPlayed(getCurrentUri());
        q.setLastPlayedTime((int)timeFromBeginning);
        q.save();
    }

    public void recordMusicPausedPosition(long timeFromBeginning) {
        // The last-played Uri and the paused time are committed separately, one after the other.
        setLastPlayedUri(getCurrentUri());
        ApplicationInstance.getSharedPreferences()
                        .edit()
                        .putLong(PAUSED_AT, timeFromBeginning)
                        .commit();
    }

    /**
     * 將暫停的點歸零
     * 
     */
    public void resetPausedPosition() {
        // Goes through recordPausedPosition, so the current uri is also recorded as last played,
        // with the track's start: 0, or a cue track's place in its shared file.
        recordPausedPosition(getCurrentTrackStartPosition());
    }

    /**
     * Stored as the Uri's string form and read back with Uri.parse in getLastPlayedUri.
     */
    private static void setLastPlayedUri(Uri uri) {
        ApplicationInstance.getSharedPreferences()
                        .edit()
                        .putString(LAST_PLAYED_URI, uri.toString())
                        .commit();
    }

    /**
     * 取得最後播放曲目的Uri
     */
    public static Uri getLastPlayedUri() {
        return Uri.parse(ApplicationInstance.getSharedPreferences()
                            .getString(LAST_PLAYED_URI, ""));
    }

    /** 回傳的是被紀錄在Shared Preferences中最後暫停的點 */
    public static long getPausedPosition() {
        return ApplicationInstance.getSharedPreferences()
                        .getLong(PAUSED_AT, 0);
    }

    /**
     * 檢查目前曲目的檔案是否存在，只檢查file開頭且為絕對路徑的Uri
     * 
     * @return boolean 目標檔案存在與否
     */
    private boolean isCurrentUriExists() {
        if ( getCurrentUri().toString().startsWith("file") ) {
            String path = getCurrentUri().getPath();
            if ( path == null  || path.length()==0 ) {
                return false;
            } else {
                if ( path.charAt(0)=='/' ) {
                    File file = new File(path);
                    return file.exists();
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    protected boolean isAtLast(){
        if (mShuffleMode == SHUFFLE_NORMAL) {
            // In shuffle the last track is the one at the final position of the shuffle order, not
            // the highest index.
            return(mShuffleOrder.indexOf( mCurrent ) == getLastIndex());
        }
        else {
            return(mCurrent == getLastIndex());
        }
    }

    protected boolean isAtFirst(){
        if (mShuffleMode == SHUFFLE_NORMAL) {
            // <= 0 also treats a current index missing from the order (indexOf gives -1) as the
            // first.
            return(mShuffleOrder.indexOf( mCurrent ) <= 0);
        }
        else {
            return(mCurrent <= 0);
        }
    }

    /**
     * Ignores the repeat mode. Sequential order, or any audiobook, wraps from the last track to 0;
     * shuffle walks the shuffle order. For example, with order [2,0,1] and mCurrent 0, position 1
     * gives index 1.
     */
    protected int getForcedNextSongIndex() {
    	//如果沒有隨機播放，或是有隨機播放但播放的是有聲書(強迫順播)，則用一般邏輯播放
        if (mShuffleMode == SHUFFLE_NONE || mFrame.getChainUri().getScheme().equals(SCHEME_AUDIOBOOK)) {
            if ( isAtLast() ) {
                SharedPreferences settings =
                        PreferenceManager.getDefaultSharedPreferences(ctx);
                // Each wrap records the current time under shuffle_seed in the default preferences
                // and builds a fresh shuffle order for the next pass.
                settings.edit().putLong("shuffle_seed", System.currentTimeMillis()).commit();

                generateShuffleList();
                return 0;
            }
            return mCurrent + 1;
        } else {
            // An empty shuffle order (no tracks) keeps the current index.
            if(mShuffleOrder.size() == 0) {
                return mCurrent;
            }
            if ( isAtLast() ) {
                SharedPreferences settings =
                        PreferenceManager.getDefaultSharedPreferences(ctx);
                settings.edit().putLong("shuffle_seed", System.currentTimeMillis()).commit();

                generateShuffleList();
                return mShuffleOrder.get(0);
            }
            try {
                int curShuffleIdx = mShuffleOrder.indexOf(mCurrent);
                return mShuffleOrder.get( curShuffleIdx + 1 );
            }catch(IndexOutOfBoundsException e){
                return mShuffleOrder.get(0);
            }
        }
    }

    /**
     * 取得下一首歌曲的索引
     * 註：沒有重複播放且已是最後一首時回傳-1。
     * 
     * @return int  下一首歌曲的索引
     */
    protected int getNextSongIndex() {
        // 隨機播放且不屬於有聲書時。
        if ((mShuffleMode != SHUFFLE_NONE) && !(mFrame.getChainUri().getScheme().equals(SCHEME_AUDIOBOOK))) {
            // In shuffle, REPEAT_ALL and REPEAT_CURRENT both walk the shuffle order and wrap into
            // a new order, so REPEAT_CURRENT does not replay one track here.
            if (REPEAT_ALL == mRepeatMode || REPEAT_CURRENT == mRepeatMode) {
                if(mShuffleOrder.size() == 0) {
                    return mCurrent;
                }
                if ( isAtLast() ) {
                    SharedPreferences settings =
                            PreferenceManager.getDefaultSharedPreferences(ctx);
                    settings.edit().putLong("shuffle_seed", System.currentTimeMillis()).commit();

                    generateShuffleList();
                    return mShuffleOrder.get(0);
                }
                try {
                    int curShuffleIdx = mShuffleOrder.indexOf(mCurrent);
                    return mShuffleOrder.get( curShuffleIdx + 1 );
                } catch(IndexOutOfBoundsException e){
                    return mShuffleOrder.get(0);
                }                    
            }
            else if (isAtLast()) {
                // Shuffle with no repeat at the end: a new order is prepared for the next pass,
                // and -1 makes next() return false.
                SharedPreferences settings =
                        PreferenceManager.getDefaultSharedPreferences(ctx);
                settings.edit().putLong("shuffle_seed", System.currentTimeMillis()).commit();

                generateShuffleList();
                return -1;
            }
            // A current index missing from the order gives indexOf -1, so position 0, the first
            // shuffled entry, is chosen.
            int curShuffleIdx = mShuffleOrder.indexOf(mCurrent);
            int nextShuffleIdx = curShuffleIdx + 1;
            if (nextShuffleIdx < mShuffleOrder.size()) {
                return mShuffleOrder.get(nextShuffleIdx);
            } else {
                return mShuffleOrder.get(0);
            }
        } 
        //正常順播
        else {
            // Sequential order: with 5 tracks and mCurrent 4, REPEAT_ALL gives 0, REPEAT_CURRENT
            // gives 4 and REPEAT_NONE gives -1; before the end, REPEAT_ALL and REPEAT_NONE both
            // give mCurrent + 1.
            if (REPEAT_ALL == mRepeatMode) {
                if ( isAtLast() ) {
                    SharedPreferences settings =
                            PreferenceManager.getDefaultSharedPreferences(ctx);
                    settings.edit().putLong("shuffle_seed", System.currentTimeMillis()).commit();

                    generateShuffleList();
                    return 0;
                }
                return mCurrent + 1;
            }
            else if (REPEAT_CURRENT == mRepeatMode) {
                return mCurrent;
            }
            else if (isAtLast()) {
                return -1;
            }
        }
        return mCurrent + 1;
    }

    /**
     * 取得上一首歌曲的索引
     * 註：已是第一首時回捲至最後一首。
     * 
     * @return int  上一首歌曲的索引
     */
    protected int getPrevSongIndex(){
        // In shuffle, stepping back from the first position wraps to the entry at position
        // getLastIndex of the order, clamped to 0; otherwise it takes the previous position.
        if ((mShuffleMode != SHUFFLE_NONE) && !(mFrame.getChainUri().getScheme().equals(SCHEME_AUDIOBOOK))) {
            if(mShuffleOrder.size() == 0) {
                return mCurrent;
            }
        	if ( isAtFirst() ) {
                int lastSong = getLastIndex();
                if (lastSong < 0){
                    lastSong = 0;
                }
                return mShuffleOrder.get(lastSong);
            }
            int curShuffleIdx = mShuffleOrder.indexOf(mCurrent);
            int prevShuffleIdx = curShuffleIdx - 1;
            if (prevShuffleIdx < 0){
                prevShuffleIdx = 0;
            }
            return mShuffleOrder.get(prevShuffleIdx);
        }
        // Sequential order wraps from the first track to the last, for example mCurrent 0 with 5
        // tracks gives 4.
        return isAtFirst() ? getLastIndex() : mCurrent - 1;
    }

    /**
     * 回傳對應shuffle mode的第一首歌曲索引
     * 
     * @return int  第一首歌曲的索引
     */
    protected int getFirstSongIndex(){
    	// Any mode other than SHUFFLE_NONE reads the first entry of the shuffle order.
    	if(mShuffleMode == SHUFFLE_NONE)
    		return 0;
    	else
    		return mShuffleOrder.get(0);
    }
    
    /**
     * 回傳對應shuffle mode的最後一首歌曲索引
     * 
     * @return int  最後一首歌曲的索引
     */
    protected int getLastSongIndex(){
        if(mShuffleMode == SHUFFLE_NONE) {
            return getLastIndex();
        } else {
            // Maps the final shuffle position to its track index.
            return mShuffleOrder.get(getLastIndex());
        }
    }

    /**
     * 產生Shuffle的清單
     */
    public void generateShuffleList() {
        // Builds the indices 0..n-1 and permutes them with a clock-seeded Random, so 3 tracks give
        // an order such as [2,0,1]. With no tracks the order stays empty, which the size() == 0
        // checks in the index methods turn into staying on mCurrent.
        Random rand = new Random(System.currentTimeMillis());
        mShuffleOrder = new ArrayList<Integer>();
        
        int list_size = getLastIndex() + 1;
        if (list_size < 1) return;
        
        // 將原有的內容的Index放進去
        for(int i = 0; i < list_size; i++) {
            mShuffleOrder.add(i);
        }
        Collections.shuffle(mShuffleOrder, rand);
    }

    /**
     * 設定目前索引
     * 
     * @param index   要設定的目前索引值
     */
    protected void setCurrent(int index) {
    	// 先確認一下狀況是否正常，如果不正常的話，就什麼都不做。
    	if ( getUriList().size() == 0) {
    		return;
    	}
    	
    	// 尚未設定過索引時，與最後播放的紀錄比較；否則與舊的索引比較
        boolean stateChanged = false;
        // A negative mCurrent means no index has been applied yet, so change is judged against the
        // recorded last-played track. Restoring onto that same track then keeps its saved pause
        // point instead of resetting it.
        if (mCurrent < 0) {
            boolean isSameThing = false;
            if ( mFrame.getChainUri().getScheme().equals(SCHEME_AUDIOBOOK)
                    || mFrame.getChainUri().getScheme().equals(SCHEME_PLAYQ) ) {
                // PlayQ 使用自己紀錄的最後播放曲目
                // A PlayQ that no longer exists has no record, so the track counts as changed.
                PlayQ playQ = PlayQ.load(mFrame.getChainUri());
                isSameThing = playQ != null && getUriList().get(index).equals(playQ.getLastPlayed());
            } else {
                isSameThing = getUriList().get(index).equals(getLastPlayedUri());
            }

            stateChanged = !isSameThing;        // 舊的值不是目標值就改變
          
        } else {
            stateChanged = (mCurrent!=index);
        }
    	// Assigned before resetPausedPosition and store so that they record the new track's Uri,
    	// start position and index.
    	mCurrent = index;
    	
    	if ( stateChanged ) {
    		resetPausedPosition();
    		store();
    	}
    	// Runs on every successful call, even for the same index, so subclasses always refresh
    	// their per-track state.
    	onCurrentChanged(index);
    }
    
    /**
     * 當目前索引設定完成時，各自實現資料取得將自己的State拿來使用的動作
     * @param index 新的目前索引值
     */
    protected abstract void onCurrentChanged(int index);

    /**
     * 將目前的佇列狀態儲存至檔案
     */
    public abstract void store();

    /**
     * 取得佇列的Uri
     * @return Uri    佇列的Uri
     */
    public Uri getQueueUri() {
        return mFrame.chainUri;
    }

    /**
     * 取得佇列的Type，即佇列Uri的scheme
     */
    public String getContentType() {
    	String type = mFrame.chainUri.getScheme();
    	// A Uri without a scheme is reported as the text "null".
    	type = (type == null)? "null" : type;
        return type;
    }

    /**
     * 取得曲目的重複模式
     */
    public int getRepeatMode(){
        return mRepeatMode;
    }

    /**
     * 設定曲目的重複模式
     * @param repeatMode 重複模式
     */
    public void setRepeatMode(int repeatMode){
        // Every change is persisted, including the one made while loading in the constructor.
        mRepeatMode = repeatMode;
        // Store it in mconfig database
        MConfig.update("MConfig.RepeatModeMusic", String.valueOf(mRepeatMode));
    }

    @Override
    public void setRepeatMode(Context ctx, int repeatMode) {
        setRepeatMode(repeatMode);
    }

    /**
     * 取得曲目的隨機模式
     */
    public int getShuffleMode(){
        return mShuffleMode;
    }

    /**
     * 設定曲目的隨機模式
     */
    public void setShuffleMode(int shuffleMode){
        // Only SHUFFLE_NORMAL rebuilds the order; switching shuffle off keeps the old order in
        // memory.
        mShuffleMode = shuffleMode;
        if (mShuffleMode == SHUFFLE_NORMAL) {
            generateShuffleList();
        }
        // Store it in mconfig database
        MConfig.update("MConfig.ShuffleModeMusic", String.valueOf(mShuffleMode));
    }

    @Override
    public void setShuffleMode(Context ctx, int shuffleMode) {
        setShuffleMode(shuffleMode);
    }

    /**
     * 按一次循環更改重複模式
     */
    public void cycleRepeat(){
        // Assumes the repeat constants run from REPEAT_NONE up to REPEAT_CURRENT, so one step past
        // the highest wraps back to REPEAT_NONE.
        mRepeatMode++;
        if (mRepeatMode > REPEAT_CURRENT) {
        	mRepeatMode = REPEAT_NONE;
        }
        setRepeatMode(mRepeatMode);
    }

    /**
     * 按一次更改隨機模式
     */
    public void switchShuffle(){
    	// Same wrap-around cycle as cycleRepeat, from SHUFFLE_NONE up to SHUFFLE_NORMAL.
    	mShuffleMode++;
    	if (mShuffleMode > SHUFFLE_NORMAL) {
    		mShuffleMode = SHUFFLE_NONE;
    	}
        setShuffleMode(mShuffleMode);
    }

    /**
     * 取得目前的播放位置 
     * @return int 如果是隨機播放，則回傳shuffle order裡的位置，否則是正常順序
     */
    public int getCurrentPosition(){
        if (mShuffleMode == SHUFFLE_NORMAL) {
            // -1 if the current index is not in the shuffle order.
            return mShuffleOrder.indexOf(mCurrent);    
        }
        else {
            return mCurrent;
        }
    }

    /**
     * 取得佇列的大小
     * @return int 佇列大小
     */
    public int getSize(){
        // An empty UriListMChain gives 0; the Null chain's fixed getLastIndex of 0 gives 1.
        return getLastIndex() + 1;
    }

    /**
     * 是否是音樂佇列
     * @return boolean  是的話回傳true，否則回傳false
     */
    public boolean isMusic() {
    	return !mFrame.chainUri.getScheme().equals(SCHEME_AUDIOBOOK);
    }

    /**
     * 是否是播放佇列
     * @return boolean  是的話回傳true，否則回傳false
     */
    public boolean isPlayQ() {
        // The non-short-circuit | evaluates both scheme tests; the result is true for playq or
        // audiobook chains.
        boolean result = mFrame.chainUri.getScheme().equals(SCHEME_PLAYQ) 
                       | mFrame.chainUri.getScheme().equals(SCHEME_AUDIOBOOK);
        return result;
    }
    

    /** 建立 oneshot chain */    
    public static ChainFrame oneshot(Uri uri) {
        // Wraps one Uri in a frame whose chain Uri has the oneshot scheme with the track's full
        // Uri text as its scheme-specific part, titled from a string resource.
        ArrayList<Uri> uris = new ArrayList<Uri>(1);
        uris.add(uri);
        ChainFrame frame = new ChainFrame(Uri.fromParts(SCHEME_ONESHOT, uri.toString(), null),
                ApplicationInstance.getContext().getString(R.string.play_oneshot),
                uris);
        return frame;
    }

    public static boolean isStored(Context context) {
        // Only tests whether the saved-chain file exists.
        File file = new File(StorageUtils.getFilesDir().getPath()+"/"+STORE_FILENAME);
        return file.exists();
    }

    /**
     * 從儲存體讀回上次播放的MChain
     * @param context   Context
     * @return MChain 之前儲存的MChain
     */
    public static MChain readSavedChain(Context context) {
        // The file holds, one per line: class name, chain name, chain Uri, current index and size,
        // then type-specific lines. A missing file falls back to the full song list.
        if ( !isStored(context) ) {
            return AllSongsMChain.load();
        }
        try {
            File fileDir = StorageUtils.getFilesDir();
            File file = new File(fileDir.getPath()+"/"+STORE_FILENAME);
            
            // 建立串流。
            BufferedReader reader = new BufferedReader(new FileReader(file), 8*1024);
            String chainType = reader.readLine();
            String chainName = reader.readLine();
            Uri chainUri;
            int current;
            int size;
            
            try {
	            // Any parse failure, including a line missing from a truncated file, deletes the
	            // file so the next start does not fail again.
	            chainUri = Uri.parse(reader.readLine());
	            current  = Integer.parseInt(reader.readLine());
	            size  = Integer.parseInt(reader.readLine());
            }
            catch ( Exception e ) {
            	// 資料可能損壞，直接把檔案砍掉，不然下次去讀又變成不正常。
            	file.delete();
            	
            	// 記錄例外資訊，並且讓播放佇列回到全音樂。
            	SLog.w("Parse savedQueue Error", e);
            	reader.close();
            	return AllSongsMChain.load();
            }
            
            if ( UriListMChain.class.getName().equals(chainType) ) {
            	// size only sets the capacity; the Uris are read up to the end of the file,
            	// however many there are.
            	ArrayList<Uri> content = new ArrayList<Uri>(size);
            	for (String uriString = reader.readLine(); uriString!=null ; uriString=reader.readLine() ) {
            		content.add(Uri.parse(uriString));
            	}
            	
            	// 如果是一個空的佇列，那就當成全音樂播放。
            	if ( content.size()==0 ) {
            		reader.close();
            		return AllSongsMChain.load();
            	}
            	
            	// 容錯機制，在索引失效時保證可播放。
            	if ( current>=content.size() ) {
            		current = 0;
            	}
            	
            	ChainFrame frame = new ChainFrame(chainUri, chainName, content);
            	// false skips the constructor's explicit store; setCurrent still stores when the
            	// restored track differs from the recorded last-played one.
            	UriListMChain chain = new UriListMChain(frame, content.get(current), false);
            	reader.close();
            	return chain;
            }
            
            else if ( CueMChain.class.getName().equals(chainType) ) {
            	// For a cue chain, the line after the header is the path of the cue file.
            	String chainReference = reader.readLine();        // 這行存在只有讓CueMChain來用。
            	// A file truncated before this line is bad data, as above.
            	if ( chainReference == null ) {
            		file.delete();
            		reader.close();
            		return AllSongsMChain.load();
            	}
            	CueMChain chain = CueMChain.load(context, new File(chainReference));
            	chain.moveToIndex(current);
            	reader.close();
            	return chain;
            }
            
            // 全音樂清單重新載入後，移至最後播放的曲目。
            else if ( AllSongsMChain.class.getName().equals(chainType) ) {
            	AllSongsMChain chain = AllSongsMChain.load();
            	// The full song list ignores the saved index and goes back to the globally
            	// recorded last-played Uri.
            	Uri last = getLastPlayedUri();
            	if ( last != null ) {
            		chain.moveToUri(last);
            	} else {
            		chain.setCurrent(0);
            	}
            	reader.close();
            	return chain;
            }
            
            // 無法辨識的MChain類型。
            else {
            	reader.close();
            	// An unknown class name gives null rather than a fallback chain.
            	return null;
            }
            
            
        } catch (IOException e) {
        	// On an I/O failure the error is logged and null is returned.
        	SLog.e("Failed to restore MChain", e);
        }
        return null;
    }

    /**
     * Placeholder chain with an empty Uri list, so setCurrent always returns at once. Its
     * constructor still runs initAfterLoading, reading the repeat and shuffle modes from MConfig
     * and writing them back.
     */
    public static class Null extends MChain {
        public Null() {
            super(new ChainFrame.Null());
        }
        public Uri getCurrentUri() { return Uri.EMPTY; }
        public ArrayList<Uri> getUriList() { return new ArrayList<Uri>(); }
        protected void onCurrentChanged(int index) {}
        public long getAlbumId() { return 0; }
        public String getAlbumName() { return ""; }
        public long getArtistId() { return 0; }
        public String getArtistName() { return ""; }
        public long getAudioId() { return 0; }
        public String getComposerName() { return ""; }
        public int getRating() { return 0; }
        public String getTrackName() { return ""; }
        public int getTrackNumber() { return 0; }
        protected int getLastIndex() { return 0; }
        public boolean moveToUri(Uri uri) { return false; }
        public void setRating(int rating) {}
        public long getCurrentTrackStartPosition() { return 0; }
        public void store() {}
    }

    @Override
    public int getQueuePosition() {
        // The queue interface answers with the shuffle-aware position and the list size.
        return getCurrentPosition();
    }

    @Override
    public int getQueueSize() {
        return getSize();
    }


}
