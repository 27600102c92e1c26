/* Stand-in for Google Analytics v2 (not served): sends nothing, so opting out changes nothing. */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics sInstance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context ctx) {
		return sInstance;
	}

	public void setAppOptOut(boolean optOut) {
	}
}
