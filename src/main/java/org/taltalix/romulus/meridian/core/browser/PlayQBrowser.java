package org.taltalix.romulus.meridian.core.browser;

import android.content.Context;
import android.net.Uri;
import android.widget.ListView;

import java.util.ArrayList;

import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.medialist.model.MixedMediaDBCursor;
import org.taltalix.romulus.meridian.fragment.medialist.model.PlayQMediaModel;
import org.taltalix.romulus.meridian.playq.PlayQ;

/**
 * Expands a PlayQ into the uris it plays, in the order its list shows them (its order and order
 * scope).
 */
public class PlayQBrowser extends MeridianBrowser {
	private Context mContext;
	private PlayQ mPlayQ;
	private ArrayList<Uri> mUriList = new ArrayList<Uri>();

	protected PlayQBrowser(Context ctx, IBrowserCallback callback, ListView listView, PlayQ playQ) {
		super(callback);
		mContext = ctx;
		mPlayQ = playQ;
	}

	public static PlayQBrowser makeBrowser(Context ctx, IBrowserCallback callback, ListView listView, PlayQ playQ) {
		return new PlayQBrowser(ctx, callback, listView, playQ);
	}

	@Override
	public void exec() {
		mUriList = new PlayQMediaModel(mContext, mPlayQ).getUriList();
	}

	/**
	 * Every playable uri of the queue.
	 */
	public ArrayList<Uri> getUriList() {
		return mUriList;
	}

	/**
	 * The music of the queue.
	 */
	public ArrayList<Uri> getMusicUriList() {
		ArrayList<Uri> list = new ArrayList<Uri>();
		for (Uri uri : mUriList) {
			String mime = MixedMediaDBCursor.getSingleMime(uri.getPath());
			if (Utils.isAudioDatabasableMime(mime) || Utils.isAndlessMime(mime))
				list.add(uri);
		}
		return list;
	}
}
