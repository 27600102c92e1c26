/*
 * Plays one track at a time through an Android MediaPlayer but keeps no playback state of its own:
 * every state read or write goes to the parent MusicPlayer. open() resets the player, picks a data
 * source by URI scheme and prepares it synchronously. Only then do play(), pause(), seek() and the
 * query methods act on a prepared player. Open failures and playback errors go to the parent's
 * retry(1), and track completion goes to onTrackEnded(). A dead media server releases the player
 * and is reported through the callback. The equalizer starts with this player's audio session when
 * the player is built and stops in release().
 */
package org.taltalix.romulus.meridian.player

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import java.io.IOException
import org.taltalix.romulus.meridian.ApplicationInstance
import org.taltalix.romulus.meridian.core.EqualizerManager

class DefaultMusicPlayer(private val mParent: MusicPlayer, private val mCallback: IMusicPlayerCallback) : IPlayerCommon {

    private var mMediaPlayer: MediaPlayer? = null

    init {
        // create the player eagerly; open() recreates it only after release()
        initMediaPlayer()
    }

    private fun initMediaPlayer() {
        // here mMediaPlayer is always null
        mMediaPlayer = MediaPlayer()
        val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        mMediaPlayer!!.setAudioAttributes(audioAttributes)
        mMediaPlayer!!.setWakeMode(ApplicationInstance.getContext(), PowerManager.PARTIAL_WAKE_LOCK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The equalizer binds to the session id of the player just created, so every rebuilt
            // player starts it again.
            EqualizerManager.start(ApplicationInstance.getContext(), audioSessionId)
        }
    }

    override fun getAudioSessionId(): Int {
        // The session id is read by reflection, and any failure, including a null player, leaves
        // the result at 0.
        var result = 0
        try {
            val clazz = Class.forName("android.media.MediaPlayer")
            val method = clazz.getMethod("getAudioSessionId")
            result = method.invoke(mMediaPlayer) as Int
        } catch (e: Exception) {
        }

        return result
    }

    fun open(uri: Uri): Boolean {
        if (mMediaPlayer == null) {
            initMediaPlayer()
        }
        try {
            // Reset every time: a failed open or an error leaves a source in the player while the
            // state is already Stopped.
            mMediaPlayer!!.reset()
            mMediaPlayer!!.setOnErrorListener(mOnErrorListener)
            mMediaPlayer!!.setOnCompletionListener(mOnCompleteListener)

            // A null scheme throws at the !! below and lands in the NullPointerException branch,
            // which returns false without asking the parent to retry.
            val scheme = uri.scheme

            // Content URIs go through the context's resolver and file URIs pass only their path;
            // anything else, such as an http URL, is passed as the full string.
            if (scheme!!.startsWith("content")) {
                mMediaPlayer!!.setDataSource(ApplicationInstance.getContext(), uri)
            } else if (scheme.startsWith("file")) {
                mMediaPlayer!!.setDataSource(uri.path)
            } else {
                mMediaPlayer!!.setDataSource(uri.toString())
            }

            mMediaPlayer!!.prepare()
            state = MusicPlayer.State.Prepared
            // The saved position is restored only after prepare() has succeeded and the state is
            // Prepared.
            mParent.resumePosition()
            return true
        } catch (e: IOException) {
            mParent.retry(1)
        } catch (e: IllegalArgumentException) {
            mParent.retry(1)
        } catch (e: IllegalStateException) {
            mParent.retry(1)
        } catch (e: NullPointerException) {
        }

        return false
    }

    fun release() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            EqualizerManager.stop()
        }

        // Stopped is set even when no player existed to release.
        state = MusicPlayer.State.Stopped
    }

    var mOnCompleteListener: OnCompletionListener = OnCompletionListener { mParent.onTrackEnded() }

    var mOnErrorListener: OnErrorListener = OnErrorListener { _, what, _ ->
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // The player is released and nulled so that the next open() builds a fresh one.
            mMediaPlayer!!.release()
            mMediaPlayer = null
            state = MusicPlayer.State.Stopped
            mCallback.onServerDead()
            true
        } else {
            mParent.retry(1)
            // retry() has already moved on to the next song, so returning true keeps MediaPlayer
            // from calling the completion listener, which would move on once more.
            true
        }
    }

    /**
     * Every state assignment in this class lands here and goes to the parent, which owns the
     * single shared state.
     */
    override fun setState(state: MusicPlayer.State) {
        mParent.setState(state)
    }

    override fun getState(): MusicPlayer.State {
        return mParent.getState()
    }

    override fun play() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.start()
            state = MusicPlayer.State.Playing
        }
    }

    override fun stop() {
        if (mMediaPlayer != null) {
            // reset() keeps the player object for reuse by the next open() instead of releasing
            // it.
            mMediaPlayer!!.reset()
        }
        state = MusicPlayer.State.Stopped
    }

    override fun pause() {
        mMediaPlayer!!.pause()
        state = MusicPlayer.State.Paused
    }

    override fun isPlaying(): Boolean {
        return mMediaPlayer!!.isPlaying
    }

    override fun duration(): Long {
        return mMediaPlayer!!.duration.toLong()
    }

    override fun position(): Long {
        return mMediaPlayer!!.currentPosition.toLong()
    }

    override fun seek(whereto: Long) {
        // MediaPlayer takes the target as Int milliseconds; the parent is then told the new
        // position.
        mMediaPlayer!!.seekTo(whereto.toInt())
        mParent.handleCue(whereto)
    }

    override fun setVolume(vol: Float, duckVolume: Float) {
        // MediaPlayer.setVolume takes left then right, so vol sets the left channel and duckVolume
        // the right.
        mMediaPlayer!!.setVolume(vol, duckVolume)
    }

    companion object {
        private const val ORDER = 0
    }

}
