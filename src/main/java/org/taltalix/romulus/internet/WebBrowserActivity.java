/*
 * Shows the URL given as the launching intent's data in an EmbeddedWebView with a progress bar,
 * and handles the back key. The activity registers itself as the view's callback; each resource
 * load shows the bar and restarts a timer whose task polls the view's progress on the main thread
 * and hides the bar once it reaches 100. onDestroy cancels that timer and clears the view's cache.
 */
package org.taltalix.romulus.internet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

import org.taltalix.romulus.meridian.R;
import tw.norlara.meridian.tagger.core.isolated.AnalyticsV2Facade;
import org.taltalix.romulus.meridian.core.Utils;

public class WebBrowserActivity extends Activity implements EmbeddedWebView.IEmbeddedWebViewCallback {
	protected static final int HIDE_PROGRESS = 1;
	protected static final int SHOW_PROGRESS = 0;
	protected EmbeddedWebView _webview;
	protected ProgressBar _progress;
	protected Timer mProgressTimer;

	/**
	 * Created on the main thread, so the show and hide messages sent from the polling path run
	 * there.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS:
				_progress.setVisibility(View.VISIBLE);
				break;
			case HIDE_PROGRESS:
				_progress.setVisibility(View.GONE);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webbrowser);
		
		setTitle(getString(R.string.app_name) + " " + Utils.getVersionName(getApplicationContext(), getClass()));
		
		_webview = (EmbeddedWebView) findViewById(R.id.webview);
		_webview.setCaller(this);
		// The intent must carry data here, or toString is called on null.
		String url = getIntent().getData().toString();
		_webview.loadUrl(url);

		_progress = (ProgressBar) findViewById(R.id.web_progress);
		_progress.setProgress(0);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsV2Facade.start(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsV2Facade.stop(this);
	}

	@Override
	protected void onDestroy() {
		// clearCache(true) also removes the disk cache; cancelling the timer stops polls that
		// would touch the destroyed view.
		_webview.clearCache(true);
		if (mProgressTimer != null)
			mProgressTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Holding back longer than 1000 ms since the press began, as counted from the key's
			// down time, asks whether to close the browser; the key down is consumed either way.
			if ((SystemClock.uptimeMillis() - event.getDownTime()) > 1000) {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle(R.string.finish_web_view);
				b.setMessage(R.string.back_confirm);
				b.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								WebBrowserActivity.this.finish();
							}
						});
				b.setNegativeButton(android.R.string.no, null);
				b.show();
			}
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Releasing back steps back through the page history, and closes the activity only
			// when there is none.
			if (_webview.canGoBack())
				_webview.goBack();
			else
				finish();
			break;
		default:
			handled = false;
		}
		return handled;
	}

	@Override
	public void onWebViewLoadResource(WebView view, String url) {
		// Every resource load shows the bar and starts a new poll in place of the last one, first
		// run at once, then every 700 ms.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);

		if (mProgressTimer != null)
			mProgressTimer.cancel();
		mProgressTimer = new Timer();
		mProgressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				WebBrowserActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						_progress.setProgress(_webview.getProgress());
						if (_webview.getProgress() >= 100) {
							mHandler.sendEmptyMessage(HIDE_PROGRESS);
							// Inside the Runnable this cancel() is the enclosing TimerTask's, so
							// polling stops while the Timer itself remains until the next resource
							// load or onDestroy cancels it.
							cancel();
						}
					}
				});
			}
		}, 0, 700);
	}

	@Override
	public void onPageFinished(WebView view, String url) {

	}

}
