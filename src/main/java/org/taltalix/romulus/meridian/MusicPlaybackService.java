package org.taltalix.romulus.meridian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.List;

import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.chain.CueMChain;
import org.taltalix.romulus.meridian.chain.MChain;
import org.taltalix.romulus.meridian.core.ArtWorkManager;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;
import org.taltalix.romulus.meridian.player.IMusicPlayerCallback;
import org.taltalix.romulus.meridian.player.MusicPlayer;
import org.taltalix.romulus.meridian.widget.WidgetProvider4x4;

/**
 * Plays music in the background: owns the MusicPlayer and its current MChain, takes the command
 * intents that media buttons and the widget send, and broadcasts every change of track and state.
 */
public class MusicPlaybackService extends Service implements IMusicPlayerCallback, MusicFocusable {
	public static final String SERVICECMD = "org.taltalix.romulus.meridian.musicservicecommand";
	public static final String CMD_PAUSE = SERVICECMD + ".pause";
	public static final String CMD_STOP = SERVICECMD + ".stop";
	public static final String CMD_PLAY_PAUSE = SERVICECMD + ".play_pause";
	public static final String CMD_NEXT_AND_START = SERVICECMD + ".nextandstart";
	public static final String CMD_PREVIOUS = SERVICECMD + ".previous";
	public static final String CMD_PREVIOUS_AND_START = SERVICECMD + ".previousandstart";
	public static final String CMD_REWIND = SERVICECMD + ".rewind";
	public static final String CMD_FAST_FORWARD = SERVICECMD + ".fastforward";
	public static final String CMD_PLAY = SERVICECMD + ".play";

	public static final String META_CHANGED = "org.taltalix.romulus.meridian.metachanged";
	public static final String PLAYSTATE_CHANGED = "org.taltalix.romulus.meridian.playstatechanged";
	public static final String PLAYBACK_COMPLETE = "org.taltalix.romulus.meridian.playbackcomplete";
	public static final String CHAIN_CHANGED = "org.taltalix.romulus.meridian.chainchanged";

	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;
	/** Rewind and fast forward step, in ms. */
	private static final long SEEK_STEP = 7000;

	/** The phone's call state; media buttons are ignored unless it is idle. */
	public static int sPhoneState = TelephonyManager.CALL_STATE_IDLE;

	private final IBinder mBinder = new MusicServiceBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MusicPlayer mPlayer;
	private AudioFocusHelper mAudioFocusHelper;
	private MediaSession mSession;
	private boolean mDead = false;

