/*
 * Wires and draws the player's transport buttons. Assigning each button property attaches its
 * listeners: prev, play/pause and next clicks go to the callback, and holding prev or next runs
 * the scan listeners of the shared RepeatingImageButtonModule. Shuffle and repeat clicks change
 * the service's mode. Both modes are read from MConfig to choose the next mode and to choose
 * images. Images come from ThemeManager button resources, and setButtonImages redraws all five.
 */
package org.taltalix.romulus.meridian.musicactv

import android.app.Activity
import android.graphics.drawable.StateListDrawable
import android.widget.ImageButton

import org.taltalix.romulus.meridian.MusicPlaybackService
import org.taltalix.romulus.meridian.R
import org.taltalix.romulus.meridian.RepeatingImageButton
import org.taltalix.romulus.meridian.chain.Chain
import org.taltalix.romulus.meridian.core.ThemeManager
import org.taltalix.romulus.meridian.core.Utils
import org.taltalix.romulus.meridian.database.MConfig

/**
 * The player's five buttons: prev, play/pause, next, shuffle and repeat. Each button is wired when
 * it is set; prev and next also scan while held, through the RepeatingImageButtonModule.
 * The shuffle and repeat modes are those the chain stores in MConfig.
 */
class StandardFiveButtonsModule(private val mActivity: Activity,
                                private val mCallback: IStandardFiveButtonsCallback,
                                private val mRepeatModule: RepeatingImageButtonModule,
                                private val mThemeManager: ThemeManager) {

    /**
     * Supplies the bound service, null while unbound, and the actions the buttons trigger; a null
     * service makes the shuffle and repeat clicks do nothing.
     */
    interface IStandardFiveButtonsCallback {
        val service: MusicPlaybackService?

        fun doPauseResume()

        fun next()

        fun prev()

        /** Shows the current track again. */
        fun refresh()

        fun refreshNow(): Long
    }

    /**
     * Setting a button gives it the click and held-scan listeners at once; setting null only
     * clears the field.
     */
    var previous: RepeatingImageButton? = null
        set(value) {
            field = value
            value?.setOnClickListener { mCallback.prev() }
            value?.setRepeatListener(mRepeatModule.rewListener, 260)
        }

    var next: RepeatingImageButton? = null
        set(value) {
            field = value
            value?.setOnClickListener { mCallback.next() }
            value?.setRepeatListener(mRepeatModule.ffwdListener, 260)
        }

    var playPause: ImageButton? = null
        set(value) {
            field = value
            value?.setOnClickListener { mCallback.doPauseResume() }
        }

    var shuffle: ImageButton? = null
        set(value) {
            field = value
            value?.setOnClickListener { toggleShuffle() }
        }

    var repeat: ImageButton? = null
        set(value) {
            field = value
            value?.setOnClickListener { cycleRepeat() }
        }

    /**
     * Modes are kept as strings with default "0" and parsed on each read; a non-numeric string
     * throws NumberFormatException.
     */
    private fun getShuffleMode() = MConfig.get("MConfig.ShuffleModeMusic", "0").toInt()

    private fun getRepeatMode() = MConfig.get("MConfig.RepeatModeMusic", "0").toInt()

    private fun toggleShuffle() {
        val service = mCallback.service ?: return
        // Any mode other than SHUFFLE_NONE counts as on, so the click turns shuffle off.
        if (getShuffleMode() == Chain.SHUFFLE_NONE) {
            service.setShuffleMode(Chain.SHUFFLE_NORMAL)
            Utils.showToast(mActivity, R.string.shuffle_on)
        } else {
            service.setShuffleMode(Chain.SHUFFLE_NONE)
            Utils.showToast(mActivity, R.string.shuffle_off)
        }
        // Rereads MConfig, so the image shows the mode as stored after the service call.
        setShuffleRepeatImages()
    }

    /** None, then all, then the current track, then none again. */
    private fun cycleRepeat() {
        val service = mCallback.service ?: return
        // An unknown stored mode falls to the else branch and becomes REPEAT_NONE.
        when (getRepeatMode()) {
            Chain.REPEAT_NONE -> {
                service.setRepeatMode(Chain.REPEAT_ALL)
                Utils.showToast(mActivity, R.string.repeat_all)
            }
            Chain.REPEAT_ALL -> {
                service.setRepeatMode(Chain.REPEAT_CURRENT)
                Utils.showToast(mActivity, R.string.repeat_current)
            }
            else -> {
                service.setRepeatMode(Chain.REPEAT_NONE)
                Utils.showToast(mActivity, R.string.repeat_off)
            }
        }
        setShuffleRepeatImages()
    }

    /** A drawable of the theme's normal image with its pressed image for the pressed state. */
    private fun pressable(normal: Int, pressed: Int): StateListDrawable {
        val d = StateListDrawable()
        // StateListDrawable uses the first state set that matches, so the pressed state must come
        // before the empty set, which matches every state.
        d.addState(intArrayOf(android.R.attr.state_pressed),
                mActivity.resources.getDrawable(mThemeManager.getButtonResId(pressed), null))
        d.addState(intArrayOf(), mActivity.resources.getDrawable(mThemeManager.getButtonResId(normal), null))
        return d
    }

    /**
     * Buttons still null are skipped, so this draws only those already assigned; call it after
     * setting them.
     */
    fun setButtonImages() {
        previous?.setImageDrawable(pressable(ThemeManager.INDEX_PREV, ThemeManager.INDEX_PREV_PRESSED))
        next?.setImageDrawable(pressable(ThemeManager.INDEX_NEXT, ThemeManager.INDEX_NEXT_PRESSED))
        setPlayPauseImage()
        setShuffleRepeatImages()
    }

    /** The pause image while playing, else the play image. */
    fun setPlayPauseImage() {
        val service = mCallback.service
        // A null or dead service shows the play image.
        if (service != null && !service.isDead && service.isPlaying) {
            playPause?.setImageDrawable(pressable(ThemeManager.INDEX_PAUSE, ThemeManager.INDEX_PAUSE_PRESSED))
        } else {
            playPause?.setImageDrawable(pressable(ThemeManager.INDEX_PLAY, ThemeManager.INDEX_PLAY_PRESSED))
        }
    }

    private fun setShuffleRepeatImages() {
        // Shuffle and repeat get a single image without a pressed variant.
        shuffle?.setImageResource(mThemeManager.getButtonResId(
                if (getShuffleMode() == Chain.SHUFFLE_NONE) ThemeManager.INDEX_SHUFFLE_OFF else ThemeManager.INDEX_SHUFFLE_ON))
        // REPEAT_CURRENT draws the single-track image; any mode other than all or current draws
        // off, matching cycleRepeat's fallback.
        repeat?.setImageResource(mThemeManager.getButtonResId(when (getRepeatMode()) {
            Chain.REPEAT_ALL -> ThemeManager.INDEX_REPEAT_ALL
            Chain.REPEAT_CURRENT -> ThemeManager.INDEX_REPEAT_SINGLE
            else -> ThemeManager.INDEX_REPEAT_OFF
        }))
    }
}
