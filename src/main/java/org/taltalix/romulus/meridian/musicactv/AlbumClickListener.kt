/*
 * Opens the album media list for the album the playback service reports. If the activity holds no
 * service reference, the listener binds first, stores the service in the activity, launches the
 * list, then unbinds in the same callback. Later clicks find the reference set and launch directly
 * without binding.
 */
package org.taltalix.romulus.meridian.musicactv

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import android.view.View

import org.taltalix.romulus.meridian.MusicPlaybackService
import org.taltalix.romulus.meridian.SingleFragmentActivity
import org.taltalix.romulus.meridian.core.ServiceBindAgent
import org.taltalix.romulus.meridian.fragment.medialist.AlbumMediaListFragment

internal class AlbumClickListener(private val activity: MusicPlayActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        //Find out what is our landing point
        val mConn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, obj: IBinder) {
                // Storing the service lets later clicks skip binding. The reference stays set
                // after the unbind below.
                activity.mService = (obj as MusicPlaybackService.MusicServiceBinder).getService() //This is our "this" MusicPlaybackService
                val b = Bundle()
                // The list receives the album name under the media album column key.
                b.putString(MediaStore.Audio.Media.ALBUM, activity.mService!!.getAlbumName())
                SingleFragmentActivity.launch(AlbumMediaListFragment::class.java, b)
                // Unbinding here ends this connection right after its one use.
                ServiceBindAgent.unbind(activity, this)
            }

            override fun onServiceDisconnected(arg0: ComponentName) {
                return
            }
        }
        if (activity.mService == null) {
            ServiceBindAgent.bind(activity, mConn)
        } else {
            val b = Bundle()
            b.putString(MediaStore.Audio.Media.ALBUM, activity.mService!!.getAlbumName())
            SingleFragmentActivity.launch(AlbumMediaListFragment::class.java, b)
        }
    }
}
