/*
 * Declares the ad-related hooks that a screen using ads provides.
 */
package tw.norlara.common;

import android.view.View;

public interface HasAds
{
	public void showMoreApps(View v);

	public void loadAds();

	public void onPurchaseChecked();
}
