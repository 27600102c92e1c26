/* Stand-in for the Google AdMob SDK (com.google.ads): a request for an ad. */
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { NO_FILL, NETWORK_ERROR }
}
