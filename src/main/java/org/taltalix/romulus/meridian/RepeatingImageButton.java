package org.taltalix.romulus.meridian;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that, while held after a long press, calls its RepeatListener every interval
 * ms: first with repeatcount 0, then counting up, and once more with -1 on release. A press
 * that became a long press is not also a click.
 */
public class RepeatingImageButton extends ImageButton {
	private long mStartTime;
	private int mRepeatCount;
	private RepeatListener mListener;
	private long mInterval = 500;

	public interface RepeatListener {
		/**
		 * @param duration ms since the long press started
		 * @param repeatcount 0 at the start, -1 on release
		 */
		void onRepeat(View v, long duration, int repeatcount);
	}

	public RepeatingImageButton(Context context) {
		this(context, null);
	}

	public RepeatingImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.imageButtonStyle);
	}

	public RepeatingImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(true);
		setLongClickable(true);
	}

	public void setRepeatListener(RepeatListener l, long interval) {
		mListener = l;
		mInterval = interval;
	}

	@Override
	public boolean performLongClick() {
		if (mListener == null) {
			return super.performLongClick();
		}
		mStartTime = SystemClock.elapsedRealtime();
		mRepeatCount = 0;
		post(mRepeater);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			endRepeat();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			endRepeat();
		}
		return super.onKeyUp(keyCode, event);
	}

	/** Stops the repeats and reports the release, if a long press was repeating. */
	private void endRepeat() {
		removeCallbacks(mRepeater);
		if (mStartTime != 0) {
			doRepeat(true);
			mStartTime = 0;
		}
	}

	private Runnable mRepeater = new Runnable() {
		public void run() {
			doRepeat(false);
			if (isPressed()) {
				postDelayed(this, mInterval);
			}
		}
	};

	private void doRepeat(boolean last) {
		long now = SystemClock.elapsedRealtime();
		if (mListener != null) {
			mListener.onRepeat(this, now - mStartTime, last ? -1 : mRepeatCount++);
		}
	}
}
