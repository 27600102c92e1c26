/*
 * Implementations perform an up action given the current activity.
 */
package org.taltalix.romulus.meridian.fragment;

import android.app.Activity;

public interface Upable {
    void up(Activity act);
}
