/*
 * Supplies the 4x4 widget's specifics as overrides of MeridianWidget hooks: its component name,
 * layout, the five text fields it fills, and which button drawables it sets. One lazily created
 * instance is shared through getInstance.
 */
package org.taltalix.romulus.meridian.widget;

import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.player.MusicPlayer;

public class WidgetProvider4x4 extends MeridianWidget
{
	private static WidgetProvider4x4 sInstance;

	/**
	 * Synchronized so that two threads calling this at the same moment cannot each create a
	 * separate instance.
	 */
	public static synchronized WidgetProvider4x4 getInstance()
	{
		if ( sInstance == null )
		{
			sInstance = new WidgetProvider4x4();
		}
		return sInstance;
	}

	protected ComponentName getComponentName()
	{
		// These package and class strings are hard-coded, so they must be edited if the class or
		// package is renamed.
		return new ComponentName( "org.taltalix.romulus.meridian", "org.taltalix.romulus.meridian.widget.WidgetProvider4x4" );
	}

	protected void linkButtons( Context context, RemoteViews views, boolean pushUpdate )
	{
		linkAllButtons( context, views, pushUpdate );
	}

	protected int[] getTextResourceIds()
	{
		// These are the same five view ids that render writes to.
		return new int[] { R.id.title, R.id.artist, R.id.album, R.id.playlist, R.id.playlist_position };
	}

	protected RemoteViews newRemoteViews()
	{
		return new RemoteViews( ApplicationInstance.getContext().getPackageName(), R.layout.widget_4x4_control );
	}

	/**
	 * A non-empty text replaces the whole display, so "Loading" appears as the title and the other
	 * four fields are blanked. Empty text shows the track data instead. text must not be null,
	 * because length() is called on it.
	 */
	protected void render( RemoteViews views, WidgetData widgetData, String text )
	{
		if ( text.length() > 0 )
		{
			views.setTextViewText( R.id.title, text );
			views.setTextViewText( R.id.artist, "" );
			views.setTextViewText( R.id.playlist, "" );
			views.setTextViewText( R.id.album, "" );
			views.setTextViewText( R.id.playlist_position, "" );
		}
		else
		{
			views.setTextViewText( R.id.title, widgetData.getTitleName() );
			views.setTextViewText( R.id.artist, widgetData.getArtistName() );
			views.setTextViewText( R.id.playlist, widgetData.getPlaylistName() );
			views.setTextViewText( R.id.album, widgetData.getAlbumName() );
			views.setTextViewText( R.id.playlist_position, widgetData.getPlaylistPosition() );
		}
	}

	protected void setButtonDrawables( MusicPlayer player, RemoteViews views )
	{
		setPlayPauseDrawable( player, views );
		setPrevNextDrawable( views );
		setStopDrawable( views );
		setRepeatRandomDrawable( player, views );
	}

	protected int getLayout()
	{
		return R.layout.widget_4x4_control;
	}

	@Override
	protected String getTrackPage()
	{
		return "/widget_init/4x4";
	}

	@Override
	protected boolean hasArtView()
	{
		return true;
	}

	@Override
	protected boolean requiresProVersion()
	{
		return true;
	}
}
