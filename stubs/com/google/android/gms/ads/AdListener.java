/*
 * Stand-in for the Google Mobile Ads SDK's ad listener (com.google.android.gms.ads.AdListener, from
 * play-services-ads, which isn't served).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	/** Called when an ad has loaded; the stand-in AdView never loads one. */
	public void onAdLoaded() {
	}
}
