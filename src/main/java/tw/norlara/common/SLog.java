package tw.norlara.common;

import android.util.Log;

/**
 * The one logger of the app; every message goes out under the tag "Meridian".
 */
public class SLog
{
	private static final String TAG = "Meridian";

	public static void v( String msg )
	{
		Log.v( TAG, msg );
	}

	public static void d( Object msg )
	{
		Log.d( TAG, String.valueOf( msg ) );
	}

	public static void d( String msg, Throwable t )
	{
		Log.d( TAG, msg, t );
	}

	public static void i( String msg )
	{
		Log.i( TAG, msg );
	}

	public static void w( String msg )
	{
		Log.w( TAG, msg );
	}

	public static void w( String msg, Throwable t )
	{
		Log.w( TAG, msg, t );
	}

	public static void e( String msg )
	{
		Log.e( TAG, msg );
	}

	public static void e( String msg, Throwable t )
	{
		Log.e( TAG, msg, t );
	}

	/** A failure that should never happen, logged with the stack that led to it. */
	public static void s( String msg )
	{
		Log.wtf( TAG, msg, new Throwable() );
	}
}
