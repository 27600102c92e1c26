/*
 * Shows or hides an ad area based on purchase state. When nothing has been purchased, it requests
 * a banner ad and shows a more-apps view only until an ad arrives. It can also open a more-apps
 * web page.
 */
package tw.norlara.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SaisAdsManager
{
	public static final String MORE_APPS_URI_PREFIX = "http://www.moreapps.example/?utm_source=tagger&utm_medium=house&utm_campaign=";

	public static void exec( Activity parent, boolean hasPurchased )
	{
		exec( hasPurchased, parent.findViewById( R.id.sais_ads ), (AdView) parent.findViewById( R.id.adView ), parent.findViewById( R.id.moreapps ) );
	}

	/**
	 * Both public overloads look up the same three view ids, either from an Activity or from a
	 * View.
	 */
	public static void exec( View parent, boolean hasPurchased )
	{
		exec( hasPurchased, parent.findViewById( R.id.sais_ads ), (AdView) parent.findViewById( R.id.adView ), parent.findViewById( R.id.moreapps ) );
	}

	/**
	 * If hasPurchased is true, the container is hidden and no ad is requested. Otherwise
	 * outer_layout and adView must be non-null, while moreapps may be null.
	 */
	private static void exec( boolean hasPurchased, final View outer_layout, AdView adView, final View moreapps )
	{
		if ( hasPurchased )
		{
			outer_layout.setVisibility( View.GONE );
		}
		else
		{
			outer_layout.setVisibility( View.VISIBLE );
			if ( moreapps != null )
			{
				moreapps.setVisibility( View.VISIBLE );
			}
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdListener( new AdListener()
			{
				public void onAdLoaded()
				{
					super.onAdLoaded();
					if ( moreapps != null )
					{
						// The more-apps view serves only as a placeholder, so it is hidden once a
						// real ad has loaded.
						moreapps.setVisibility( View.GONE );
					}
				}
			});
			SLog.d( "Load ad, outer=" + outer_layout );
			adView.loadAd( adRequest );
		}
	}

	public static void showMoreApps( Context context, String category )
	{
		final Intent in = new Intent();
		in.setAction( Intent.ACTION_VIEW );
		// category is appended without encoding, so "music" gives a URI ending in
		// utm_campaign=music.
		in.setData( Uri.parse( MORE_APPS_URI_PREFIX + category ) );
		// This flag lets the call start an activity from a context that is not itself an Activity.
		in.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		context.startActivity( in );
	}
}
