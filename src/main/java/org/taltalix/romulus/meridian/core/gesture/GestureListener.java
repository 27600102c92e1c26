package org.taltalix.romulus.meridian.core.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Names the gestures of a GestureDetector: a fling "left", "right", "up" or "down" (by its longer
 * side, at least MIN_DISTANCE px), or a "double_tap". The name keys the gesture's setting,
 * "pref_gesture_setting_music_<name>_key".
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
	public static final float MIN_DISTANCE = 80;

	public interface IROGestureCallback {
		void onGestureDone(String gesture);

		void onGestureCancel();
	}

	private final IROGestureCallback mCallback;
	private boolean mDone;

	public GestureListener(IROGestureCallback callback) {
		mCallback = callback;
	}

	/** Whether a gesture was reported since the last reset. */
	public boolean isDone() {
		return mDone;
	}

	public void reset() {
		mDone = false;
	}

	private boolean done(String gesture) {
		mDone = true;
		mCallback.onGestureDone(gesture);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return done("double_tap");
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null) return false;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		if (Math.max(Math.abs(dx), Math.abs(dy)) < MIN_DISTANCE) return false;
		if (Math.abs(dx) > Math.abs(dy)) {
			return done(dx > 0 ? "right" : "left");
		}
		return done(dy > 0 ? "down" : "up");
	}
}
