package org.taltalix.romulus.meridian.core;

import android.content.Context;
import android.content.Intent;

/**
 * The in-app purchase of the full version. The store's billing can't be reached from this build,
 * so its answer is "not purchased"; only a test's own call to setFullPurchased changes it.
 */
public class PurchaseManager {
	/** Sent when the purchase answer is known; MusicPlayActivity and PlayQListFragment listen. */
	public static final String ACTION_CHECKED = "tw.norlara.meridian.prover.check";

	private static boolean sFullPurchased = false;

	public static boolean isFullPurchased() {
		return sFullPurchased;
	}

	/**
	 * For tests only: sets the store's answer and announces it.
	 */
	public static void setFullPurchased(Context context, boolean purchased) {
		sFullPurchased = purchased;
		context.sendBroadcast(new Intent(ACTION_CHECKED));
	}
}
