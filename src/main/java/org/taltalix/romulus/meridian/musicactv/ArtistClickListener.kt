/*
 * Opens a list for the artist the playback service reports. The pref_album_level_key preference,
 * on by default, picks the album list over the audio list. If the activity holds no service
 * reference, the listener binds, stores the service, launches, attaches a media controller for the
 * service's session to the activity, then unbinds. When a reference already exists, only the list
 * is launched and no controller is set.
 */
package org.taltalix.romulus.meridian.musicactv

import android.content.ComponentName
import android.content.ServiceConnection
import android.media.session.MediaController
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import android.view.View

import org.taltalix.romulus.meridian.ApplicationInstance
import org.taltalix.romulus.meridian.MusicPlaybackService
import org.taltalix.romulus.meridian.SingleFragmentActivity
import org.taltalix.romulus.meridian.core.ServiceBindAgent
import org.taltalix.romulus.meridian.fragment.index.FetchAlbumListFragment
import org.taltalix.romulus.meridian.fragment.medialist.FetchAudioListFragment

internal class ArtistClickListener(private val activity: MusicPlayActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        //Find out what is our landing point
        var mConn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, obj: IBinder) {
                activity.mService = (obj as MusicPlaybackService.MusicServiceBinder).getService() //This is our "this" MusicPlaybackService
                val b = Bundle()
                b.putString(MediaStore.Audio.Media.ARTIST, activity.mService!!.getArtistName())
                // The preference is read at each click, so changing it affects the next click.
                if (ApplicationInstance.getSharedPreferences().getBoolean("pref_album_level_key", true)) {
                    SingleFragmentActivity.launch(FetchAlbumListFragment::class.java, b)
                } else {
                    SingleFragmentActivity.launch(FetchAudioListFragment::class.java, b)
                }
                // The session token is forced non-null, so a missing token throws here, after the
                // list launch and before the unbind.
                activity.setMediaController(MediaController(activity, activity.mService!!.getSessionToken()!!))
                ServiceBindAgent.unbind(activity, this)
            }

            override fun onServiceDisconnected(arg0: ComponentName) {
            }
        }
        // The bind path is taken only on the first click, or whenever the activity's reference is
        // null.
        if (activity.mService == null) {
            ServiceBindAgent.bind(activity, mConn)
        } else {
            val b = Bundle()
            b.putString(MediaStore.Audio.Media.ARTIST, activity.mService!!.getArtistName())
            if (ApplicationInstance.getSharedPreferences().getBoolean("pref_album_level_key", true)) {
                SingleFragmentActivity.launch(FetchAlbumListFragment::class.java, b)
            } else {
                SingleFragmentActivity.launch(FetchAudioListFragment::class.java, b)
            }
        }
    }
}
