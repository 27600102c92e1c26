/*
 * Turns headset and media-button broadcasts, plus the audio-becoming-noisy broadcast, into command
 * intents started as a foreground MusicPlaybackService. Nothing is handled unless the phone is
 * idle, and every broadcast is dropped for 3000 ms after a noisy event, which itself pauses
 * playback. Key events pass a preference check and map to a command. A release sends that command,
 * or turns a quick second headset-hook tap into next or previous. Holding next or previous sends
 * fast-forward or rewind instead. The press and tap timing lives in companion fields shared by all
 * receiver instances and calls, so each event depends on the ones before it.
 */
package org.taltalix.romulus.meridian

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import android.view.KeyEvent

import org.taltalix.romulus.meridian.core.Utils

import tw.norlara.common.SLog

class MediaButtonIntentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        SLog.v("Received action=" + intent.action)
        // This check comes before the noisy branch, so during a ring or call not even the pause on
        // unplugging is sent.
        if (MusicPlaybackService.sPhoneState != TelephonyManager.CALL_STATE_IDLE) {
            return
        }
        var command: String? = null
        val action = intent.action
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == action) {
            sBecomeNoisyTime = System.currentTimeMillis()
            val i = Intent(context, MusicPlaybackService::class.java)
            i.action = MusicPlaybackService.CMD_PAUSE
            // Pausing is a command to the service, not a direct call, so the service is started if
            // it is not running.
            context.startForegroundService(i)
            return
        } else if (System.currentTimeMillis() - sBecomeNoisyTime < 3000) {
            // This drops any action, not only buttons. For example, noisy at 10000 ms and a button
            // at 12000 ms gives 2000 < 3000, so the button is ignored.
            return
        }

        if (Intent.ACTION_MEDIA_BUTTON == action) {
            if (intent.extras == null) return
            // A missing extras bundle or key event ends handling without aborting the broadcast.
            val keyEvent = intent.extras!!.get(Intent.EXTRA_KEY_EVENT) as KeyEvent?
            if (keyEvent == null) return
            val keycode = keyEvent.keyCode
            val keyAction = keyEvent.action
            val eventtime = keyEvent.eventTime

            // With this preference off, every key is ignored and the broadcast is left for other
            // receivers. The preference defaults to on.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_headset_key", true)) return
            SLog.v("keycode=$keycode")
            // Unlisted keycodes leave command null, so nothing is sent and the broadcast is not
            // aborted.
            when (keycode) {
                KeyEvent.KEYCODE_MEDIA_STOP -> command = MusicPlaybackService.CMD_STOP
                KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> command = MusicPlaybackService.CMD_PLAY_PAUSE
                KeyEvent.KEYCODE_MEDIA_NEXT -> command = MusicPlaybackService.CMD_NEXT_AND_START
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> command = MusicPlaybackService.CMD_PREVIOUS
                KeyEvent.KEYCODE_MEDIA_REWIND -> command = MusicPlaybackService.CMD_REWIND
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> command = MusicPlaybackService.CMD_FAST_FORWARD
                KeyEvent.KEYCODE_MEDIA_PLAY -> command = MusicPlaybackService.CMD_PLAY
                KeyEvent.KEYCODE_MEDIA_PAUSE -> command = MusicPlaybackService.CMD_PAUSE
            }
            if (command != null) {
                if (keyAction == KeyEvent.ACTION_UP) {
                    mHandler.removeMessages(MSG_LONGPRESS_TIMEOUT)
                    // After any fast-forward or rewind during this hold, mLongPressedTime is at
                    // least 1500, so the release sends nothing.
                    if (mLongPressedTime < 1500) {
                        val i = Intent(context, MusicPlaybackService::class.java)
                        // This is a double tap. For example, a last tap at 5000 and this one at
                        // 5250 gives 250 < 300. The first tap has already sent its own command.
                        // The next command is started only when the sound finishes, and only if
                        // the sound preference is on.
                        if (keycode == KeyEvent.KEYCODE_HEADSETHOOK && eventtime - mLastClickTime < 300) {
                            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_skip_prev_sound_key", true)) {
                                Utils.soundNotify(context, R.raw.se_next, MediaPlayer.OnCompletionListener {
                                    val service = Intent(context, MusicPlaybackService::class.java)
                                    service.action = MusicPlaybackService.CMD_NEXT_AND_START
                                    context.startForegroundService(service)
                                })
                            }
                            // Clearing the last tap means a third quick tap is compared against 0,
                            // so it counts as a fresh single tap.
                            mLastClickTime = 0L
                        } else if (keycode == KeyEvent.KEYCODE_HEADSETHOOK && eventtime - mLastClickTime > 400 && eventtime - mLastClickTime < 1000) {
                            // A gap between 400 and 1000 ms, such as 5000 then 5600, means
                            // previous. Gaps of 300 to 400 ms, or of 1000 ms or more, fall through
                            // to the plain command.
                            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_skip_prev_sound_key", true)) {
                                Utils.soundNotify(context, R.raw.se_prev, MediaPlayer.OnCompletionListener {
                                    val service = Intent(context, MusicPlaybackService::class.java)
                                    service.action = MusicPlaybackService.CMD_PREVIOUS_AND_START
                                    context.startForegroundService(service)
                                })
                            }
                            mLastClickTime = 0L
                        } else {
                            i.action = command
                            context.startForegroundService(i)
                            // Only a plain tap is recorded. The time base is the key event's, not
                            // the wall clock used for holds.
                            mLastClickTime = eventtime
                        }
                    }
                    // Every release resets the hold state, including one that sent nothing, so the
                    // next down starts a new press.
                    mDown = false
                    mLongPressedTime = 0L
                } else if (keyAction == KeyEvent.ACTION_DOWN) {
                    // Only the first down of a press starts timing. Repeated downs while the key
                    // is held arrive with mDown already true.
                    if (!mDown) {
                        if (MusicPlaybackService.CMD_PLAY_PAUSE == command) {
                            // Only play/pause schedules the timeout. The context rides in the
                            // message so the handler can read preferences.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LONGPRESS_TIMEOUT, context), LONG_PRESS_DELAY.toLong())
                        }
                        mPressedTime = System.currentTimeMillis()
                    }
                    if (mDown) {
                        val held = System.currentTimeMillis() - mPressedTime
                        // Each further 1500 ms of holding next or previous sends one fast-forward
                        // or rewind, then restarts the interval. mLongPressedTime keeps the time
                        // held up to the last interval, so the release sends no tap.
                        if (held > 1500) {
                            mPressedTime = System.currentTimeMillis()
                            // For example, a hold of 1600 ms adds 1600, which is already enough to
                            // stop the release at 62 from sending a tap.
                            mLongPressedTime += held
                            val i = Intent(context, MusicPlaybackService::class.java)
                            if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                                i.action = MusicPlaybackService.CMD_FAST_FORWARD
                                context.startForegroundService(i)
                            } else if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                                i.action = MusicPlaybackService.CMD_REWIND
                                context.startForegroundService(i)
                            }
                        }
                    }
                    mDown = true
                }
                // A handled button is aborted so lower-priority receivers do not also act on it.
                // Aborting only applies to ordered broadcasts, hence the check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                    if (isOrderedBroadcast) {
                        abortBroadcast()
                    }
                } else {
                    abortBroadcast()
                }
            }
        }
    }

    companion object {
        private const val LONG_PRESS_DELAY = 1000
        /**
         * This holds the key event time of the last plain tap. 0 means there is none, so the next
         * gap is large and is not a double tap.
         */
        private var mLastClickTime = 0L
        /**
         * This is wall-clock time, not event time. It is reset on each first down and after each
         * 1500 ms interval.
         */
        private var mPressedTime = 0L
        private var mLongPressedTime = 0L
        /**
         * This is true between the first down and the release of the key.
         */
        private var mDown = false
        private const val MSG_LONGPRESS_TIMEOUT = 1
        /**
         * This is wall-clock time of the last noisy broadcast. 0 before any, so nothing is blocked
         * at start.
         */
        private var sBecomeNoisyTime = 0L

        /**
         * The no-argument Handler binds to the looper of whichever thread first initializes this
         * companion.
         */
        private val mHandler: Handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // The message object is the context passed with MSG_LONGPRESS_TIMEOUT.
                val context = msg.obj as Context
                if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_headset_key", true)) return
                when (msg.what) {
                    // The long-press timeout currently triggers no action
                    MSG_LONGPRESS_TIMEOUT -> {
                    }
                }
            }
        }
    }
}
