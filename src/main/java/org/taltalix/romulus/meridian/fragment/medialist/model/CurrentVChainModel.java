/*
 * Lists the videos in the restored video chain by querying MediaStore for their paths in batches
 * of up to 400. The video last recorded by Resumer is marked with the bar_last indicator. Rows are
 * added in whatever order the provider returns them, since no sort order is passed.
 */
package org.taltalix.romulus.meridian.fragment.medialist.model;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.chain.VChain;
import org.taltalix.romulus.meridian.core.Resumer;
import org.taltalix.romulus.meridian.core.Utils;

import tw.norlara.common.SLog;

public class CurrentVChainModel extends VideoGalleryModel {

	private ChainFrame chainFrame;

	@Override
	protected MediaLoader<VideoGalleryInfo> createLoader() {
		// The chain is restored on every load, and getChainFrame returns this copy.
		chainFrame = VChain.restore();
		ArrayList<VideoGalleryInfo> infos = new ArrayList<VideoGalleryInfo>();

		infos.clear();
		Uri uri = Resumer.getLastVideoUri(Uri.EMPTY);
		ArrayList<Uri> pathUri = chainFrame.getContentUris();
		int size = pathUri.size();
		
		final int VCHAIN_SIZE = 400;
		
		try {
			for (int i = 0; i < size; i += VCHAIN_SIZE) {
				
				// Every batch array has length min(400, size), so with 450 Uris the second batch
				// fills 50 slots and leaves 350 null.
				String[] fileStringArray = new String[(VCHAIN_SIZE < size)?VCHAIN_SIZE:size];
				
				for (int j = i; j < pathUri.size() && j < i+VCHAIN_SIZE; ++j) {
					fileStringArray[j-i] = pathUri.get(j).getPath();
				}
				
				ArrayList<Utils.QueryParam> params = Utils.buildMultipleClause(MediaStore.MediaColumns.DATA, (Object[])fileStringArray);
				// Only the first clause from buildMultipleClause is queried.
				final Utils.QueryParam param = params.get(0);
				
				Cursor cursor = ApplicationInstance.getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, QUERY_COLS, param.clause, param.args, null);
				
				// A null cursor stops all remaining batches and returns the entries collected so
				// far.
				if(cursor == null){
					return new MediaLoader<VideoGalleryInfo>(COLS, infos);
				}
					
				while (cursor.moveToNext()) {
					VideoGalleryInfo info = VideoGalleryInfo.create(cursor);
					// The matching video gets the bar_last indicator, and every other row has its
					// indicator cleared to -1.
					if (info.uri.equals(uri)) {
						info.indicator = R.drawable.bar_last;
					} else {
						info.indicator = -1;
					}
					infos.add(info);
				}
				cursor.close();
			}
		} catch (Exception e) {
			// An exception keeps the entries from earlier batches, which are still returned below.
			SLog.e("", e);
		}

		return new MediaLoader<VideoGalleryInfo>(COLS, infos);
	}

	public ChainFrame getChainFrame() {
		return chainFrame;
	}
}
