/*
 * Drives the full-screen now-playing screen for music: it binds to MusicPlaybackService in
 * onStart, hands the launch intent's track and chain to the service on the first connection, and
 * then mirrors the service's track info, position, rating, album art and timed lyrics into views.
 * A main-thread handler, mHandler, runs a self-rescheduling position refresh, shows decoded album
 * art, closes the screen on QUIT and ticks the lyric line. AlbumArtHandler runs on a worker
 * looper, looks up artwork and posts bitmaps back to mHandler. Service broadcasts trigger
 * updateTrackInfo, while menus, gestures, seek-bar drags and the button modules turn input into
 * service calls. Binding and the status receiver are paired between onStart and onStop.
 */
package org.taltalix.romulus.meridian.musicactv

import android.app.Activity
import android.app.SearchManager
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.media.browse.MediaBrowser
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import kotlin.jvm.JvmStatic

import org.taltalix.ro.taglib.AudioTagManager
import org.taltalix.romulus.internet.EmbeddedWebView
import org.taltalix.romulus.internet.SearchAlbumArtActivity
import org.taltalix.romulus.meridian.ApplicationInstance
import org.taltalix.romulus.meridian.CreatePlayQActivity
import org.taltalix.romulus.meridian.GestureDrawerView
import org.taltalix.romulus.meridian.MusicPlaybackService
import org.taltalix.romulus.meridian.R
import org.taltalix.romulus.meridian.RepeatingImageButton
import org.taltalix.romulus.meridian.SettingsActivity
import org.taltalix.romulus.meridian.SingleFragmentActivity
import org.taltalix.romulus.meridian.chain.ChainFrame
import org.taltalix.romulus.meridian.chain.CueMChain
import org.taltalix.romulus.meridian.chain.MChain
import org.taltalix.romulus.meridian.chain.UriListMChain
import org.taltalix.romulus.meridian.core.ArtWorkManager
import org.taltalix.romulus.meridian.core.PurchaseManager
import org.taltalix.romulus.meridian.core.ServiceBindAgent
import org.taltalix.romulus.meridian.core.ThemeManager
import org.taltalix.romulus.meridian.core.Utils
import org.taltalix.romulus.meridian.core.Worker
import org.taltalix.romulus.meridian.core.gesture.GestureListener
import org.taltalix.romulus.meridian.database.MConfig
import org.taltalix.romulus.meridian.dialog.RatingDialogFragment
import org.taltalix.romulus.meridian.fragment.medialist.CurrentMChainFragment
import org.taltalix.romulus.meridian.fragment.medialist.model.MixedMediaDBCursor
import org.taltalix.romulus.meridian.playq.PlayQ
import org.taltalix.romulus.meridian.toolkit.RatingSynchronizer

import tw.norlara.common.HasAds
import tw.norlara.common.SLog
import tw.norlara.common.SaisAdsManager

/**
 * Implements the gesture, rating-dialog and button-module callbacks, so those helpers call back
 * into this screen. The inherited mService stays null until serviceConnection fires, which is why
 * most methods check it before use.
 */
