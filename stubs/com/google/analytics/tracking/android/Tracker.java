/* Stand-in for Google Analytics v2 (not served): a tracker that sends nothing. */
package com.google.analytics.tracking.android;

public class Tracker {
	public void sendView(String screen) {
	}
}
