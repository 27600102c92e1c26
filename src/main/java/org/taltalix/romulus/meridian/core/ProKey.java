package org.taltalix.romulus.meridian.core;

import android.content.Context;
import android.provider.Settings;

/**
 * The licence check of the pro version. Its licence server can't be reached from this build, so
 * the check always refuses: auth() finds no licence and isAuthed() stays false.
 */
public class ProKey {

	public static void auth() {
	}

	public static boolean isAuthed() {
		return false;
	}

	/** The device's own id, the one the store page is told. */
	public static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
