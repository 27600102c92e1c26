/*
 * Shows or hides the ad area of a screen and loads a banner into it. The three public overloads
 * find the outer ads view, the AdView and the optional more-apps view in an Activity or a View,
 * then pass them to the private exec that does the work.
 */
package org.taltalix.romulus.meridian.core;

import android.app.Activity;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import org.taltalix.romulus.meridian.R;

public class AdManager {

	public static void exec(Activity container) {
		exec((View) container.findViewById(R.id.ads), (AdView) container.findViewById(R.id.adView),
				container.findViewById(R.id.moreapps));
	}

	/**
	 * Same as the first overload, but takes the AdView id from the caller.
	 */
	public static void exec(Activity container, int adViewId) {
		exec((View) container.findViewById(R.id.ads), (AdView) container.findViewById(adViewId),
				container.findViewById(R.id.moreapps));
	}

	public static void exec(View container) {
		exec(container.findViewById(R.id.ads), (AdView) container.findViewById(R.id.adView),
				container.findViewById(R.id.moreapps));
	}

	private static void exec(View outer, AdView adview, final View moreapps) {
		// When ProKey reports authorized, the whole area is hidden and no ad request is made.
		if (ProKey.isAuthed()) {
			outer.setVisibility(View.GONE);
		} else {
			outer.setVisibility(View.VISIBLE);
			// The more-apps view stays visible until an ad arrives and is hidden in onReceiveAd;
			// if loading fails it stays shown.
			if (moreapps != null)
				moreapps.setVisibility(View.VISIBLE);
			AdRequest req = new AdRequest();
			adview.setAdListener(new AdListener() {

				@Override
				public void onReceiveAd(Ad arg0) {
					if (moreapps != null)
						moreapps.setVisibility(View.GONE);
				}

				@Override
				public void onPresentScreen(Ad arg0) {
				}

				@Override
				public void onLeaveApplication(Ad arg0) {
				}

				@Override
				public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
				}

				@Override
				public void onDismissScreen(Ad arg0) {
				}
			});
			adview.loadAd(req);

		}
	}
}
