/*
 * Stand-in for the Google Mobile Ads SDK's banner view (com.google.android.gms.ads.AdView, from
 * play-services-ads, which isn't served): a view with no ad server behind it. It stays empty and
 * a load never reports an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener mListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	/** No ad can be fetched, so the listener's onAdLoaded is never called. */
	public void loadAd(AdRequest request) {
	}
}
