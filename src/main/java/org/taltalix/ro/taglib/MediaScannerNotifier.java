/*
 * Asks the system media scanner to index one file and hands the resulting content Uri to an
 * optional listener. The constructor stores the path, mime type and listener, then starts itself
 * as an AsyncTask. doInBackground connects, onMediaScannerConnected issues scanFile, and
 * onScanCompleted sets the completion flag, calls the listener and disconnects.
 */
package org.taltalix.ro.taglib;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;

import org.taltalix.romulus.meridian.ApplicationInstance;

import tw.norlara.common.SLog;

public class MediaScannerNotifier extends AsyncTask<Void, Void, Void> implements MediaScannerConnection.MediaScannerConnectionClient {
	private boolean mScanCompleted = false;

	private String mPath = null;
	private String mMimeType = null;
	private ScanCompletedListener mListener = null;
	private MediaScannerConnection mConnection = null;

	public MediaScannerNotifier(Context context, String path, String mimeType, ScanCompletedListener listener) {
		// A missing or empty mime type, or a path with a hidden segment such as
		// /sdcard/.thumbs/a.jpg, skips scanning entirely: no connection is made, the task never
		// runs and isScanCompleted stays false.
		if (mimeType == null || "".equals(mimeType) || path.contains("/."))
			return;
		SLog.i("Scanning " + mimeType + ": " + path);
		mPath = path;
		mMimeType = mimeType;
		mListener = listener;
		// The application context is used so the connection does not keep the passed context
		// alive.
		mConnection = new MediaScannerConnection(context.getApplicationContext(), this);
		// Runs last, so the fields are already set when the scanner callbacks fire.
		this.execute();
	}

	public MediaScannerNotifier(Context context, String path, String mimeType) {
		this(context, path, mimeType, null);
	}

	public MediaScannerNotifier(String path, String mimeType, ScanCompletedListener listener) {
		this(ApplicationInstance.getContext(), path, mimeType, listener);
	}

	public MediaScannerNotifier(String path, String mimeType) {
		this(ApplicationInstance.getContext(), path, mimeType, null);
	}

	public void onMediaScannerConnected() {
		mConnection.scanFile(mPath, mMimeType);
	}

	public boolean isScanCompleted() {
		return mScanCompleted;
	}

	public void onScanCompleted(String path, Uri uri) {
		SLog.i("Completed scanning " + path);
		mScanCompleted = true;
		if (mListener != null)
			mListener.onComplete(uri);
		mConnection.disconnect();
	}

	@Override
	protected Void doInBackground(Void... params) {
		mConnection.connect();
		return null;
	}

	public static interface ScanCompletedListener {
		void onComplete(Uri uri);
	}

}
