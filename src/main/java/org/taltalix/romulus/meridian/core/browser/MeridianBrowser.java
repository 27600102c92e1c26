package org.taltalix.romulus.meridian.core.browser;

import org.taltalix.romulus.meridian.ApplicationInstance;

/**
 * Base of the browsers, which expand what a screen shows into the uris to play.
 */
public abstract class MeridianBrowser {

	/**
	 * What a browser tells its screen. Browsers run without a screen get the null callback.
	 */
	public interface IBrowserCallback {
	}

	public static IBrowserCallback newNullCallback() {
		return new IBrowserCallback() {};
	}

	/**
	 * Whether list rows may wrap their titles onto more lines (pref_multiline_key).
	 */
	public static boolean isMultiLine() {
		return ApplicationInstance.getSharedPreferences().getBoolean("pref_multiline_key", false);
	}

	protected IBrowserCallback mCallback;

	protected MeridianBrowser(IBrowserCallback callback) {
		mCallback = callback;
	}

	public abstract void exec();
}
