/*
 * Wraps a WebView with JavaScript and built-in zoom enabled, and forwards its resource-load and
 * page-finished events to one registered callback. Each constructor runs init, which installs the
 * client and makes the view its own long-click listener. A long click asks the WebView for the
 * pressed image's reference, and the reply comes back as a Message to the handler, which loads
 * that image.
 */
package org.taltalix.romulus.internet;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EmbeddedWebView extends WebView implements View.OnLongClickListener {

	/**
	 * Receives the forwarded client events; until setCaller runs it is null and the events are
	 * dropped.
	 */
	private IEmbeddedWebViewCallback mCaller;

	private static final int CODE_REQUESTIMAGEREF = 0;

	/**
	 * Receives the reply to requestImageRef. It loads the image URL stored under "url" and ignores
	 * the message when that key is absent.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String url = null;
			switch (msg.what) {
			case CODE_REQUESTIMAGEREF:
				url = msg.getData().getString("url");
				if (url != null) {
					EmbeddedWebView.this.loadUrl(url);
				}
				break;
			}
		};
	};

	public interface IEmbeddedWebViewCallback {
		public void onWebViewLoadResource(WebView view, String url);

		public void onPageFinished(WebView view, String url);
	}

	private class EmbeddedWebViewClient extends WebViewClient {

		public EmbeddedWebViewClient() {
			super();
			getSettings().setBuiltInZoomControls(true);
			getSettings().setDefaultFontSize(14);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if (mCaller != null)
				mCaller.onWebViewLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mCaller != null)
				mCaller.onPageFinished(view, url);
		}
	}

	/**
	 * Field initializers run after the WebView super constructor and before each constructor's
	 * init call, so init always installs a non-null client whose settings calls already have a
	 * view to act on.
	 */
	private EmbeddedWebViewClient mClient = new EmbeddedWebViewClient();

	public EmbeddedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public EmbeddedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EmbeddedWebView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setWebViewClient(mClient);
		getSettings().setJavaScriptEnabled(true);
		setOnLongClickListener(this);
	}

	public void setCaller(IEmbeddedWebViewCallback caller) {
		mCaller = caller;
	}

	@Override
	public boolean onLongClick(View v) {
		Message msg = Message.obtain(mHandler, CODE_REQUESTIMAGEREF);
		this.requestImageRef(msg);
		return false;
	}

}
