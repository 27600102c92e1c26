/*
 * Builds the index rows for audiobook play queues. Each queue from PlayQ.listAudioBookPlayQs
 * becomes a PlayQIndexInfo carrying its name, a type label, a description and a resume text. The
 * list is wrapped in an IndexLoader, which is also stored in mLoader before being returned.
 */
package org.taltalix.romulus.meridian.fragment.index.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.playq.AndroidCommonPlayQ;
import org.taltalix.romulus.meridian.playq.AudioBookPlayQ;
import org.taltalix.romulus.meridian.playq.FileStoredMusicPlayQ;
import org.taltalix.romulus.meridian.playq.FileStoredVideoPlayQ;
import org.taltalix.romulus.meridian.playq.GeneratedQEntity;
import org.taltalix.romulus.meridian.playq.MusicPlayQ;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.VideoPlayQ;

public class AudiobookIndexModel extends PlayQIndexModel {

	@Override
	protected IndexLoader<PlayQIndexInfo> createLoader() {
		ArrayList<PlayQIndexInfo> pqiiList = new ArrayList<PlayQIndexInfo>();
		Context context = ApplicationInstance.getContext();
		Resources rs = ApplicationInstance.getContext().getResources();
		List<PlayQ> pqList = PlayQ.listAudioBookPlayQs();
		for ( PlayQ pq : pqList ) {
			// Null entries in the queue list are skipped.
			if ( pq == null ) continue;
			String playQDesc;
			{
				// Android common and generated queues show only an item count. Other queues also
				// show the order scope (0 means separated, anything else whole) and the order
				// label picked from order_by_labels by getOrder().
				if ( pq instanceof AndroidCommonPlayQ || pq instanceof GeneratedQEntity.HasGeneratedQEntity ) {
					playQDesc = rs.getString(
							R.string.item_count,
							pq.size());
				} else {
					playQDesc = rs.getString(
							R.string.playq_desc,
							pq.size(),
							(pq.getOrderScope()==0)?rs.getString(R.string.separated):rs.getString(R.string.whole),
							rs.getStringArray(R.array.order_by_labels)[pq.getOrder()]);
				}
			}
			String lastPlayed;
			{

				// Those same queue types show no resume text. Others show the last played position
				// and file name, or the unresumable text when nothing was played or the queue type
				// has no time format below.
				if ( pq instanceof AndroidCommonPlayQ || pq instanceof GeneratedQEntity.HasGeneratedQEntity ) {
					lastPlayed = "";
				} else {
					if ( pq.getLastPlayed() != null ) {
						// Music queues format the position as minutes and seconds, while video and
						// audiobook queues include hours as well.
						if ( pq instanceof FileStoredMusicPlayQ ) {
							lastPlayed = Utils.MSecToMMSS(pq.getLastPlayedTime()) + " - " + new File(pq.getLastPlayed().getPath()).getName();
						} else if ( pq instanceof FileStoredVideoPlayQ || pq instanceof AudioBookPlayQ ) {
							lastPlayed = Utils.MSecToHMMSS(pq.getLastPlayedTime()) + " - " + new File(pq.getLastPlayed().getPath()).getName();
						}else {
							lastPlayed = context.getString(R.string.unresumable);
						}
					} else {
						lastPlayed = context.getString(R.string.unresumable);
					}
				}
			}
			String playQTypeLabel;
			{
				// The checks run in this order, so a queue matching more than one type gets the
				// first matching label; a queue matching none gets "Unknown".
				if ( pq instanceof MusicPlayQ ) {
					playQTypeLabel = rs.getString(R.string.audio);
				} else if ( pq instanceof VideoPlayQ ) {
					playQTypeLabel = rs.getString(R.string.video);
				} else if ( pq instanceof AudioBookPlayQ ) {
					playQTypeLabel = rs.getString(R.string.audiobook);
				} else if ( pq instanceof AndroidCommonPlayQ ) {
					playQTypeLabel = rs.getString(R.string.android_common);
				} else {
					playQTypeLabel = "Unknown";
				}
			}
			PlayQIndexInfo pqi = new PlayQIndexInfo(
					pq.getName(),
					playQTypeLabel,
					playQDesc,
					lastPlayed,
					pq.getUri(),
					pq.getImagePath());
			pqiiList.add(pqi);
		}
		mLoader = new IndexLoader<PlayQIndexModel.PlayQIndexInfo>(COLS, pqiiList);
		return (IndexLoader<PlayQIndexInfo>) mLoader;
	}

}
