package org.taltalix.romulus.meridian.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.MusicPlaybackService;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.chain.Chain;
import org.taltalix.romulus.meridian.chain.MChain;
import org.taltalix.romulus.meridian.core.ArtWorkManager;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.core.ThemeManager;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;
import org.taltalix.romulus.meridian.player.MusicPlayer;

/**
 * Base of the home-screen widgets. The playback service calls notifyChange on every change, and
 * the widget shows the current song with buttons that send the service's commands. A widget that
 * requires the pro version shows only a notice until the full version is purchased.
 */
public abstract class MeridianWidget extends AppWidgetProvider {
	/** The player the service showed last, so that a widget placed later shows its song too. */
	private static MusicPlayer sPlayer;

	protected abstract ComponentName getComponentName();

	protected abstract void linkButtons(Context context, RemoteViews views, boolean pushUpdate);

	/** The text views; a tap on any of them opens the now-playing screen. */
	protected abstract int[] getTextResourceIds();

	protected abstract RemoteViews newRemoteViews();

	/**
	 * Shows the song, or only text when it is not empty.
	 */
	protected abstract void render(RemoteViews views, WidgetData widgetData, String text);

	protected abstract void setButtonDrawables(MusicPlayer player, RemoteViews views);

	protected abstract int getLayout();

	/** The page reported to analytics when the first widget is placed. */
	protected abstract String getTrackPage();

	protected abstract boolean hasArtView();

	protected abstract boolean requiresProVersion();

	@Override
	public void onEnabled(Context context) {
		ApplicationInstance.trackScreen(getTrackPage());
	}

	/**
	 * A new widget shows the service's song, or asks to be played while the service has shown none.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (sPlayer != null) {
			notifyChange(context, sPlayer);
			return;
		}
		RemoteViews views = newRemoteViews();
		if (isLocked()) {
			render(views, null, context.getString(R.string.widget_pro_only));
		} else {
			render(views, null, context.getString(R.string.widget_tap_to_play));
			linkButtons(context, views, false);
		}
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	/**
	 * Shows the player's current song and state on every placed widget.
	 */
	public void notifyChange(Context context, MusicPlayer player) {
		sPlayer = player;
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager.getAppWidgetIds(getComponentName()).length == 0) {
			return;
		}
		RemoteViews views = newRemoteViews();
		if (isLocked()) {
			render(views, null, context.getString(R.string.widget_pro_only));
		} else {
			MChain chain = player.getChain();
			render(views, new WidgetData(chain), "");
			setButtonDrawables(player, views);
			if (hasArtView()) {
				views.setImageViewBitmap(R.id.widget_art, ArtWorkManager.getArtwork(context, chain.getAlbumId()));
			}
			linkButtons(context, views, false);
		}
		manager.updateAppWidget(getComponentName(), views);
	}

	private boolean isLocked() {
		return requiresProVersion() && !PurchaseManager.isFullPurchased();
	}

	/**
	 * Play/pause, previous, next and stop send the service's commands; the text opens the
	 * now-playing screen.
	 */
	protected void linkAllButtons(Context context, RemoteViews views, boolean pushUpdate) {
		views.setOnClickPendingIntent(R.id.widget_play, command(context, MusicPlaybackService.CMD_PLAY_PAUSE));
		views.setOnClickPendingIntent(R.id.widget_prev, command(context, MusicPlaybackService.CMD_PREVIOUS));
		views.setOnClickPendingIntent(R.id.widget_next, command(context, MusicPlaybackService.CMD_NEXT_AND_START));
		views.setOnClickPendingIntent(R.id.widget_stop, command(context, MusicPlaybackService.CMD_STOP));
		Intent open = new Intent(context, MusicPlayActivity.class);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent openPlayer = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
		for (int id : getTextResourceIds()) {
			views.setOnClickPendingIntent(id, openPlayer);
		}
		if (pushUpdate) {
			AppWidgetManager.getInstance(context).updateAppWidget(getComponentName(), views);
		}
	}

	private PendingIntent command(Context context, String action) {
		Intent i = new Intent(action);
		i.setClass(context, MusicPlaybackService.class);
		return PendingIntent.getForegroundService(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
	}

	protected void setPlayPauseDrawable(MusicPlayer player, RemoteViews views) {
		ThemeManager theme = new ThemeManager(ApplicationInstance.getContext());
		views.setImageViewResource(R.id.widget_play, theme.getButtonResId(
				player.isPlaying() ? ThemeManager.INDEX_WIDGET_PAUSE : ThemeManager.INDEX_WIDGET_PLAY));
	}

	protected void setPrevNextDrawable(RemoteViews views) {
		ThemeManager theme = new ThemeManager(ApplicationInstance.getContext());
		views.setImageViewResource(R.id.widget_prev, theme.getButtonResId(ThemeManager.INDEX_WIDGET_PREV));
		views.setImageViewResource(R.id.widget_next, theme.getButtonResId(ThemeManager.INDEX_WIDGET_NEXT));
	}

	protected void setStopDrawable(RemoteViews views) {
		ThemeManager theme = new ThemeManager(ApplicationInstance.getContext());
		views.setImageViewResource(R.id.widget_stop, theme.getButtonResId(ThemeManager.INDEX_WIDGET_STOP));
	}

	/** The chain's repeat and shuffle modes, shown but not tappable. */
	protected void setRepeatRandomDrawable(MusicPlayer player, RemoteViews views) {
		ThemeManager theme = new ThemeManager(ApplicationInstance.getContext());
		MChain chain = player.getChain();
		int repeat;
		switch (chain.getRepeatMode()) {
		case Chain.REPEAT_ALL:
			repeat = ThemeManager.INDEX_REPEAT_ALL;
			break;
		case Chain.REPEAT_CURRENT:
			repeat = ThemeManager.INDEX_REPEAT_SINGLE;
			break;
		default:
			repeat = ThemeManager.INDEX_REPEAT_OFF;
		}
		views.setImageViewResource(R.id.widget_repeat, theme.getButtonResId(repeat));
		views.setImageViewResource(R.id.widget_shuffle, theme.getButtonResId(chain.getShuffleMode() == Chain.SHUFFLE_NORMAL
				? ThemeManager.INDEX_SHUFFLE_ON : ThemeManager.INDEX_SHUFFLE_OFF));
	}
}
