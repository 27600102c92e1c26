/*
 * Forwards an activity's start and stop to the shared EasyTracker instance; the two calls are
 * meant to be paired for each activity.
 */
package tw.norlara.meridian.tagger.core.isolated;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

/** Google analytics V2 api facade. */
public class AnalyticsV2Facade {
	public static void start(Activity act) {
		EasyTracker.getInstance().activityStart(act);
	}

	public static void stop(Activity act) {
		EasyTracker.getInstance().activityStop(act);
	}

}
