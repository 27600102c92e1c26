package org.taltalix.romulus.meridian.musicactv

import android.view.View

import org.taltalix.romulus.meridian.MusicPlaybackService
import org.taltalix.romulus.meridian.RepeatingImageButton

/**
 * Scans backward and forward while prev or next is held. positionOverride is the position shown
 * while scanning (-1 when none); lastSeekEventTime limits seeks to one per 250 ms of scan.
 */
class RepeatingImageButtonModule(private val mCallback: IRepeatingImageButtonCallback) {

    interface IRepeatingImageButtonCallback {
        val service: MusicPlaybackService?

        fun refreshNow(): Long
    }

    var positionOverride: Long = -1
    var lastSeekEventTime: Long = 0
    private var mStartSeekPos: Long = 0

    val rewListener = RepeatingImageButton.RepeatListener { _, howlong, repcnt -> scanBackward(repcnt, howlong) }

    val ffwdListener = RepeatingImageButton.RepeatListener { _, howlong, repcnt -> scanForward(repcnt, howlong) }

    /**
     * repcnt 0 starts a scan, -1 ends it. The scan speed is 10x for the first 5 s held, then 40x.
     * Scanning past the start moves to the previous track.
     */
    private fun scanBackward(repcnt: Int, howlong: Long) {
        val service = mCallback.service ?: return
        if (repcnt == 0) {
            mStartSeekPos = service.position()
            lastSeekEventTime = 0
        } else {
            val delta = if (howlong < 5000) howlong * 10 else 50000 + (howlong - 5000) * 40
            var newpos = mStartSeekPos - delta
            if (newpos < 0) {
                service.prev()
                val duration = service.duration()
                mStartSeekPos += duration
                newpos += duration
            }
            if (delta - lastSeekEventTime > 250 || repcnt < 0) {
                service.seek(newpos)
                lastSeekEventTime = delta
            }
            positionOverride = if (repcnt >= 0) newpos else -1
            mCallback.refreshNow()
        }
    }

    /**
     * As scanBackward, forward. Scanning past the end moves to the next track.
     */
    private fun scanForward(repcnt: Int, howlong: Long) {
        val service = mCallback.service ?: return
        if (repcnt == 0) {
            mStartSeekPos = service.position()
            lastSeekEventTime = 0
        } else {
            val delta = if (howlong < 5000) howlong * 10 else 50000 + (howlong - 5000) * 40
            var newpos = mStartSeekPos + delta
            val duration = service.duration()
            if (newpos >= duration) {
                service.next()
                mStartSeekPos -= duration
                newpos -= duration
            }
            if (delta - lastSeekEventTime > 250 || repcnt < 0) {
                service.seek(newpos)
                lastSeekEventTime = delta
            }
            positionOverride = if (repcnt >= 0) newpos else -1
            mCallback.refreshNow()
        }
    }
}
