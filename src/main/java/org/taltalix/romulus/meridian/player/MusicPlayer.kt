/*
 * Plays the songs of an MChain through one reused DefaultMusicPlayer and keeps a four-value State
 * that play(), pause(), seek() and the getters consult. The chain supplies the current Uri; open()
 * hands it to the player, resumes a saved pause position, and play() starts output only once the
 * state reads Prepared. next(), skip() and prev() move the chain and reopen; for a CueMChain they
 * also seek to the track's start and arm a Timer that refreshes metadata at each track boundary.
 * Starting and stopping also handle the noisy-audio receiver, foreground status, notification
 * muting and optional scrobbler broadcasts, all reported through the callback.
 */
package org.taltalix.romulus.meridian.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.widget.RemoteViews
import android.widget.Toast
import java.io.File
import java.util.Timer
import java.util.TimerTask
import org.taltalix.romulus.meridian.ApplicationInstance
import org.taltalix.romulus.meridian.R
import org.taltalix.romulus.meridian.chain.Chain
import org.taltalix.romulus.meridian.chain.CueMChain
import org.taltalix.romulus.meridian.chain.IHasTagInfo
import org.taltalix.romulus.meridian.chain.MChain
import org.taltalix.romulus.meridian.core.Utils
import tw.norlara.common.SLog

open class MusicPlayer {

    private var ctx: Context? = null
    /**
     * Target of every playback command; while null, most methods return early, and duration() and
     * position() report -1.
     */
    private var mActivePlayer: IPlayerCommon? = null
    private var mDefaultMusicPlayer: DefaultMusicPlayer? = null
    /**
     * Set when open() in the Stopped branch did not reach Prepared, and cleared once start() has
     * run.
     */
    private var mRetryingPlay = false
    var mPauseReason = PauseReason.UserRequest
    private var mState = State.Stopped
    /**
     * The saved chain is read at construction, with MChain.Null() as the fallback, so mChain is
     * never null; setQueue replaces it.
     */
    protected var mChain: MChain = MChain.readSavedChain(ApplicationInstance.getContext()) ?: MChain.Null()
    /**
     * True only during the constructor's first open(), which keeps open() and handleCue() from
     * sending onMetaChanged.
     */
    private var mFirstOpened = true

    enum class PauseReason {
        UserRequest,
        FocusLoss
    }

    enum class State {
        Stopped,
        Prepared,
        Playing,
        Paused
    }

    private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    private val myNoisyAudioStreamReceiver = BecomingNoisyReceiver(this)
    /**
     * Replaced with a fresh Timer on every schedule, because a Timer that has been cancelled
     * cannot take new tasks.
     */
    private var mCueUpdateTimer = Timer()

    protected constructor() {}

    /**
     * ctx and callback are stored before open() because open() needs callback to build the
     * DefaultMusicPlayer.
     */
    constructor(ctx: Context?, callback: IMusicPlayerCallback?) {
        this@MusicPlayer.ctx = ctx
        this@MusicPlayer.callback = callback
        open()
        if (mFirstOpened) {
            mFirstOpened = false
        }
    }

