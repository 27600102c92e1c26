/*
 * Lets the user pick album art from an image search shown in the inherited browser screen.
 * getRequestUri builds the search URL from album and artist names, the base onCreate loads
 * whatever URI the launching intent carries, and this subclass replaces the web view's long-click
 * handling. Long-pressing an image asks for confirmation, then SaveArtTask fetches it off the main
 * thread, after which the activity finishes with the image URL as its result.
 */
package org.taltalix.romulus.internet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.ArtWorkManager;
import tw.norlara.common.SLog;
import tw.norlara.meridian.tagger.core.isolated.AnalyticsV2Facade;
import tw.norlara.meridian.tagger.core.isolated.Tutorial;

public class SearchAlbumArtActivity extends WebBrowserActivity {
	public static final String EXTRA_ALBUM_NAME = "album_name";
	public static final String EXTRA_PARENT_PATH = "parent_path";
	public static final String EXTRA_RESULT_URL = "url";

	private String mAlbumName;
	private String mParentPath;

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

	/**
	 * Builds a mobile Google image-search URI, using the Hong Kong host when the default locale's
	 * country is CN. Example: album "Abbey  Road" and artist "The Beatles" split into Abbey, an
	 * empty part that is skipped, Road, The and Beatles, giving q=Abbey+Road+The+Beatles once the
	 * trailing plus is dropped.
	 */
	public static Uri getRequestUri(String albumName, String artistName) {
		StringBuffer url;
		if ("CN".equalsIgnoreCase(Locale.getDefault().getCountry())) {
			url = new StringBuffer(
					"http://google.com.hk/m/search?site=images&q=");
		} else {
			url = new StringBuffer("http://www.google.com/m/search?site=images&q=");
		}
		// Ideographic spaces are made plain so they split like ordinary ones; each word is encoded
		// on its own and followed by '+'.
		albumName = albumName.replace("　", " ");
		for (String part : albumName.split(" ")) {
			if (part.length() > 0) {
				url.append(Uri.encode(part));
				url.append("+");
			}
		}
		artistName = artistName.replace("　", " ");
		for (String part : artistName.split(" ")) {
			if (part.length() > 0) {
				url.append(Uri.encode(part));
				url.append("+");
			}
		}
		// When both names are blank the buffer ends in "q=", so nothing is deleted.
		if (url.charAt(url.length() - 1) == '+')
			url.deleteCharAt(url.length() - 1);
		// The default hl is the device language, with the country added only for Chinese, e.g.
		// zh-TW; a saved pref_search_language value overrides it.
		String def = Locale.getDefault().getLanguage();
		if (def.equals("zh")) {
			def += "-" + Locale.getDefault().getCountry();
		}
		String language = ApplicationInstance.getPreferences().getString(
				"pref_search_language", def);
		url.append("&hl=");
		url.append(language);
		return Uri.parse(url.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAlbumName = getIntent().getStringExtra(EXTRA_ALBUM_NAME);
		mParentPath = getIntent().getStringExtra(EXTRA_PARENT_PATH);
		// Replaces the EmbeddedWebView's own long-click listener, so pressing an image no longer
		// loads it in the view; only presses that hit an image open the download dialog.
		_webview.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				final WebView.HitTestResult hitTestResult = _webview.getHitTestResult();
				if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {
					
					AlertDialog.Builder b = new AlertDialog.Builder(SearchAlbumArtActivity.this);
					b.setTitle(R.string.download_album_art);
					b.setMessage(getString(R.string.download_album_art_confirm, String.valueOf(mAlbumName)));
					b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					});
					b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// getExtra holds the image address; anything not starting with http,
							// https included, is refused with a toast.
							String url = hitTestResult.getExtra();
							if (!url.toLowerCase().startsWith("http")) {
								Toast.makeText(SearchAlbumArtActivity.this, R.string.illegal_art_link, Toast.LENGTH_LONG).show();
							} else {
								new SaveArtTask().execute(url);
							}
						}
					});
					b.show();
				}
				// consume the long click event
				return true;
			}

		});

		setTitle(getString(R.string.searching_art, mAlbumName));

		Tutorial.showDialog(this, Tutorial.SEARCH_ALBUM_ART);
	}

	/**
	 * Downloads the chosen image and saves it as the album's art, next to the album's files when
	 * the AlbumArt folder can't be written. On success the URL goes back as the result's data, so
	 * the caller only reloads the art.
	 */
	class SaveArtTask extends AsyncTask<String, Void, Boolean> {
		private String mUrl;

		@Override
		protected Boolean doInBackground(String... params) {
			mUrl = params[0];
			try {
				InputStream is = new URL(mUrl).openStream();
				Bitmap bm = BitmapFactory.decodeStream(is);
				is.close();
				// BitmapFactory returns null when the data isn't an image it can decode, so
				// nothing is deleted or saved in that case.
				if (bm == null) {
					return false;
				}
				ArtWorkManager.deleteCustomizedArtwork(getContentResolver(), mAlbumName);
				ArtWorkManager.saveArt(SearchAlbumArtActivity.this, getContentResolver(), bm, mAlbumName, mParentPath);
				return true;
			} catch (IOException e) {
				SLog.e("Can't download " + mUrl, e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			// Runs on the main thread, so it can show the toast or set the result and finish.
			if (!saved) {
				Toast.makeText(SearchAlbumArtActivity.this, R.string.art_download_failed, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent();
			intent.setData(Uri.parse(mUrl));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

}
