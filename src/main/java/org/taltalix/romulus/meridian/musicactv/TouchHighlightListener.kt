/*
 * Highlights a touched view cyan on press and makes it transparent on release or cancel. Returning
 * false leaves the event to the view's own handlers.
 */
package org.taltalix.romulus.meridian.musicactv

import android.graphics.Color
import android.view.MotionEvent
import android.view.View

internal object TouchHighlightListener : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            //this doesn't take colorBackground into account!
            view.setBackgroundColor(Color.CYAN)
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // This sets transparent rather than restoring the view's earlier background.
            view.setBackgroundColor(Color.TRANSPARENT) //clear it
        }
        return false //Don't consume the event!
    }
}
