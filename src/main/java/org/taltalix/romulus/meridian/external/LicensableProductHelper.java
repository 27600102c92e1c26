/*
 * Checks through GetJar whether the current user holds the "prover" license and shows a toast if
 * so. After construction, a call to init starts an asynchronous account prompt. When
 * authentication completes, the auth listener builds a Licensing object from the stored GetJar
 * context and queries the license. The license listener then uses the stored activity to show the
 * result. Both listeners read the two fields set in the constructor.
 */
package org.taltalix.romulus.meridian.external;

import android.app.Activity;
import android.widget.Toast;

import com.getjar.sdk.GetJarContext;
import com.getjar.sdk.Licensing;
import com.getjar.sdk.User;
import com.getjar.sdk.UserAuth;
import com.getjar.sdk.listener.EnsureUserAuthListener;
import com.getjar.sdk.listener.IsUnmanagedProductLicensedListener;

import tw.norlara.common.SLog;

/**
 * Checks through GetJar whether the user already holds the "prover" license.
 */
public class LicensableProductHelper {

	private GetJarContext getJarContext;
	private Activity activityContext;

	//just to verify if user already purchased prover widget
	IsUnmanagedProductLicensedListener licenseListener = new IsUnmanagedProductLicensedListener() {
		@Override
		public void isUnmanagedProductLicensedEvent(String licenseGuid,
				Boolean isLicensed) {
			SLog.i("licenseListner: isLicensed:" + isLicensed);

			// Only a licensed result produces visible feedback; an unlicensed result is just
			// logged.
			if (isLicensed) {
				// Posting through runOnUiThread makes the toast run on the activity's UI thread,
				// whichever thread delivers the callback.
				activityContext.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(activityContext,
								"You are already licensed!", Toast.LENGTH_SHORT).show();

					}
				});
			}

		}
	};

	//just to verify if user already logined with getjar
	EnsureUserAuthListener licenseUserAuthListener = new EnsureUserAuthListener() {
		@Override
		public void userAuthCompleted(User user) {
			SLog.i("licenseUserAuthListner: user:" + (user == null));

			// The license query runs only when authentication returns a user; a null user ends the
			// chain with a warning.
			if (user != null) {
				Licensing titleLicenseLogic = new Licensing(getJarContext);

				// The answer for "prover" arrives in licenseListener above.
				titleLicenseLogic.isUnmanagedProductLicensedAsync("prover", licenseListener);
			} else {
				SLog.w("User not picked");
			}

		}
	};

	public LicensableProductHelper(GetJarContext getJarContext,
			Activity activityContext) {
		this.getJarContext = getJarContext;
		this.activityContext = activityContext;
	}

	/**
	 * Nothing is checked until this is called; it begins the auth-then-license chain.
	 */
	public void init() {
		UserAuth userAuthLogic = new UserAuth(getJarContext);
		userAuthLogic.ensureUserAsync("Pick an account to buy Widgets",
				licenseUserAuthListener);
	}

}
