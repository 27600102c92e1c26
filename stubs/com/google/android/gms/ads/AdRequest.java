/*
 * Stand-in for the Google Mobile Ads SDK's ad request (com.google.android.gms.ads.AdRequest, from
 * play-services-ads, which isn't served). It carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