class MusicPlayActivity : BaseMusicPlayActivity(),
        GestureListener.IROGestureCallback,
        RatingDialogFragment.IRatingDialogFragment_Callback,
        RepeatingImageButtonModule.IRepeatingImageButtonCallback,
        StandardFiveButtonsModule.IStandardFiveButtonsCallback,
        HasAds {

    //for album art
    var _AlbumImage: ImageView? = null

    //for lyric
    private var _DirectLyric: EmbeddedWebView? = null
    private var _GestureDrawer: GestureDrawerView? = null

    private var _artistName: TextView? = null
    private var _composerName: TextView? = null
    private var _albumName: TextView? = null
    private var _trackName: TextView? = null
    private var _CurrentTime: TextView? = null
    private var _TotalTime: TextView? = null
    private var _playbackRating: RatingBar? = null
    private var _lrcText: TextView? = null //TODO: migrate into LrcManager

    private var mProgress: ProgressBar? = null

    private var mFiveButtonsModule: StandardFiveButtonsModule? = null
    private var mRepeatingImageButtonModule: RepeatingImageButtonModule? = null

    /**
     * 0 shows the album art and 1 the lyric web page; switchContent flips it and setInfoContent
     * applies it.
     */
    private var currentContent = 0
    /**
     * Set in onDestroy and cleared in onStart; while it is true, queueNextRefresh schedules
     * nothing, which ends the refresh loop.
     */
    private var paused = false

    /**
     * Its looper backs AlbumArtHandler, so artwork lookups run off the main thread.
     */
    private var mAlbumArtWorker: Worker? = null
    private var mAlbumArtHandler: AlbumArtHandler? = null
    /**
     * Plain album name of the current track, used as the key for picking and saving custom
     * artwork; the visible album line may carry a track-number prefix instead.
     */
    private var mAlbumName = ""
    /**
     * Track length in milliseconds; refreshNow reads it again from the service while it is zero or
     * negative.
     */
    private var mDuration: Long = 0

    /**
     * Last fetched lyric page, returned again by LoadLyricTask when mPreventGetLyric is set.
     */
    private var mLyricData: String? = null  // web analysis
    private var mPreventGetLyric = false

    private val mLrcManager: LrcManager? = LrcManager()
    /**
     * Replaced on each startLrcTimer call, because a cancelled java.util.Timer takes no new tasks.
     */
    private var mLrcTimer = Timer()

    private var mThemeManager: ThemeManager? = null

    private var mMediaBrowser: MediaBrowser? = null

    /**
     * Reloads ads when the purchase-check broadcast arrives; registered in onCreate and
     * unregistered in onDestroy.
     */
    private val mIAPCheckReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onPurchaseChecked()
        }
    }

    val context: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Modules come first because initView assigns the button views into mFiveButtonsModule
        // through non-null assertions.
        initModules()
        // decideOrientation also sets the content view, which the findViewById calls in initView
        // depend on.
        decideOrientation()
        initView()
        registerReceiver(mIAPCheckReceiver, IntentFilter("tw.norlara.meridian.prover.check"))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This screen finishes and a fresh launch is made from the new intent's chain frame, data
        // and optional start position. The new instance then goes through the first-launch path in
        // serviceConnection, because its intent lacks EXTRA_ALREADY_LAUNCHED.
        finish()
        if (intent.hasExtra(EXTRA_START_AT)) {
            launch(this, intent.getParcelableExtra<Parcelable>(EXTRA_CHAIN_FRAME) as ChainFrame?, intent.data,
                    intent.getLongExtra(EXTRA_START_AT, 0))
        } else {
            launch(this, intent.getParcelableExtra<Parcelable>(EXTRA_CHAIN_FRAME) as ChainFrame?, intent.data)
        }
    }


    override fun onStart() {
        super.onStart()

        // Bind to Service
        if (!ServiceBindAgent.bind(this, serviceConnection)) {
            // A failed bind closes the screen through the QUIT message on mHandler.
            mHandler.sendEmptyMessage(QUIT)
        }

        // Must be cleared before the refresh below is queued, or queueNextRefresh would drop it.
        // Before the service connects, refreshNow returns 500, so polling begins at once.
        paused = false

        // Update the track info in onStart() method.
        queueNextRefresh(refreshNow())

        // Flag the layout according to the user preference.
        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Keep-screen-on is only ever added here, never removed, while this window lives.
        if (sp.getBoolean("pref_keep_screen_on_key", false)) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Register the status receiver
        mStatusListener.let {
            val f = IntentFilter()
            f.addAction("org.taltalix.romulus.meridian.playstatechanged")
            f.addAction("org.taltalix.romulus.meridian.metachanged")
            f.addAction("org.taltalix.romulus.meridian.playbackcomplete")
            // Metadata changes redraw the whole screen; play-state and completion broadcasts only
            // update the play/pause image (see mStatusListener).
            registerReceiver(it, IntentFilter(f))
        }

        // Does nothing until the service is bound; serviceConnection calls it again once mService
        // is set.
        updateTrackInfo()

        // Restarts the lyric ticker that onStop stopped when lyrics were already loaded.
        if (mLrcManager!!.isReady) {
            startLrcTimer()
        }

        ApplicationInstance.trackScreen("MusicPlayActivity")
    }

    override fun onResume() {
        super.onResume()
        // Applies the five button images each time the screen comes to the front.
        mFiveButtonsModule!!.setButtonImages()
    }

    override fun onStop() {
        // Pending refresh work is dropped here; onStart queues a new refresh when the screen
        // returns.
        mHandler.removeMessages(REFRESH)
        mHandler.removeMessages(RELOAD_ALBUM_ART)

        // Unbinding, unregistering and stopping the ticker each undo their counterpart in onStart.
        ServiceBindAgent.unbind(this, serviceConnection)

        unregisterReceiver(mStatusListener)

        if (mLrcManager!!.isReady) {
            stopLrcTimer()
        }

        super.onStop()
    }

    override fun onDestroy() {
        // With paused set, a REFRESH that still runs cannot queue another.
        paused = true
        mHandler.removeMessages(REFRESH)
        unregisterReceiver(mIAPCheckReceiver)
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        decideOrientation()
        // decideOrientation inflates a new layout, which replaces every view, so initView must
        // look up all fields and set all listeners again. Track info is then redrawn into the new
        // views.
        initView()
        // Buttons and track info are only redrawn when a live service can supply them.
        if (mService != null && !mService.isDead) {
            setButtons()
            // The flag is raised only while updateTrackInfo runs. LoadLyricTask reads it in
            // doInBackground to skip the web fetch.
            mPreventGetLyric = true
            updateTrackInfo()
            mPreventGetLyric = false
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        when (keyCode) {
            // DPAD up and down raise or lower the music volume when gestures are enabled; either
            // way, the key is consumed.
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_use_gestures_music_key", true)) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
                    return true
                }
                return true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_use_gestures_music_key", true)) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
                    return true
                }
                return true
            }

            KeyEvent.KEYCODE_SEARCH -> {
                // The search key opens the album-art context menu registered in initView.
                openContextMenu(_AlbumImage!!)
                return true
            }

            else -> {
                return super.onKeyDown(keyCode, event)
            }
        }
    }

    private fun initModules() {
        mThemeManager = ThemeManager(applicationContext)
        mRepeatingImageButtonModule = RepeatingImageButtonModule(this)
        mFiveButtonsModule = StandardFiveButtonsModule(this, this,
                mRepeatingImageButtonModule!!, mThemeManager!!)
    }

    private fun decideOrientation() {
        // Set orientation according to the user preference
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // The preference is stored as a string: "0" landscape, "1" portrait, "2" sensor and "3"
        // (the default) unspecified; any other number leaves the orientation unchanged.
        val rotateType = pref.getString("pref_orientation_music_key", "3")!!
        when (rotateType.toInt()) {
            0 -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            1 -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            2 -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
            3 -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
        // The layout is set here, not in initView, so a configuration change gets a fresh layout
        // before initView looks views up.
        setContentView(R.layout.music_play)
        enableDynamicAdjuster()
        loadAds()
    }

    private fun enableDynamicAdjuster() {
        val v = findViewById<View>(R.id.mp_frame)!!
        // mDynamicAdjuster sizes the buttons after each layout pass and removes itself once it has
        // finished.
        v.viewTreeObserver.addOnGlobalLayoutListener(mDynamicAdjuster)
    }


    private fun initView() {
        // The custom title view holds the title and the current/total counters written by
        // updateTrackInfo and setTitle.
        val actionBar = supportActionBar!!

        /* Initiate customized action bar */
        actionBar.setCustomView(R.layout.musicplay_actionbar_title)
        actionBar.customView.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                showCurrentChain()
            }
        })
        // Returning false leaves the tap for the click listener above.
        actionBar.customView.setOnTouchListener { _, _ -> false }

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM or ActionBar.DISPLAY_SHOW_HOME)
        actionBar.setDisplayHomeAsUpEnabled(true)

        // A new worker and AlbumArtHandler are created on every initView call, including after
        // configuration changes.
        mAlbumArtWorker = Worker("album art worker")
        mAlbumArtHandler = AlbumArtHandler(mAlbumArtWorker!!.looper)

        /* Initiate player controller and others */
        _CurrentTime = findViewById<View>(R.id.currenttime) as TextView
        _TotalTime = findViewById<View>(R.id.totaltime) as TextView

        mProgress = findViewById<View>(android.R.id.progress) as ProgressBar

        /* Setup song info TextView and corresponding listener */
        _trackName = findViewById<View>(R.id.trackname) as TextView
        // isSelected is set on the info lines so their text can marquee when it is too long.
        _trackName!!.isSelected = true
        _artistName = findViewById<View>(R.id.artist) as TextView
        _artistName!!.isSelected = true
        // Press highlight: yellow on down and black on up or cancel. Returning false lets the
        // click listener still fire.
        _artistName!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                val action = motionEvent.action
                if (action == MotionEvent.ACTION_DOWN) {
                    _artistName!!.setBackgroundColor(Color.YELLOW)
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    _artistName!!.setBackgroundColor(Color.BLACK) //XXX: hard coding
                }
                return false
            }

        })
        _artistName!!.setOnClickListener(org.taltalix.romulus.meridian.musicactv.ArtistClickListener(this))

        _albumName = findViewById<View>(R.id.album) as TextView
        _albumName!!.isSelected = true
        // Same press highlight as the artist line.
        _albumName!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                val action = motionEvent.action
                if (action == MotionEvent.ACTION_DOWN) {
                    _albumName!!.setBackgroundColor(Color.YELLOW)
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    _albumName!!.setBackgroundColor(Color.BLACK) //XXX: hard coding
                }
                return false
            }
        })
        _albumName!!.setOnClickListener(org.taltalix.romulus.meridian.musicactv.AlbumClickListener(this))

        _composerName = findViewById<View>(R.id.composer) as TextView
        _composerName!!.isSelected = true
        // Same press highlight as the artist line.
        _composerName!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                val action = motionEvent.action
                if (action == MotionEvent.ACTION_DOWN) {
                    _composerName!!.setBackgroundColor(Color.YELLOW)
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    _composerName!!.setBackgroundColor(Color.BLACK) //XXX: hard coding
                }
                return false
            }
        })
        _composerName!!.setOnClickListener(org.taltalix.romulus.meridian.musicactv.ComposerClickListener(this))

        // ImageView to display the album art bitmap.
        _AlbumImage = findViewById<View>(R.id.mp_albumart) as ImageView

        val mGesturePref = "pref_use_gestures_music_key"

        PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(mGesturePref, true)

        _GestureDrawer = findViewById<View>(R.id.gesture) as GestureDrawerView
        // The gesture view reports finished gestures to onGestureDone and onGestureCancel on this
        // activity.
        _GestureDrawer!!.setupAudioListener(this)

        // WebView to display lyric pages
        _DirectLyric = findViewById<View>(R.id.mp_lyric_direct) as EmbeddedWebView

        _playbackRating = findViewById<View>(R.id.rating) as RatingBar

        _lrcText = findViewById<View>(R.id.lrc) as TextView

        mFiveButtonsModule?.previous = findViewById<View>(R.id.prev) as RepeatingImageButton
        mFiveButtonsModule?.next = findViewById<View>(R.id.next) as RepeatingImageButton
        mFiveButtonsModule?.playPause = findViewById<View>(R.id.play_pause) as ImageButton
        mFiveButtonsModule!!.shuffle = findViewById<View>(R.id.shuffle) as ImageButton
        mFiveButtonsModule!!.repeat = findViewById<View>(R.id.repeat) as ImageButton

        (mProgress as? SeekBar)?.setOnSeekBarChangeListener(mSeekListener)
        // The bar works in per-mille of the track (0 to 1000); refreshNow and mSeekListener both
        // use this scale.
        mProgress!!.max = 1000

        // The context menu is reached by long-pressing the art or by the search key.
        registerForContextMenu(_AlbumImage!!)
    }

    /**
     * Switch between the infomation content.
     */
    private fun switchContent() {
        // Toggles 0 to 1 and 1 to 0, then shows the matching view.
        currentContent = if (currentContent == 0) 1 else 0
        setInfoContent()
    }

    /**
     * Decide which information content should be displayed.
     */
    private fun setInfoContent() {
        // Before initView has run there are no views to switch.
        if (_AlbumImage == null || _DirectLyric == null) return

        if (currentContent == 0) {
            _AlbumImage!!.visibility = View.VISIBLE
            _DirectLyric!!.visibility = View.GONE
        } else {
            // A placeholder is shown while LoadLyricTask fetches the page.
            _DirectLyric!!.loadDataWithBaseURL(null, "Loading...", null, null, "about:blank")
            // A new fetch starts on every switch to the lyric view and also on every
            // updateTrackInfo while the lyric view is shown.
            LoadLyricTask().execute()
            _AlbumImage!!.visibility = View.GONE
            _DirectLyric!!.visibility = View.VISIBLE
        }
    }

    override fun doPauseResume() {
        // Without a live service the toggle is dropped. A rebind is started, and the next press
        // acts once serviceConnection sets mService.
        if (mService == null || mService.isDead) {
            // Rebind to the service.
            ServiceBindAgent.unbind(this, serviceConnection)
            ServiceBindAgent.bind(this, serviceConnection)
            return
        }
        if (mService.isPlaying) {
            mService.pause()
        } else {
            mService.play()
        }
        // Immediate redraw, so the counter starts or stops blinking without waiting for the queued
        // refresh.
        refreshNow()
        mFiveButtonsModule!!.setPlayPauseImage()
    }

    /*
     * Updates the time display and the progress bar, and returns the delay
     * until the next refresh.
     */
    override fun refreshNow(): Long {
        // Not bound yet: poll again in 500 ms. A dead service returns -1, which the REFRESH
        // handler treats as the end of the loop.
        if (mService == null) return 500
        if (mService.isDead) return -1

        // While the seek bar is being dragged, positionOverride holds the dragged target
        // (non-negative) and is shown instead of the service position.
        val pos = if (mRepeatingImageButtonModule!!.positionOverride < 0)
            mService.position()
        else
            mRepeatingImageButtonModule!!.positionOverride

        // Example: pos 12345 ms gives 1000 - 345 = 655 ms, so the next refresh falls on the next
        // whole second.
        var remaining: Long = 1000 - pos % 1000
        // The duration can be unknown right after a track opens, so it is fetched again until it
        // is positive.
        if (mDuration <= 0) {
            mDuration = mService.duration()
            if (mDuration > 0) {
                _TotalTime!!.text = Utils.MSecToMMMSS(mDuration.toInt())
            }
        }
        // An unknown position or duration shows dashes and a full bar.
        if (pos < 0 || mDuration <= 0) {
            _CurrentTime!!.text = "--:--"
            mProgress!!.progress = 1000
        } else {
            _CurrentTime!!.text = Utils.MSecToMMMSS(pos.toInt())
            if (mService.isPlaying) {
                _CurrentTime!!.visibility = View.VISIBLE
            } else {
                // blink the counter
                val vis = _CurrentTime!!.visibility
                // While paused, each refresh flips visibility and the next one comes in 500 ms, so
                // the counter blinks once per second.
                _CurrentTime!!.visibility = if (vis == View.INVISIBLE)
                    View.VISIBLE
                else
                    View.INVISIBLE
                remaining = 500
            }

            // Example: pos 60000 ms in a 240000 ms track gives 1000 * 60000 / 240000 = 250. The
            // multiplication is done on Long values before dividing.
            mProgress!!.progress = (1000 * pos / mDuration).toInt()
        }

        // return the number of milliseconds until the next full second, so
        // the counter can be updated at just the right time
        return remaining
    }

    private fun queueNextRefresh(delay: Long) {
        if (!paused) {
            // The message is obtained first; removeMessages clears only queued REFRESH messages,
            // so exactly one stays pending after the send.
            val msg = mHandler.obtainMessage(REFRESH)
            mHandler.removeMessages(REFRESH)
            mHandler.sendMessageDelayed(msg, delay)
        }
    }

    private fun updateTrackInfo() {
        if (mService != null && !mService.isDead) {
            // No current track (Uri.EMPTY) means nothing to show, so the screen closes.
            if (mService.currentUri == Uri.EMPTY) {
                finish()
                return
            }

            // The chain URI's scheme picks the action-bar icon; schemes not listed keep the
            // current icon.
            val scheme = mService.getChainFrame().chainUri!!.scheme

            val supportActionBar = supportActionBar

            if (scheme == "playq") {
                supportActionBar!!.setIcon(R.drawable.shortcut_playq)
            } else if (scheme == "artist") {
                supportActionBar!!.setIcon(R.drawable.ic_mp_screen_artists)
            } else if (scheme == "album") {
                supportActionBar!!.setIcon(R.drawable.ic_mp_screen_albums)
            } else if (scheme == "allsong") {
                supportActionBar!!.setIcon(R.drawable.ic_mp_screen_tracks)
            } else if (scheme == "oneshot") {
                supportActionBar!!.setIcon(R.drawable.ic_mp_screen_tracks)
            } else if (scheme == "audiobook") {
                supportActionBar!!.setIcon(R.drawable.tab_audiobook)
            } else if (scheme == "folder") {
                supportActionBar!!.setIcon(R.drawable.ic_mp_screen_folders)
            } else if (scheme == "genre") {
                supportActionBar!!.setIcon(R.drawable.ic_mp_screen_genres)
            } else if (scheme == "composer") {
                supportActionBar!!.setIcon(R.drawable.ic_mp_screen_composers)
            } else if (scheme == "recent") {
                supportActionBar!!.setIcon(R.drawable.ic_mp_screen_tracks)
            }

            // The counter is 1-based: currentPosition 0 shows "1" out of queueSize.
            val root = supportActionBar!!.customView as ViewGroup

            (root.findViewById<View>(R.id.current) as TextView).text = (mService.currentPosition + 1).toString()
            (root.findViewById<View>(R.id.total) as TextView).text = mService.queueSize.toString()

            // title
            var chainName = mService.getChainName()
            /* Prune for the playing queue */
            val index = chainName.indexOf(": ")
            // Only the text after the first ": " is kept; for example, "Queue: Road" becomes
            // "Road". A separator at index 0 leaves the name whole.
            if (mService.getChainName() == null) {
                chainName = ""
            } else if (index > 0 && index < chainName.length) {
                chainName = chainName.substring(index + 2)
            }
            // Goes through the overridden setTitle, which writes into the custom title view.
            title = chainName

            val artistName = mService.artistName
            mAlbumName = mService.albumName
            var composerName = mService.composerName
            if (composerName != null)
                // A composer "Bach" is shown as " (Bach)"; an empty composer stays empty.
                composerName = if (composerName.isNotEmpty()) " (" + composerName + ")" else composerName

            var albumLine = mAlbumName
            if (mService.trackNumber > 0) {
                // The album line gets the track number as a prefix, for example "#3 - Album".
                // mAlbumName stays the album's name, which picking art looks up.
                albumLine = "#" + mService.trackNumber + " - " + mService.albumName
            }
            // These views keep the values until the next metadata broadcast or updateTrackInfo
            // call.
            _artistName!!.text = artistName
            _composerName!!.text = composerName
            _albumName!!.text = albumLine
            _trackName!!.text = mService.trackName
            // The duration is read here as well as in refreshNow, so the total time is right as
            // soon as the track changes.
            mDuration = mService.duration()
            _TotalTime!!.text = Utils.MSecToMMMSS(mDuration.toInt())
            _playbackRating!!.rating = mService.rating.toFloat()

            var albumId = mService.albumId
            // An unknown album gets the localized name and id -1. A negative id makes
            // AlbumArtHandler look up art every time instead of keeping the previous album's art.
            if ("<unknown>" == mAlbumName) {
                mAlbumName = getString(R.string.unknown_album_name)
                albumId = -1
            }

            // A still-queued request for an earlier track is dropped, so only the latest track's
            // art is loaded. arg1 carries the album id and obj the track URI for the tag lookup.
            mAlbumArtHandler!!.removeMessages(GET_ALBUM_ART)
            mAlbumArtHandler!!.obtainMessage(GET_ALBUM_ART, albumId.toInt(), 0, mService.currentUri).sendToTarget()

            // set or switch content of the information zone.
            setInfoContent()

            // The lyric page scrolls back to the top for the new track.
            _DirectLyric!!.scrollTo(0, 0)

            // The old track's ticker stops first; it starts again only if load finds lyrics for
            // the new file's path.
            stopLrcTimer()
            if (mLrcManager!!.load(this, mService.currentUri!!.path)) {
                startLrcTimer()
            } else {
                if (mLrcManager!!.isReady) {
                    stopLrcTimer()
                }
            }
        }
    }

    // Setup button images for previous, next ,pause, onright.
    private fun setButtons() {
        mFiveButtonsModule!!.setButtonImages()
    }

    // Delete current track.
    fun deletePlaying() {
        // Delete from the current track menu or gesture, after confirmDelete.
        if (mService == null) {
            SLog.w("Service is null in deletePlaying()")
            return
        }
        val uri = mService.currentUri
        // Playback is paused before the file is deleted, then moves to the next track.
        mService.pause()
        // The file behind the current URI's path is removed from storage, then the service moves
        // on and plays.
        Utils.deleteFile(uri!!.path)
        mService.next()
        mService.play()
    }

    private fun backToLibrary() {
        // Targets the main screen by class name and finishes this one.
        val gotoMain = Intent()
        gotoMain.setClassName(applicationContext, "org.taltalix.romulus.meridian.MainActivity")
        startActivity(gotoMain)
        finish()
    }

    private fun showCurrentChain() {
        SingleFragmentActivity.launch(CurrentMChainFragment::class.java, null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)    //Initiate custom menu.
        val mi = menuInflater
        mi.inflate(R.menu.menu_musicplay, menu)

        // Without the full purchase, the sleep timer and album-art search stay visible but
        // disabled, with the pro label appended to their titles.
        if (!PurchaseManager.isFullPurchased()) {
            var item = menu.findItem(R.id.music_menu_stop_timer)
            item.isEnabled = false
            item.title = item.title.toString() + "(" + getString(R.string.pro_feature) + ")"

            item = menu.findItem(R.id.mi_search_album_art)
            item.isEnabled = false
            item.title = item.title.toString() + "(" + getString(R.string.pro_feature) + ")"
        }

        // The equalizer entry is removed on platforms older than Gingerbread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            menu.removeItem(R.id.music_menu_equalizer)
        }

        val playqItem = menu.findItem(R.id.music_menu_add_to_playq)
        // onOptionsItemSelected handles item ids 701 (create a queue) and 702 (add to the queue at
        // the item's order).
        PlayQ.makeSubMenu(playqItem.subMenu)

        return true
    }

    override fun setTitle(title: CharSequence) {
        // The title goes into the custom action-bar view instead of the standard title.
        val customTitle = supportActionBar!!.customView.findViewById<View>(
                R.id.title) as TextView
        customTitle.text = title
        // Selection lets a long title marquee.
        customTitle.isSelected = true
    }

    /**
     * Runs codeBlock now if a service is held. Otherwise it binds a one-time connection that
     * stores the service, runs the block and unbinds right away.
     */
    private fun ensureServiceAlive(codeBlock: Runnable) {
        if (mService == null) {
            ServiceBindAgent.bind(this, object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    mService = (service as MusicPlaybackService.MusicServiceBinder).service
                    codeBlock.run()
                    ServiceBindAgent.unbind(this@MusicPlayActivity, this)
                }

                override fun onServiceDisconnected(name: ComponentName) {}
            })
            return
        }
        // With a service held, the block runs synchronously on the caller's thread.
        codeBlock.run()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mi_search_album_art_by_composer -> {
                searchAlbumArt(true)
            }

            R.id.mi_search_album_art -> {
                searchAlbumArt(false)
            }

            R.id.mi_pick_album_art -> {
                pickAlbumArt()
            }

            R.id.mi_search_lyrics -> {
                ensureServiceAlive(object : Runnable {
                    override fun run() {
                        try {
                            // The query is the localized lyrics label, the track and the artist,
                            // URL-encoded and opened in a browser as a web search. An optional
                            // language preference is appended as a parameter.
                            val query = String.format("%s %s %s", getString(R.string.lyrics),
                                    mService.trackName, mService.artistName)
                            val q = URLEncoder.encode(query, "UTF-8")
                            val hl = ApplicationInstance.getSharedPreferences().getString("pref_google_lang_key", null)
                            var google: Uri? = null
                            if (hl == null)
                                google = Uri.parse(String.format("http://www.google.com/#q=%s", q))
                            else
                                google = Uri.parse(String.format("http://www.google.com/#q=%s&hl=%s", q, hl))
                            val i = Intent(Intent.ACTION_VIEW)
                            i.data = google
                            startActivity(i)
                        } catch (e: UnsupportedEncodingException) {
                            // An encoding failure is only logged, and no browser opens.
                            SLog.e("", e)
                        }

                    }
                })
            }

            R.id.mi_external_search -> {
                val searchIntent = Intent()
                searchIntent.action = MediaStore.INTENT_ACTION_MEDIA_SEARCH

                ensureServiceAlive(object : Runnable {
                    override fun run() {
                        // The query joins track, artist and album names with spaces and lets the
                        // user choose a media-search app.
                        searchIntent.putExtra(SearchManager.QUERY, mService.trackName + " " + mService.artistName + " " + mService.albumName)
                        startActivity(Intent.createChooser(searchIntent, getString(R.string.search_by)))
                    }
                })
            }
        }

        // Create customized play queue
        if (item.itemId == 701) {
            // Show playq creation dialog
            val i = Intent()
            // Item id 701 opens the queue-creation screen. Its result comes back under NEW_PLAYQ,
            // where the current track is added to the new queue.
            i.setClass(this, CreatePlayQActivity::class.java)
            startActivityForResult(i, NEW_PLAYQ)
            return true
        }

        // The action-bar home button returns to the library.
        if (item.itemId == android.R.id.home) {
            backToLibrary()
        } else if (item.itemId == 702) {
            // Indexed from 0
            val queue = PlayQ.loadForSubMenuOrder(item.order)

            // Get the current playing address
            ensureServiceAlive(object : Runnable {
                // Item id 702 picks an existing queue by the submenu item's order (from 0) and
                // adds the current track, binding first if needed.
                override fun run() {
                    addToPlayQ(queue, mService.currentUri)
                }
            })
            return true
        } else if (item.itemId == R.id.music_menu_delete) {
            confirmDelete()
            return true
        } else if (item.itemId == R.id.music_menu_edit_tag) {
            editTag()
            return true
        } else if (item.itemId == R.id.music_menu_rating) {
            setRating()
            return true
        } else if (item.itemId == R.id.menu_preference) {
            val i = Intent()
            i.setClass(this, SettingsActivity::class.java)
            startActivity(i)
            return true
        } else if (item.itemId == R.id.music_menu_equalizer) {
            val intent = Intent(this, EqualizerActivity::class.java)
            startActivity(intent)
            return true
        } else if (item.itemId == R.id.music_menu_stop_timer) {
            val listener = object : TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(tp: TimePicker, h: Int, m: Int) {
                    val c = Calendar.getInstance()
                    val ch = c.get(Calendar.HOUR_OF_DAY)
                    val cm = c.get(Calendar.MINUTE)

                    val delay: Long
                    if (h > ch || h == ch && m > cm)
                        // Example: at 22:50:10, choosing 23:05 gives (1 * 3600 + 15 * 60 - 10) *
                        // 1000 = 4,490,000 ms. Choosing 07:00 gives ((7 + 24 - 22) * 3600 - 50 *
                        // 60 - 10) * 1000 = 29,390,000 ms, the next morning. Choosing the current
                        // hour and minute waits almost 24 hours.
                        delay = ((h - ch) * 3600 + (m - cm) * 60 - c.get(Calendar.SECOND)) * 1000L
                    else
                        delay = ((h + 24 - ch) * 3600 + (m - cm) * 60 - c.get(Calendar.SECOND)) * 1000L // 24 hour per day.

                    // The delay is relative to now, in milliseconds.
                    mService.setStopTime(delay)

                    // The message shows whole minutes and leftover seconds: 4,490,000 ms shows 74
                    // minutes and 50 seconds.
                    val format = resources.getString(R.string.timer_set_message, delay / 60000, delay / 1000 % 60)

                    Utils.showToast(applicationContext, format)
                }
            }

            val c = Calendar.getInstance()
            val h = c.get(Calendar.HOUR_OF_DAY)
            val m = c.get(Calendar.MINUTE)

            // The picker opens at the current time, in 12-hour mode.
            val dialog = TimePickerDialog(this, listener, h, m, false)
            dialog.show()
            return true
        }

        // Items handled in the first when block also reach here and report false.
        return false
    }

    private fun confirmDelete() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.confirm_delete)
        builder.setTitle(R.string.delete)
        builder.setPositiveButton(R.string.yes
        ) { di, i -> deletePlaying() }
        builder.setNegativeButton(R.string.no) { _, _ -> }
        builder.show()
    }

    private fun editTag() {
        if (mService == null) {
            SLog.w("Service is null in editTag()")
            return
        }
        val uri = mService.currentUri
        val path = uri!!.path
        val file = File(path)
        // The tag editor opens only for a file that exists on disk.
        if (file.exists()) {
            Utils.editTag(this, file)
        }
    }

    private fun stopAndBack() {
        if (mService != null) {
            mService.stop()
        }
        finish()
    }

    private fun pickAlbumArt() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // The picked image comes back under PICK_ART in onActivityResult.
        startActivityForResult(photoPickerIntent, PICK_ART)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            PICK_ART -> {
                if (resultCode == Activity.RESULT_OK) {
                    val projection = arrayOf(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.ARTIST)
                    val cr = contentResolver
                    // A track of the current album is looked up so its folder can be used; if
                    // there is no cursor or no row, nothing is saved and the art is not reloaded.
                    val c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                            MediaStore.Audio.Media.ALBUM + "=?", arrayOf(mAlbumName), null) ?: return
                    if (!c.moveToFirst()) {
                        c.close()
                        return
                    }
                    val path = c.getString(0)
                    // The custom artwork is saved next to that track.
                    val parent = File(path).parent

                    val uri = data!!.data
                    var realPath: String?
                    if ("file" == uri!!.scheme) {
                        realPath = uri.path
                    } else { // content scheme
                        val proj = arrayOf(MediaStore.Images.Media.DATA)
                        val cursor = contentResolver.query(uri, proj, null, null, null)
                        cursor!!.moveToFirst()

                        val column_index = cursor
                                .getColumnIndex(proj[0])
                        realPath = cursor.getString(column_index)
                        cursor.close()
                    }

                    // A path that cannot be decoded leaves the existing art untouched.
                    val bmTmp = BitmapFactory.decodeFile(realPath)
                    if (bmTmp != null) {
                        // The album's old customized artwork is deleted before the new bitmap is
                        // saved, and the bitmap is recycled once saved.
                        ArtWorkManager.deleteCustomizedArtwork(contentResolver, mAlbumName)
                        ArtWorkManager.saveArt(this, contentResolver, bmTmp, mAlbumName, parent)
                        bmTmp.recycle()
                    }
                }
                // The art is reloaded after either a pick or a cancel.
                reloadAlbumArt()
            }

            NEW_PLAYQ -> {
                if (resultCode == RESULT_OK && mService != null) {
                    // The queue created by the creation screen is loaded from its result URI, and
                    // the current track is added to it.
                    val queue = PlayQ.load(data!!.data)
                    addToPlayQ(queue, mService.currentUri)
                }
            }

            RQ_SEARCH_ALBUM_ART -> {
                reloadAlbumArt()
            }

            // Request code 5209 only redraws the track info.
            5209 -> {
                updateTrackInfo()
            }
        }
        // The superclass still sees every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun reloadAlbumArt() {
        try {
            // Replaces any pending reload with a single new one.
            mAlbumArtHandler!!.removeMessages(RELOAD_ALBUM_ART)
            mAlbumArtHandler!!.obtainMessage(RELOAD_ALBUM_ART).sendToTarget()
        } catch (e: Exception) {
            SLog.e("", e)
        }

    }

    /**
     * Runs on the worker looper. GET_ALBUM_ART looks up artwork for a track, and RELOAD_ALBUM_ART
     * fetches the current album's art again; each bitmap goes to mHandler as ALBUM_ART_DECODED for
     * the main thread.
     */
    inner class AlbumArtHandler constructor(looper: Looper) : Handler(looper) {
        /**
         * Album id whose art was last shown; -1 when none was found or the album is unknown.
         */
        private var mAlbumId = -1

        override fun handleMessage(msg: Message) {
            var albumId = msg.arg1
            if (msg.what == GET_ALBUM_ART) {
                // Look up the album art only when the album has changed or is unknown.
                if (mAlbumId != albumId || albumId < 0) {
                    // Artwork is looked up by album id in the media store.
                    var bm: Bitmap? = ArtWorkManager.getArtwork(this@MusicPlayActivity, albumId.toLong())

                    if (bm == null) {
                        // Fall back to the default artwork.
                        bm = ArtWorkManager.getArtwork(this@MusicPlayActivity, -1)
                        // Storing -1 makes a later request for the same artless album look up
                        // again instead of being skipped.
                        albumId = -1
                    }

                    displayArt(bm)
                }

                // Prefer the artwork embedded in the file's tag.
                try {
                    val uri = msg.obj as Uri
                    val pathName = uri!!.path
                    val f = File(pathName)
                    val bm = ArtWorkManager.getArtworkInTag(f)
                    if (bm != null) {
                        // Tag art is sent after the album art, so it replaces it on screen.
                        displayArt(bm)
                    }
                } catch (e: Exception) {
                }
                // Remembers the album for the next request.
                mAlbumId = albumId

            } else if (msg.what == RELOAD_ALBUM_ART) {
                // The invalidate runs on the UI thread, since views must not be touched from the
                // worker.
                runOnUiThread {
                    _AlbumImage?.invalidate()
                }

                // Uses the last shown album id, so it picks up artwork just saved by PICK_ART or
                // the album-art search.
                var bm = ArtWorkManager.getArtwork(this@MusicPlayActivity, mAlbumId.toLong())

                if (bm == null) {
                    bm = ArtWorkManager.getArtwork(this@MusicPlayActivity, -1)
                } else {
                    // Only art found for the album is posted.
                    val m = mHandler.obtainMessage(ALBUM_ART_DECODED, bm)
                    mHandler.removeMessages(ALBUM_ART_DECODED)
                    mHandler.sendMessage(m)
                }
            }
        }

        private fun displayArt(bm: Bitmap?) {
            // Any earlier undelivered bitmap is replaced, so the newest one wins.
            val m = mHandler.obtainMessage(ALBUM_ART_DECODED, bm)
            mHandler.removeMessages(ALBUM_ART_DECODED)
            mHandler.sendMessage(m)
        }
    }


    /**
     * @return The current position value of mService, or -1 without a service.
     */
    fun getCurrentPosition(): Int {
        // Converts the service's Long position in milliseconds to Int.
        return if (mService != null) mService.position().toInt() else -1
    }

    /**
     * Send next command to the MusicService.
     */
    override fun next() {
        if (mService == null) return
        mService.next()
    }

    /**
     * Send previous command to the MusicService.
     */
    override fun prev() {
        if (mService == null) return
        mService.prev()
    }

    /**
     * Shift the playing position.
     */
    fun shift(shift: Int) {
        if (mService != null) {
            // The shift is in milliseconds and may be negative.
            mService.seek(mService.position() + shift)
        }
    }

    override fun onGestureCancel() {}

    /**
     * Operates the corresponding events when an action is activated
     */
    override fun onGestureDone(gesture: String) {
        if (mService == null) return

        // With gestures turned off, every gesture is ignored.
        if (!PreferenceManager.getDefaultSharedPreferences(
                        applicationContext).getBoolean("pref_use_gestures_music_key", true)) return

        // Each gesture string g has its own preference key, pref_gesture_setting_music_g_key; the
        // default "0" does nothing.
        val action = PreferenceManager.getDefaultSharedPreferences(
                applicationContext).getString("pref_gesture_setting_music_$gesture" + "_key", "0")!!

        val i = action.toInt()
        when (i) {
            0 -> {
            }
            1 -> doPauseResume()
            2 -> prev()
            3 -> next()
            4 -> backToLibrary()
            5 -> stopAndBack()
            6 -> mService.seek(0)
            7 -> {
                // Stop after the current track: the stop delay is the time left, duration minus
                // position.
                mService.setStopTime(mService.duration() - mService.position())
                Utils.showToast(this, R.string.stop_after_current)
            }
            // Codes 8 and 9 skip ahead 7 s and 30 s, and 10 and 11 skip back by the same amounts.
            8 -> mService.seek(mService.position() + 7000)
            9 -> mService.seek(mService.position() + 30000)
            10 -> mService.seek(mService.position() - 7000)
            11 -> mService.seek(mService.position() - 30000)
            12 -> editTag()
            13 -> setRating()
            14 -> showCurrentChain()  // View Play queue
            15 -> {
                val intent = Intent()
                intent.setClass(this, SettingsActivity::class.java)
                startActivity(intent)
            }
            16 -> (getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                    .adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
            17 -> (getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                    .adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)

            // Delete the current track
            18 -> confirmDelete()
        }

        // Every code, 0 included, vibrates and shows a toast.
        Utils.vibrate(applicationContext)

        val commands = resources.getStringArray(R.array.commands_music_labels)
        // The toast shows the label at index i, so the labels array needs an entry for each code
        // from 0 to 18.
        Utils.showToast(this, commands[i])
    }

    /**
     * A directory asks whether to add its subfolders too. A file is added as video or audio by its
     * MIME type, and any other type only shows a "cannot add" toast.
     */
    private fun addToPlayQ(queue: PlayQ, uri: Uri?) {
        val path = uri!!.path
        val file = File(path)
        if (file.isDirectory) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.is_recursive)
            builder.setTitle(R.string.cmenu_add_to_playq)
            builder.setPositiveButton(R.string.yes
            ) { di, i ->
                queue.addDirectory(file, true)
                Utils.showToast(applicationContext, R.string.added_to_playq)
            }
            builder.setNegativeButton(R.string.no
            ) { di, i ->
                queue.addDirectory(file, false)
                Utils.showToast(applicationContext, R.string.added_to_playq)
            }

            builder.show()
        } else {
            // The MIME type is taken from the path; video is checked before audio.
            if (Utils.isVideoMime(MixedMediaDBCursor.getSingleMime(path))) {
                queue.addLocalVideo(Utils.pathToUri(path))
                Utils.showToast(this, R.string.added_to_playq)
            } else if (Utils.isAudioDatabasableMime(MixedMediaDBCursor.getSingleMime(path))) {
                queue.addLocalAudio(Utils.pathToUri(path))
                Utils.showToast(this, R.string.added_to_playq)
            } else {
                Utils.showToast(this, R.string.cannot_add)
            }
        }
    }

    /**
     * Builds a media-search chooser from whichever of the artist, album or track views was
     * clicked. For the album it uses the service's album name instead of the displayed line, and
     * any other view does nothing.
     */
    private inner class ArtistClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val artist = _artistName!!.text
            var artistAndAlbum: CharSequence?
            try {
                // Without a service the album query falls back to an empty string.
                artistAndAlbum = mService.albumName
            } catch (e: Exception) {
                artistAndAlbum = ""
                e.printStackTrace()
            }

            val title = _trackName!!.text
            val query: String
            val subtitle: CharSequence
            val tempSubtitle: CharSequence
            if (v == _artistName) {
                query = artist.toString()
                tempSubtitle = artist
                subtitle = String.format(getString(R.string.mediasearch),
                        tempSubtitle)
            } else if (v == _albumName) {
                query = artistAndAlbum!!.toString()
                subtitle = String.format(getString(R.string.mediasearch),
                        artistAndAlbum)
            } else if (v == _trackName) {
                query = title!!.toString()
                subtitle = String.format(getString(R.string.mediasearch),
                        title)
            } else {
                return
            }

            val searchIntent = Intent()
            searchIntent.action = MediaStore.INTENT_ACTION_MEDIA_SEARCH
            searchIntent.putExtra(SearchManager.QUERY, query)

            startActivity(Intent.createChooser(searchIntent, subtitle))
        }
    }

    /**
     * Only local file tracks can be searched. Any failure, including a missing service, is logged
     * and shown as a toast.
     */
    private fun searchAlbumArt(byComposer: Boolean) {
        try {
            if ("file" != mService.currentUri!!.scheme) return
            val intent = Intent(context, SearchAlbumArtActivity::class.java)
            val album = mService.albumName
            val uri: Uri
            if (byComposer) {
                uri = SearchAlbumArtActivity.getRequestUri(album, mService.composerName)
            } else {
                // An "<unknown>" artist (any case) is sent as an empty artist.
                val artist = mService.artistName
                uri = SearchAlbumArtActivity.getRequestUri(album,
                        if (artist.equals("<unknown>", ignoreCase = true)) "" else artist)
            }
            intent.data = uri
            intent.putExtra(SearchAlbumArtActivity.EXTRA_ALBUM_NAME, album)
            // The parent folder of the track tells the search screen where to save the artwork.
            intent.putExtra(SearchAlbumArtActivity.EXTRA_PARENT_PATH,
                    File(mService.currentUri!!.path)
                            .parent)
            // The result comes back under RQ_SEARCH_ALBUM_ART and reloads the art.
            startActivityForResult(intent, RQ_SEARCH_ALBUM_ART)
        } catch (e: Exception) {
            SLog.e("Error to search album art", e)
            Utils.showToast(this,
                    "Error when trying to get song information.")
        }

    }

    /**
     * Runs a media search for the displayed artist or album line. The album query is the visible
     * text, including any "#n - " track prefix.
     */
    private inner class AlbumClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val album = _albumName!!.text
            val artist = _artistName!!.text

            val query: String
            val subtitle: CharSequence
            val tempSubtitle: CharSequence
            if (v == _artistName) {
                query = artist.toString()
                tempSubtitle = artist
                subtitle = String.format(getString(R.string.mediasearch),
                        tempSubtitle)
            } else if (v == _albumName) {
                query = album.toString()
                subtitle = String.format(getString(R.string.mediasearch),
                        album)
            } else {
                return
            }
            val searchIntent = Intent()
            searchIntent.action = MediaStore.INTENT_ACTION_MEDIA_SEARCH
            searchIntent.putExtra(SearchManager.QUERY, query)
            startActivity(Intent.createChooser(searchIntent, subtitle))
        }
    }

    /**
     * Opens the composer's track list with the composer line exactly as displayed; an empty line
     * opens nothing.
     */
    private inner class ComposerClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val composer = _composerName!!.text.toString()
            if (!composer.isEmpty()) {
                val intent = Intent(applicationContext, ComposerTrackListActivity::class.java)
                intent.putExtra("composer", composer)
                startActivity(intent)
            }
        }
    }

    /**
     * Gives the base class and modules the current service, null before binding.
     */
    override val service: MusicPlaybackService?
        get() = mService

    /**
     * Fetches a lyrics search page in the background and loads it into the lyric view. When
     * mPreventGetLyric is set, the previous mLyricData is returned instead of fetching.
     */
    private inner class LoadLyricTask : AsyncTask<Void, Int, String>() {
        override fun doInBackground(vararg params: Void): String? {
            var result: String?
            try {
                if (!mPreventGetLyric) {
                    // Lyrics are searched on wikia
                    var artist = Uri.encode(mService.artistName)
                    var track = Uri.encode(mService.trackName)
                    artist = if (artist.equals("<unknown>", ignoreCase = true)) "" else "$artist:"
                    track = if (track.equals("<unknown>", ignoreCase = true)) "" else track
                    // The search string is the encoded artist with a trailing colon, followed by
                    // the encoded track.
                    val url = URL("https://lyrics.wikia.com/Special:Search?search=$artist$track")
                    val br = BufferedReader(
                            InputStreamReader(url.openStream()))
                    mLyricData = ""
                    // The reply is read in chunks of up to 8096 characters and appended until read
                    // returns -1.
                    var buf = CharArray(8096)

                    var numRead: Int
                    numRead = br.read(buf)
                    while (numRead > 0) {
                        mLyricData = mLyricData + String(buf, 0, numRead)
                        numRead = br.read(buf)
                    }
                    br.close()

                    // Filter web content if possible
                    if (mLyricData!!.contains("<!-- start content -->")) {
                        var start = mLyricData!!.indexOf("<!-- start content -->")
                        var end = mLyricData!!.indexOf("<!-- end content -->")

                        if (start >= 0 && end >= 0) {
                            mLyricData = mLyricData!!.substring(start, end)
                        }
                    }
                }
                result = mLyricData
            } catch (e: Exception) {
                e.printStackTrace()
                // Any fetch or read error shows a fixed failure text instead of lyrics.
                result = "Connection Failed."
            }

            return result
        }

        override fun onPostExecute(s: String?) {
            // A null result loads an empty page.
            _DirectLyric!!.loadDataWithBaseURL(null, s ?: "", null, "UTF-8", "about:blank")
        }
    }

    /**
     * Posts UPDATE_LRC to mHandler every 100 ms from now, so the lyric line changes on the main
     * thread. It also applies the lyric colour preference, white by default.
     */
    private fun startLrcTimer() {
        if (mLrcManager == null) return

        try {
            // The old timer is cancelled first, so at most one ticker keeps running.
            mLrcTimer.cancel()
            mLrcTimer = Timer()
            mLrcTimer.schedule(object : TimerTask() {
                override fun run() {
                    mHandler.sendEmptyMessage(UPDATE_LRC)
                }
            }, 0, 100)


            val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            _lrcText!!.setTextColor(sp.getInt("pref_lyric_color_key", Color.WHITE))
        } catch (e: IllegalStateException) {
            SLog.e("", e)
        }

    }

    /**
     * Clears the lyric line and cancels the ticker. It does nothing while no lyrics are loaded.
     */
    private fun stopLrcTimer() {
        if (!mLrcManager!!.isReady)
            return

        try {
            _lrcText!!.text = ""
            mLrcTimer.cancel()
        } catch (e: IllegalStateException) {
            SLog.e("", e)
        }

    }

    /**
     * Shows the lyric line for the current position, only while playing. Any error clears the line
     * and stops the ticker.
     */
    private fun updateLrcTimer() {
        if (!mLrcManager!!.isReady)
            return

        try {
            if (mService != null && mService.isPlaying)
                _lrcText!!.text = mLrcManager!!.getText(mService.position().toInt())
        } catch (e: Exception) {
            _lrcText!!.text = ""
            stopLrcTimer()

            SLog.e("error when update lrc timer", e)
        }

    }

    /**
     * Lets the base class and modules ask for a full redraw of the track info.
     */
    override fun refresh() {
        updateTrackInfo()
    }

    override fun showMoreApps(v: View) {
        Utils.showMoreApps("MusicPlay")
    }

    override fun loadAds() {
        // Passes the purchase state, so ads depend on whether the full version is owned.
        SaisAdsManager.exec(this, PurchaseManager.isFullPurchased())
    }

    override fun onPurchaseChecked() {
        loadAds()
    }

    private fun setRating() {
        // The dialog answers through onRating on this activity.
        val df = RatingDialogFragment.newInstance(0, 0, getString(R.string.set_rating), false, this)
        df.show(supportFragmentManager, "SET_RATING")
    }

    /**
     * Stores the new rating in the tag index, writes it to the file in a background task, sets it
     * on the service and shows it on the rating bar.
     */
    override fun onRating(id: Int, rating: Int) {
        if (mService == null) {
            SLog.w("Service is null in onRating()")
            return
        }
        val uri = mService.currentUri
        val path = uri!!.path
        AudioTagManager.updateOrInsertOneIndex_openExtraDB(path, "rating", rating)
        RatingSynchronizer.SingleFileWriteTask().execute(path, rating)
        mService.rating = rating
        _playbackRating!!.rating = rating.toFloat()
        Utils.showToast(this, getString(R.string.done))
    }

    /**
     * Runs after layout. In portrait it sizes the five buttons as squares filling the width and
     * removes itself. In landscape it makes the central zone a square of its own height and splits
     * the remaining width among the buttons. Any failure is ignored.
     */
    private val mDynamicAdjuster = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            try {
                val centralZone = findViewById<View>(R.id.mp_central_zone)!!
                val r = resources
                val config = r.configuration
                val orientation = config.orientation
                val d = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(d)
                val margin = resources.getDimensionPixelSize(R.dimen.threedp)
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    val ids = intArrayOf(R.id.prev, R.id.next, R.id.play_pause, R.id.shuffle, R.id.repeat)
                    // Example: a width of 1080 px and a margin of 8 px give 1080 / 5 - 8 = 208 px
                    // per button.
                    val width = d.widthPixels / 5 - margin
                    for (id in ids) {
                        val b = findViewById<View>(id)!!
                        val p = LinearLayout.LayoutParams(width, width)
                        b.layoutParams = p
                    }
                    val layout = findViewById<View>(R.id.mp_frame)!!
                    // Removed once done, so later layout passes leave the buttons alone.
                    layout.viewTreeObserver.removeGlobalOnLayoutListener(this)
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    val oldHeight = centralZone.height
                    val oldWidth = centralZone.width
                    // Once the zone is square, the listener removes itself; until then, each
                    // layout pass resizes the zone again.
                    if (oldHeight == oldWidth && centralZone.height == oldHeight) {
                        // Already square: stop adjusting.
                        val layout = findViewById<View>(R.id.mp_frame)!!
                        layout.viewTreeObserver.removeGlobalOnLayoutListener(this)
                        return
                    }
                    val p = centralZone.layoutParams as LinearLayout.LayoutParams
                    // Width and height both take the old height, giving a square.
                    p.width = oldHeight
                    p.height = oldHeight
                    centralZone.layoutParams = p
                    // Example: a display width of 1920 px, a zone height of 900 px and a margin of
                    // 8 px give 1004 px, so each button is 200 px square.
                    val width = d.widthPixels - oldHeight - margin * 2
                    val ids = intArrayOf(R.id.prev, R.id.next, R.id.play_pause, R.id.shuffle, R.id.repeat)
                    for (id in ids) {
                        val b = findViewById<View>(id)!!
                        val btnP = LinearLayout.LayoutParams(width / 5, width / 5)
                        b.layoutParams = btnP
                    }
                }
            } catch (any: Exception) {
                // ignore
            }
        }
    }

    companion object {

        /**
         * Intent extra carrying the ChainFrame that serviceConnection turns into the playing
         * chain.
         */
        const val EXTRA_CHAIN_FRAME = "StandardMusicPlayActivity.QueueFrame"
        /** Extra to set when launching from an intra-Meridian event, for example, when activating a queue  */
        const val EXTRA_INTRA_INTENT = "StandardMusicPlayActivity.IntraIntent"
        /**
         * Intent extra with the start position in milliseconds, set only when it is zero or more.
         */
        const val EXTRA_START_AT = "StandardMusicPlayActivity.StartAt"
        /** Extra to set after first launching activity  */
        protected const val EXTRA_ALREADY_LAUNCHED = "StandardMusicPlayActivity.AlreadyLaunched"
        /**
         * Request codes: NEW_PLAYQ is 4097 and PICK_ART 4099; RQ_SEARCH_ALBUM_ART and 5209 are the
         * other codes handled in onActivityResult.
         */
        private const val NEW_PLAYQ = 0x1001
        private const val PICK_ART = NEW_PLAYQ + 2
        private const val RQ_SEARCH_ALBUM_ART = 6
        /**
         * REFRESH, QUIT and UPDATE_LRC go to mHandler, and RELOAD_ALBUM_ART to AlbumArtHandler.
         */
        private const val REFRESH = 1
        private const val RELOAD_ALBUM_ART = 2
        private const val QUIT = 3
        private const val UPDATE_LRC = 4
        /**
         * Codes for AlbumArtHandler (GET_ALBUM_ART) and for mHandler (ALBUM_ART_DECODED); the
         * numbers repeat values above, but each constant is sent to its own handler.
         */
        private const val GET_ALBUM_ART = 1
        private const val ALBUM_ART_DECODED = 2

        @JvmStatic
        @JvmOverloads
        fun launch(ctx: Context, chainFrame: ChainFrame?, uri: Uri?, startPosition: Long = -1) {
            val intent = Intent(ctx, MusicPlayActivity::class.java)
            try {
                intent.setData(uri)
                // NEW_TASK allows starting from a non-activity context; the intra flag sends
                // serviceConnection down the chain-frame path.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra(EXTRA_INTRA_INTENT, true)
                intent.putExtra(EXTRA_CHAIN_FRAME, chainFrame)
                if (startPosition >= 0)
                    intent.putExtra(EXTRA_START_AT, startPosition)
                ctx.startActivity(intent)
            } catch (npe: NullPointerException) {
                SLog.e("Failed to launch", npe)
            }
        }
    }

    /**
     * Same view-based choice as ArtistClickListener, but it sends a general search action and gets
     * the chooser title from the format resource directly.
     */
    var mSearchListener = View.OnClickListener { v ->
        val artist = _artistName!!.text
        var artistAndAlbum: CharSequence? = null
        try {
            artistAndAlbum = mService.albumName
        } catch (e: Exception) {
            artistAndAlbum = ""
            e.printStackTrace()
        }

        val title = _trackName!!.text
        val query: String
        val subtitle: CharSequence
        var tempSubtitle: CharSequence
        when (v) {
            _artistName -> {
                query = artist.toString()
                tempSubtitle = artist
                subtitle = getString(R.string.mediasearch,
                        tempSubtitle)
            }
            _albumName -> {
                query = artistAndAlbum!!.toString()
                subtitle = getString(R.string.mediasearch,
                        artistAndAlbum)
            }
            _trackName -> {
                query = title!!.toString()
                subtitle = getString(R.string.mediasearch,
                        title)
            }
            else -> {
                return@OnClickListener
            }
        }

        val intent = Intent()
        intent.action = Intent.ACTION_SEARCH
        intent.putExtra(SearchManager.QUERY, query)
        startActivity(Intent.createChooser(intent, subtitle))
    }


    /**
     * Seeks the service while the user drags the bar, at most once every 250 ms, and keeps the
     * dragged position on screen through positionOverride.
     */
    private val mSeekListener = object : SeekBar.OnSeekBarChangeListener {

        override fun onStartTrackingTouch(bar: SeekBar) {
            // A reset timestamp makes the first move of a drag seek at once.
            mRepeatingImageButtonModule!!.lastSeekEventTime = 0
        }


        override fun onProgressChanged(bar: SeekBar, progress: Int, fromuser: Boolean) {
            if (mService == null) return

            if (fromuser) {
                val now = SystemClock.elapsedRealtime()
                if (now - mRepeatingImageButtonModule!!.lastSeekEventTime > 250) {// 250ms
                    mRepeatingImageButtonModule!!.lastSeekEventTime = now
                    // Example: progress 250 of a 240000 ms track gives 240000 * 250 / 1000 = 60000
                    // ms.
                    mRepeatingImageButtonModule!!.positionOverride = mDuration * progress / 1000
                    mService.seek(mRepeatingImageButtonModule!!.positionOverride)
                }
            }
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // Clearing the override makes refreshNow show the service position again.
            mRepeatingImageButtonModule!!.positionOverride = -1
        }
    }

    /**
     * Created on the main thread while the activity is built, so its messages run on the UI
     * thread.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                REFRESH -> {
                    val next = refreshNow()
                    // Only a positive delay requeues, so a dead service (-1) ends the loop.
                    if (next > 0)
                        queueNextRefresh(next)
                }

                ALBUM_ART_DECODED -> {
                    // The image is set from the bitmap AlbumArtHandler posts.
                    _AlbumImage!!.setImageBitmap(msg.obj as Bitmap)
                    _AlbumImage!!.invalidate()
                }

                QUIT -> finish()

                UPDATE_LRC -> updateLrcTimer()
            }
        }
    }

    /**
     * Listens for the service broadcasts registered in onStart.
     */
    private val mStatusListener = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == "org.taltalix.romulus.meridian.metachanged") {
                updateTrackInfo()
                mFiveButtonsModule!!.setPlayPauseImage()
                // A 1 ms delay starts the refresh loop again at once for the new track.
                queueNextRefresh(1)
            } else if (action == "org.taltalix.romulus.meridian.playbackcomplete"
                    || action == "org.taltalix.romulus.meridian.playstatechanged") {
                mFiveButtonsModule!!.setPlayPauseImage()
            }
        }
    }

    /**
     * On each bind it stores the service. On the first bind it also turns the launch intent into a
     * chain, opens the track if needed and applies the saved repeat and shuffle modes. It then
     * loads lyrics, redraws, and closes the screen if nothing is playing.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(classname: ComponentName, obj: IBinder) {
            mService = (obj as MusicPlaybackService.MusicServiceBinder).service

            val iData = intent

            var uri = iData.data
            // The first connection for this intent configures playback; later rebinds only read
            // the current URI.
            if (!iData.hasExtra(EXTRA_ALREADY_LAUNCHED)) {
                if (uri == null) {
                    // No data in the intent: take the URI currently played by the service.
                    uri = mService.currentUri
                } else {
                    val mc: MChain
                    // An intra launch uses the chain frame extra, or a one-shot chain of the URI
                    // when the extra is absent; any other launch uses a one-shot chain.
                    if (iData.getBooleanExtra(EXTRA_INTRA_INTENT, false) || iData.data == null) {
                        var qf: ChainFrame? = intent.getParcelableExtra<ChainFrame>(EXTRA_CHAIN_FRAME)
                        if (qf == null)
                            qf = MChain.oneshot(uri)
                        // For a cue chain the chain name is read as the cue file's path.
                        if ("cue" == qf!!.chainUri!!.scheme) // Launch cue format music only.
                            mc = CueMChain.load(this@MusicPlayActivity, File(qf.chainName))
                        else
                            mc = UriListMChain(qf, uri)
                    } else {
                        mc = UriListMChain(MChain.oneshot(uri), uri)
                    }

                    val preventReload = intent.getBooleanExtra(EXTRA_INTRA_INTENT, false)

                    val do_open: Boolean
                    // A track that is already playing is not restarted; it opens only if a
                    // different URI is requested or playback is stopped.
                    if (mService.isPlaying) {
                        do_open = mService.currentUri != uri
                    } else {
                        do_open = true
                    }

                    // The chain is set before openUri, so the opened track belongs to the new
                    // queue.
                    mService.setQueue(mc)

                    if (do_open) {
                        mService.stop()
                        mService.openUri(uri)
                        if (intent.hasExtra(EXTRA_START_AT))
                            // The start position is applied after opening and before play.
                            mService.seek(intent.getLongExtra(EXTRA_START_AT, 0))
                        mService.play()
                    } else {
                        if (intent.hasExtra(EXTRA_START_AT))
                            mService.seek(intent.getLongExtra(EXTRA_START_AT, 0))
                    }
                }

                // Repeat and shuffle modes come from stored config, defaulting to "0".
                mService.setRepeatMode(MConfig.get("MConfig.RepeatModeMusic", "0").toInt())
                mService.setShuffleMode(MConfig.get("MConfig.ShuffleModeMusic", "0").toInt())

                // Marks the intent, so a rebind after onStop and onStart skips the block above.
                intent.putExtra(EXTRA_ALREADY_LAUNCHED, true)
            } else { // already launched
                uri = mService.currentUri
            }
            // The URI must be non-null here, because the path comes from it with a non-null
            // assertion.
            if (mLrcManager!!.load(this@MusicPlayActivity, uri!!.path)) {
                startLrcTimer()
            }

            updateTrackInfo()
            val next = refreshNow()
            queueNextRefresh(next)

            // Stopped with no current track: when launched without data the library opens, and
            // this screen closes either way.
            if (!mService.isPlaying && mService.getCurrentUri() == Uri.EMPTY) {
                if (intent.data == null) {
                    val playAudio = Intent(Intent.ACTION_MAIN)
                    playAudio.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    playAudio.setClassName(
                            applicationContext,
                            "org.taltalix.romulus.meridian.MainActivity")
                    startActivity(playAudio)
                }
                finish()
                return
            }
            // Button images are set only once a track is known to exist.
            setButtons()
        }

        override fun onServiceDisconnected(classname: ComponentName) {
        }
    }
}