	public class MusicServiceBinder extends Binder {
		public MusicPlaybackService getService() {
			return MusicPlaybackService.this;
		}
	}

	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			sPhoneState = state;
		}
	};

	/** Pauses when the sleep timer runs out. */
	private final Runnable mStopTask = new Runnable() {
		@Override
		public void run() {
			pause();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_playback),
				NotificationManager.IMPORTANCE_LOW));
		mAudioFocusHelper = new AudioFocusHelper(this, this);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
				.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Media keys reach the session while it is active; they go the receiver's way too.
		mSession = new MediaSession(this, "Meridian");
		mSession.setCallback(new MediaSession.Callback() {
			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
				Intent i = new Intent(mediaButtonIntent);
				i.setClass(MusicPlaybackService.this, MediaButtonIntentReceiver.class);
				sendBroadcast(i);
				return true;
			}
		});
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
		button.setClass(this, MediaButtonIntentReceiver.class);
		mSession.setMediaButtonReceiver(PendingIntent.getBroadcast(this, 0, button, PendingIntent.FLAG_IMMUTABLE));
		mSession.setActive(true);

		// Opens the saved chain at its last song.
		mPlayer = new MusicPlayer(this, this);
	}

	/**
	 * Every command comes by startForegroundService, so the service goes to the foreground first,
	 * and leaves it again unless it plays.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground();
		String action = (intent == null) ? null : intent.getAction();
		if (CMD_PAUSE.equals(action)) {
			pause();
		} else if (CMD_PLAY_PAUSE.equals(action)) {
			if (isPlaying()) {
				pause();
			} else {
				play();
			}
		} else if (CMD_STOP.equals(action)) {
			stop();
		} else if (CMD_NEXT_AND_START.equals(action)) {
			if (mPlayer.next()) {
				play();
			}
		} else if (CMD_PREVIOUS.equals(action)) {
			prev();
		} else if (CMD_PREVIOUS_AND_START.equals(action)) {
			if (mPlayer.prev()) {
				play();
			}
		} else if (CMD_REWIND.equals(action)) {
			seek(position() - SEEK_STEP);
		} else if (CMD_FAST_FORWARD.equals(action)) {
			seek(position() + SEEK_STEP);
		} else if (CMD_PLAY.equals(action)) {
			play();
		}
		if (!isPlaying()) {
			stopForeground();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * A playing song's position is kept for the next start.
	 */
	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mStopTask);
		if (isPlaying()) {
			pause();
		}
		mPlayer.release();
		mAudioFocusHelper.abandonFocus();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
				.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mSession.release();
		mDead = true;
		super.onDestroy();
	}

	/** True once the service is destroyed; a client holding it must bind again. */
	public boolean isDead() {
		return mDead;
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	/**
	 * Plays the current song; a player with no open song opens it first.
	 */
	public void play() {
		mAudioFocusHelper.requestFocus();
		mPlayer.setMPauseReason(MusicPlayer.PauseReason.UserRequest);
		if (!mPlayer.play() && !Uri.EMPTY.equals(getCurrentUri())) {
			mPlayer.open();
			mPlayer.play();
		}
	}

	public void pause() {
		mPlayer.setMPauseReason(MusicPlayer.PauseReason.UserRequest);
		mPlayer.pause();
	}

	public void stop() {
		mPlayer.stop();
	}

	/** Moves to the next song, playing on if it was playing. */
	public void next() {
		boolean wasPlaying = isPlaying();
		if (mPlayer.next() && wasPlaying) {
			mPlayer.play();
		}
	}

	/** Moves to the previous song (or the current one's start), playing on if it was playing. */
	public void prev() {
		boolean wasPlaying = isPlaying();
		if (mPlayer.prev() && wasPlaying) {
			mPlayer.play();
		}
	}

	/** Position in ms, -1 when stopped. */
	public long position() {
		return mPlayer.position();
	}

	/** Length of the song in ms, -1 when stopped. */
	public long duration() {
		return mPlayer.duration();
	}

	public void seek(long whereto) {
		mPlayer.seek(whereto);
	}

	/**
	 * Pauses after the given delay in ms; a new call replaces the old timer.
	 */
	public void setStopTime(long delay) {
		mHandler.removeCallbacks(mStopTask);
		mHandler.postDelayed(mStopTask, delay);
	}

	/**
	 * Installs the chain that the next openUri plays from.
	 */
	public void setQueue(MChain chain) {
		mPlayer.setQueue(chain);
		notifyChange(CHAIN_CHANGED);
	}

	/**
	 * Moves the chain to the uri and opens it. A cue chain then seeks into its track, which
	 * schedules the track changes.
	 */
	public void openUri(Uri uri) {
		mPlayer.moveToUri(uri);
		mPlayer.open();
		MChain chain = mPlayer.getChain();
		if (chain instanceof CueMChain) {
			mPlayer.seek(Math.max(mPlayer.position(), chain.getCurrentTrackStartPosition()));
		}
		notifyChange(CHAIN_CHANGED);
		notifyChange(META_CHANGED);
	}

	public void setRepeatMode(int mode) {
		mPlayer.getChain().setRepeatMode(mode);
	}

	public void setShuffleMode(int mode) {
		mPlayer.getChain().setShuffleMode(mode);
	}

	public int getRepeatMode() {
		return mPlayer.getChain().getRepeatMode();
	}

	public int getShuffleMode() {
		return mPlayer.getChain().getShuffleMode();
	}

	public ChainFrame getChainFrame() {
		return mPlayer.getChain().getFrame();
	}

	public String getChainName() {
		return mPlayer.getChain().getName();
	}

	public List<Uri> getUriList() {
		return mPlayer.getChain().getUriList();
	}

	/** Uri.EMPTY when the chain has no current song. */
	public Uri getCurrentUri() {
		return mPlayer.getChain().getCurrentUri();
	}

	/** Index of the current song in playing order. */
	public int getCurrentPosition() {
		return mPlayer.getChain().getCurrentPosition();
	}

	public int getQueueSize() {
		return mPlayer.getChain().getQueueSize();
	}

	public String getTrackName() {
		return mPlayer.getChain().getTrackName();
	}

	public String getArtistName() {
		return mPlayer.getChain().getArtistName();
	}

	public String getAlbumName() {
		return mPlayer.getChain().getAlbumName();
	}

	public String getComposerName() {
		return mPlayer.getChain().getComposerName();
	}

	public int getTrackNumber() {
		return mPlayer.getChain().getTrackNumber();
	}

	public long getAlbumId() {
		return mPlayer.getChain().getAlbumId();
	}

	public int getRating() {
		return mPlayer.getChain().getRating();
	}

	public void setRating(int rating) {
		mPlayer.setRating(rating);
	}

	public MediaSession.Token getSessionToken() {
		return mSession.getSessionToken();
	}

	/**
	 * Sends the status broadcast and brings the widget up to date. Every broadcast carries the
	 * track, artist and album, and "status" 1 while playing, else 0.
	 */
	private void notifyChange(String what) {
		// The player's constructor may call back before onCreate has it (a retry).
		if (mPlayer == null) {
			return;
		}
		MChain chain = mPlayer.getChain();
		Intent i = new Intent(what);
		i.putExtra("track", chain.getTrackName());
		i.putExtra("artist", chain.getArtistName());
		i.putExtra("album", chain.getAlbumName());
		i.putExtra("status", isPlaying() ? 1 : 0);
		sendBroadcast(i);
		WidgetProvider4x4.getInstance().notifyChange(this, mPlayer);
	}

	@Override
	public void onMetaChanged() {
		notifyChange(META_CHANGED);
		if (isPlaying()) {
			startForeground();
		}
	}

	@Override
	public void onPlayStateChanged() {
		notifyChange(PLAYSTATE_CHANGED);
	}

	@Override
	public void onPlaybackComplete() {
		notifyChange(PLAYBACK_COMPLETE);
	}

	/**
	 * The player is stopped and opens its song again on the next play.
	 */
	@Override
	public void onServerDead() {
		stopForeground();
		notifyChange(PLAYSTATE_CHANGED);
	}

	/**
	 * Shows the notification of the current song, which opens the now-playing screen. Calls made
	 * from the player's constructor, before onCreate has it, are left to onStartCommand.
	 */
	@Override
	public void startForeground() {
		if (mPlayer == null) {
			return;
		}
		Bitmap art = ArtWorkManager.getArtwork(this, getAlbumId());
		Intent open = new Intent(this, MusicPlayActivity.class);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.stat_notify_musicplayer)
				.setCustomContentView(mPlayer.buildNotificationViews(art))
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(true)
				.build();
		startForeground(NOTIFICATION_ID, notification);
	}

	@Override
	public void stopForeground() {
		stopForeground(true);
	}

	@Override
	public void onGainedAudioFocus() {
		mPlayer.setVolume(1.0f, 1.0f);
		if (mPlayer.getMPauseReason() == MusicPlayer.PauseReason.FocusLoss) {
			mPlayer.play();
		}
	}

	/**
	 * Ducks to a low volume when allowed; otherwise pauses, to play on when focus comes back.
	 */
	@Override
	public void onLostAudioFocus(boolean canDuck) {
		if (canDuck) {
			mPlayer.setVolume(0.1f, 0.1f);
		} else if (isPlaying()) {
			mPlayer.setMPauseReason(MusicPlayer.PauseReason.FocusLoss);
			mPlayer.pause();
		}
	}
}