    /**
     * Pauses on ACTION_AUDIO_BECOMING_NOISY; repeated broadcasts do nothing, since pause() acts
     * only while Playing.
     */
    private class BecomingNoisyReceiver(val player: MusicPlayer) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action
                == AudioManager.ACTION_AUDIO_BECOMING_NOISY
            ) {
                player.pause()
            }
        }
    }

    /**
     * Moves only the chain's position; the player keeps the old song until open() runs.
     */
    fun moveToUri(uri: Uri) {
        mChain.moveToUri(uri)
    }

    /**
     * Called by next() or prev(), opens the chain's current song.
     */
    open fun open() {
        val uri: Uri = mChain.currentUri
        // No song is available, so the player and the state are left exactly as they were.
        if (uri == Uri.EMPTY) {
            return
        }
        // The player is created once and then reused for every later song.
        if (mDefaultMusicPlayer == null) {
            mDefaultMusicPlayer = if (callback != null) DefaultMusicPlayer(
                this,
                callback!!
            ) else null
        }
        mActivePlayer = mDefaultMusicPlayer

        mDefaultMusicPlayer!!.open(uri)

        // The constructor's first open() (and its seek into a cue track) sends no meta change; the
        // constructor clears the flag afterwards.
        if (!mFirstOpened) {
            callback!!.onMetaChanged()
        }

        // if the last played song is the current song,
        // then we should start from last paused position.
        if (uri == MChain.getLastPlayedUri()) {
            if (mActivePlayer != null) {
                mActivePlayer!!.seek(MChain.getPausedPosition())
            }
        }
        activateSocialApps()
    }

    /**
     * Drops the active player and tries the next song; the failure toast is posted through
     * mHandler so it runs on that handler's thread.
     */
    open fun retry(order: Int) {
        SLog.e("Can't find available MusicPlayer for " + mChain.currentUri)

        // drop active player
        mActivePlayer = null
        setState(State.Stopped)
        if ((next())) {
            play()
        } else {
            mHandler.post(object : Runnable {
                override fun run() {
                    Toast.makeText(
                        ctx, "Can't play " + mChain.currentUri + ", player stop.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        }
    }

    /**
     * Returns true only when start() ran or playback was already on.
     */
    open fun play(): Boolean {
        if (mActivePlayer == null) {
            return false
        }
        when (mState) {
            State.Stopped -> {
                // While a retry is pending, each call re-polls every 100 ms through mHandler
                // instead of reopening the song; stop() removes the pending poll.
                if (mRetryingPlay) {
                    mHandler.postDelayed(object : Runnable {
                        override fun run() {
                            play()
                        }
                    }, 100)
                    return false
                }
                open()
                // start() needs a Prepared state. Otherwise this flags a retry and calls again,
                // which then takes the polling branch above.
                if (mState != State.Prepared) {
                    mRetryingPlay = true
                    play()
                    return false
                }
                start()
                mRetryingPlay = false
            }
            State.Prepared, State.Paused -> {
                start()
                mRetryingPlay = false
            }
            State.Playing -> mRetryingPlay = false
        }
        return true
    }

    /**
     * The noisy receiver is registered on every start; stop() is the only place that unregisters
     * it.
     */
    private fun start() {
        ctx?.registerReceiver(myNoisyAudioStreamReceiver, intentFilter)
        Utils.muteNotification(true)
        callback!!.startForeground()
        mActivePlayer!!.play()
        callback!!.onPlayStateChanged()
    }

    /**
     * The saved position is what open() and resumePosition() seek back to when the same Uri is
     * played again.
     */
    open fun pause(): Boolean {
        if (mState == State.Playing && mActivePlayer != null) {
            mActivePlayer!!.pause()
            callback!!.onPlayStateChanged()

            // remember where playback was paused
            mChain.recordPausedPosition(position())

            // un-mute notifications
            Utils.muteNotification(false)
            pauseSocialApps()
            callback!!.stopForeground()
            return true
        }
        return false
    }

    open fun stop() {
        if (mActivePlayer == null) {
            return
        }
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // for example when stop() comes before any start().
        try {
            ctx?.unregisterReceiver(myNoisyAudioStreamReceiver)
        } catch (e: IllegalArgumentException) {
        }
        mActivePlayer!!.stop()
        callback!!.onPlayStateChanged()
        mCueUpdateTimer.cancel()

        // un-mute notifications
        Utils.muteNotification(false)
        callback!!.stopForeground()
        callback!!.onPlaybackComplete()
        // Clears pending retry polls and FADEIN messages so neither one restarts playback after
        // the stop.
        mHandler.removeCallbacksAndMessages(null)
        deactivateSocialApps()
    }

    /**
     * @return true if player is playing.
     */
    open val isPlaying: Boolean
        get() = (mActivePlayer != null
                && mState == State.Playing)

    open fun duration(): Long {
        return if (mActivePlayer == null || mState == State.Stopped) {
            -1
        } else mActivePlayer!!.duration()
    }

    open fun position(): Long {
        return if (mActivePlayer == null || mState == State.Stopped) {
            -1
        } else mActivePlayer!!.position()
    }

    /**
     * Clamps into range; with duration 200000, seek(250000) goes to 200000 and seek(-5) goes to 0.
     */
    open fun seek(whereto: Long) {
        if (mActivePlayer == null || mState == State.Stopped) {
            return
        }
        var pos: Long = whereto
        if (pos > duration()) {
            pos = duration()
        } else if (pos < 0) {
            pos = 0
        }
        mActivePlayer!!.seek(pos)
    }

    open fun setVolume(vol: Float, duckVolume: Float) {
        if (mActivePlayer == null || mState == State.Stopped) {
            return
        }
        mActivePlayer!!.setVolume(vol, duckVolume)
    }

    open fun onTrackEnded() {
        // Clearing the saved position keeps the next open() of this same Uri from jumping back
        // into the finished song.
        mChain.resetPausedPosition()
        // repeat the current track
        if (mChain.repeatMode == Chain.REPEAT_CURRENT) {
            // Paused makes play() take the start() branch, so the song restarts from 0 without
            // being reopened.
            setState(State.Paused)
            seek(0)
            play()
        } else {
            if ((next())) {
                play()
            } else {
                stop()
            }
        }
    }

    open fun getState(): State {
        return mState
    }

    open fun setState(state: State) {
        mState = state
    }

    // force to next track
    fun skip(): Boolean {
        return moveToNext(true)
    }

    /**
     * Move to next song.
     *
     * @return true if success.
     */
    open fun next(): Boolean {
        return moveToNext(false)
    }

    private fun moveToNext(force: Boolean): Boolean {
        // prev() locks on the same object, so chain moves and reopens cannot interleave. A failed
        // move stops playback.
        synchronized(this@MusicPlayer) {
            if (mChain.next(force)) {
                open()
                if (mChain is CueMChain) {
                    seek((mChain as CueMChain).currentTrackStartPosition)
                    scheduleNextCueUpdate()
                }
                return true
            } else {
                SLog.s("next() failed.")
                stop()
            }
        }
        return false
    }

    /**
     * Move to previous song.
     *
     * @return true if success.
     */
    open fun prev(): Boolean {
        // Within 7 s of the track start it goes back one song; otherwise it restarts the track.
        // With trackStart 60000, position 65000 gives 5000 and moves back, while 90000 gives 30000
        // and seeks to 60000. When stopped, position() is -1, so the difference is negative and it
        // always moves back.
        synchronized(this@MusicPlayer) {
            val trackStart: Long = mChain.currentTrackStartPosition
            if (position() - trackStart <= 7000) {
                if (!mChain.prev()) {
                    SLog.w("Can't prev()")
                    stop()
                    return false
                }
                open()
                if (mChain is CueMChain) {
                    seek((mChain as CueMChain).currentTrackStartPosition)
                    scheduleNextCueUpdate()
                }
                return true
            }
            seek(trackStart)
        }
        return true
    }

    /**
     * The CueMChain is told which track holds whereto inside the file named by the current Uri,
     * then the boundary timer is re-armed.
     */
    open fun handleCue(whereto: Long) {
        if (mChain is CueMChain) {
            (mChain as CueMChain).moveToPosition(
                File(mChain.currentUri.getPath()).name,
                whereto
            )
            if (!mFirstOpened) {
                callback!!.onMetaChanged()
            }
            scheduleNextCueUpdate()
        }
    }

    private fun scheduleNextCueUpdate() {
        mCueUpdateTimer.cancel()
        mCueUpdateTimer = Timer()
        // The delay runs to the next track's start. The last track (end -1) and delays below
        // 1000 ms schedule no update.
        val endPosition: Long = (mChain as CueMChain).currentTrackEndPosition() - position()
        // With track end 180000 and position 120000 the update fires after 60000 ms. It runs on
        // the Timer's own thread and re-arms itself for the next boundary.
        if (endPosition >= 1000) {
            mCueUpdateTimer.schedule(object : TimerTask() {
                override fun run() {
                    (mChain as CueMChain).moveToPosition(
                        File(mChain.currentUri.getPath())
                            .name, position()
                    )
                    callback!!.onMetaChanged()
                    scheduleNextCueUpdate()
                }
            }, endPosition)
        }
    }

    /**
     * Fire message for every 10ms, play song if paused, raise volume until 100%.
     */
    private val mHandler: Handler = object : Handler() {
        private var mCurrentVolume = 1.0f
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                FADEIN -> {
                    // The first FADEIN finds the player idle, so it mutes, starts playback and, if
                    // it started, checks again in 10 ms. Later messages raise the volume.
                    if (!isPlaying) {
                        mCurrentVolume = 0f
                        setVolume(0f, 0f)
                        if (play()) {
                            sendEmptyMessageDelayed(FADEIN, 10)
                        }
                    } else {
                        // Steps of 0.01 every 10 ms raise the volume from 0 to full in about one
                        // second, clamped to exactly 1.0 at the end.
                        mCurrentVolume += 0.01f
                        if (mCurrentVolume < 1.0f) {
                            sendEmptyMessageDelayed(FADEIN, 10)
                        } else {
                            mCurrentVolume = 1.0f
                        }
                        setVolume(mCurrentVolume, mCurrentVolume)
                    }
                }
            }
        }
    }

    /**
     * Fade in sound, send FADEIN message every 10ms, until MAX.
     */
    open fun startAndfadeIn() {
        // Only queues the first FADEIN; the handler starts playback and keeps re-queuing itself.
        mHandler.sendEmptyMessageDelayed(FADEIN, 10)
    }

    open fun release() {
        // Only the default player is released; mActivePlayer and mState are left unchanged.
        if (mDefaultMusicPlayer != null) {
            mDefaultMusicPlayer!!.release()
        }
    }

    /**
     * Cycle repeat mode.
     */
    open fun cycleRepeat() {
        mChain.cycleRepeat()
    }

    open fun switchShuffle() {
        mChain.switchShuffle()
    }

    /**
     * Check if there's any music is playing. if Not -> start playing. if yes ->
     * pause playing.
     *
     * @see [.isPlaying]
     */
    open fun togglePlay() {
        if (isPlaying) {
            pause()
        } else {
            play()
        }
    }

    open fun resumePosition() {
        if ((mChain.currentUri == MChain.getLastPlayedUri())) {
            val pos: Long = MChain.getPausedPosition()
            // A saved position inside the last 10 s is ignored; with duration 240000, only
            // positions 1 to 229999 are restored.
            if (pos > 0 && pos < duration() - 10000) {
                seek(pos)
            }
        }
    }

    private fun activateSocialApps() {
        // Broadcasts go out only when the scrobble preference is on and the chain reports music.
        if (ApplicationInstance.getSharedPreferences().getBoolean("pref_scrobble_key", false)
        ) {
            if (mChain.isMusic) {
                val broadcast = Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS")
                broadcast.putExtra("playing", true)
                broadcast.putExtra("artist", mChain.artistName)
                broadcast.putExtra("track", mChain.trackName)
                broadcast.putExtra("album", mChain.albumName)
                broadcast.putExtra(
                    "secs",
                    (duration() / 1000).toInt()
                )
                ctx!!.sendBroadcast(broadcast)
            }
        }
    }

    /**
     * Same playing=false broadcast as deactivateSocialApps, with no track details.
     */
    private fun pauseSocialApps() {
        if (ApplicationInstance.getSharedPreferences().getBoolean("pref_scrobble_key", false)
        ) {
            val broadcast = Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS")
            broadcast.putExtra("playing", false)
            ctx!!.sendBroadcast(broadcast)
        }
    }

    private fun deactivateSocialApps() {
        if (ApplicationInstance.getSharedPreferences().getBoolean("pref_scrobble_key", false)
        ) {
            val broadcast = Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS")
            broadcast.putExtra("playing", false)
            ctx!!.sendBroadcast(broadcast)
        }
    }

    fun buildNotificationViews(bitmap: Bitmap): RemoteViews {
        val views = RemoteViews(ctx!!.packageName, R.layout.play_notification)
        views.setImageViewBitmap(R.id.notifbar_album_art, bitmap)
        views.setTextViewText(R.id.notifbar_chain, mChain.name)
        views.setTextViewText(R.id.notifbar_trackname, mChain.trackName)
        // Track number 3 gives "Artist - #3. Album"; 0 or less gives "Artist - Album".
        val number: String =
            if (mChain.trackNumber > 0) "#" + mChain.trackNumber + ". " else ""
        views.setTextViewText(
            R.id.notifbar_artist, mChain.artistName + " - "
                    + number + mChain.albumName
        )
        return views
    }

    open val tagInfo: IHasTagInfo?
        get() = mChain

    open fun setRating(rating: Int) {
        mChain.setRating(rating)
    }

    open val chain: MChain?
        get() = mChain

    /**
     * Needs an open player, because mActivePlayer is dereferenced with !!.
     */
    open val audioSessionId: Int
        get() = mActivePlayer!!.audioSessionId

    open fun getCurrentChainName(): CharSequence? {
        return mChain.name
    }

    /**
     * Settable only within this class; the public constructor fills it in.
     */
    var callback: IMusicPlayerCallback? = null
        private set

    /**
     * Swaps the chain without reopening or re-arming the cue timer; the next open() reads from the
     * new queue.
     */
    open fun setQueue(queue: MChain) {
        mChain = queue
    }

    companion object {
        /**
         * The what code for the fade-in messages handled by mHandler.
         */
        private const val FADEIN = 4
    }
}
