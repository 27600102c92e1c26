/*
 * Opens a list for the composer the playback service reports. The pref_album_level_key preference,
 * on by default, chooses the album list or the audio list. Without a stored service reference, the
 * listener binds, keeps the service in the activity, launches, then unbinds. Otherwise it launches
 * directly.
 */
package org.taltalix.romulus.meridian.musicactv

import android.content.ComponentName
import android.content.ServiceConnection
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

internal class ComposerClickListener(private val activity: MusicPlayActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        //Find out what is our landing point
        val mConn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, obj: IBinder) {
                activity.mService = (obj as MusicPlaybackService.MusicServiceBinder).getService() //This is our "this" MusicPlaybackService
                val b = Bundle()
                // The list receives the composer under the media composer column key.
                b.putString(MediaStore.Audio.Media.COMPOSER, activity.mService!!.getComposerName())
                if (ApplicationInstance.getSharedPreferences().getBoolean("pref_album_level_key", true)) {
                    SingleFragmentActivity.launch(FetchAlbumListFragment::class.java, b)
                } else {
                    SingleFragmentActivity.launch(FetchAudioListFragment::class.java, b)
                }
                // The activity keeps the service reference after this unbind, so later clicks take
                // the direct path.
                ServiceBindAgent.unbind(activity, this)
            }

            override fun onServiceDisconnected(arg0: ComponentName) {
            }
        }
        if (activity.mService == null) {
            ServiceBindAgent.bind(activity, mConn)
        } else {
            val b = Bundle()
            b.putString(MediaStore.Audio.Media.COMPOSER, activity.mService!!.getComposerName())
            if (ApplicationInstance.getSharedPreferences().getBoolean("pref_album_level_key", true)) {
                SingleFragmentActivity.launch(FetchAlbumListFragment::class.java, b)
            } else {
                SingleFragmentActivity.launch(FetchAudioListFragment::class.java, b)
            }
        }
    }
}
