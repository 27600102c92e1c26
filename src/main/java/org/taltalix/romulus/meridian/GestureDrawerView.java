/*
 * Each touch extends the drawn path and goes to the detector. On up or cancel the path is cleared,
 * and the callback gets onGestureCancel unless the listener reports a gesture done.
 * setupAudioListener must run before touches count.
 */
package org.taltalix.romulus.meridian;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.taltalix.romulus.meridian.core.gesture.GestureListener;

/**
 * A transparent layer over the player's art that takes the touches, draws the stroke being made
 * and reports the gestures to the callback. A stroke that makes no gesture is reported as
 * cancelled.
 */
public class GestureDrawerView extends View {
	private final Path mPath = new Path();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GestureDetector mDetector;
	private GestureListener mListener;
	private GestureListener.IROGestureCallback mCallback;

	public GestureDrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.YELLOW);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(6);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setupAudioListener(GestureListener.IROGestureCallback callback) {
		mCallback = callback;
		mListener = new GestureListener(callback);
		mDetector = new GestureDetector(getContext(), mListener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false before setup leaves the touches to the views beneath.
		if (mDetector == null) return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Resetting the listener on each down makes isDone reflect this stroke only.
			mListener.reset();
			mPath.reset();
			mPath.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			mPath.lineTo(event.getX(), event.getY());
			break;
		}
		// The detector gets every event, down included, after the path has been updated.
		mDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mPath.reset();
			if (!mListener.isDone()) {
				mCallback.onGestureCancel();
			}
		}
		// The view is redrawn on every event, so the stroke follows the finger and disappears once
		// it lifts.
		invalidate();
		// Consuming the down is what lets the rest of the stroke arrive here.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(mPath, mPaint);
	}
}
