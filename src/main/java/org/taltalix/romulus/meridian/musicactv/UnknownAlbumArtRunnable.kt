/*
 * Puts the bundled unknown-album bitmap into the activity's album image view and redraws it.
 */
package org.taltalix.romulus.meridian.musicactv

import android.graphics.BitmapFactory

import org.taltalix.romulus.meridian.R

internal class UnknownAlbumArtRunnable(private val activity: MusicPlayActivity) : Runnable {

    override fun run() {
        // Forced non-null, so this throws if the view is not yet set.
        activity._AlbumImage!!.setImageBitmap(BitmapFactory.decodeResource(activity.resources, R.drawable.unknown_album_big))
        activity._AlbumImage!!.invalidate()
    }
}
